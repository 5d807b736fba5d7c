package com.brinetia.brinetia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): the backend stand-in comes up, then the launcher activity starts as a
 * user's tap would start it; prints the screen it ends on and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + AppRun.freshBackend());
        Activity activity = AppRun.start(AppRun.launcherIntent());
        for (int hop = 0; hop < 5; hop++) {
            Activity next = AppRun.follow(activity);
            if (next == activity) break;
            activity = next;
        }
        System.out.println("screen: " + activity.getClass().getName());
        for (String text : AppRun.visibleTexts(activity)) System.out.println("  " + text);
        File shot = AppRun.screenshot(activity, "start");
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
}
