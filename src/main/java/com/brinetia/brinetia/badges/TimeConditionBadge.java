package com.brinetia.brinetia.badges;

import com.brinetia.common.stringutils.JSONParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// A badge with a time condition and one of several progress fields associated with it
public class TimeConditionBadge extends Badge {
    // Days of the week
    private static final int SUNDAY = 0;
    private static final int MONDAY = 1;
    private static final int TUESDAY = 2;
    private static final int WEDNESDAY = 3;
    private static final int THURSDAY = 4;
    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;
    private static final int WEEKEND = 7;

    // Constraining constants
    private static final int HOURS_IN_A_DAY = 24;
    private static final int DAYS_IN_A_WEEK = 7;

    // Multi-day condition variables
    private int daysInRow;
    private int goalDaysInRow;

    // Weekend condition variables
    private int saturdayTime;
    private int sundayTime;
    private int goalSaturdayTime;
    private int goalSundayTime;

    // Time condition variables
    private boolean isMultiDay; // Specifies which, if any, progress attributes is relevant if a time condition exists.
    private int startHour; // Specifies the hour within a given day the player needs to play games.
    private int endHour; // Marks the end of the time period, if applicable.
    private int lengthInHours; // Calculated from the start/end hours to determine the length of the time period.
    private int maxTimePerDay; // For multi-day badge conditions, specifies the maximum time that counts as a day's effort.
    private int specificDay; // Constrains eligible play to a single day (0 = Sunday ... 6 = Saturday, 7 = weekend).
    private int timePlayed;
    /**
     * -1 marks no restriction for startHour and specificDay. getTimeUntilActive also returns it to
     * mean the badge is live now.
     */
    public static final int BADGE_IS_ACTIVE = -1;

    // Progress points; used to track progress for specific day badges
    private int currentDay; // Index of the current day within progress
    private int[] progress; // Contains progress points for every day in the badge's effective time period.

    // Constants for formatting time into strings
    public static final SimpleDateFormat fullDate12Format = new SimpleDateFormat("h:mma");
    public static final SimpleDateFormat shortDate12Format = new SimpleDateFormat("hha");

    // Constructor
    public TimeConditionBadge(JSONObject json) {
        super(json);

        JSONObject condition = JSONParser.parseJSONObject(json, "condition");

        // Parse condition fields
        this.isMultiDay = JSONParser.parseJSONInteger(condition, "multi") == 1;
        this.startHour = JSONParser.parseJSONInteger(condition, "startTime");
        this.endHour = JSONParser.parseJSONInteger(condition, "endTime");
        this.maxTimePerDay = JSONParser.parseJSONInteger(condition, "maxt");
        this.specificDay = JSONParser.parseJSONInteger(condition, "dow");

        // Parse progress/goal fields
        this.timePlayed = JSONParser.parseJSONInteger(progressStatus, "t_played");
        this.daysInRow = JSONParser.parseJSONInteger(progressStatus, "dir");
        this.goalDaysInRow = JSONParser.parseJSONInteger(progressGoal, "dir");
        this.saturdayTime = JSONParser.parseJSONInteger(progressStatus, "wk1");
        this.goalSaturdayTime = JSONParser.parseJSONInteger(progressGoal, "wk1");
        this.sundayTime = JSONParser.parseJSONInteger(progressStatus, "wk2");
        this.goalSundayTime = JSONParser.parseJSONInteger(progressGoal, "wk2");
        // Play time of each day of a multi-day badge's window, oldest first; today is the last.
        this.progress = new int[Math.max(this.goalDaysInRow, 0)];
        JSONArray days = JSONParser.parseJSONArray(progressStatus, "days");
        for (int i = 0; i < this.progress.length && i < days.length(); ++i) this.progress[i] = days.optInt(i);
        this.currentDay = this.progress.length - 1;

        // Calculate length of time period
        this.lengthInHours = this.endHour > this.startHour
                ? this.endHour - this.startHour
                : HOURS_IN_A_DAY + this.endHour - this.startHour;

        // Missing fields mean there is no hour or day restriction
        if(!JSONParser.exists(condition, "startTime")) this.startHour = BADGE_IS_ACTIVE;
        // Runs after lengthInHours, so the length uses the parsed hours. A window wrapping
        // midnight such as 22 to 2 gives 24 + 2 - 22 = 4, and equal hours give 24.
        if(!JSONParser.exists(condition, "dow")) this.specificDay = BADGE_IS_ACTIVE;
    }

    // Returns whether the badge is allowed to progress at any point, or is restricted to specific hours/days
    public Boolean hasTimeCondition() {
        return this.startHour != BADGE_IS_ACTIVE;
    }

    // Returns whether if the badge is a multi-day badge
    public boolean isMulti() {
        return this.isMultiDay;
    }

    // Returns whether or not the badge condition is broken for the specified day
    public boolean isSpecificDayBroken(int dayIndex) {
        // Requires progress to be non-null and at least goalDaysInRow long. A day below
        // maxTimePerDay counts as broken, except the current day.
        return dayIndex >= 0 && dayIndex < this.goalDaysInRow && this.progress[dayIndex] < this.maxTimePerDay && dayIndex != this.currentDay;
    }

    // Returns whether the badge is a weekend badge
    public boolean isWeekender() {
        return this.specificDay == WEEKEND;
    }

    // Methods to return badge data relative to the badge's goals and/or day conditions

    public int getGoal() {
        // Multi-day goals are in milliseconds, 86,400,000 per day, so 3 days gives 259,200,000.
        // Above 24 days the product overflows int.
        if (this.specificDay == WEEKEND) return this.goalSaturdayTime + this.goalSundayTime;
        if (this.isMultiDay) return this.goalDaysInRow * 86400000;
        return this.maxTimePerDay;
    }

    public int getGoalDaysInRow() {
        return this.isMultiDay ? this.goalDaysInRow : 0;
    }

    public int getProgress() {
        if (this.specificDay == WEEKEND) return this.saturdayTime + this.sundayTime;
        // Whole days in milliseconds plus timePlayed, to compare with the millisecond goal.
        if (this.isMultiDay) return this.daysInRow * 86400000 + this.timePlayed;
        return this.timePlayed;
    }

    public float getPercentageComplete() {
        // A zero goal gives Infinity or NaN.
        return (float) this.getProgress() / this.getGoal();
    }

    /**
     * Returns Calendar's 1 (Sunday) to 7 (Saturday), not this class's 0-based day codes.
     */
    public int getCurrentWeekday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public float getSingleDayPercentage(int dayIndex) {
        return (dayIndex < 0 || dayIndex >= this.goalDaysInRow || this.progress == null || this.maxTimePerDay == 0) ? 0 : (float) this.progress[dayIndex] / this.maxTimePerDay;
    }

    public int getSingleDayProgress(int dayIndex) {
        return (dayIndex < 0 || dayIndex >= this.goalDaysInRow || this.progress == null) ? 0 : this.progress[dayIndex];
    }

    public String getSpecificDayLabel(int i) {
        boolean isWeekend = this.specificDay == WEEKEND;
        // Weekend badges label index 0 SAT and any other index SUN. Other badges show the 1-based
        // index.
        return isWeekend ? i == 0 ? "SAT" : "SUN" : ((i + 1) + "");
    }

    // Returns the number of days the player failed to meet the badge condition
    public int numberOfBrokenDays() {
        int broken = 0;

        // Counts the whole array, current day included, unlike isSpecificDayBroken. Throws if
        // progress is null.
        for (int i = 0; i < this.progress.length; ++i) {
            if (this.progress[i] < this.maxTimePerDay) ++broken;
        }

        return broken;
    }

    // Methods to determine the current/next earliest point in time that the badge is live

    private long getNextActiveTime() {
        Calendar calendar = Calendar.getInstance();

        int currentWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        boolean todayIsValid = this.isActiveToday(currentHour);

        // Calculate how many days away the target day is
        int targetDay = 0;
        // Maps this class's 0-6 day codes onto Calendar's 1-7. Weekend targets Saturday.
        switch(this.specificDay) {
            case TimeConditionBadge.SUNDAY: targetDay = Calendar.SUNDAY; break;
            case TimeConditionBadge.MONDAY: targetDay = Calendar.MONDAY; break;
            case TimeConditionBadge.TUESDAY: targetDay = Calendar.TUESDAY; break;
            case TimeConditionBadge.WEDNESDAY: targetDay = Calendar.WEDNESDAY; break;
            case TimeConditionBadge.THURSDAY: targetDay = Calendar.THURSDAY; break;
            case TimeConditionBadge.FRIDAY: targetDay = Calendar.FRIDAY; break;
            case TimeConditionBadge.SATURDAY:
            case TimeConditionBadge.WEEKEND: targetDay = Calendar.SATURDAY; break;
            // No day restriction targets today, so daysAway starts at 0.
            default: targetDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        }

        int daysAway = targetDay - currentWeekday;

        // Handle edge case where today is technically the next appropriate day
        if(this.specificDay == BADGE_IS_ACTIVE && this.startHour != BADGE_IS_ACTIVE) {
            // Hour window with no day restriction. If today's window has already ended, use
            // tomorrow. If the window wraps midnight and now is at or before its end, anchor to
            // yesterday's start: window 22 to 2 at 1:00 gives yesterday 22:00.
            if(this.startHour <= this.endHour && this.endHour <= currentHour) daysAway = 1;

            else if(currentHour <= this.endHour && this.endHour <= this.startHour) daysAway = -1;
        }

        // A negative offset for a day restriction always moves a week forward. Otherwise it moves
        // only when the current hour is outside the window, so the -1 above survives while live.
        if (daysAway < 0 && (this.specificDay != TimeConditionBadge.BADGE_IS_ACTIVE || !todayIsValid)) daysAway += DAYS_IN_A_WEEK;
        // Target day is today but today's window has already ended, so jump a full week.
        daysAway = (daysAway == 0 && this.specificDay != TimeConditionBadge.BADGE_IS_ACTIVE && !isActiveToday(currentHour) && currentHour > this.startHour) ? DAYS_IN_A_WEEK : daysAway;

        calendar.add(Calendar.DAY_OF_MONTH, daysAway);
        // Without an hour restriction the period starts at midnight.
        calendar.set(Calendar.HOUR_OF_DAY, (this.startHour == TimeConditionBadge.BADGE_IS_ACTIVE) ? 0 : this.startHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // A helper function to determine if a passed in hour is within a period based on the original badge condition's start/end hour fields.
    private boolean isActiveToday(int currentHour) {
        if(this.startHour == TimeConditionBadge.BADGE_IS_ACTIVE) return true;
        // Start hours outside 0-23 never match.
        if(this.startHour < 0 || this.startHour >= 24) return false;
        // Both ends are inclusive. When start is not below end the window wraps midnight and is
        // live unless the hour lies strictly between end and start. For 22 to 2, hours 23 and 1
        // are live and 10 is not. Equal hours are live all day.
        return !(this.startHour < this.endHour)
                ? !(this.startHour > currentHour && currentHour > this.endHour)
                : this.startHour <= currentHour && currentHour <= this.endHour;
    }

    // Return the time until the badge signals it is live
    public long getTimeUntilActive() {
        // Returns -1 when unrestricted or currently live, otherwise milliseconds until the next
        // start.
        if(this.startHour == TimeConditionBadge.BADGE_IS_ACTIVE && this.specificDay == TimeConditionBadge.BADGE_IS_ACTIVE) return TimeConditionBadge.BADGE_IS_ACTIVE;

        long time = getNextActiveTime();
        long milli = System.currentTimeMillis();

        // Live means after the next start and before start plus lengthInHours.
        return (milli > time && milli < time + this.lengthInHours * 3600000) ? TimeConditionBadge.BADGE_IS_ACTIVE : time - milli;
    }

    // Badge text localization

    // Returns a localized variant of fullDescription; assumption here is that the time format is always ${hh}:00${AM|PM}.
    public String localizeFullDesc() {
        String[] words = fullDescription.split("\\s");
        String localizedString = fullDescription;

        for(String word : words) {
            // Only words ending in ":00AM" or ":00PM" are reformatted
            if(word.length() >= 5) {
                // Only words ending exactly in ":00AM" or ":00PM" are reformatted. Trailing
                // punctuation defeats the match, a failed parse leaves the word as is, and replace
                // changes every occurrence.
                String subword = word.substring(word.length() - 5);
                if(subword.equals(":00AM") || subword.equals(":00PM")) {
                    try {
                        Date date = fullDate12Format.parse(word);
                        localizedString = localizedString.replace(word, fullDate12Format.format(date));
                    } catch (ParseException e) {
                    }
                }
            }
        }

        return localizedString;
    }

    public String localizeShortDesc() {
        String localizedString = "";
        String originalTime = "";
        // Each match overwrites the last, so only the final AM/PM word is replaced. Any parse
        // failure returns the original text, and so does having no match. "hha" pads hours to two
        // digits.
        String[] words = shortDescription.split("\\s");

        for(String word : words) {
            if(word.length() >= 2) {
                String subword = word.substring(word.length() - 2);
                if(subword.equals("AM") || subword.equals("PM")) {
                    try {
                        Date date = shortDate12Format.parse(word);
                        localizedString = shortDate12Format.format(date);
                        originalTime = word;
                    } catch (ParseException e) {
                        return shortDescription;
                    }

                }
            }
        }
        return shortDescription.replace(originalTime, localizedString);
    }
}
// endregion
