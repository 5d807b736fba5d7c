/*
 * Activity that shows one badge in detail. onCreate reads the Serializable badge from the BADGE
 * intent extra, closes if it is absent, restores the transient progress JSON from two string
 * extras, and then calls setUpBadge. setUpBadge binds views into fields that every later setUp
 * method writes to, fills the shared header, and then either hides all progress for a redeemed
 * badge or branches on badgeType. Time-condition badges may start a CountDownTimer until the badge
 * activates, and onDestroy cancels it. Multi-day ones draw rows of per-day circles sized by
 * calculateFormat and add buy/reset buttons when days were missed.
 */
package com.brinetia.brinetia.badges;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.common.text.BrinetiaBoldTextView;
import com.brinetia.brinetia.BrinetiaActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.imageutils.ImageHelper;
import com.brinetia.brinetia.imageutils.ProgressRingDrawable;
import com.brinetia.brinetia.imageutils.ProgressRingWithText;
import com.brinetia.brinetia.stringutils.StringHelper;
import com.brinetia.brinetia.stringutils.StringInterpolator;
import com.brinetia.brinetia.stringutils.TimeStrings;
import com.brinetia.brinetia.stringutils.Translator;
import com.brinetia.brinetia.utils.ScreenUtils;
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BadgeDetails extends BrinetiaActivity {
    /**
     * Intent extra key for the Serializable badge. The transient progress objects arrive
     * separately under the "progressStatus" and "progressGoal" string keys.
     */
    public static final String BADGE = "badge";
    /**
     * Three-letter day codes. Labels from getSpecificDayLabel that are longer than two characters
     * are compared against these.
     */
    public static final String SUNDAY = "SUN";
    public static final String MONDAY = "MON";
    public static final String TUESDAY = "TUE";
    public static final String WEDNESDAY = "WED";
    public static final String THURSDAY = "THU";
    public static final String FRIDAY = "FRI";
    public static final String SATURDAY = "SAT";
    private static final int DAYS_PER_WEEK = 7;
    /**
     * These thresholds split goal lengths in calculateFormat: up to 28 days uses week rows of 7,
     * and above 28 uses rows of 6.
     */
    private static final int DAYS_PER_MONTH = 28;
    private static final int MONTH_ROW_FORMAT = 6;
    private static final int TOP_MARGIN = 17;
    /**
     * Credits charged per missed day: 3 missed days cost 45 credits.
     */
    private static final int CREDIT_RESET_COST = 15;
    private static final float SMALL_STROKE = 2;
    /**
     * Values in dp, converted to pixels through ScreenUtils.getPixels wherever they are used.
     */
    private static final float SMALL_CIRCLE_RADIUS = 34;
    private static final float SMALL_RADIUS = 16;
    private static final int LEFT_MARGIN = 15;
    private Badge badge;
    private CountDownTimer timer;
    private TextView progressValue;
    private TextView unitMeasurement;
    private TextView subProgressValue;
    private TextView subProgressUnit;
    private ImageView warning;
    private TextView warningText;
    private ProgressBar progressBar;
    /**
     * Both are written by calculateFormat and read by the nested loops in setUpMultiDayCircles, so
     * calculateFormat must run first.
     */
    private int numberOfRows = 0;
    private int daysPerRow = 0;

    /**
     * Integer division decides how many circles are drawn. 30 days gives 5 rows of 6, 28 gives 4
     * rows of 7, 14 gives 2 rows of 7, and 5 gives 1 row of 5. Any remainder is dropped, so 10
     * gives 1 row of 7. A length of 0 gives one empty row.
     */
    private void calculateFormat(int length) {
        if (length > DAYS_PER_MONTH) {
            numberOfRows = length / MONTH_ROW_FORMAT;
            daysPerRow = MONTH_ROW_FORMAT;
        } else if (length < DAYS_PER_WEEK) {
            daysPerRow = length;
            numberOfRows = 1;
        } else {
            numberOfRows = length / DAYS_PER_WEEK;
            daysPerRow = DAYS_PER_WEEK;
        }
    }

    /**
     * Used when a day has been missed in a time condition badge
     */
    private ImageView circleError() {
        // Uses the same fixed square size, left margin and padding as circleInProgress, so missed
        // days line up with the rings beside them.
        ImageView progressRingLayout = new ImageView(this);
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(ScreenUtils.getPixels(this, SMALL_CIRCLE_RADIUS),
                ScreenUtils.getPixels(this, SMALL_CIRCLE_RADIUS));
        lpView.setMargins(ScreenUtils.getPixels(this, LEFT_MARGIN), 0, 0, 0);
        progressRingLayout.setPadding(1, 1, 0, 0);
        progressRingLayout.setLayoutParams(lpView);
        progressRingLayout.setImageDrawable(ContextKt.createDrawable(this, R.drawable.icon_badge_warning));
        return progressRingLayout;
    }

    /**
     * Used when a day is being completed during the time condition badge
     */
    private ImageView circleInProgress(String text, float section) {
        ImageView progressRingLayout = new ImageView(this);
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(ScreenUtils.getPixels(this, SMALL_CIRCLE_RADIUS),
                ScreenUtils.getPixels(this, SMALL_CIRCLE_RADIUS));
        lpView.setMargins(ScreenUtils.getPixels(this, LEFT_MARGIN), 0, 0, 0);
        progressRingLayout.setPadding(1, 1, 0, 0);
        progressRingLayout.setLayoutParams(lpView);
        // The ring draws the day letter in its centre. Radius, stroke and text size are converted
        // from dp.
        ProgressRingDrawable progressRing = new ProgressRingWithText(this, R.attr.colorHintText, R.attr.badgeAccent,
                ScreenUtils.getPixels(this, SMALL_RADIUS), ScreenUtils.getPixels(this, SMALL_STROKE), text,
                ContextKt.getAttrColor(this, R.attr.badgeAccent), ScreenUtils.getPixels(this, 14));
        // section is the day's fill fraction from getSingleDayProgress; 0 draws an empty ring.
        progressRing.setFinalPercentage(section);
        progressRingLayout.setImageDrawable(progressRing);
        return progressRingLayout;
    }

    /**
     * Used when a day is completed in a time conditional badge
     */
    private BrinetiaBoldTextView fullCircle(String text) {
        // Unlike the two fixed-size ring views, this one wraps its text. The circular look comes
        // only from the circle_purple background.
        BrinetiaBoldTextView circle = new BrinetiaBoldTextView(this);
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpView.setMargins(ScreenUtils.getPixels(this, LEFT_MARGIN), 0, 0, 0);
        circle.setGravity(Gravity.CENTER);
        circle.setLayoutParams(lpView);
        // fill shape
        circle.setBackgroundResource(R.drawable.circle_purple);
        circle.setTextColor(ContextKt.getAttrColor(this, R.attr.colorPrimaryText));
        circle.setText(text);
        return circle;
    }

    /**
     * Returns a string resource id, not text. Any code other than the seven days maps to
     * empty_string.
     */
    private int getSingleLetterForDay(String dayOfTheWeek) {
        switch (dayOfTheWeek) {
            case SUNDAY:
                return R.string.sunday_s;
            case MONDAY:
                return R.string.monday_m;
            case TUESDAY:
                return R.string.tuesday_t;
            case WEDNESDAY:
                return R.string.wednesday_w;
            case THURSDAY:
                return R.string.thursday_t;
            case FRIDAY:
                return R.string.friday_f;
            case SATURDAY:
                return R.string.saturday_s;
            default:
                return R.string.empty_string;
        }
    }

    /**
     * This should only be called when there have been days that have been missed
     */
    private void initializeBrokenButtons(int missedDays, LinearLayout holder) {
        // Inflated without a parent and appended to holder at the end, so it sits below the day
        // rows already in holder.
        LinearLayout buyHolder = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.buy_or_reset_progress, null, false);
        ShrinkableBrinetiaButton buyButton = buyHolder.findViewById(R.id.buy);
        ShrinkableBrinetiaButton resetButton = buyHolder.findViewById(R.id.reset);
        String buyPrefix = getResources().getString(R.string.buy_days);
        List<String> replacements = new ArrayList<>();
        replacements.add(Integer.toString(missedDays));
        // The replacements are inserted in order, first the day count and then the cost: 2 missed
        // days give "2" and "30".
        replacements.add(Integer.toString(missedDays * CREDIT_RESET_COST));
        buyButton.setText(StringHelper.insertColoredStrings(this, buyPrefix, replacements, null, R.attr.colorPrimaryText, true));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same cost as on the button, formatted through Translator for the
                // confirmation dialog body.
                String credits = Translator.getFormattedNumber(missedDays * CREDIT_RESET_COST);
                String body = getResources().getString(R.string.buy_reset_body);
                body = StringHelper.insertString(body, credits);
                AlertDialog.Builder builder = new AlertDialog.Builder(BadgeDetails.this)
                        .setTitle(R.string.buy_reset_title)
                        .setMessage(body)
                        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                // A dialog is shown only while the activity is not finishing, because a finishing
                // activity's window may already be gone.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BadgeDetails.this)
                        .setTitle(R.string.reset_days_title)
                        .setMessage(R.string.reset_days_body)
                        .setPositiveButton(R.string.reset_day_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
        holder.addView(buyHolder);
    }

    /**
     * Any tier value outside the four constants falls back to the normal-tier text, the same as
     * TIER_NORMAL.
     */
    private void setBadgeTierText(int badgeTier) {
        TextView badgeTierText = findViewById(R.id.badge_tier);
        switch (badgeTier) {
            case Badge.TIER_EASY:
                badgeTierText.setText(R.string.tier_easy);
                return;
            case Badge.TIER_NORMAL:
                badgeTierText.setText(R.string.tier_normal);
                return;
            case Badge.TIER_HEROIC:
                badgeTierText.setText(R.string.tier_heroic);
                return;
            case Badge.TIER_LEGENDARY:
                badgeTierText.setText(R.string.tier_legendary);
                return;
            default:
                badgeTierText.setText(R.string.tier_normal);
        }
    }

    /**
     * This is called when the timer has been finished for the active badge
     */
    private void setTimeConditionActiveProgress(TimeConditionBadge timeConditionBadge) {
        // Integer division turns milliseconds into whole minutes: 150,000 ms gives "2".
        String value = timeConditionBadge.getProgress() / Badge.ONE_MINUTE_IN_MS + "";
        String total = timeConditionBadge.getGoal() / Badge.ONE_MINUTE_IN_MS + "";
        subProgressValue.setText(value + "");
        String units = getResources().getString(R.string.duration_minutes);
        // The goal is inserted into the duration_minutes template, so the units view reads as a
        // slash, the total and then the unit after the value view.
        units = StringHelper.insertString(units, " / " + total + " ");
        subProgressUnit.setText(units);
    }

    private void setUpBadgeConditionalTimeMulti() {
        TimeConditionBadge badge = (TimeConditionBadge) this.badge;

        // The current weekday index selects both the label shown below and the single-day
        // percentage.
        String day = badge.getSpecificDayLabel(badge.getCurrentWeekday());
        warning.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.VISIBLE);

        // PROGRESS OF ONE DAY
        String value = badge.getSingleDayPercentage(badge.getCurrentWeekday()) + "";
        subProgressValue.setText(value + "");
        String units = getResources().getString(R.string.duration_minutes);
        units = StringHelper.insertString(units, " / " + badge.progressGoal + " ");
        subProgressUnit.setText(units);

        // DAY OF THE WEEK OR DATE
        if (badge.getTimeUntilActive() == -1) {
            progressValue.setVisibility(View.VISIBLE);
            // A label longer than two characters is treated as a day code and shown as a full day
            // name with the unit view hidden. A shorter label is shown as-is with the unit
            // visible.
            if (day.length() > 2) {
                int fullDayName = shortDayToFullDayName(day);
                findViewById(R.id.unit_measurement).setVisibility(View.GONE);
                progressValue.setText(fullDayName);
            } else {
                findViewById(R.id.unit_measurement).setVisibility(View.VISIBLE);
                progressValue.setText(day);
            }
        }

        // SET UP CIRCLES
        LinearLayout daysHolder = findViewById(R.id.days_holder);
        // The circles are added before the buy/reset buttons, so the buttons appear below the last
        // row.
        setUpMultiDayCircles((TimeConditionBadge) this.badge, daysHolder);

        // INITIALIZE BROKEN BUTTONS
        int missedDays = badge.numberOfBrokenDays();
        if (missedDays > 0) {
            initializeBrokenButtons(missedDays, daysHolder);
        }
        // line3 is hidden by setUpBadge on every load, so it becomes visible only for multi-day
        // badges.
        findViewById(R.id.line3).setVisibility(View.VISIBLE);
    }

    private void setUpBadgeProgressBar(Badge badge) {
        setUpProgressBarText(badge);
        // The fraction is scaled to the bar's percent and floored: 0.456 gives 45.6, which becomes
        // 45.
        progressBar.setProgress((int) (Math.floor(badge.getPercentageComplete() * 100)));

    }

    /**
     * Event badges show no progress at all, so every progress and warning view is hidden and only
     * the header from setUpBadge remains.
     */
    private void setUpEventBadge() {
        progressValue.setVisibility(View.GONE);
        unitMeasurement.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        subProgressValue.setVisibility(View.GONE);
        subProgressUnit.setVisibility(View.GONE);
        warning.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
    }

    /**
     * Keeps the progress bar and sub-progress text, which setUpProgressBarText fills with currency
     * amounts for this badge type.
     */
    private void setUpInAppEventBadge() {
        // clear gone time conditional elements
        warning.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        progressValue.setVisibility(View.GONE);
        unitMeasurement.setVisibility(View.GONE);
        setUpBadgeProgressBar(badge);
    }

    /**
     * spot is one running index across all rows, from 0 to numberOfRows × daysPerRow − 1, and each
     * per-day query uses it. A broken day always shows the warning icon, whatever its progress.
     */
    private void setUpMultiDayCircles(TimeConditionBadge timeConditionBadge, LinearLayout daysHolder) {
        calculateFormat(timeConditionBadge.getGoalDaysInRow());
        int spot = 0;
        for (int i = 0; i < numberOfRows; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, ScreenUtils.getPixels(this, TOP_MARGIN), 0, 0);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = 0; j < daysPerRow; j++) {
                View daysView;
                if (timeConditionBadge.isSpecificDayBroken(spot)) {
                    daysView = circleError();
                } else {
                    String letter = timeConditionBadge.getSpecificDayLabel(spot);
                    // A day code such as "MON" is reduced to its one-letter resource. Shorter
                    // labels stay unchanged.
                    if (letter.length() > 2) {
                        int day = getSingleLetterForDay(letter);
                        letter = getResources().getString(day);
                    }
                    float percent = timeConditionBadge.getSingleDayProgress(spot);
                    // A full day, at 1 or above, becomes a filled circle. Anything lower becomes a
                    // ring filled to its fraction, with 0 passed as an empty ring.
                    if (percent >= 1f) {
                        daysView = fullCircle(letter);
                    } else if (percent == 0f) {
                        daysView = circleInProgress(letter, 0);
                    } else {
                        daysView = circleInProgress(letter, percent);
                    }
                }
                row.addView(daysView);
                spot++;
            }
            daysHolder.addView(row);
        }
    }

    /**
     * Chooses units and formatting by runtime class. TimeStageBadge is tested before TimeBadge, so
     * a badge that is an instance of both is shown as a raw stage count rather than minutes.
     */
    private void setUpProgressBarText(Badge badge) {
        String totalUnits = getResources().getString(R.string.duration_minutes);
        String value;
        String total;
        if (badge instanceof TimeStageBadge) {
            totalUnits = StringInterpolator.INSTANCE.getString(this, R.string.stage);
            value = "" + badge.getProgress();
            total = "" + badge.getGoal();
        } else if (badge instanceof TimeBadge) {
            totalUnits = getResources().getString(R.string.duration_minutes);
            value = badge.getProgress() / Badge.ONE_MINUTE_IN_MS + "";
            total = badge.getGoal() / Badge.ONE_MINUTE_IN_MS + "";
        } else if (badge instanceof InAppEventBadge) {
            InAppEventBadge event = (InAppEventBadge) badge;
            totalUnits = event.unitOfMeasurement;
            // Uses the default locale's currency format: 12.5 in a US locale becomes "$12.50".
            value = "" + NumberFormat.getCurrencyInstance().format(event.getProgressFloat());
            total = "" + NumberFormat.getCurrencyInstance().format(event.getGoalFloat());
        } else {
            value = "" + badge.getProgress();
            total = "" + badge.getGoal();
        }
        value += " ";
        subProgressValue.setText(value + "");
        // The goal is inserted into the unit template, so the views read as value, then slash,
        // total and unit.
        totalUnits = StringHelper.insertString(totalUnits, "/ " + total + " ");
        subProgressUnit.setText(totalUnits);
    }

    private void setUpTimeBadge() {
        // clear gone time conditional elements
        warning.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        progressValue.setVisibility(View.GONE);
        unitMeasurement.setVisibility(View.GONE);
        setUpBadgeProgressBar(badge);
    }

    /**
     * The bar is set directly here, and the text beneath it depends on whether the badge is active
     * yet.
     */
    private void setUpTimeConditionBadge() {
        final TimeConditionBadge timeConditionBadge = (TimeConditionBadge) badge;
        progressBar.setProgress((int) (Math.floor(timeConditionBadge.getPercentageComplete() * 100)));
        long timeUntilActive = timeConditionBadge.getTimeUntilActive();
        // A badge that is already active, or no longer in the active state, shows minute progress
        // at once. Only an active badge with a positive wait shows a countdown.
        if (timeUntilActive == -1 || timeConditionBadge.badgeState != Badge.BADGE_ACTIVE) {
            setTimeConditionActiveProgress(timeConditionBadge);
        } else {
            subProgressValue.setText(R.string.begins_in);
            subProgressValue.setTextColor(ContextKt.getAttrColor(this, R.attr.colorHintText));
            final TextView subProgressUnitsView = findViewById(R.id.sub_progress_units);
            subProgressUnitsView.setTextColor(ContextKt.getAttrColor(this, R.attr.badgeAccent));
            // Ticks every 1000 ms and rewrites the units view with the remaining time. It is
            // stored in a field so that onDestroy can cancel it.
            timer = new CountDownTimer(timeUntilActive, 1000) {
                public void onTick(long millisUntilFinished) {
                    String countDown = TimeStrings.INSTANCE.timeUntilFinished(BadgeDetails.this, millisUntilFinished, false);
                    subProgressUnitsView.setText(" " + countDown);
                }

                public void onFinish() {
                    // When the wait ends, the "begins in" text and the countdown are replaced by
                    // the minute progress.
                    this.cancel();
                    setTimeConditionActiveProgress(timeConditionBadge);
                }
            }.start();
        }
        // Only multi-day badges get the day label, day circles and missed-day buttons.
        // Single-condition badges hide those views.
        if (timeConditionBadge.isMulti()) {
            setUpBadgeConditionalTimeMulti();
        } else {
            //clear gone time conditional elements
            progressValue.setVisibility(View.GONE);
            unitMeasurement.setVisibility(View.GONE);
            warning.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the full-name string resource for a three-letter code. Any other input maps to
     * empty_string.
     */
    private int shortDayToFullDayName(String day) {
        switch (day) {
            case SUNDAY:
                return R.string.sunday;
            case MONDAY:
                return R.string.monday;
            case TUESDAY:
                return R.string.tuesday;
            case WEDNESDAY:
                return R.string.wednesday;
            case THURSDAY:
                return R.string.thursday;
            case FRIDAY:
                return R.string.friday;
            case SATURDAY:
                return R.string.saturday;
            default:
                return R.string.empty_string;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // this is to disable current transition default transition
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setDarkStatusBar(this);
        setContentView(R.layout.activity_badge_details);
        // The extra is deserialized, so the transient progressStatus and progressGoal are null
        // until the next two lines set them.
        badge = (Badge) getIntent().getSerializableExtra(BADGE);
        // Closes before any view binding, so setUpBadge never runs without a badge.
        if (badge == null) {
            finish();
            return;
        }
        badge.progressStatus = JSONParser.parseJSONObjectFromString(getIntent().getStringExtra("progressStatus"));
        badge.progressGoal = JSONParser.parseJSONObjectFromString(getIntent().getStringExtra("progressGoal"));

        TextView x = findViewById(R.id.close_x);
        x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setUpBadge();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and onFinish from touching the views of a destroyed
        // activity. Clearing the field makes repeated calls harmless.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Binds the view fields that every type-specific setup method uses, so it must run before any
     * of them. onCreate calls it only after the badge and its progress JSON are restored.
     */
    public void setUpBadge() {
        ImageView badgeImage = findViewById(R.id.badge_image);
        progressBar = findViewById(R.id.progress_xp);
        TextView badgeName = findViewById(R.id.badge_name);
        progressValue = findViewById(R.id.progress_value);
        unitMeasurement = findViewById(R.id.unit_measurement);
        TextView badgeText = findViewById(R.id.badge_description);
        TextView rewardAmount = findViewById(R.id.reward_value);
        View plural = findViewById(R.id.reward_units);
        subProgressValue = findViewById(R.id.sub_progress_progress);
        subProgressUnit = findViewById(R.id.sub_progress_units);
        warning = findViewById(R.id.warning);
        warningText = findViewById(R.id.warning_text);
        ImageView check = findViewById(R.id.owned_tick);

        badgeName.setText(badge.badgeName);
        setBadgeTierText(badge.badgeTier);
        rewardAmount.setText("+" + badge.reward);
        badgeText.setText(badge.getBadgeFullDesc(this));
        ImageHelper.INSTANCE.displayImageFromUrl(badge.badgeImageURL, badgeImage);

        // Hidden by default on each load; only setUpBadgeConditionalTimeMulti shows it again.
        findViewById(R.id.line3).setVisibility(View.GONE);

        // A redeemed badge shows only the header and the owned tick. It skips the type switch, so
        // no timer or day circles are created.
        if(badge.isRedeemed()) {
            rewardAmount.setVisibility(View.GONE);
            plural.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressValue.setVisibility(View.GONE);
            unitMeasurement.setVisibility(View.GONE);
            subProgressValue.setVisibility(View.GONE);
            subProgressUnit.setVisibility(View.GONE);
            warning.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
        } else {
            // TYPE_TIME and TYPE_TIME_STAGE share setUpTimeBadge, and setUpProgressBarText tells
            // them apart by class. Types with no case keep the layout's default visibility.
            switch(badge.badgeType) {
                case Badge.TYPE_TIME:
                case Badge.TYPE_TIME_STAGE:
                    setUpTimeBadge();
                    break;
                case Badge.TYPE_TIME_COND:
                    setUpTimeConditionBadge();
                    break;
                case Badge.TYPE_APP:
                    setUpInAppEventBadge();
                    break;
                case Badge.TYPE_EVENT:
                    setUpEventBadge();
                    break;
            }
        }
    }
}
