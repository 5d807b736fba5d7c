package com.brinetia.common.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device has installed: the games the user plays are found by package name.
 */
public class TimeTracking {

    /**
     * Every installed app, or null without a context.
     */
    public static List<InstalledApp> getInstalledApps(Context context) {
        if (context == null) return null;
        List<InstalledApp> apps = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            apps.add(new InstalledApp(info.packageName));
        }
        return apps;
    }

    public static boolean isGameInstalled(BaseGame game, Context context) {
        return game != null && isGameInstalled(context, game.packageNumber);
    }

    public static boolean isGameInstalled(Context context, String pid) {
        if (context == null || pid == null || pid.isEmpty()) return false;
        try {
            context.getPackageManager().getApplicationInfo(pid, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True while the store is still installing the package.
     */
    public static boolean isGameInstalling(String pid, Context context) {
        if (context == null || pid == null || pid.isEmpty()) return false;
        for (PackageInstaller.SessionInfo session : context.getPackageManager().getPackageInstaller().getAllSessions()) {
            if (pid.equals(session.getAppPackageName())) return true;
        }
        return false;
    }
}
