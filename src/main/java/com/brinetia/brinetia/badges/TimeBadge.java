package com.brinetia.brinetia.badges;

import com.brinetia.common.stringutils.JSONParser;

import org.json.JSONObject;

// region Time Badge Class
// Defines what a "Time" badge is
public class TimeBadge extends Badge {
    // Member variabes
    private int timePlayed;
    private int goalTimePlayed;

    // Constructor
    public TimeBadge(JSONObject json) {
        super(json);

        this.timePlayed = JSONParser.parseJSONInteger(progressStatus, "t_played");
        this.goalTimePlayed = JSONParser.parseJSONInteger(progressGoal, "t_played");
    }

    // Returns the goal in terms of time to achieve
    public int getGoal() {
        return goalTimePlayed;
    }

    // Returns the progress towards the goal in terms of time
    public int getProgress() {
        return timePlayed;
    }

    // Returns the total percent complete
    public float getPercentageComplete() {
        // Not capped once playtime passes the goal. A zero goal gives Infinity or NaN.
        return (float) this.timePlayed / this.goalTimePlayed;
    }
}
// endregion
