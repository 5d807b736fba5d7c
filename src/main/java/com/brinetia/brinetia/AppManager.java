package com.brinetia.brinetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.brinetia.brinetia.badges.BadgeManager;
import com.brinetia.brinetia.badges.GameBadgesManager;
import com.brinetia.brinetia.contests.ContestManager;
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsManager;
import com.brinetia.brinetia.ledger.UnitLedgerManager;
import com.brinetia.brinetia.purchase.PurchaseManager;
import com.brinetia.brinetia.avatars.AvatarManager;
import com.brinetia.brinetia.chatfeed.ChatFeedManager;
import com.brinetia.brinetia.game.GameManager;
import com.brinetia.brinetia.gamepicker.GamePickerActivity;
import com.brinetia.brinetia.gamepicker.GamePickerManager;
import com.brinetia.brinetia.io.BrinetiaCallback;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.listeners.AppLifecycleListener;
import com.brinetia.brinetia.main.MainActivity;
import com.brinetia.brinetia.mixlist.gamelists.GameListManager;
import com.brinetia.brinetia.notifications.FirebaseTopicManager;
import com.brinetia.brinetia.notifications.wake.WakeNotificationManager;
import com.brinetia.brinetia.profile.create.BirthdayGenderActivity;
import com.brinetia.brinetia.profile.create.CreateProfileActivity;
import com.brinetia.brinetia.profile.create.OverlayActivity;
import com.brinetia.brinetia.receivers.AlarmReceiver;
import com.brinetia.brinetia.reward.RewardManager;
import com.brinetia.brinetia.signup.permissions.PermissionsManager;
import com.brinetia.brinetia.stringutils.StringInterpolator;
import com.brinetia.brinetia.user.FollowingAndBlockManager;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.userbadges.UserBadgeManager;
import com.brinetia.brinetia.utils.FeatureManager;
import com.brinetia.brinetia.utils.Keyboard;

import java.util.Random;

/**
 * The application: holds the app context and the screen in front, the theme, and picks the
 * screen the user belongs on (sign-in, birthday and gender, profile, overlay permission, game
 * picker, or the main screen). The fields mirror the getters for callers that read them directly.
 */
public class AppManager extends Application {
    private static final String THEME_KEY = "app_theme_key";
    private static final String LOGIN_AB_GROUP_KEY = "unique_login_ab_group_key";
    private static final int THEME_DARK = 0;
    private static final int THEME_LIGHT = 1;

    private static Context appContext;
    /** The last BrinetiaActivity created or resumed. */
    public static Activity context;
    public static boolean foreground;
    public static boolean isLightTheme;

    private int startedActivities = 0;
    private boolean changingConfigurations = false;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Analytics logs through Facebook's event logger from the first screen on.
        FacebookSdk.sdkInitialize(appContext);
        isLightTheme = PrefUtils.getInt(THEME_KEY) == THEME_LIGHT;
        registerProcessLifecycle(new AppLifecycleListener());
        Keyboard.INSTANCE.initGifSelection(this);
    }

    /**
     * The app goes to the foreground with its first started screen and to the background when
     * the last one stops (not when it is only recreated).
     */
    private void registerProcessLifecycle(final AppLifecycleListener listener) {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0 && !changingConfigurations) listener.onForeground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                changingConfigurations = activity.isChangingConfigurations();
                if (--startedActivities == 0 && !changingConfigurations) listener.onBackground();
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getContext() {
        return context;
    }

    public static void setContext(Activity activity) {
        context = activity;
    }

    public static boolean getForeground() {
        return foreground;
    }

    public static void setForeground(boolean inForeground) {
        foreground = inForeground;
    }

    public static boolean isLightTheme() {
        return isLightTheme;
    }

    /**
     * 0 dark, 1 light; kept in the preferences. Boxed, as Context.setTheme(int) is taken.
     */
    public static void setTheme(Integer type) {
        isLightTheme = type != null && type == THEME_LIGHT;
        PrefUtils.saveToPrefs(THEME_KEY, String.valueOf(isLightTheme ? THEME_LIGHT : THEME_DARK));
    }

    public static int getCurrentTheme() {
        return isLightTheme ? R.style.LightTheme : R.style.AppTheme;
    }

    public static void goToAppropriateScreen(Context context) {
        goToAppropriateScreen(context, null, false);
    }

    public static void goToAppropriateScreen(Context context, boolean fromBackground) {
        goToAppropriateScreen(context, null, fromBackground);
    }

    public static void goToAppropriateScreen(Activity activity, Bundle extras) {
        goToAppropriateScreen(activity, extras, false);
    }

    /**
     * The first screen the user still has to pass: with no user the sign-in choice, then birthday
     * and gender, the rest of the profile, the overlay permission and the game picker; else the
     * main screen with the extras. Main checks the same, so the two never send each other back.
     */
    private static void goToAppropriateScreen(Context from, Bundle extras, boolean fromBackground) {
        Context start = from != null ? from : appContext;
        User user = UserManager.INSTANCE.localUser();
        Class<?> target;
        if (user == null) {
            target = SplashActivity.class;
        } else if (user.getAgeFromUser() == 0 || user.gender == 0) {
            target = BirthdayGenderActivity.class;
        } else if (!user.isProfileComplete()) {
            target = CreateProfileActivity.class;
        } else if (!PermissionsManager.INSTANCE.isOverlayAllowed(start) && OverlayActivity.shouldRequestPermission()) {
            target = OverlayActivity.class;
        } else if (GamePickerManager.INSTANCE.shouldShowGamePicker()) {
            target = GamePickerActivity.class;
        } else {
            target = MainActivity.class;
        }
        Intent intent = new Intent(start, target);
        if (target == MainActivity.class && extras != null) intent.putExtras(extras);
        intent.addFlags(fromBackground
                ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start.startActivity(intent);
    }

    /**
     * Signs the user out (on the server too when the user asked for it), forgets everything kept
     * for them and opens the sign-in choice.
     */
    public static void logout(final Context context, boolean userInitiated, final BrinetiaCallback callback) {
        if (userInitiated) {
            UserManager.INSTANCE.destroyLocalUser(context, new BrinetiaCallback(null) {
                @Override
                public void onFinal() {
                    finishLogout(context, callback);
                }
            });
        } else {
            UserManager.INSTANCE.unsaveLocalUser();
            finishLogout(context, callback);
        }
    }

    private static void finishLogout(Context context, BrinetiaCallback callback) {
        new AlarmReceiver().cancelAllAlarms(context);
        FollowingAndBlockManager.INSTANCE.destroy();
        FirebaseTopicManager.INSTANCE.clear();
        WakeNotificationManager.INSTANCE.clearQueue();
        AvatarManager.INSTANCE.clearAvatars();
        FeatureManager.INSTANCE.clearFeatures();
        StringInterpolator.INSTANCE.clear();
        RewardManager.INSTANCE.clearRewards();
        UserBadgeManager.INSTANCE.clearBadgesOnLogout();
        GameManager.getInstance().clearGames();
        GameListManager.INSTANCE.clearGames();
        ChatFeedManager.INSTANCE.clearChatFeed();
        ContestManager.INSTANCE.clearContest();
        BadgeManager.INSTANCE.clearBadges();
        GameBadgesManager.INSTANCE.clearInstalls();
        UnitLedgerManager.INSTANCE.getFirstTransactions().clear();
        LoyaltyUnitsManager.INSTANCE.clearFirstTransactions();
        PurchaseManager.INSTANCE.clearPurchases();
        CreateProfileActivity.Companion.cleanupPrefs();
        context.startActivity(new Intent(context, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (callback != null) callback.onFinal();
    }

    /**
     * Sends the app to the background (the home screen).
     */
    public static void minimize(Context context) {
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Ends the app: closes its screens and its process.
     */
    public static void commitSuicide() {
        if (context != null) context.finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /**
     * This install's A/B bucket for sign-in, 0 to 99, drawn once.
     */
    public static int getUniqueLoginAbGroup() {
        String group = PrefUtils.getFromPrefs(LOGIN_AB_GROUP_KEY, null);
        if (group == null) {
            group = String.valueOf(new Random().nextInt(100));
            PrefUtils.saveToPrefs(LOGIN_AB_GROUP_KEY, group);
        }
        return Integer.parseInt(group);
    }

    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The window type for views drawn over other apps.
     */
    @SuppressWarnings("deprecation")
    public static int getOverlayPermissionType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
