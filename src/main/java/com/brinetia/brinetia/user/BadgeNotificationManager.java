package com.brinetia.brinetia.user;

import android.content.Context;
import android.content.Intent;

import com.brinetia.brinetia.AppManager;
import com.brinetia.brinetia.badges.Badge;
import com.brinetia.brinetia.badges.BadgeBundle;
import com.brinetia.brinetia.main.MainActivity;
import com.brinetia.brinetia.services.NotificationSender;

import java.util.LinkedList;

/**
 * Badges the user unlocked or completed that are still to be shown, each queue in the order
 * they came; reading next... takes the first one off. Also sends a badge's retention push.
 */
public class BadgeNotificationManager {
    private static BadgeNotificationManager instance;

    private final LinkedList<BadgeBundle> unlocked = new LinkedList<>();
    private final LinkedList<BadgeBundle> completed = new LinkedList<>();

    public static synchronized BadgeNotificationManager getInstance() {
        if (instance == null) {
            instance = new BadgeNotificationManager();
        }
        return instance;
    }

    public synchronized void addBadgeUnlock(BadgeBundle bundle) {
        unlocked.add(bundle);
    }

    public synchronized void addBadgeComplete(BadgeBundle bundle) {
        completed.add(bundle);
    }

    public synchronized BadgeBundle getNextBadgeUnlockNotification() {
        return unlocked.poll();
    }

    public synchronized BadgeBundle getNextBadgeCompleteNotification() {
        return completed.poll();
    }

    /**
     * The badge's own push text; opening it shows the badge's game.
     */
    public void sendNotification(Badge badge) {
        Context context = AppManager.getAppContext();
        if (context == null || badge == null || badge.notificationTitle == null) return;
        Intent intent = new Intent(context, MainActivity.class).putExtra("pid", badge.pid);
        new NotificationSender().sendBrinetiaNotification(context, badge.notificationTitle,
                badge.notificationBody, intent, NotificationSender.getPushBundle(badge.pid, "badge_retention"));
    }
}
