/*
 * Shows the reward dialog after a badge is redeemed. It inflates the layout, picks an image for
 * the tier, labels the credits earned, and after a one-second wait counts the user's balance up
 * from its current value to that value plus the earned credits. The constructor sets unitsHolder
 * and animationTime before runAnimations schedules numberAnimation, and both of those are read on
 * every frame. updateUnitsView widens the counter's holder to fit the number of digits on each
 * frame. The close control and the button each log an analytics event tagged with the pbgid, then
 * dismiss the dialog.
 */
package com.brinetia.brinetia.badges.dialogs;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.dialogs.GenericDialog;
import com.brinetia.brinetia.stringutils.StringHelper;
import com.brinetia.brinetia.stringutils.Translator;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ScreenUtils;
import com.brinetia.brinetia.views.BadgeView;

public class BadgeRedeemedDialog extends GenericDialog {
    /**
     * Holder whose width updateUnitsView sets to fit the digit count; the constructor assigns it
     * before any call to updateUnitsView.
     */
    private ViewGroup unitsHolder;

    /**
     * Counter animation length in ms, set once in the constructor and read by numberAnimation, so
     * it must be set before runAnimations.
     */
    private int animationTime;
    /**
     * ANIMATION_DELAY is both the wait before counting starts and the cap on animationTime;
     * ANIMATION_MULTIPLIER is ms of animation per earned credit.
     */
    private static final int ANIMATION_DELAY  = 1000,
            ANIMATION_MULTIPLIER = 100;
    /**
     * Prefix passed to numberAnimation: PLUS writes a "+N" label, any other value writes the
     * resized balance.
     */
    private static final String PLUS  = "+",
            EMPTY = "";

    @SuppressLint("ClickableViewAccessibility")
    public @SuppressWarnings({"unchecked", "deprecation"}) BadgeRedeemedDialog(Context context, int credits, int tier, final String pbgid) {
        super(context, "BADGE_REDEEM");

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the constructor stops here, so no view, listeners or animation are
        // set up.
        if(li == null)
            return;
        @SuppressLint("InflateParams") View v = li.inflate(R.layout.dialog_badge_redeem, null);
        getDialogBuilder().setView(v);

        final ViewGroup unitHolder = v.findViewById(R.id.units_layout);
        this.unitsHolder = unitHolder;
        final TextView unitsView = v.findViewById(R.id.units_view),
                rewardLabel = v.findViewById(R.id.reward_label);
        final ImageView badgeImage = v.findViewById(R.id.go_collect_image);

        int image = 0;
        // Tiers 0, 2 and 3 get a drawable; tier 1 and any other value leave image at 0, so the
        // layout's own image stays.
        switch(tier) {
            case 0:
                image = R.drawable.collect_tier1;
                break;
            case 1:
                // no image for tier 2
                break;
            case 2:
                image = R.drawable.collect_tier3;
                break;
            case 3:
                image = R.drawable.collect_tier4;
                break;
        }
        // An OutOfMemoryError while decoding the drawable is swallowed, so the dialog still shows
        // without the picture.
        try {
            if (image != 0)
                badgeImage.setImageResource(image);
        } catch(OutOfMemoryError ignored) {}

        rewardLabel.setText(StringHelper.insertString(context.getString(R.string.you_earned_plus_string), String.valueOf(credits)));
        View close = v.findViewById(R.id.close_x),
            sweetButton = v.findViewById(R.id.sweet_button);
        // Example: 3 credits give 300 ms; 25 credits give 2500 ms, which is capped to 1000 ms.
        animationTime = Math.min(credits * ANIMATION_MULTIPLIER, ANIMATION_DELAY);

        // Both listeners log the pbgid under PBGID and dismiss; they differ only in the event
        // name.
        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("PBGID", pbgid);
                Analytics.INSTANCE.logEvent("BADGE_REDEEM_DISMISSED", b);
                dismiss();
            }
        };
        final View.OnClickListener sweetListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("PBGID", pbgid);
                Analytics.INSTANCE.logEvent("BADGE_REDEEM_SWEET", b);
                dismiss();
            }
        };
        close.setOnClickListener(closeListener);
        sweetButton.setOnClickListener(sweetListener);

        User u = UserManager.INSTANCE.localUser();
        // With no local user the dialog is dismissed before the counter is filled or animated; the
        // click listeners are already attached.
        if(u == null) {
            dismiss();
            return;
        }
        // forceResize is true so the holder is sized to the starting balance even when that is
        // narrower than the layout width.
        unitsView.setText(Translator.getFormattedNumber(updateUnitsView(u.credits, true)));

        runAnimations(credits, u.credits, rewardLabel, unitsView);
    }

    /**
     * Builds an unstarted integer animator from startingNum to endingNum over animationTime. Each
     * frame writes either "+N" into plus_string or the balance passed through updateUnitsView,
     * which can widen the holder.
     */
    private ValueAnimator numberAnimation(int startingNum, int endingNum, final TextView target, final String prefix) {
        ValueAnimator valueAnimationCost = new ValueAnimator();
        valueAnimationCost.setObjectValues(startingNum, endingNum);
        valueAnimationCost.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setText(PLUS.equals(prefix) ?
                        StringHelper.insertString(getContext().getString(R.string.plus_string), Translator.getFormattedNumber((int)animation.getAnimatedValue())) :
                        Translator.getFormattedNumber(updateUnitsView((int)animation.getAnimatedValue(), false)));
            }
        });
        valueAnimationCost.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Linear interpolation rounded to a whole number, e.g. 100 to 150 at fraction 0.5
                // gives 125.
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });
        valueAnimationCost.setDuration(animationTime);

        return valueAnimationCost;
    }

    /**
     * Only big_view is animated, from currentCredits up to currentCredits + credits. The Handler
     * posts to the looper of the thread that built the dialog, after ANIMATION_DELAY ms.
     */
    private void runAnimations(final int credits, final int currentCredits, final TextView small_view, final TextView big_view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                numberAnimation(currentCredits, currentCredits+credits, big_view, EMPTY).start();
            }
        }, ANIMATION_DELAY);
    }

    /**
     * Returns ScreenUtils.correctUnits(newValue) for display and sets the holder width from its
     * digit count. Width is (digits × unit digit size + min unit size) × density. Example: 1234
     * gives log10 ≈ 3.09, so 4 digits. Values under 10, including 0 and negatives, count as one
     * digit.
     */
    private int updateUnitsView(int newValue, Boolean forceResize) {
        ViewGroup.LayoutParams params = unitsHolder.getLayoutParams();
        int width = params.width;

        final int correctValue = ScreenUtils.correctUnits(newValue);
        final int digits = correctValue >= 10 ? (int)(Math.log10(correctValue) + 1) : 1;
        final int dp = (int)(((float)digits * ScreenUtils.getUnitDigitSize() + ScreenUtils.getMinUnitSize()) * ScreenUtils.getDensity(unitsHolder.getContext()));

        // Unless forced, the holder only grows, so its width never shrinks while the count runs.
        if(dp > width || forceResize) {
            params.width = dp;
            unitsHolder.setLayoutParams(params);
        }

        return correctValue;
    }

    /**
     * Adds a dismiss listener that resets BadgeView's click flag, then shows the dialog. A dismiss
     * made in the constructor (no local user) happens before this listener is set.
     */
    public void showDialog() {
        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BadgeView.resetClickFlag();
            }
        });

        show();
    }
}
