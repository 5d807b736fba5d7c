package com.brinetia.brinetia.badges;

import com.brinetia.common.stringutils.JSONParser;

import org.json.JSONObject;

// region Time Stage Badge Class
// Defines what a "stage" time badge is
public class TimeStageBadge extends Badge {
    // Member variables
    private int stage;
    private int goalStage;

    // Constructor
    public TimeStageBadge(JSONObject json) {
        super(json);

        this.stage = JSONParser.parseJSONInteger(progressStatus, "stage");
        this.goalStage = JSONParser.parseJSONInteger(progressGoal, "stage");
    }

    public int getGoal() {
        return goalStage;
    }

    public int getProgress() {
        return stage;
    }

    public float getPercentageComplete() {
        // May exceed 1, and a zero goalStage gives Infinity or NaN.
        return (float) this.getProgress() / this.goalStage;
    }
}
// endregion
