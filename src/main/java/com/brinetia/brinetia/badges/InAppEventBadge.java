package com.brinetia.brinetia.badges;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.analytics.Analytics;

import java.text.NumberFormat;
import java.util.Arrays;

import org.json.JSONObject;

// region In-App Event Badge Class
// Defines what an "In-App" event badge is
public class InAppEventBadge extends Badge {
    // Member Variables
    public String unitOfMeasurement;

    private float revenue; // Use float data type for currency
    private float goalRevenue; // Use float data type for currency

    private static final String[] VIPBadges = {"b004", "s004", "g004", "p004"};

    // Constructor
    public InAppEventBadge(JSONObject json) {
        super(json);

        // Our priority is to use the local fields instead of progress and progressGoal
        String localStatus = JSONParser.parseJSONString(json, "localStatus");

        String localGoal = JSONParser.parseJSONString(json, "localGoal");

        // If either local field is empty, this logs a conversion failure and falls back to the
        // "spend" values in progressStatus and progressGoal. Non-numeric text in whichever pair is
        // used makes Float.parseFloat throw NumberFormatException.
        if (localStatus.equals("") || localGoal.equals("")) {
            // revenue has not been assigned yet, so this logged bundle always carries REV 0.
            Bundle analytics = getAnalyticsBundle();
            Analytics.INSTANCE.logEvent("IAE_BADGE_CURRENCY_CONVERSION_FAIL", analytics);

            this.revenue = Float.parseFloat(JSONParser.parseJSONString(progressStatus, "spend"));
            this.goalRevenue = Float.parseFloat(JSONParser.parseJSONString(progressGoal, "spend"));
        } else {
            this.revenue =
                    Float.parseFloat(JSONParser.parseJSONString(json, "localStatus"));
            this.goalRevenue =
                    Float.parseFloat(JSONParser.parseJSONString(json, "localGoal"));
        }

        this.unitOfMeasurement = JSONParser.parseJSONString(json, "currencyCode");
    }

    @NonNull
    @Override
    public Bundle getAnalyticsBundle() {
        Bundle bundle = super.getAnalyticsBundle();
        bundle.putFloat("REV", revenue);
        return bundle;
    }

    // Returns the goal in terms of amount of money to achieve
    public int getGoal() {
        // Truncates toward zero, so 4.99 becomes 4. getGoalFloat keeps the fraction.
        return (int) goalRevenue;
    }

    // Returns the goal in terms of amount of money to achieve
    public float getGoalFloat() {
        return goalRevenue;
    }

    // Returns the progress towards the goal in terms of money
    public int getProgress() {
        return (int) revenue;
    }

    // Returns the total percent complete
    public float getPercentageComplete() {
        // Not capped: passing the goal gives more than 1, and a zero goal gives Infinity or NaN.
        return (float) this.revenue / this.goalRevenue;
    }

    // Returns the progress towards the goal in terms of money
    public float getProgressFloat() {
        return revenue;
    }

    public Boolean isVIPBadge() {
        return Arrays.asList(VIPBadges).contains(bgid);
    }

    /**
     * Swaps the first "$" token for the goal formatted as currency in the default locale. The
     * amount in the text is only checked, never used. For example, "Spend $5" with goal 5.0 in a
     * US locale becomes "Spend $5.00".
     */
    public String localizeCurrencyDescription(Boolean fullDescription) {
        String desc = fullDescription ? this.fullDescription : shortDescription;
        String currencySymbol = "";
        String currencyAmount = "";

        // parse the string to find the currency portion
        for (String s : desc.split("\\s")) {
            // Whole token is taken, including trailing punctuation, and replace changes every
            // occurrence of it.
            if (s.length() != 0 && s.charAt(0) == '$') {
                currencySymbol = s;
                currencyAmount = s.substring(1);
                break;
            }
        }

        // A bare "$" also leaves the amount empty.
        if (currencyAmount.equals("")) {
            // can't figure out the amount we are suppose to replace so just return the original desc
            return desc;
        }

        // replace the currency portion with a localized currency amount
        return desc.replace(currencySymbol, NumberFormat.getCurrencyInstance().format(getGoalFloat()) + "");
    }
}
// endregion
