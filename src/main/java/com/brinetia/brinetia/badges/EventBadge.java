package com.brinetia.brinetia.badges;

import com.brinetia.common.stringutils.JSONParser;

import org.json.JSONObject;

// region Event badge class
// A badge with an event condition
public class EventBadge extends Badge {
    public static String EVENT_CHAT = "chat";

    // Default event goal
    static int eventGoal = 1;

    public int getGoal() {
        return eventGoal;
    }

    public int getProgress() {
        // All-or-nothing: progress is 0 until the badge is completed, then jumps to the full goal.
        return this.isCompleted() ? eventGoal : 0;
    }

    public float getPercentageComplete() {
        // Progress doubles as the fraction only because the goal is 1. A different eventGoal would
        // give values above 1.
        return this.getProgress();
    }

    public boolean isChatBadge() {
        return JSONParser.parseJSONInteger(progressGoal, "chat") > 0;
    }

    // Constructor
    public EventBadge(JSONObject json) {
        super(json);
    }
}
// endregion
