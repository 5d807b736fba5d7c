/*
 * Shows a short overlay card at the top of the screen that steps through a list of notice codes
 * from the start intent, such as GXP, PXP, level-ups, units, welcome, badge, daily play and
 * time-tracking failure. onStartCommand reads the extras and drops GXP, PXP and UNITS notices
 * whose added amount is not positive. It then counts sections and shared images, builds one image
 * view and one text view per notice through getAppropriateView and the notification* builders,
 * adds the card to the WindowManager and starts the animators 400 ms later. The drop animator
 * moves the card's top margin through interpolateDrop. The text and image animators scroll their
 * columns through interpolateMove, which relies on getTransitionPosition, getHoldPosition and
 * getSetBack and the shared fields numSections, numImages and stayInts. A tap opens the app or the
 * badge details, an upward flick slides the card away, and a timer, the tap or the end of that
 * slide stops the service, whose onDestroy detaches the card.
 */
package com.brinetia.brinetia.services;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.TextViewCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.brinetia.brinetia.AppManager;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.badges.BadgeBundle;
import com.brinetia.brinetia.dailyplay.DailyPlayProgressRing;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.gamedetails.GameDetails;
import com.brinetia.brinetia.gamedetails.gameviews.GameDetailsViewPager;
import com.brinetia.brinetia.imageutils.ImageHelper;
import com.brinetia.brinetia.imageutils.ProgressRingDrawable;
import com.brinetia.brinetia.main.MainActivity;
import com.brinetia.brinetia.stringutils.StringHelper;
import com.brinetia.brinetia.stringutils.StringInterpolator;
import com.brinetia.brinetia.stringutils.Translator;
import com.brinetia.brinetia.timeplay.StatsBundle;
import com.brinetia.brinetia.timeplay.TimeHelper;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ScreenUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the state of the card being shown: onStartCommand fills the fields, and the animator
 * callbacks, handlers and touch listener read them afterwards.
 */
public class NotificationService extends Service {

    /**
     * Intent extra keys for the two failure texts and the game pid; the tap handler passes the pid
     * on to MainActivity as "pid" when both failures are shown.
     */
    public static final String TIME_TRACK_FAIL_MESSAGE_1 = "time_track_fail_message_1";
    public static final String TIME_TRACK_FAIL_MESSAGE_2 = "time_track_fail_message_2";

    public static final String GAME_PID = "game_pid";

    /**
     * Notice codes carried in the "noti" integer list extra; getAppropriateView switches on them
     * and the groups below pair some of them.
     */
    public static final int GXP = 0;
    public static final int GAME_LEVEL = 1;
    public static final int UNITS = 2;
    public static final int PXP = 3;
    public static final int PLAYER_LEVEL = 4;
    public static final int WELCOME = 6;
    public static final int BADGE_COMPLETE = 7;
    public static final int DAILY_PLAY_COMPLETE = 8;
    public static final int DAILY_PLAY_REWARD_EARNED = 9;
    public static final int TIME_TRACK_FAIL_1 = 10;
    public static final int TIME_TRACK_FAIL_2 = 11;

    // related notification types that share one image when shown one after another
    private static final List<List<Integer>> groups = Arrays.asList(
            Arrays.asList(NotificationService.GXP, NotificationService.GAME_LEVEL),
            Arrays.asList(NotificationService.PXP, NotificationService.PLAYER_LEVEL),
            Arrays.asList(NotificationService.DAILY_PLAY_COMPLETE, NotificationService.DAILY_PLAY_REWARD_EARNED),
            Arrays.asList(NotificationService.TIME_TRACK_FAIL_1, NotificationService.TIME_TRACK_FAIL_2));

    /**
     * Timings in milliseconds. A card lasts begin + pause per notice + transition between notices
     * + end, so three notices take 200 + 3×2500 + 2×500 + 200 = 8900 ms; a welcome card lasts
     * welcomeLength + begin + end = 4400 ms.
     */
    private static final int animationWait = 400;
    private static final int begin = 200;
    private static final int transition = 500;
    private static final int pause = 2500;
    private static final int welcomeLength = 4000;
    /**
     * The destroy timer fires at totalTime + 900 ms from scheduling, which is 500 ms after the
     * animations end, because they start 400 ms late.
     */
    private static final int destroyOffset = 900;
    private static final int end = 200;
    /**
     * Card top margins in dp; the drop animates between them, e.g. from −140 to 60 px at density
     * 2.
     */
    private static final int dropStart = -70;
    private static final int dropEnd = 30;
    /**
     * Overlay window size in dp; badge cards use the wider width.
     */
    private static final int notificationWidth = 188;
    private static final int badgeNotificationWidth = 228;
    private static final int notificationHeight = 95;
    /**
     * Top padding in dp for every text and image view after the first; the first text view gets
     * textTop instead.
     */
    private static final int notificationSpace = 52;
    private static final int imageSpace = 50;
    private static final int textTop = 9;
    /**
     * Scroll distance in dp per step for the text column and the image column.
     */
    private static final int textHeight = 92;
    private static final int imageHeight = 94;

    private static final int smallTextSize = 16;

    /**
     * Progress ring radius and stroke in dp, converted to pixels when each ring is built.
     */
    private static final float progRadius = 19.5f;
    private static final float progThickness = 3f;
    /**
     * Milliseconds by which getHoldPosition widens each hold window on both sides.
     */
    private static final int pauseOverlow = 100;
    private static final int welcomeNameMax = 100;

    private static final int welcomeBackTextSize = 12;

    /**
     * Daily play ring starts at 45° and spans a full 360°; texts are limited to 120 dp wide.
     */
    private static final int dailyPlayLength = 120;
    private static final float dailyPlayTotalAngle = 360f;
    private static final float dailyPlayStartAngle = 45f;
    private static final int dailyPlayStrokeWidth = 4;
    private static final int dailyPlayRadius = 18;
    private static final int dailyPlayUnitSize = 11;
    private static final int dailyPlayMainTextSize = 15;
    private static final int dailyPlayProgressBarTextSize = 14;
    private static final int dailyPlaySubTextSize = 10;

    private static final int timeTrackingFailMainTextSize = 12;
    private static final int timeTrackingFailExclamationTextSize = 20;
    /**
     * The failure outline is scaled by this factor in both directions.
     */
    private static final double timeTrackingFailOutlineMultiplier = 1.6;

    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    /**
     * notiBack is the card whose top margin the drop animators change; notification is the root
     * added to the window, and a non-null parent on it means a card is showing.
     */
    private RelativeLayout notiBack;
    private View notification;
    private BadgeBundle badgeInfo;
    private StatsBundle newStats;
    /**
     * Task that stops the service; cancelled on tap and never scheduled when both failure notices
     * are present.
     */
    private TimerTask destroy;
    private Timer destroyer;
    private String title;
    private String timeTrackFailMessage1;
    private String timeTrackFailMessage2;
    private String gamePid = "";

    //Subnotification animation helpers. Most important are the # of Sections/"pops"
    private List<Integer> stayInts = new LinkedList<>();
    /**
     * numSections counts notices and numImages counts image views actually attached. They are
     * floats so the position divisions below are not integer divisions. Example: GXP, GAME_LEVEL,
     * UNITS gives 3 sections, 2 images and stayInts [1].
     */
    private float numSections = 0;
    private float numImages = 0;
    /**
     * dropper moves the card, textMover and imageMover scroll the two columns; the touch listener
     * replaces dropper with a slide-out on a flick.
     */
    private ValueAnimator dropper;
    private ValueAnimator textMover;
    private ValueAnimator imageMover;
    private IBinder mBinder;

    /**
     * Set only for a DAILY_PLAY_COMPLETE notice; the drop or image animator starts it once that
     * image is in place.
     */
    private LottieAnimationView dailyPlayFlameView;

    /**
     * Shade shown on touch down and hidden when a flick dismisses the card.
     */
    private ImageView notiShade;

    /**
     * Puts the ring on the image and starts the ring's fill animator after wait ms. Each frame
     * passes the animated value to setIncrementalPercentage and invalidates the drawable that call
     * returns. Callers pass 600 + 3000 × index, so each ring fills as its section starts to hold.
     */
    private void delayProgressAnimation(ImageView image, final ProgressRingDrawable rdb, long wait) {
        image.setImageDrawable(rdb);
        final ValueAnimator progressFill = rdb.getProgressFill();
        progressFill.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float)animation.getAnimatedValue();

                image.invalidateDrawable(rdb.setIncrementalPercentage(val));
            }
        });
        // new Handler() binds to the looper of the calling thread, the one running onStartCommand,
        // so the fill starts there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressFill.start();
            }
        }, wait);
    }

    /**
     * Inflates a fresh image layout and info layout for one notice and lets the matching builder
     * fill them through a NotificationPackage. It returns them as {image, info}. A ring is built
     * for every code, but only ring-based builders use it, and dropTime is handed on as the fill
     * delay. Codes outside the switch leave both layouts as inflated.
     */
    private View[] getAppropriateView(int which, long dropTime) {
        View imgLay = layoutInflater.inflate(R.layout.notification_image, null);
        View infLay = layoutInflater.inflate(R.layout.notification_info, null);
        NotificationPackage np = new NotificationPackage(imgLay, infLay);
        ProgressRingDrawable rdb = new ProgressRingDrawable(this, R.attr.colorAccent,
                ScreenUtils.getPixels(this, progRadius), ScreenUtils.getPixels(this, progThickness), R.attr.drawableBackground);

        switch(which) {
            case GXP:
                notificationGXP(np, rdb, dropTime);
                break;
            case GAME_LEVEL:
                notificationGameLevel(np, rdb, dropTime);
                break;
            case UNITS:
                notificationUnits(np);
                break;
            case PXP:
                notificationPXP(np, rdb, dropTime);
                break;
            case PLAYER_LEVEL:
                notificationPlayerLevel(np, rdb, dropTime);
                break;
            case WELCOME:
                notificationWelcome(np, rdb, dropTime);
                break;
            case BADGE_COMPLETE:
                notificationBadgeComplete(np);
                break;
            case DAILY_PLAY_COMPLETE:
                notificationDailyPlayComplete(np, dropTime);
                break;
            case DAILY_PLAY_REWARD_EARNED:
                notificationDailyPlayReward(np);
                break;
            // Both failure codes share one builder and differ only in which intent text they show.
            case TIME_TRACK_FAIL_1:
                notificationTimeTrackingFail(np, timeTrackFailMessage1);
                break;
            case TIME_TRACK_FAIL_2:
                notificationTimeTrackingFail(np, timeTrackFailMessage2);
            default:
                break;
        }
        View[] result = {imgLay, infLay};

        // Looked up after the builder so the animators in onStartCommand can start the flame; the
        // light theme swaps in a different Lottie file.
        if (which == DAILY_PLAY_COMPLETE) {
            dailyPlayFlameView = imgLay.findViewById(R.id.notiFlame);
            if (AppManager.isLightTheme()) {
                dailyPlayFlameView.setAnimation(R.raw.flame_lighttheme);
            }
        }

        return result;
    }

    // returns the % thru the whole animation that this section index is (0 to 1)
    private float getHoldPosition(float percent, boolean getAvatar) {
        // Same total as the non-welcome totalTime in onStartCommand, so fractions map onto the
        // animators' timeline.
        float length = numSections * pause + (numSections - 1) * transition + begin + end;
        float sectionTime = percent * length;

        //search for this number's position. first check if its during a hold stay
        int index = 0;
        while (index < numSections) {
            float begHold = begin + ((pause + transition) * (index));
            float endHold = begHold + pause;
            // Windows never overlap: each is 2700 ms long including the slack, and they start 3000
            // ms apart, so the first hit is the only one.
            if (sectionTime > begHold - pauseOverlow && sectionTime < endHold + pauseOverlow) {
                int setBack = 0;
                if (getAvatar) {
                    // getSetBack(index + 1) counts shared images up to and including this index,
                    // so a held shared image stays at the position of the image it reuses: with
                    // stayInts [1], index 1 gives (1 − 1)/(2 − 1) = 0 and index 2 gives 1.
                    setBack = getSetBack(index + 1);
                }
                return (index - setBack) / ((getAvatar ? numImages : numSections) - 1);
            }

            index++;
        }

        return -1;
    }

    //with getting the actual avatars, set back is both a positive number, because the index variable is subtracted by it
    private int getSetBack(int currIndex) {
        int setBack = 0;
        int checkIndex = 0;
        while (checkIndex < currIndex) {
            if (stayInts.contains(checkIndex)) {
                setBack++;
            }
            checkIndex++;
        }

        return setBack;
    }

    // returns the % thru the whole animation that this section index is (0 to 1)
    private float getTransitionPosition(float percent, boolean getAvatar) {
        float length = numSections * pause + (numSections - 1) * transition + begin + end;
        float sectionTime = percent * length;

        int index = 1;
        while (index < numSections) {
            int setBack = 0;
            float begTran = begin + (pause * (index)) + (transition * (index - 1));
            float endTran = begTran + transition;
            // Strict bounds: at the exact edges this returns −1 and the hold window, which extends
            // 100 ms past them, answers instead.
            if (sectionTime > begTran && sectionTime < endTran) {
                float begPer = begTran / length;
                float endPer = endTran / length;

                if (getAvatar) {
                    setBack = getSetBack(index);
                }
                float begSect = (index - 1 - setBack) / ((getAvatar ? numImages : numSections) - 1);
                float endSect = (index - setBack) / ((getAvatar ? numImages : numSections) - 1);

                float diffSect = endSect - begSect;
                float diffPer = endPer - begPer;

                // When this notice reuses the previous image, the image column stays put through
                // the transition while the text column still moves.
                if (getAvatar && stayInts.contains(index)) {
                    return begSect;
                } else {
                    return begSect + ((percent - begPer) * diffSect / diffPer);
                }
            }

            index++;
        }

        return -1;
    }

    /**
     * Piecewise interpolator over dropTime + stayTime + pullTime ms. It rises linearly from 0 to 1
     * over dropTime, holds 1 over stayTime, then falls linearly to 0 over pullTime, or holds 1 to
     * the end when noGap is set. With 200, 5500 and 200 ms, 0.01695 (100 ms) gives 0.5 and 0.983
     * (5800 ms) gives about 0.5. With dropTime and stayTime both 0, the first two tests fail for
     * any t ≥ 0, which avoids dividing by dropTime and leaves 1 − t.
     */
    private float interpolateDrop(float dropTime, float stayTime, float pullTime, float t, boolean noGap) {
        float v = dropTime + stayTime + pullTime; //total length of the animation

        if (t < dropTime / (dropTime + stayTime + pullTime)) {
            return (t / dropTime) * v; //move notification down at steady velocity
        } else if (t < (stayTime + dropTime) / (dropTime + stayTime + pullTime)) {
            return 1; //stay in one spot
        } else if (!noGap) {
            return ((1 - t) * v) / pullTime; //finish notification at steady velocity
        } else {
            return 1; //once reached the end, remain there
        }
    }

    /**
     * Column interpolator: 0 during begin, then the transition position if the fraction is in a
     * transition, else the hold position, else 1 for the tail after the last hold window. Results
     * are fractions of the full scroll distance, so 1 shows the last text or image.
     */
    private float interpolateMove(float t, boolean getAvatar) {
        float length = numSections * pause + (numSections - 1) * transition + begin + end;

        float beginBase = begin / length;
        if (t < beginBase) {
            return 0;
        } else if (getTransitionPosition(t, getAvatar) >= 0) {
            return getTransitionPosition(t, getAvatar);
        } else if (getHoldPosition(t, getAvatar) >= 0) {
            return getHoldPosition(t, getAvatar);
        }
        return 1;
    }

    /**
     * A badge card is recognised only by the BADGE_INFO extra being present, not by any notice
     * code.
     */
    private boolean isBadgeNotification() {
        return badgeInfo != null;
    }

    private boolean isDailyPlayNotification(int noti) {
        return noti == DAILY_PLAY_COMPLETE || noti == DAILY_PLAY_REWARD_EARNED;
    }

    private boolean isTimeTrackingFailNotification(int noti) {
        return noti == TIME_TRACK_FAIL_1 || noti == TIME_TRACK_FAIL_2;
    }

    /**
     * Lays out a badge card by enlarging np.b's layout params, loading the badge image URL into
     * np.b, showing the badge name and the completed label, and widening both texts. It reads
     * badgeInfo, so it relies on the BADGE_INFO extra.
     */
    private void notificationBadgeComplete(NotificationPackage np) {
        np.e.setVisibility(View.GONE);
        np.f.setVisibility(View.GONE);

        ViewGroup.LayoutParams params = np.b.getLayoutParams();
        // Compound *= casts back to int and truncates: 50 px becomes 70, while the negative size
        // markers −1 and −2 stay −1 and −2.
        params.height *= 1.4;
        params = np.b.getLayoutParams();
        params.width *= 1.4;

        ImageHelper.INSTANCE.displayImageFromUrl(badgeInfo.imgUrl, np.b);

        np.d.setVisibility(View.GONE);

        np.i.setText(badgeInfo.name);
        np.i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        np.h.setVisibility(View.GONE);
        np.g.setText(R.string.badge_complete);
        np.g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);

        ViewGroup.LayoutParams textParams = np.g.getLayoutParams();
        textParams.width = (int) (4000 * ScreenUtils.getDensity(this));
        np.g.setLayoutParams(textParams);

        textParams = np.i.getLayoutParams();
        textParams.width = (int) (4000 * ScreenUtils.getDensity(this));
        np.i.setLayoutParams(textParams);
    }

    /**
     * Builds the streak card. A background-less DailyPlayProgressRing starts at 45°, spans 360°
     * and has the new streak drawn on it at alpha 255, and it fills after dropTime. Both texts are
     * 120 dp wide, and the main one auto-sizes between 10 and 15 dp in 1 dp steps.
     */
    private void notificationDailyPlayComplete(NotificationPackage np, long dropTime) {
        np.e.setVisibility(View.GONE);
        np.f.setVisibility(View.GONE);
        np.d.setVisibility(View.GONE);
        np.h.setVisibility(View.GONE);
        int newStreak = newStats.dpNewStreak;

        ProgressRingDrawable rdb = new DailyPlayProgressRing(this, R.attr.dailyPlayMainProgress, ScreenUtils.getPixels(this, dailyPlayRadius), ScreenUtils.getPixels(this, dailyPlayStrokeWidth), R.attr.dailyPlayInactive)
                .removeBackground(true)
                .setStartAngle(dailyPlayStartAngle, dailyPlayTotalAngle);

        rdb.drawText(String.valueOf(newStreak), ContextKt.getAttrColor(this, (R.attr.dailyPlayActiveNumbers)), ScreenUtils.getPixels(this, dailyPlayProgressBarTextSize), 255, this);
        np.k.setVisibility(View.VISIBLE);

        // Final 1 with incremental 0 makes the ring start empty and fill completely.
        rdb.setFinalPercentage(1f);
        rdb.setIncrementalPercentage(0f);

        delayProgressAnimation(np.a, rdb, dropTime);

        np.i.setText(getString(R.string.daily_play_noti_complete));
        np.i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dailyPlaySubTextSize);
        np.g.setText(StringHelper.insertString(getString(R.string.daily_play_noti_streak), String.valueOf(newStreak)));
        np.g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dailyPlayMainTextSize);

        ViewGroup.LayoutParams textParams = np.g.getLayoutParams();
        textParams.width = (int) (dailyPlayLength * ScreenUtils.getDensity(this));
        np.g.setLayoutParams(textParams);
        textParams = np.i.getLayoutParams();
        textParams.width = (int) (dailyPlayLength * ScreenUtils.getDensity(this));
        np.i.setLayoutParams(textParams);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(np.g, dailyPlaySubTextSize, dailyPlayMainTextSize, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Builds the reward card: the sub text is the generic bonus label, and the main line is the
     * reward sentence with dpReward inserted and the units icon spliced in as a drawable.
     */
    private void notificationDailyPlayReward(NotificationPackage np) {
        np.e.setVisibility(View.GONE);
        np.f.setVisibility(View.GONE);
        np.d.setVisibility(View.GONE);
        np.h.setVisibility(View.GONE);
        int units = newStats.dpReward;

        np.i.setText(getString(R.string.daily_play_noti_generic_bonus));
        np.i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dailyPlaySubTextSize);

        Drawable units_icon = ContextKt.createDrawable(this,R.drawable.icon_units);
        String main_text = StringHelper.insertString(getString(R.string.daily_play_noti_reward), String.valueOf(units));
        SpannableStringBuilder ssb = StringHelper.insertDrawable(main_text, units_icon, ScreenUtils.getPixels(this, dailyPlayUnitSize), ScreenUtils.getPixels(this, 12));
        // don't need to set length because it is centered.
        np.g.setText(ssb);
        np.g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dailyPlayMainTextSize);
    }


    /**
     * Ring in the game accent color filling from 0 to gxp / gxpForLevel; the float casts avoid
     * integer division, so 30 of 120 fills 0.25 rather than 0.
     */
    private void notificationGXP(NotificationPackage np, ProgressRingDrawable rdb, long dropTime) {
        rdb.setTopColor(ContextKt.getAttrColor(this, R.attr.gameAccent))
                .setFinalPercentage((float)newStats.gxp / (float)newStats.gxpForLevel)
                .setStartingPercentage(0);

        delayProgressAnimation(np.a, rdb, dropTime);

        // Concatenating with "" makes text of the int; setText(int) would instead treat it as a
        // string resource id.
        String level = "" + newStats.gameLevel;
        np.d.setText(level);
        String change = "+" + newStats.gxpAdded;
        np.g.setText(change);
        String goal = getString(R.string.notification_gxp);
        np.h.setText(goal);

        np.i.setText(title);

        removeAvatar(np);
    }

    /**
     * Level-up notice whose ring fills to getGameValue() / getGameValueForLevel() in the game
     * accent color.
     */
    private void notificationGameLevel(NotificationPackage np, ProgressRingDrawable rdb, long dropTime) {
        rdb.setTopColor(ContextKt.getAttrColor(this, R.attr.gameAccent))
                .setFinalPercentage((float)newStats.getGameValue() / (float)newStats.getGameValueForLevel())
                .setStartingPercentage(0);

        delayProgressAnimation(np.a, rdb, dropTime);

        String level = "" + newStats.gameLevel;
        np.d.setText(level);
        np.h.setVisibility(View.GONE);
        String change = StringInterpolator.INSTANCE.getString(this, R.string.notification_level_up);
        np.g.setText(change);

        // Only German switches this label to the smaller 16 dp size.
        if (Translator.getLanguage().equals("de")) {
            np.g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
        }

        np.i.setText(title);

        removeAvatar(np);
    }

    /**
     * PXP notice: ring from 0 to pxp / pxpForPlayerLevel in the default accent, the added amount
     * with a plus sign, and the local user's name in upper case.
     */
    private void notificationPXP(NotificationPackage np, ProgressRingDrawable rdb, long dropTime) {
        delayProgressAnimation(np.a, rdb, dropTime);

        rdb.setFinalPercentage((float)newStats.pxp / (float)newStats.pxpForPlayerLevel);
        rdb.setStartingPercentage(0);

        String level = "" + newStats.playerLevel;
        np.d.setText(level);
        String change = "+" + newStats.pxpAdded;
        np.g.setText(change);
        String goal = getString(R.string.notification_pxp);
        np.h.setText(goal);

        String name = UserManager.INSTANCE.localUser().getName();
        np.i.setText(name.toUpperCase());

        removeAvatar(np);
    }

    /**
     * Player level-up notice; same ring ratio as PXP, with the level-up label in place of the
     * gain.
     */
    private void notificationPlayerLevel(NotificationPackage np, ProgressRingDrawable rdb, long dropTime) {
        delayProgressAnimation(np.a, rdb, dropTime);

        rdb.setFinalPercentage((float)newStats.pxp / (float)newStats.pxpForPlayerLevel);
        rdb.setStartingPercentage(0);

        String level = "" + newStats.playerLevel;
        np.d.setText(level);
        np.h.setVisibility(View.GONE);
        String change = getString(R.string.notification_level_up_player);
        np.g.setText(change);

        if (Translator.getLanguage().equals("de")) {
            np.g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
        }

        String name = UserManager.INSTANCE.localUser().getName();
        np.i.setText(name.toUpperCase());

        removeAvatar(np);
    }

    /**
     * Failure notice: hides five of the package's views and shows np.c with the failure outline
     * enlarged 1.6 times. It puts a "!" at 20 dp with an 8 dp top margin in np.d and shows the
     * failure text at 12 dp with a 2 dp top margin in np.j. A null text leaves np.j empty, since
     * TextView shows null as "".
     */
    private void notificationTimeTrackingFail(NotificationPackage np, String failMessage) {
        np.e.setVisibility(View.GONE);
        np.f.setVisibility(View.GONE);
        np.h.setVisibility(View.GONE);
        np.i.setVisibility(View.GONE);
        np.g.setVisibility(View.GONE);

        np.c.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = np.c.getLayoutParams();
        params.height *= timeTrackingFailOutlineMultiplier;
        params = np.c.getLayoutParams();
        params.width *= timeTrackingFailOutlineMultiplier;
        np.c.setImageDrawable(ContextKt.createDrawable(this, R.drawable.time_track_fail_outline));

        np.d.setText("!");
        np.d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeTrackingFailExclamationTextSize);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) np.d.getLayoutParams();
        marginParams.setMargins(0, ScreenUtils.getPixels(this, 8), 0, 0);
        np.d.setLayoutParams(marginParams);

        np.j.setVisibility(View.VISIBLE);
        np.j.setText(failMessage);
        np.j.setText(failMessage);
        np.j.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeTrackingFailMainTextSize);
        np.j.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeTrackingFailMainTextSize);
        marginParams = (ViewGroup.MarginLayoutParams) np.j.getLayoutParams();
        marginParams.setMargins(0, ScreenUtils.getPixels(this, 2), 0, 0);
        np.j.setLayoutParams(marginParams);
    }

    /**
     * The icon load is wrapped so that a failure to create the drawable leaves the view as
     * inflated instead of ending the start.
     */
    private void notificationUnits(NotificationPackage np) {
        try {
            np.a.setImageDrawable(ContextKt.createDrawable(this, R.drawable.icon_units));
        } catch (Throwable e) {}

        String change = "+" + Translator.getFormattedNumber(newStats.getUnitsAdded());
        np.g.setText(change);
        np.d.setVisibility(View.GONE);
        String goal = getString(R.string.units_cap);
        np.h.setText(goal);

        String name = UserManager.INSTANCE.localUser().getName();
        np.i.setText(name.toUpperCase());

        removeAvatar(np);
    }

    /**
     * Welcome card: loads the user's avatar URL into np.b and fills the ring to pxp /
     * pxpForPlayerLevel. It shows the padded player level in np.e and np.f, and picks the
     * first-time text when getGameValue() is 0, otherwise the welcome-back text.
     */
    private void notificationWelcome(NotificationPackage np, ProgressRingDrawable rdb, long dropTime) {
        User user = UserManager.INSTANCE.localUser();

        ImageHelper.INSTANCE.displayImageFromUrl(user.avatarUrl, np.b);

        delayProgressAnimation(np.a, rdb, dropTime);

        rdb.setFinalPercentage((float)newStats.pxp / (float)newStats.pxpForPlayerLevel);
        rdb.setStartingPercentage(0);

        // Levels below 10 get a leading zero: 7 shows as "07", 12 as "12".
        np.e.setText((newStats.playerLevel >= 10 ? "" : "0") + newStats.playerLevel);
        np.f.setText((newStats.playerLevel >= 10 ? "" : "0") + newStats.playerLevel);
        np.h.setVisibility(View.GONE);
        String change = getString(newStats.getGameValue() == 0 ? R.string.welcome : R.string.welcome_back).toUpperCase();
        np.g.setText(change);
        np.g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, welcomeBackTextSize);
        np.d.setVisibility(View.GONE);

        String name = user.getName();
        np.i.setText(name.toUpperCase());
        np.i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);

        ViewGroup.LayoutParams textParams = np.i.getLayoutParams();
        textParams.width = (int) (welcomeNameMax * ScreenUtils.getDensity(this));
        np.i.setLayoutParams(textParams);
    }

    /**
     * Hides np.b, np.c, np.e and np.f, which only the welcome, badge and failure builders fill.
     */
    private void removeAvatar(NotificationPackage np) {
        np.f.setVisibility(View.GONE);
        np.e.setVisibility(View.GONE);
        np.b.setVisibility(View.GONE);
        np.c.setVisibility(View.GONE);
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notification != null && windowManager != null && notification.getWindowToken() != null)
            windowManager.removeView(notification);

        if (destroyer != null)
            destroyer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start while the previous card is still attached stops the service instead of
        // stacking a second card; onDestroy then removes the attached one.
        if (notification != null && notification.getParent() != null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent == null || UserManager.INSTANCE.localUser() == null) {
            stopSelf();
            return super.onStartCommand(null, flags, startId);
        } else { // All necessary components exist
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // badgeInfo decides the card width, the tap target and the badge text layout for the
            // whole card.
            badgeInfo = (BadgeBundle) intent.getSerializableExtra("BADGE_INFO");
            timeTrackFailMessage1 = intent.getStringExtra(TIME_TRACK_FAIL_MESSAGE_1);
            timeTrackFailMessage2 = intent.getStringExtra(TIME_TRACK_FAIL_MESSAGE_2);
            gamePid = intent.getStringExtra(GAME_PID);

            // Set before any attribute colors or drawables are resolved from this service's
            // context.
            setTheme(AppManager.isLightTheme() ? R.style.LightTheme : R.style.AppTheme);

            notification = layoutInflater.inflate(R.layout.time_notification, null);
            notiBack = notification.findViewById(R.id.notiBack);
            notiShade = notification.findViewById(R.id.notiShade);

            final NotificationService service = this;

            RelativeLayout.LayoutParams notiLp = (RelativeLayout.LayoutParams) notiBack.getLayoutParams();
            // The card starts at dropStart, the same value the dropper begins from.
            notiLp.topMargin = (int) ((dropStart * ScreenUtils.getDensity(this)));
            // For bagde notifications
            if (isBadgeNotification()) {
                notiLp.width = (int) ((badgeNotificationWidth * ScreenUtils.getDensity(this)));
                notiShade.getLayoutParams().width = (int) ((badgeNotificationWidth * ScreenUtils.getDensity(this)));
            }
            notiBack.setLayoutParams(notiLp);
            // This list is also filtered in place below, and its order decides section order.
            final List<Integer> notifications = intent.getIntegerArrayListExtra("noti");

            // with both time tracking fail messages the notification stays up until it is tapped
            final boolean timeTrackingFailed = notifications.contains(TIME_TRACK_FAIL_1) && notifications.contains(TIME_TRACK_FAIL_2);

            final boolean timeTrackFail = timeTrackingFailed;
            notification.setOnTouchListener(new View.OnTouchListener() {

                // The tracker is reused across gestures; pressed lets only the first tap or flick
                // act.
                private VelocityTracker velocityTracker = null;
                private boolean pressed = false;
                private static final int minSwipeSpeed = -100; // dp per second up

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (velocityTracker == null) {
                                velocityTracker = VelocityTracker.obtain();
                            } else {
                                velocityTracker.clear();
                            }
                            velocityTracker.addMovement(event);

                            // The shade appears on every press.
                            notiShade.setVisibility(View.VISIBLE);

                            return true;
                        case MotionEvent.ACTION_UP:
                            // if the notification is still being dropped, do no allowing for touch to trigger it
                            if ((int) dropper.getAnimatedValue() == (int) (dropEnd * ScreenUtils.getDensity(service))) {
                                // Cancelling destroy and stopping now replaces the timed stop;
                                // pressed blocks a second tap while the stop is pending.
                                if (!pressed) {

                                    dropper.cancel();
                                    destroy.cancel();
                                    pressed = true;

                                    Intent i;
                                    if (!isBadgeNotification()) {
                                         i = new Intent(service, MainActivity.class);
                                        // With both failures shown, the app opens with the game
                                        // pid and a flag saying the failure card led there.
                                        if (timeTrackingFailed) {
                                            i.putExtra("pid", gamePid);
                                            i.putExtra("from_tt_fail", true);
                                        }
                                        // NEW_TASK is needed to start an activity from a service
                                        // context.
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    } else {

                                        Bundle params = new Bundle();
                                        params.putString("PID", badgeInfo.pid);
                                        Analytics.INSTANCE.logEvent("BADGE_COMPLETE_NOTIFICATION_CLICK", params);
                                        Context latestContext = AppManager.getContext();
                                        // When this app's own GameDetails screen is current, it
                                        // switches that screen to the details page and scrolls to
                                        // badges instead of starting an activity.
                                        if (latestContext instanceof GameDetails && TimeHelper.getCurrentApp(latestContext).equals(latestContext.getPackageName())) {
                                            GameDetails gd = (GameDetails) latestContext;
                                            GameDetailsViewPager gdvp = gd.getViewPager();
                                            if (gdvp != null) {
                                                if (gdvp.getCurrentItem() != GameDetails.Companion.getDETAILS_PAGE()) {
                                                    gdvp.setCurrentItem(GameDetails.Companion.getDETAILS_PAGE());
                                                }
                                                gdvp.getGameDetailsFragment().scrollToBadges();
                                            }
                                        } else {
                                            i = new Intent(NotificationService.this, MainActivity.class).putExtra("pid", badgeInfo.pid);
                                            i.putExtra("from_unlock_notif", "badge");

                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                        }

                                    }

                                    service.stopSelf();
                                }
                                return true;
                            }
                            // Not consumed while the card is still moving in or out.
                            return false;
                        case MotionEvent.ACTION_MOVE:

                            // A move without a preceding down on this view has no tracker and is
                            // ignored.
                            if (velocityTracker == null) {
                                return false;
                            }
                            velocityTracker.addMovement(event);
                            velocityTracker.computeCurrentVelocity(1000); // get pixels per second
                            int index = event.getActionIndex();
                            int id = event.getPointerId(index);
                            // Converted to dp per second; upward is negative, so only an upward
                            // flick of at least 100 dp/s passes. At density 2.5, −250 px/s is
                            // exactly −100 dp/s and counts.
                            float velocityY = velocityTracker.getYVelocity(id) / ScreenUtils.getDensity(service);

                            if (velocityY > minSwipeSpeed || pressed) {
                                return false;
                            }

                            // Read before cancelling so the slide-out starts from the card's
                            // current margin.
                            int currTopMargin = (int) dropper.getAnimatedValue();

                            pressed = true;

                            if (dropper != null) {
                                dropper.cancel();
                            }
                            if (textMover != null) {
                                textMover.cancel();
                            }
                            if (imageMover != null) {
                                imageMover.cancel();
                            }
                            notiShade.setVisibility(View.INVISIBLE);

                            // ofInt(dropStart, current) with interpolateDrop(0, 0, end, t) = 1 − t
                            // runs backwards, from the current margin to dropStart in 200 ms.
                            dropper = ValueAnimator.ofInt((int) (dropStart * ScreenUtils.getDensity(service)), currTopMargin);
                            dropper.setDuration(end);
                            dropper.setRepeatCount(0);
                            dropper.setInterpolator(new Interpolator() {

                                @Override
                                public float getInterpolation(float input) {
                                    return interpolateDrop(0, 0, end, input, false);
                                }
                            });

                            dropper.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    if (notiBack == null)
                                        return;
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) notiBack.getLayoutParams();
                                    lp.topMargin = (int)animation.getAnimatedValue();
                                    notiBack.setLayoutParams(lp);
                                }
                            });
                            // Without a destroy timer the service ends once the card has slid up.
                            if (timeTrackFail) {
                                dropper.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        service.stopSelf();
                                    }
                                });
                            }
                            dropper.start();


                            return true;
                        default:
                            return false;
                    }
                }
            });

            newStats = (StatsBundle) intent.getSerializableExtra("newStats");
            title = intent.getStringExtra("title");
            if (title != null) {
                title = title.toUpperCase();
            }

            // check if notification show positive value
            List<Integer> removes = new LinkedList<>();
            // Runs only when newStats exists: GXP, PXP and UNITS notices with an added amount of
            // zero or less are removed before counting, and removeAll drops every copy of a
            // removed code.
            for (int noti: notifications) {
                if (newStats != null && ((noti == GXP && newStats.gxpAdded <= 0) ||
                        (noti == UNITS && newStats.getUnitsAdded() <= 0) ||
                        (noti == PXP && newStats.pxpAdded <= 0))) {
                    removes.add(noti);
                }
            }
            notifications.removeAll(removes);

            // 1-based position of the daily play complete image in the image column, or −1 if
            // there is none.
            int dayCounter = -1;
            for (int i = 0; i < notifications.size(); i++) {
                numSections++;
                numImages++;

                if (notifications.get(i) == DAILY_PLAY_COMPLETE) {
                    dayCounter = (int) numImages;
                }
                if (i != 0) {
                    //go see whether this and the previous notification are a part of one group (up and down gxp ...)
                    for (List<Integer> group: groups) {
                        if (group.contains(notifications.get(i)) && group.contains(notifications.get(i - 1))) {
                            // numSections − 1 equals i here, so stayInts holds list indices of
                            // notices that reuse the previous image.
                            stayInts.add((int)numSections - 1);
                            numImages--;
                            break;
                        }
                    }
                }
            }

            int totalTime;
            if (notifications.contains(WELCOME)) {
                 totalTime = welcomeLength + begin + end;
            } else {
                // With no notices left this is 200 + 200 − 500 = −100, which the check below turns
                // into a stop.
                totalTime = begin + end + transition * ((int) numSections - 1) + pause * ((int) numSections);
            }

            if (totalTime <= 0) {
                stopSelf();
                return super.onStartCommand(intent,flags,startId);
            }

            // Final margin in px, also compared exactly by the tap handler and the flame trigger.
            int finalTopMargin = (int) (dropEnd * ScreenUtils.getDensity(this));
            dropper = ValueAnimator.ofInt((int) (dropStart * ScreenUtils.getDensity(this)), finalTopMargin);
            dropper.setDuration(totalTime);
            dropper.setRepeatCount(0);
            dropper.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // With both failures, noGap keeps the card down instead of pulling it back,
                    // and no destroy timer is scheduled, so it stays until tapped or flicked away.
                    return interpolateDrop(begin, (totalTime - begin - end), end, input, timeTrackFail);
                }
            });
            final int dayC = dayCounter;
            dropper.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (notiBack == null)
                        return;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) notiBack.getLayoutParams();
                    lp.topMargin = (int)(animation.getAnimatedValue());
                    notiBack.setLayoutParams(lp);

                    // Exact equality works because ofInt yields ints and the hold phase returns
                    // exactly 1. The flame starts here only when the daily play image comes first
                    // (dayC 1), since the image column never moves to reach it.
                    if (dailyPlayFlameView != null && lp.topMargin == finalTopMargin && !dailyPlayFlameView.isAnimating() && dayC == 1) {
                        dailyPlayFlameView.playAnimation();
                    }
                }
            });
            // The scroll animators exist only with more than one notice, and the delayed start
            // checks the same condition.
            if (numSections > 1) {
                // Scroll range is textHeight per extra notice: 3 notices at density 2 run 0 to 368
                // px, applied as negative top padding on notiRight.
                textMover = ValueAnimator.ofInt(0, (int) (textHeight * ScreenUtils.getDensity(this) * (numSections - 1)));
                textMover.setDuration(totalTime);
                textMover.setRepeatCount(0);
                textMover.setInterpolator(new Interpolator() {
                    @Override
                    public float getInterpolation(float v) {
                        return interpolateMove(v, false);
                    }
                });
                textMover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (notification == null)
                            return;
                        int offset = (int)valueAnimator.getAnimatedValue();
                        Integer t = offset;
                        notification.findViewById(R.id.notiRight).setPadding(0, -t, 0, 0);
                    }
                });
                // Offset at which the daily play image is in view, e.g. 188 px for the second
                // image at density 2; the listener starts the flame when the scroll lands on it
                // exactly.
                final int flameTopMargin = (int) (imageHeight * ScreenUtils.getDensity(this) * (dayCounter - 1));
                imageMover = ValueAnimator.ofInt(0, (int) (imageHeight * ScreenUtils.getDensity(this) * (numImages - 1)));
                imageMover.setDuration(totalTime);
                imageMover.setRepeatCount(0);
                imageMover.setInterpolator(new Interpolator() {
                    @Override
                    public float getInterpolation(float v) {
                        return interpolateMove(v, true);

                    }
                });
                imageMover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (notification == null)
                            return;
                        int offset = (int)valueAnimator.getAnimatedValue();
                        Integer t = offset;
                        notification.findViewById(R.id.notiLeft).setPadding(0, -t, 0, 0);

                        if (dailyPlayFlameView != null && offset == flameTopMargin && !dailyPlayFlameView.isAnimating() && dayC > 1) {
                            dailyPlayFlameView.playAnimation();
                        }
                    }
                });
            }

            // A window the size of the card, centered at the top; NOT_FOCUSABLE leaves key input
            // with the window below, and NOT_TOUCH_MODAL passes touches outside it to the windows
            // below.
            WindowManager.LayoutParams notiB = new WindowManager.LayoutParams(
                    (int) ((isBadgeNotification()? badgeNotificationWidth : notificationWidth) * ScreenUtils.getDensity(this)),
                    (int) (notificationHeight * ScreenUtils.getDensity(this)),
                    AppManager.getOverlayPermissionType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            notiB.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // If the window cannot be added, the service stops before the timer or the delayed
            // animation start is set up.
            try {
                windowManager.addView(notification, notiB);
            } catch (WindowManager.BadTokenException e){
                e.printStackTrace();
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            destroyer = new Timer();
            destroy = new TimerTask() {

                @Override
                public void run() {
                    service.stopSelf();
                }
            };
            // The timed stop is skipped only when both failure notices are present.
            if (!timeTrackingFailed) {
                destroyer.schedule(destroy, totalTime + destroyOffset);
            }

            // Runs on this thread after onStartCommand returns, so the views added below are
            // already in the columns when the animations start.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    AnimatorSet slide = new AnimatorSet();
                    // With one notice only the drop runs; imageMover and textMover were never
                    // created.
                    if (numSections > 1)
                        slide.play(dropper).with(imageMover).with(textMover);
                    else
                        slide.play(dropper);
                    slide.start();
                }
            }, animationWait);

            LinearLayout topLayout = notification.findViewById(R.id.notiRight);
            LinearLayout imageLayout = notification.findViewById(R.id.notiLeft);

            boolean top = true;
            // Ring fills for notice i start 600 + 3000·i ms from now: 400 ms animationWait plus
            // 200 ms begin, then one pause and transition per earlier notice.
            long dropTime = 600;
            for (int i = 0; i < notifications.size(); i ++) {
                int which = notifications.get(i);

                View[] bothViews = getAppropriateView(which, dropTime);
                dropTime += pause + transition;
                View iView = bothViews[0];
                View tView = bothViews[1];

                // The first notice sits near the top; later ones are pushed down so each scroll
                // step brings the next one into view.
                if (top) {
                    tView.setPadding(0, (int) (textTop * ScreenUtils.getDensity(this)), 0, 0);
                    top = false;
                } else {
                    tView.setPadding(0, (int) (notificationSpace * ScreenUtils.getDensity(this)), 0, 0);
                    iView.setPadding(0, (int) (imageSpace * ScreenUtils.getDensity(this)), 0, 0);
                }

                // Skipped image views are still built and their ring fills scheduled, but they are
                // never attached, so the image column shows fewer views than there are notices.
                if (!stayInts.contains(i)) {  // if the user only has to see one image for multiple notis
                    imageLayout.addView(iView);
                }

                // Left text offset: +10 dp for most notices, +5 dp for daily play and none for
                // badge cards; failure notices then lose 5 dp, for a net +5.
                if (!isBadgeNotification() && !isDailyPlayNotification(which)) {
                    tView.setPadding(tView.getPaddingLeft() + ScreenUtils.getPixels(this, 10),
                            tView.getPaddingTop() , tView.getPaddingRight(), tView.getPaddingBottom());
                } else if (isDailyPlayNotification(which)) {
                    tView.setPadding(tView.getPaddingLeft() + ScreenUtils.getPixels(this, 5),
                            tView.getPaddingTop(), tView.getPaddingRight(), tView.getPaddingBottom());
                }

                // The streak image is nudged 2 dp down.
                if (which == DAILY_PLAY_COMPLETE) {
                    iView.setPadding(iView.getPaddingLeft(),
                            iView.getPaddingTop() + ScreenUtils.getPixels(this, 2),
                            iView.getPaddingRight(), iView.getPaddingBottom());
                }

                if (isTimeTrackingFailNotification(which)) {
                    tView.setPadding(tView.getPaddingLeft() - ScreenUtils.getPixels(this, 5),
                            tView.getPaddingTop() , tView.getPaddingRight(), tView.getPaddingBottom());
                }

                topLayout.addView(tView);
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
