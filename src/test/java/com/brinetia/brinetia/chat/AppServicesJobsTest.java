/*
 * Drives app services, receivers, alarms and notifications under Robolectric, and checks what
 * reaches the user or the backend. Each test starts from setUp's fresh backend, signed in, with
 * overlays allowed. Helpers inject pushes straight into the messaging service, mark packages as
 * installed, read the texts of showing dialogs and windows, and drain the shadow queues of started
 * activities and services. Service work that runs on its own thread is awaited by polling;
 * everything else is awaited with AppRun.settle.
 */
package com.brinetia.brinetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller.SessionParams;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.brinetia.AppRun;
import com.brinetia.brinetia.LaunchActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.game.Game;
import com.brinetia.brinetia.game.GameManager;
import com.brinetia.brinetia.game.search.views.SearchGamesActivity;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusLevelUpActivity;
import com.brinetia.brinetia.main.MainActivity;
import com.brinetia.brinetia.notifications.earlyattraction.EarlyAttractionNotificationManager;
import com.brinetia.brinetia.receivers.WakeReceiver;
import com.brinetia.brinetia.reward.Reward;
import com.brinetia.brinetia.reward.RewardDetails;
import com.brinetia.brinetia.reward.RewardManager;
import com.brinetia.brinetia.services.BrinetiaMessagingService;
import com.brinetia.brinetia.services.GameReadyService;
import com.brinetia.brinetia.services.InstallRedirectService;
import com.brinetia.brinetia.services.NotificationService;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.FeatureManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/** Dialogs, impressions, alarms, notification opens, services, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesJobsTest {
    private Context context;
    /**
     * Read through its shadow to look up posted notifications by id.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The fresh backend comes first, so the providers and the sign-in below work against this
        // test's data.
        AppRun.freshBackend();
        context = AppRun.context();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.installProviders();
        // Drawing over other apps is allowed for every test, so windows added over the screen can
        // appear.
        ShadowSettings.setCanDrawOverlays(true);
        AppRun.signIn("ava_plays", "avapass1");
    }

    /** Features as the profile sends them (name, params, ...), in force at once. */
    private static void features(String... namesAndParams) throws JSONException {
        // Every named feature is enabled, and its params string is parsed as JSON. For example,
        // ("loyalty_status", "{expireNotifTitle:t}") gives
        // {loyalty_status:{is_enabled:true,params:{expireNotifTitle:"t"}}}; org.json accepts the
        // unquoted keys and values.
        JSONObject all = new JSONObject();
        for (int i = 0; i < namesAndParams.length; i += 2) {
            all.put(namesAndParams[i], new JSONObject().put("is_enabled", true).put("params", new JSONObject(namesAndParams[i + 1])));
        }
        // The map is stored first and then applied with updateFeatures; both calls are needed.
        FeatureManager.INSTANCE.setFeatures(all);
        FeatureManager.INSTANCE.updateFeatures();
    }

    /**
     * Builds a data-only message from key, value pairs and hands it to a newly created messaging
     * service, the way a delivered push reaches onMessageReceived. Settling then runs whatever the
     * handler posted.
     */
    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(BrinetiaMessagingService.class).create().get().onMessageReceived(message.build());
        AppRun.settle();
    }

    /**
     * Marks a package as installed in the shadow package manager, so the app's installed-package
     * checks see it.
     */
    private void install(String pid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pid;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Joins the text of every TextView under the view, depth first, each followed by "|". For
     * example, a group holding "+200" then "GXP" gives "+200|GXP|". EditText counts as a TextView.
     */
    private static String text(View view) {
        String out = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out += text(((ViewGroup) view).getChildAt(i));
        return out;
    }

    private static String dialogTexts() {
        String out = "";
        // Only dialogs that are still showing count, so a dismissed dialog's text drops out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) out += text(dialog.getWindow().getDecorView());
        return out;
    }

    /** The started activities (or services), by class name. */
    private static Map<String, Intent> started(boolean services) {
        // Drains the shadow's queue, so a second call sees only starts made after the first.
        // Intents without a component are skipped, and a class started twice keeps its last
        // intent.
        Map<String, Intent> out = new HashMap<>();
        Application app = (Application) AppRun.context();
        for (Intent i; (i = services ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) out.put(i.getComponent().getClassName(), i);
        return out;
    }

    /** A loop service works on its own timer thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about five seconds), and settles even if the
        // condition never holds; the caller's assertions then fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        AppRun.settle();
    }

    @Test
    public void pushedSecurityAndMailLinkDialogsShowOnTheNextScreens() throws Exception {
        // Both pushes arrive before any screen is up; the checks later expect them on the main
        // screen.
        push("nType", "dialogNotification", "dialog_title", "Big news", "dialog_body", "Gems for you");
        push("nType", "loyalty_level_up", "level", "silver");
        // These two packages are installed so that the app's device checks find them when the main
        // screen opens.
        install("com.example.autoclicker");
        install("com.topjohnwu.magisk");
        // A link with a stale token is sent to LaunchActivity, and follow moves on to the screen
        // it forwards to, where the error dialog should show.
        AppRun.follow(AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.start() + "validate?token=stale"))
                .setClass(context, LaunchActivity.class)));
        assertTrue(dialogTexts().contains(context.getString(R.string.email_redirect_error_title)));

        // Clears the dialog record so that only dialogs from the main screen are read next.
        ShadowDialog.reset();
        // waiting_period is 86400000 ms, which is one day.
        features("root_detected_dialog", "{waiting_period:86400000}");
        AppRun.start(new Intent(context, MainActivity.class));
        AppRun.settle();
        String shown = dialogTexts();
        assertTrue(shown.contains("Gems for you"));
        assertTrue(shown.contains(context.getString(R.string.root_dialog_title)));
        assertTrue(shown, shown.contains(context.getString(R.string.clicker_strike_one_error)));
        // The loyalty level-up push leads to its level-up screen being started.
        assertTrue(started(false).containsKey(LoyaltyStatusLevelUpActivity.class.getName()));
    }

    @Test
    public void gamesSeenInSearchResultsReachTheBackendWhenTheAppLeaves() {
        var search = Robolectric.buildActivity(SearchGamesActivity.class,
                new Intent(context, SearchGamesActivity.class)).setup();
        EditText box = search.get().findViewById(R.id.searchBox);
        // Setting the text and sending the search action runs the search, as the keyboard's search
        // key would.
        box.setText("gem");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();
        View list = search.get().findViewById(R.id.searchRecycler);
        long t = SystemClock.uptimeMillis();
        // MotionEvent actions 0, 2 and 1 are down, move and up, all at x 100. y falls from 300 to
        // 100, so the finger drags upward and the list scrolls.
        for (int[] move : new int[][] {{0, 300}, {2, 200}, {2, 100}, {1, 100}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0)); // down, drag up, lift
        }
        // Pausing and stopping the screen is what sends the recorded impressions.
        search.pause().stop();
        AppRun.settle();
        // The impressions travel as a JSON string inside the request's imp field, hence the
        // escaped quotes.
        assertTrue(Backend.recorded().toString().contains("\"imp\":\"{\\\"o1_n1\\\":1}\""));
    }

    @Test
    public void everyAlarmTheAppSchedulesPostsItsNotification() throws Exception {
        features("early_attraction_push", "{}", "build_habit_push", "{ahrs:-1}", "keep_habit_push", "{ahrs:-1}",
                "daily_play_push", "{a:{noPlayHour:23,timeAfterPlay:86400000,dailyTitle:d,weeklyTitle:w}}",
                "contest_push", "{a:{type:frontend,topic:newContest,hour:0,title:t}}",
                "loyalty_status", "{expireNotifTitle:t,expireNotifBody:b}", "order_retention_notif", "{}", "new_user_tips", "{}");
        // The main screen and the boot broadcast schedule alarms, and the reward order below adds
        // more.
        AppRun.start(new Intent(context, MainActivity.class));
        new WakeReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        RewardManager.INSTANCE.fetchRewards(context, null);
        AppRun.settle();
        Reward card = null;
        // Picks the reward by its SKU; card stays null if the backend offers no reward with that
        // SKU.
        for (Reward r : RewardManager.INSTANCE.getRewards()) if (r.getSku().equals("shopmart_5")) card = r;
        AppRun.start(new Intent(context, RewardDetails.class).putExtra("com.brinetia.brinetia.REWARD_DETAILS", card))
                .findViewById(R.id.reward_details_order_button).performClick();
        AppRun.settle();
        // Confirms the order in the dialog that the order button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        // what the games list keeps (it answers empty here, behind the install check)
        GameManager.getInstance().addKeepPlayingGame(new Game(new JSONObject("{packageNumber:com.example.gemcascade,title:Gems}")));
        PrefUtils.saveToPrefs("last_played_game", "com.example.gemcascade");

        // Each scheduled alarm type is fired once, and the returned set lists the types found.
        Set<Integer> fired = fireAlarms();
        assertTrue(fired.toString(), fired.containsAll(List.of(1, 6, 7, 9, 10, 12, 15)));

        // Maps each alarm type to the notification id it should post; only types that actually
        // fired are checked.
        Map<Integer, Integer> posts = Map.of(6, 130, 7, 131, 12, 140, 13, 1328553278, 15, 142, 16, 143, 17, 144, 19, 1235);
        for (int type : fired) if (posts.containsKey(type)) assertNotNull("" + type, shadowOf(notifications).getNotification(posts.get(type)));
        // A push marked to wake posts nothing until the screen turns on.
        push("feature_id", "new_user_tips", "page", "0", "wake", "true", "noti_id", "w1", "title", "Wake up");
        assertNull(shadowOf(notifications).getNotification(124));
        new WakeReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(shadowOf(notifications).getNotification(124));
    }

    /** Sends each scheduled alarm type once, as the alarm manager does when its time comes. */
    private Set<Integer> fireAlarms() throws Exception {
        // TreeSet keeps the types sorted, so the failure message lists them in order.
        Set<Integer> fired = new TreeSet<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // before starts at -1 so that the first pass runs; passes repeat until one adds no new
        // type.
        for (int before = -1; before < fired.size(); ) {
            before = fired.size();
            // Firing an alarm can schedule others, so after each send the pass breaks and the
            // alarm list is read again.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Alarms with no alarm_type extra count as type -1. Each type is sent only once,
                // however many alarms carry it.
                if (fired.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", -1))) {
                    alarm.operation.send();
                    AppRun.settle();
                    break;
                }
            }
        }
        return fired;
    }

    @Test
    public void openingAPostedNotificationOpensItsScreenAndReportsTheOpen() throws Exception {
        // Posts the notification directly, then sends its content intent as a tap on it would.
        EarlyAttractionNotificationManager.INSTANCE.sendNotification(context);
        shadowOf(notifications).getNotification(142).contentIntent.send();
        AppRun.settle();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the exact intent the notification started, so it sees the
        // notification's extras.
        var main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        AppRun.settle();
        // Stopping the screen lets the open report go out before the backend's record is read.
        main.pause().stop();
        AppRun.settle();
        assertTrue(Backend.recorded().toString().contains("BRINETIA_PUSH_OPENED"));
    }

    @Test
    public void aStoreInstallOpensTheInstallScreensThenPostsGameReady() throws Exception {
        features("game_ready_notification", "{}");
        Game game = new Game(new JSONObject("{packageNumber:com.example.skyracer,title:'Sky Racer'}"));
        // An install session for the game's package, as a store install would create, for the
        // redirect service to find.
        SessionParams session = new SessionParams(SessionParams.MODE_FULL_INSTALL);
        session.setAppPackageName(game.packageNumber);
        context.getPackageManager().getPackageInstaller().createSession(session);
        var redirect = Robolectric.buildService(InstallRedirectService.class,
                new Intent(context, InstallRedirectService.class).putExtra("game", game)).create().startCommand(0, 1);
        // The service works on its own thread and stops itself, so the test polls until it has
        // stopped.
        waitFor(() -> shadowOf(redirect.get()).isStoppedBySelf());
        redirect.destroy();
        // The redirect opens the main screen, the game's details and the install blinker.
        assertTrue(started(false).keySet().containsAll(List.of(MainActivity.class.getName(),
                "com.brinetia.brinetia.gamedetails.GameDetails", "com.brinetia.brinetia.game.InstallActivityBlinker")));

        // Once the package is installed, the game-ready service that the redirect started can post
        // its notification.
        install(game.packageNumber);
        var ready = Robolectric.buildService(GameReadyService.class,
                started(true).get(GameReadyService.class.getName())).create().startCommand(0, 1);
        waitFor(() -> shadowOf(ready.get()).isStoppedBySelf());
        ready.destroy();
        assertEquals("Sky Racer is ready", shadowOf(notifications).getNotification(1234).extras.getString("android.title"));
    }

    @Test
    public void aFinishedPlaySessionShowsItsStatCardsOverTheScreen() {
        // A 20-minute play session, after which the app starts its notification service.
        AppRun.play("com.example.gemcascade", Duration.ofMinutes(20));
        // Started with the intent the app sent, as the system would start it.
        Robolectric.buildService(NotificationService.class, started(true).get(NotificationService.class.getName())).create().startCommand(0, 1);
        AppRun.settle();
        String card = "";
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The stat cards are windows added through the window manager, not views of an activity,
        // so their texts are read from there.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) card += text(view);
        assertTrue(card, card.contains("|+200|GXP|"));
    }
}
