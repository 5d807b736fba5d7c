/*
 * Abstract, serializable model of one badge, filled by the constructor from a JSON object whose
 * keys map to the public fields. The state, tier and type constants are plain ints compared
 * against those fields; BadgeDetails switches on badgeTier and badgeType to pick its layout. The
 * description helpers start from the stored text but let two subclasses replace it: a VIP
 * InAppEventBadge returns localized currency text, and a TimeConditionBadge with a time condition
 * returns localized text. The Context-taking variants then pass the chosen text through
 * StringInterpolator. progressStatus and progressGoal are transient, so they are lost whenever the
 * object is serialized and must be set again afterwards.
 */
package com.brinetia.brinetia.badges;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.stringutils.StringInterpolator;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class Badge implements Serializable {
    /**
     * The state values are ordered, and isCompleted depends on that order: REDEEMED (2) is above
     * COMPLETED (1), so a redeemed badge also counts as completed.
     */
    public static final int BADGE_ACTIVE = 0;
    public static final int BADGE_COMPLETED = 1;
    public static final int BADGE_REDEEMED = 2;
    public static final int ONE_MINUTE_IN_MS = 60000;
    /**
     * Derived step by step: 60000 × 60 = 3,600,000 ms per hour, and × 24 = 86,400,000 ms per day,
     * which is well inside int range.
     */
    public static final int ONE_HOUR_IN_MS = ONE_MINUTE_IN_MS * 60;
    public static final int ONE_DAY_IN_MS = ONE_HOUR_IN_MS * 24;
    public static final int TIER_EASY = 0;
    public static final int TIER_NORMAL = 1;
    public static final int TIER_HEROIC = 2;
    public static final int TIER_LEGENDARY = 3;
    /**
     * These codes are matched in BadgeDetails.setUpBadge. TYPE_TIME and TYPE_TIME_STAGE share a
     * branch there, and a code with no case, such as TYPE_DAILY_PLAY, gets only the common header
     * setup.
     */
    public static final int TYPE_TIME = 0;
    public static final int TYPE_TIME_STAGE = 1;
    public static final int TYPE_TIME_COND = 2;
    public static final int TYPE_APP = 3;
    public static final int TYPE_EVENT = 4;
    public static final int TYPE_DAILY_PLAY = 5;
    public String bgid;
    public String badgeName;
    public String badgeImageURL;
    public String shortDescription;
    public String fullDescription;
    public int badgeTier;
    public int reward;
    public int badgeType;
    public int badgeState;
    public String pbgid;
    public String pid;
    public String uid;

    /**
     * The notification and schedule fields from here down are not assigned by this constructor, so
     * they keep Java defaults unless other code sets them.
     */
    public int notificationType;
    public String notificationTitle;
    public String notificationBody;

    public String specificDay;
    public int specificTime;
    public int position;
    public long maxTime;
    public long distanceTime;

    /**
     * Being transient, these two fields are skipped by Java serialization and come back null after
     * the badge travels as a Serializable intent extra. BadgeDetails.onCreate therefore re-parses
     * them from separate string extras.
     */
    public transient JSONObject progressStatus;
    public transient JSONObject progressGoal;

    /**
     * Each field is read from a fixed short JSON key, for example "fdec" for fullDescription and
     * "sdec" for shortDescription.
     */
    public Badge(JSONObject badgeObject) {
        this.badgeName = JSONParser.parseJSONString(badgeObject, "name");
        this.fullDescription = JSONParser.parseJSONString(badgeObject, "fdec");
        this.shortDescription = JSONParser.parseJSONString(badgeObject, "sdec");
        this.badgeTier = JSONParser.parseJSONInteger(badgeObject, "tier");
        this.badgeState = JSONParser.parseJSONInteger(badgeObject, "state");
        this.reward = JSONParser.parseJSONInteger(badgeObject, "reward");
        this.bgid = JSONParser.parseJSONString(badgeObject, "bgid");
        this.pid = JSONParser.parseJSONString(badgeObject, "pid");
        this.uid = JSONParser.parseJSONString(badgeObject, "uid");
        this.pbgid = JSONParser.parseJSONString(badgeObject, "pbgid");
        this.badgeType = JSONParser.parseJSONInteger(badgeObject, "type");
        this.progressStatus = JSONParser.parseJSONObject(badgeObject, "status");
        this.progressGoal = JSONParser.parseJSONObject(badgeObject, "goal");

        this.badgeImageURL = JSONParser.parseJSONString(badgeObject, "imgUrl");
    }

    public boolean isCompleted(){
        // Uses >= rather than ==, so both BADGE_COMPLETED and BADGE_REDEEMED return true.
        return this.badgeState >= BADGE_COMPLETED;
    }

    public boolean isRedeemed(){
        return this.badgeState == BADGE_REDEEMED;
    }

    /**
     * BadgeDetails multiplies this by 100 and floors it for the progress bar, so it is read as a
     * fraction: 0.456 becomes 45.
     */
    public abstract float getPercentageComplete();

    /**
     *
     * @return The current value in base units (milliseconds for time badges)
     */
    public abstract int getProgress();

    /**
     *
     * @return The goal value in base units (milliseconds for time badges)
     */
    public abstract int getGoal();

    @NonNull
    public Bundle getAnalyticsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("PBGID", pbgid);
        bundle.putString("NAME", badgeName);
        bundle.putString("PID", pid);
        bundle.putInt("REWARD", reward);
        return bundle;
    }

    /**
     * Picks the raw or localized text through getBadgeFullDescHelper, then resolves it with
     * StringInterpolator using the given Context.
     */
    public String getBadgeFullDesc(Context context) {
        String result;

        result = getBadgeFullDescHelper();

        return StringInterpolator.INSTANCE.interpolateString(context, result);
    }

    /**
     * The VIP in-app branch returns at once, so the time-condition check is never reached for it.
     * Any other badge falls back to fullDescription unless it is a TimeConditionBadge with a time
     * condition.
     */
    public String getBadgeFullDescHelper() {
        String result = fullDescription;

        if (this instanceof InAppEventBadge) {
            InAppEventBadge inAppBadge = (InAppEventBadge) this;
            if (inAppBadge.isVIPBadge()) {
                return inAppBadge.localizeCurrencyDescription(true);
            }
        }

        if (this instanceof TimeConditionBadge) {
            TimeConditionBadge timeConditionBadge = (TimeConditionBadge) this;
            if (timeConditionBadge.hasTimeCondition()) {
                result = timeConditionBadge.localizeFullDesc();
            }
        }

        return result;
    }

    public String getBadgeShortDesc(Context context) {
        String result;

        result = getBadgeShortDescHelper();

        return StringInterpolator.INSTANCE.interpolateString(context, result);
    }

    /**
     * Mirrors getBadgeFullDescHelper for the short text. The only difference is that false is
     * passed to localizeCurrencyDescription, where the full version passes true.
     */
    public String getBadgeShortDescHelper() {
        String result = shortDescription;

        if (this instanceof InAppEventBadge) {
            InAppEventBadge inAppBadge = (InAppEventBadge) this;
            if (inAppBadge.isVIPBadge()) {
                return inAppBadge.localizeCurrencyDescription(false);
            }
        }

        if (this instanceof TimeConditionBadge) {
            TimeConditionBadge timeConditionBadge = (TimeConditionBadge) this;
            if (timeConditionBadge.hasTimeCondition()) {
                result = timeConditionBadge.localizeShortDesc();
            }
        }

        return result;
    }
}
