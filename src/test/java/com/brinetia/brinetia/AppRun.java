package com.brinetia.brinetia;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import com.brinetia.brinetia.io.BrinetiaCallback;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.tutorial.TutorialOverlay;
import com.brinetia.brinetia.timeplay.PlaySession;
import com.brinetia.brinetia.timeplay.PlayTimeManager;
import com.brinetia.brinetia.user.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/** How tests and the start command run the app: backend stand-in up, then the app's own intents. */
public final class AppRun {
    private AppRun() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh backend stand-in, with the app's base URL setting pointed at it. */
    public static String freshBackend() {
        Backend.stop();
        return Backend.start();
    }

    /** A field of the running backend stand-in's store: its seed data, users, mail tokens, events. */
    public static Object backend(String name) {
        try {
            Object running = field(Backend.class, null, "running");
            Object store = field(running.getClass(), running, "store");
            return field(store.getClass(), store, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Application providersInstalledFor;

    /**
     * Does what Android does at a process start and Robolectric leaves out: creates the content
     * providers of the manifest (they start the Facebook and Firebase SDKs).
     */
    public static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        if (providersInstalledFor == app) return;
        providersInstalledFor = app;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) return;
            for (ProviderInfo provider : info.providers) {
                Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
                Robolectric.buildContentProvider(type).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device state the main screen asks for: overlay and usage access granted, tutorial seen. */
    public static void grantMainScreenAccess() {
        Context context = context();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PrefUtils.saveToPrefs("newTutKey", "10");
        // a signed-in user's tutorial state may already sit in memory from an earlier sign-up
        while (!TutorialOverlay.INSTANCE.isTutorialFinished()) TutorialOverlay.INSTANCE.incrementState();
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Starts the activity the intent names, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        installProviders();
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity the app started last (from an activity, a service or the application). */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
        if (next == null) next = shadowOf(from).getNextStartedActivity();
        return next == null ? from : start(next);
    }

    /** Signs the user in through the app, as the sign-in screen does. */
    public static void signIn(String username, String password) {
        UserManager.INSTANCE.loginWithUsername(context(), username, password, new BrinetiaCallback(context()), false);
        settle();
    }

    /** A play of the game for that long, reported as the time service reports a finished session. */
    public static void play(String pid, Duration time) {
        PlaySession play = new PlaySession(pid);
        ShadowSystemClock.advanceBy(time);
        play.finish();
        PlayTimeManager.INSTANCE.addTime(play);
        PlayTimeManager.INSTANCE.sendPlayTime(context(), null);
        settle();
    }

    /** The next activity of that type the app started, passing over the others started before it. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Intent next;
        do next = shadowOf((Application) context()).getNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Idles the main looper, letting virtual time and the network (loopj's threads) move on. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The texts a user sees on the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a user sees in the view. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** A finger's tap on the view: down, then up. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** The shown text view that reads the text, or null. */
    public static TextView viewWithText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) if (view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        return null;
    }

    /** The texts of the dialogs showing now. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into target/screenshots/<name>.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("buildDirectory", "target"), "screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
