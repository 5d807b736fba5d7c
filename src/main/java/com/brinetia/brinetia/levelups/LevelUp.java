/*
 * Shows a queue of level-up screens one at a time, from a LevelUpList and an optional Reward
 * passed in the launching intent. onCreate builds the screen for index 0. Each back press, the x
 * button and the avatar profile button go through onBackPressed, which advances counter and swaps
 * in the next screen from createView, or closes the activity when no next entry comes back.
 * createView picks a setup method by the bundle's type, fills texts and visibility and logs
 * analytics. It then starts staged fade and scale animations plus a spinning rays image, whose
 * single animator onPause and onResume also control.
 */
package com.brinetia.brinetia.levelups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.brinetia.brinetia.BrinetiaActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.avatars.AvatarActivity;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.extensions.StringKt;
import com.brinetia.brinetia.game.Game;
import com.brinetia.brinetia.game.GameManager;
import com.brinetia.brinetia.imageutils.ImageHelper;
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog;
import com.brinetia.brinetia.reward.Reward;
import com.brinetia.brinetia.reward.ThankYouActivity;
import com.brinetia.brinetia.stringutils.StringHelper;
import com.brinetia.brinetia.stringutils.StringInterpolator;
import com.brinetia.brinetia.stringutils.Translator;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ScreenUtils;
import com.brinetia.brinetia.views.pressableviews.PressableButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LevelUp extends BrinetiaActivity {
    /**
     * Intent extra key under which onCreate expects a serialized LevelUpList.
     */
    public static final String LEVEL_UPS = "levelUps";

    //dope animation stuff
    private static final int initialDelay = 1000, animationTime = 1000, spinSpeed = 8000;
    /**
     * Scale factors for the pop-in, which grows from startSize past endSize and settles at 1.0,
     * and the final alpha for the hint and description text.
     */
    private static final float startSize = .6f, endSize = 1.5f, hintAlpha = 0.54f;

    /**
     * Index in levelUpList of the screen now shown; onCreate shows index 0 and each onBackPressed
     * raises it by one.
     */
    private int counter = 0;
    /**
     * Set on the first profile tap so repeated taps during the 200 ms close delay do not open
     * AvatarActivity again; nothing resets it, so only one profile tap per activity has an effect.
     */
    private boolean profileClicked = false;
    /**
     * Spinner for the current screen's rays. Each createView replaces it, onBackPressed cancels it
     * before building a new screen, onPause cancels it and onResume restarts it.
     */
    private ValueAnimator raySpinner;
    LevelUpList levelUpList;
    private Reward reward;

    /**
     * Builds an unstarted scale animation that goes from startSize up to endSize and back to 1.0
     * over animationTime, giving an overshoot pop; for example 0.6 runs 0.6 to 1.5 to 1.0. The
     * views are set to startSize right away, so they are not drawn at full size while the delay
     * runs.
     */
    private ValueAnimator getSizer(float startSize, int startTime, final List<? extends View> views) {
        for (View view : views) {
            view.setScaleX(startSize);
            view.setScaleY(startSize);
        }
        ValueAnimator sizer = ValueAnimator.ofFloat(startSize, endSize, 1.0f);
        sizer.setDuration(animationTime);
        sizer.setStartDelay(startTime);
        sizer.setRepeatCount(0);
        sizer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (View view : views) {
                    view.setScaleX((float)animation.getAnimatedValue());
                    view.setScaleY((float)animation.getAnimatedValue());
                }
            }
        });
        return sizer;
    }

    /**
     * Schedules the level-up reveal behind the set's 1000 ms delay: units fade in and grow from 0
     * at 1 s, the gxp view fades in and pops from 0.6 at 2 s, and the hint fades up to 0.54 alpha
     * at 3 s, each step lasting 1 s.
     */
    public void setUpLevelUpAnimations(View units, View gxp, View hint, View share) {
        // Without a local user nothing is scheduled, so these views keep the look they were
        // inflated with and share is not hidden.
        if(UserManager.INSTANCE.localUser() == null) return;
        ValueAnimator unitFader = getFader(1.0f, 0, Collections.singletonList(units));
        ValueAnimator gxpFader = getFader(1.0f, initialDelay, Collections.singletonList(gxp));
        ValueAnimator hintFader = getFader(hintAlpha, 2*initialDelay, Collections.singletonList(hint));
        ValueAnimator gxpSizer = getSizer(startSize, initialDelay, Collections.singletonList(gxp));
        ValueAnimator unitSizer = getSizer(0f, 0, Collections.singletonList(units));

        // Hidden on game and player screens; only the avatar flow fades this button in.
        share.setVisibility(View.INVISIBLE);
        units.setDrawingCacheEnabled(true);
        gxp.setDrawingCacheEnabled(true);
        hint.setDrawingCacheEnabled(true);
        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(initialDelay);
        set.play(unitFader).with(gxpFader).with(hintFader).with(unitSizer).with(gxpSizer);
        set.start();
    }

    /**
     * Fades the avatar description up to the hint alpha at 1 s and the profile button to full
     * alpha at 2 s, both counted from when this is called.
     */
    public void setUpAvatarAnimations(View desc, View share) {
        ValueAnimator desFader = getFader(hintAlpha, 0, Collections.singletonList(desc));
        ValueAnimator shareFader = getFader(1.0f, initialDelay, Collections.singletonList(share));

        // The button stays disabled from createView until its fade-in ends, so it cannot be tapped
        // while it is still invisible.
        shareFader.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                share.setEnabled(true);
            }
        });

        desc.setDrawingCacheEnabled(true);
        share.setDrawingCacheEnabled(true);
        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(initialDelay);
        set.play(desFader).with(shareFader);
        set.start();
    }

    /**
     * Builds an unstarted animator that fades views from 0 to targetAlpha over animationTime,
     * after startTime. Alpha is set to 0 at once, so the views stay hidden until their own delay
     * runs out.
     */
    private ValueAnimator getFader(float targetAlpha, int startTime, final List<? extends View> views) {
        for(View view : views) {
            view.setAlpha(0f);
        }
        ValueAnimator fader = ValueAnimator.ofFloat(0f, targetAlpha);
        fader.setDuration(animationTime);
        fader.setStartDelay(startTime);
        fader.setRepeatCount(0);
        fader.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for(View view : views) {
                    view.setAlpha((float)animation.getAnimatedValue());
                }
            }
        });
        return fader;
    }

    /**
     * Advances counter before the lookup, so the first call asks for index 1, the entry after the
     * one onCreate shows; what comes back past the end is up to LevelUpList.
     */
    private LevelUpBundle getNextLevelUp() {
        counter++;
        return levelUpList.getLevelUp(counter);
    }

    /**
     * Inflates a fresh level_up layout for one bundle and wires its views. AVATAR fills the avatar
     * text and profile button, while GAME and PLAYER fill the gxp and units rows; a type matching
     * none of the three gets only the x button and the rays.
     */
    private View createView(final LevelUpBundle levelUp) {
        View layout = View.inflate(this, R.layout.level_up, null);

        // x button
        layout.findViewById(R.id.level_up_x).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing goes through the same path as the back key, so it moves to the
                        // next level-up while any remain and ends the activity only after the
                        // last.
                        onBackPressed();
                    }
                });

        // text views
        TextView title = layout.findViewById(R.id.level_up_title);
        // Title text auto-sizes between 25 and 34 in steps of 1, where unit 1 is dp in TypedValue.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title,25, 34, 1, 1);

        TextView explanation = layout.findViewById(R.id.level_up_explanation);
        TextView circle_text = layout.findViewById(R.id.level_up_level);
        TextView hint = layout.findViewById(R.id.level_up_hint);
        TextView desc = layout.findViewById(R.id.level_up_description);

        // circle and icon
        ImageView rays = layout.findViewById(R.id.level_up_rays);
        ImageView avatarIcon = layout.findViewById(R.id.level_up_circle);
        // Loading the rays drawable can run out of memory; the error is logged and the screen is
        // still built, without the rays image.
        try {
            rays.setImageResource(ContextKt.getResourceId(LevelUp.this, R.attr.rays_levelup));
        } catch (OutOfMemoryError e) {
            Analytics.INSTANCE.logEvent("OUT_OF_MEMORY_ERROR");
        }

        // gxp and units views
        TextView amount_gxp = layout.findViewById(R.id.level_up_gxp_amount),
                word_gxp = layout.findViewById(R.id.level_up_gxp_word);
        View icon_gxp = layout.findViewById(R.id.level_up_gxp);
        TextView amount_units = layout.findViewById(R.id.level_up_units_amount);
        View icon_units = layout.findViewById(R.id.level_up_units_icon);
        View layout_units = layout.findViewById(R.id.level_up_units);

        // share / profile button, enabled once its fade-in ends
        final PressableButton shareButton = layout.findViewById(R.id.share_button);
        shareButton.setEnabled(false);

        switch (levelUp.type) {
            case LevelUpBundle.AVATAR:
                setUpAvatar(levelUp, title, explanation, avatarIcon, desc, hint, circle_text, icon_gxp, layout_units);
                setUpProfileButton(layout, levelUp);
                setUpAvatarAnimations(desc, shareButton);
                break;
            case LevelUpBundle.GAME:
                setUpGameLevelUp(levelUp, title, explanation, avatarIcon, word_gxp, hint, amount_gxp, circle_text, amount_units, icon_units);
                setUpLevelUpAnimations(layout_units, icon_gxp, hint, shareButton);
                break;
            case LevelUpBundle.PLAYER:
                setUpPlayerLevelUp(levelUp, title, explanation, amount_gxp, word_gxp, hint, circle_text, amount_units, icon_units);
                setUpLevelUpAnimations(layout_units, icon_gxp, hint, shareButton);
                break;
        }

        // dope animation stuff
        setUpSpinAnimation(rays);

        return layout;
    }

    /**
     * Relabels the shared share_button as a profile button for avatar unlocks. A tap opens
     * AvatarActivity on this avatar's profile, then 200 ms later calls onBackPressed, which shows
     * the next level-up or closes this activity underneath.
     */
    private void setUpProfileButton(View layout, final LevelUpBundle levelUp) {
        PressableButton profileBtn = layout.findViewById(R.id.share_button);
        profileBtn.setMainString(getString(R.string.profile_word));
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(profileClicked) return;
                profileClicked = true;

                Bundle profileFromAvatarAnalytics = new Bundle();
                profileFromAvatarAnalytics.putString("AVATAR_NAME", levelUp.name);
                Analytics.INSTANCE.logEvent("PROFILE_FROM_AVATAR_UNLOCK", profileFromAvatarAnalytics);

                Intent intent = new Intent(LevelUp.this, AvatarActivity.class);
                intent.putExtra("to_avatar", levelUp.url);
                intent.putExtra("to_profile", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, 200);
            }
        });
    }

    /**
     * Avatar unlocks show the image from the bundle url and an HTML description instead of a level
     * number, gxp and units. Those views are made INVISIBLE rather than GONE, so they keep their
     * space and the layout does not shift.
     */
    private void setUpAvatar(LevelUpBundle levelUp, TextView title, TextView explanation, ImageView avatarIcon, TextView desc, TextView hint, TextView circle_text, View avatar_gxp, View avatar_units) {
        title.setText(getString(R.string.avatar_unlocked));
        title.setTextColor(ContextKt.getAttrColor(this, R.attr.gameAccent));

        explanation.setText(StringHelper.insertString(getString(R.string.avatar_joined), levelUp.name));

        ImageHelper.INSTANCE.displayImageFromUrl(levelUp.url, avatarIcon);

        circle_text.setVisibility(View.INVISIBLE);
        avatar_gxp.setVisibility(View.INVISIBLE);
        avatar_units.setVisibility(View.INVISIBLE);
        hint.setVisibility(View.INVISIBLE);

        desc.setText(StringKt.fromHtml(levelUp.description));
        desc.setVisibility(View.VISIBLE);

        Bundle seeAvatarLevelUpAnalytics = new Bundle();
        seeAvatarLevelUpAnalytics.putString("AVATAR_NAME", levelUp.name);
        Analytics.INSTANCE.logEvent("SEE_LEVEL_UP", seeAvatarLevelUpAnalytics);
    }

    /**
     * Player level-ups show the new level, a gxp-per-minute bonus and units. A zero units count
     * hides that amount and its icon. A zero bonus hides the bonus and the hint; otherwise the
     * hint template gets the bonus, e.g. bonus 5 inserts "5".
     */
    private void setUpPlayerLevelUp(LevelUpBundle levelUp, TextView title, TextView explanation, TextView amount_gxp, TextView word_gxp, TextView hint, TextView circle_text, TextView amount_units, View icon_units) {
        title.setText(getString(R.string.player_level_up));

        explanation.setText(StringHelper.insertString(getString(R.string.player_up_exp), levelUp.level + ""));

        circle_text.setText(levelUp.level + "");

        word_gxp.setText(getString(R.string.gxp_per_min));

        amount_gxp.setText("+" + levelUp.gxpRateBonus);

        amount_units.setText("+" + Translator.getFormattedNumber(levelUp.units));
        if (levelUp.units == 0) {
            amount_units.setVisibility(View.GONE);
            icon_units.setVisibility(View.GONE);
        }

        if(levelUp.gxpRateBonus == 0) {
            word_gxp.setVisibility(View.GONE);
            amount_gxp.setVisibility(View.GONE);
            hint.setVisibility(View.GONE);
        }
        else {
            hint.setText(StringHelper.insertString(getString(R.string.player_up_hint), levelUp.gxpRateBonus + ""));
        }

        // Only levels in the feedback list raise the flag for the rating dialog.
        if(FeedbackStarDialog.Companion.getFEEDBACK_DIALOG_PLAYER_LEVELS().contains(levelUp.level)) {
            FeedbackStarDialog.Companion.setShowDialogFlag("playerLevel");
        }

        Bundle seePlayerLevelUpAnalytics = new Bundle();
        seePlayerLevelUpAnalytics.putInt("PLAYER_LEVEL_UP", levelUp.level);
        Analytics.INSTANCE.logEvent("SEE_LEVEL_UP", seePlayerLevelUpAnalytics);
    }

    /**
     * Game level-ups show the new level with the game name, the pxp earned and units, hiding units
     * or pxp when that amount is 0; the hint text does not depend on the bundle.
     */
    private void setUpGameLevelUp(LevelUpBundle levelUp, TextView title, TextView explanation, ImageView avatarIcon, TextView word_gxp, TextView hint, TextView amount_gxp, TextView circle_text, TextView amount_units, View icon_units) {
        title.setText(StringInterpolator.INSTANCE.getString(this, R.string.game_level_up));
        title.setTextColor(ContextKt.getAttrColor(this, R.attr.gameAccent));

        explanation.setText(StringHelper.insertStrings(StringInterpolator.INSTANCE.getString(this, R.string.game_up_exp), Arrays.asList(levelUp.level + "", levelUp.name)));

        avatarIcon.setImageResource(ContextKt.getResourceId(this, R.attr.circle_game_up));

        circle_text.setText(levelUp.level + "");

        word_gxp.setText(getString(R.string.notification_pxp));

        amount_gxp.setText("+" + levelUp.pxp);
        word_gxp.setBackgroundResource(ContextKt.getResourceId(LevelUp.this, R.attr.gxp_background_glevel));
        amount_units.setText("+" + Translator.getFormattedNumber(levelUp.units));
        if (levelUp.units == 0) {
            amount_units.setVisibility(View.GONE);
            icon_units.setVisibility(View.GONE);
        }
        if(levelUp.pxp == 0) {
            word_gxp.setVisibility(View.GONE);
            amount_gxp.setVisibility(View.GONE);
        }

        hint.setText(getString(R.string.game_up_hint));

        Bundle seeGameLevelUpAnalytics = new Bundle();
        seeGameLevelUpAnalytics.putInt("GAME_LEVEL_UP", levelUp.level);
        seeGameLevelUpAnalytics.putString("GAME_NAME", levelUp.name);
        Analytics.INSTANCE.logEvent("SEE_LEVEL_UP", seeGameLevelUpAnalytics);

        // The feedback flag is set only when the level equals the configured game level and the
        // first keep-playing game has a campaign that is not over; an empty list or a null game
        // skips it.
        ArrayList<Game> games = GameManager.getInstance().getKeepPlayingGames(true);
        if(games.size() == 0) return;
        Game game = games.get(0);
        if( game != null && game.getCampaign() != null && !game.getCampaign().isOver()) {
            if (levelUp.level == FeedbackStarDialog.Companion.getFEEDBACK_DIALOG_GAME_LEVEL()) {
                FeedbackStarDialog.Companion.setShowDialogFlag("gameLevel");
            }
        }
    }

    /**
     * Rotates the rays one full turn every 8 s at constant speed, repeating without end. It starts
     * here only for later screens; the first screen, built in onCreate while counter is 0, starts
     * spinning in onResume.
     */
    private void setUpSpinAnimation(final View rays) {
        raySpinner = ValueAnimator.ofFloat(0, 360);
        raySpinner.setDuration(spinSpeed);
        raySpinner.setInterpolator(new LinearInterpolator());
        raySpinner.setRepeatCount(ValueAnimator.INFINITE);
        raySpinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rays.setRotation((float)animation.getAnimatedValue());
            }
        });
        rays.setDrawingCacheEnabled(true);
        if (counter > 0) raySpinner.start();
    }

    @Override
    public void onBackPressed() {
        // Each call uses up one entry of the list, whether it comes from the back key, the x
        // button or the profile button.
        LevelUpBundle nextLevelUp = getNextLevelUp();
        if(nextLevelUp != null) {
            // The old spinner is canceled before the new layout replaces it; otherwise it would
            // keep rotating the old rays view.
            if(raySpinner != null)
                raySpinner.cancel();
            setContentView(createView(nextLevelUp));
        }
        else {
            // No entry left, so the activity closes and slides down.
            super.onBackPressed();
            overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.fullScreen(this, R.attr.colorBackgroundDark);

        Intent intent = getIntent();

        // Null when the extra is missing, which the check below turns into finish().
        levelUpList = (LevelUpList)intent.getSerializableExtra(LEVEL_UPS);

        reward = (Reward) intent.getSerializableExtra("com.brinetia.brinetia.REWARD_DETAILS");

        // With no level-ups there is nothing to show: the screen closes and ThankYouActivity is
        // not launched.
        if(levelUpList == null || levelUpList.isEmpty()) {
            finish();
            return;
        }

        // ThankYouActivity is started after the first screen is built, so it opens on top of the
        // level-ups, which are seen once it is closed.
        setContentView(createView(levelUpList.getLevelUp(0)));

        if(reward != null) {
            intent = new Intent(this, ThankYouActivity.class);
            intent.putExtra("com.brinetia.brinetia.REWARD_DETAILS", reward);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancel stops the spin while the activity is paused; onResume calls start again, so the
        // rotation begins over from 0 degrees.
        if(raySpinner != null) {
            raySpinner.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(raySpinner != null) {
            raySpinner.start();
        }
    }
}
