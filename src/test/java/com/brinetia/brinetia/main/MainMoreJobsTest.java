/*
 * Drives MainActivity under Robolectric with a logged-in user and checks five main-screen jobs:
 * the feedback star dialog, the what's-new screen, the new-user tip alarm, the power-saver prompt
 * and sending impressions on backgrounding. setUp runs before every test and ends with a logged-in
 * user, so each test only sets its trigger, starts the main screen and then inspects dialogs,
 * started intents, alarms, notifications, preferences or the backend's recorded calls. Helpers
 * find the right dialog among several, flatten a dialog's texts and filter the recorded calls by
 * route.
 */
package com.brinetia.brinetia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.brinetia.AppRun;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.impressions.ImpressionManager;
import com.brinetia.brinetia.impressions.ImpressionTracker;
import com.brinetia.brinetia.io.BrinetiaCallback;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog;
import com.brinetia.brinetia.main.dialogs.WhatsNewActivity;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.FeatureManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** More main-screen jobs through the app's own classes, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MainMoreJobsTest {
    private Context context;

    @Before
    public void setUp() {
        // Tests assert exact call counts on recorded routes, so each test starts from a fresh
        // backend rather than one holding an earlier test's calls.
        AppRun.freshBackend();
        context = AppRun.context();
        AppRun.installProviders();
        AppRun.grantMainScreenAccess();
        UserManager.INSTANCE.unsaveLocalUser(); // the app keeps its user in memory across tests
        UserManager.INSTANCE.loginWithUsername(context, "ava_plays", "avapass1", new BrinetiaCallback(context), false);
        // Login finishes on later main-loop turns, so up to ten settle passes run, and the
        // assertion below fails setup if no user ever arrives.
        for (int i = 0; i < 10 && UserManager.INSTANCE.localUser() == null; i++) AppRun.settle();
        assertNotNull(UserManager.INSTANCE.localUser());
    }

    /** Turns on, beside the seeded features, the given feature as the server would send it. */
    private static void withFeature(String name, String params) throws Exception {
        // Builds {name: {"is_enabled": true, "params": {...}}}; params is parsed as JSON, so a
        // malformed string throws before anything is set.
        JSONObject features = new JSONObject().put(name, new JSONObject().put("is_enabled", true).put("params", new JSONObject(params)));
        // setFeatures comes before updateFeatures so the feature is in effect before the test
        // starts the main screen.
        FeatureManager.INSTANCE.setFeatures(features);
        FeatureManager.INSTANCE.updateFeatures();
    }

    private MainActivity mainScreen() {
        // The cast assumes AppRun.start hands back the activity it started for this intent.
        return (MainActivity) AppRun.start(new Intent(context, MainActivity.class));
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was shown or the latest one is already dismissed.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The showing dialog that holds the view (the main screen shows others too, e.g. Play services). */
    private static Dialog dialogWith(int id) {
        Dialog found = null;
        // The loop keeps overwriting found, so when several showing dialogs hold the view, the
        // last one shown wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) found = d;
        assertNotNull(found);
        return found;
    }

    /**
     * Walks the view tree depth first and joins every TextView's text with '|'; buttons and edit
     * fields count as TextViews, so their labels are included too.
     */
    private static String texts(ViewGroup root) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView) out.append(((TextView) root.getChildAt(i)).getText()).append('|');
            if (root.getChildAt(i) instanceof ViewGroup) out.append(texts((ViewGroup) root.getChildAt(i)));
        }
        return out.toString();
    }

    /** The calls the backend stand-in recorded on a route (its in-memory log). */
    private static List<JSONObject> recorded(String route) {
        List<JSONObject> out = new ArrayList<>();
        // optString gives "" for entries with no route, so they never match a named route.
        for (JSONObject e : stubs.backend.Backend.recorded()) if (route.equals(e.optString("route"))) out.add(e);
        return out;
    }

    @Test
    public void aFeedbackTriggerAsksForStarsAndSendsHowToImprove() throws Exception {
        // a completed streak flags the feedback dialog; the main screen's user refresh shows it
        FeedbackStarDialog.Companion.setShowDialogFlag("streak");
        mainScreen();
        // The stars dialog comes up on its own once the main screen refreshes the user, because
        // the flag was set before the screen started.
        Dialog stars = dialogWith(R.id.stars_holder);
        ((ViewGroup) stars.findViewById(R.id.stars_holder)).getChildAt(3).performClick();
        // Confirming the stars opens a second dialog with a text input for how to improve.
        stars.findViewById(R.id.positive).performClick();
        Dialog improve = dialogWith(R.id.input);
        ((EditText) improve.findViewById(R.id.input)).setText("More puzzle games");
        improve.findViewById(R.id.positive).performClick();
        // Settling lets the feedback request reach the backend before its log is read.
        AppRun.settle();

        List<JSONObject> sent = recorded("feedback");
        assertEquals(1, sent.size());
        JSONObject params = sent.get(0).getJSONObject("params");
        // Child index 3 is the fourth star, so the rating sent is "4".
        assertEquals("4", params.getString("rating"));
        assertEquals("More puzzle games", params.getString("fdbk"));
        assertEquals("streak", params.getString("trigger"));
        assertEquals("true", params.getString("submitted"));
    }

    @Test
    public void aNewWhatsNewVersionOpensItsScreenOnce() throws Exception {
        withFeature("whats_new", "{\"name\":\"spring\",\"version\":\"3\",\"ttext\":\"Spring update\",\"btext\":\"Nice\"}");
        mainScreen();
        // The main screen may start other activities first, so started intents are skipped until
        // one targets WhatsNewActivity, or the queue runs out and sent is null.
        Intent sent = shadowOf((Application) context).getNextStartedActivity();
        while (sent != null && !WhatsNewActivity.class.getName().equals(sent.getComponent().getClassName())) {
            sent = shadowOf((Application) context).getNextStartedActivity();
        }
        assertNotNull(sent);

        // Robolectric does not launch started intents by itself, so the captured intent is started
        // by hand.
        Activity whatsNew = AppRun.start(sent);
        assertTrue(AppRun.visibleTexts(whatsNew).contains("Spring update"));
        // Once the screen has shown version "3", shouldShow turns false and the stored version is
        // "3", which keeps a second launch from opening it again.
        assertFalse(WhatsNewActivity.Companion.shouldShow());
        assertEquals("3", PrefUtils.getFromPrefs("whats_new_version_key", "0"));
        whatsNew.findViewById(R.id.button).performClick();
        assertTrue(whatsNew.isFinishing());
    }

    @Test
    public void theNewUserTipAlarmPostsTheDayOneTip() throws Exception {
        withFeature("new_user_tips", "{}");
        mainScreen();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        PendingIntent tipAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Picks the alarm whose saved intent carries alarm_type 19; alarms without that extra
            // read as -1 and never match.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", -1) == 19) {
                tipAlarm = alarm.operation;
            }
        }
        assertNotNull("a new user's tip is scheduled", tipAlarm);
        // Firing the PendingIntent directly stands in for the alarm time passing.
        tipAlarm.send();
        AppRun.settle();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        boolean posted = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without body text
            // never matches.
            posted |= context.getString(R.string.new_user_tip_day_1_body).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(posted);
        assertTrue(PrefUtils.getBoolean("show_day_1_dialog"));
    }

    @Test
    public void powerSaverModeAsksToTurnItOffUntilNotNow() {
        // Power-save mode must be on before the screen starts, since the prompt is checked on its
        // first start.
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        mainScreen();
        String saver = context.getString(R.string.power_saver_mode);
        Dialog dialog = latestDialog();
        assertTrue(texts((ViewGroup) dialog.getWindow().getDecorView()).contains(saver));

        // The negative button is the "not now" answer that should stop the prompt from coming
        // back.
        dialog.findViewById(R.id.negative).performClick();
        assertFalse(dialog.isShowing());
        // Starting the screen a second time must not bring up any showing dialog with the
        // power-saver text.
        mainScreen();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && texts((ViewGroup) d.getWindow().getDecorView()).contains(saver));
        }
    }

    @Test
    public void goingToTheBackgroundSendsTheSessionsImpressions() throws Exception {
        // setup() drives the activity through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.settle();
        ImpressionTracker.INSTANCE.checkImpressions(false); // as a game list does when it shows
        ImpressionManager.INSTANCE.addImpression("com.example.gemcascade", new kotlin.Triple<>(new kotlin.Pair<>(0, 0), "Keep playing", null));
        // Pausing then stopping puts the app in the background, which triggers sending the
        // collected impressions; exactly one impressions call is expected.
        main.pause().stop();
        AppRun.settle();
        assertEquals(1, recorded("impressions").size());
    }
}
