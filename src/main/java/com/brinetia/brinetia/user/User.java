/*
 * Holds one user's profile, flags, counters and social state. A user is filled field by field from
 * a server JSON object, or by Gson from the locally kept copy; for that copy, JsonTextAdapter
 * turns the org.json bday and countries fields into raw JSON and back. Age, gender text, the
 * consent rules and profile completeness are worked out from the fields each time they are asked
 * for, and none of them is stored. Static helpers keep an id for the install and its creation time
 * in the preferences. EmptyUser lets rows that are not users sit in the same list.
 */
package com.brinetia.brinetia.user;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brinetia.common.pagination.PaginatedItem;
import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.userbadges.DailyPlayBadge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A user of the app: the local user and the users shown in lists. Built from the server's user
 * object, whose keys are the names of the fields below (bday is {"y":YYYY,"m":0-11,"d":1-31};
 * gender 0 unset, 1 male, 2 female, 3 other; privacy "public" or "onlyMe"). The local user is kept
 * in the preferences as Gson JSON.
 */
public class User extends PaginatedItem {
    /**
     * Preference keys for the install id and the time it was made; getBid writes both together, so
     * getBidCreatedAt can rely on the second once the first exists.
     */
    private static final String BID_KEY = "bid_key";
    private static final String BID_CREATED_KEY = "bid_created_key";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long NEWISH_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Two-letter country codes, stored upper case, that isCountryInEU matches and that therefore
     * drive both consent rules.
     */
    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));
    /**
     * requireParentalConsent compares the whole-year age against this, so a user of 15 needs
     * consent and one who has turned 16 does not.
     */
    private static final int PARENTAL_CONSENT_AGE = 16;

    // identity
    public String uid = "";
    public String username = "";
    /** Kept on this device only, for relogin. */
    public String password;
    public String email = "";
    public String desc = "";
    public String avatarUrl = "";
    @JsonAdapter(JsonTextAdapter.class)
    public JSONObject bday;
    public int gender;
    /**
     * Country code read by isCountryInEU and requireExplicitConsent.
     */
    public String lctr = "";
    @JsonAdapter(JsonTextAdapter.class)
    public JSONArray countries;
    /**
     * Only the exact text "onlyMe" makes isOnlyMeUser true; any other value counts as not only-me.
     */
    public String privacy = "public";

    // flags
    public boolean anon;
    public boolean isGuest;
    public boolean isDev;
    public boolean blocked;
    public boolean showLoad;
    public boolean optOut;
    public boolean needsEmailValidation;
    public boolean invalidEmail;
    public boolean consentToTerms;
    public boolean parentalConsent;
    public boolean hideLoyaltyStatus;
    public boolean newsletterBonus;
    public boolean localFollowsUser;
    public boolean userFollowsLocal;

    // device and session
    public String did = "";
    public String fcm;
    public long timezone;
    public long firstPlayed;

    // counters
    public int abGroup;
    public int economyVersion;
    public int ltv;
    public int ltc;
    public int credits;
    public int gems;
    public int totalEarnedGems;
    public int totalGames;
    public int totalGXP;
    public int totalPXP;
    public int totalUnits;
    public int highestLevel;
    public int playerLevel;
    public int playerLevelSeen;
    public int pxp;
    public int pxpForLevel;
    public int unitsForLevel;
    public int gxpBonusRate;
    public int hardCap;
    public int referralsRedeemed;
    /**
     * Stays -1 until a count arrives; the JSON constructor also passes -1 as its default, so a
     * real count of 0 stays distinct from none.
     */
    public int numBadges = -1;
    public int numCompleted = -1;
    public long totalTime;

    // last played game
    public String game = "";
    public int gameLevel;
    public int gameUnits;
    public int playerXPGained;

    // social
    public int nfg;
    public int nfr;
    public String lpgn = "";
    public long lsn;
    public long followStamp;
    public String loyaltyLevel = "";
    public long socialBan;
    public long profileBan;

    public String feedbackTrigger = "";
    public DailyPlayBadge dailyPlayBadge;
    /** The social bonuses (e.g. "facebook") the user has redeemed. */
    public List<String> socialBonuses = new ArrayList<>();

    /**
     * Leaves every field at its initial value; Gson and EmptyUser build users this way.
     */
    public User() {
    }

    /**
     * Reads each field from the key of the same name. A null object returns at once and leaves the
     * same defaults as the no-argument constructor.
     */
    public User(JSONObject json) {
        if (json == null) return;
        uid = JSONParser.parseJSONString(json, "uid");
        username = JSONParser.parseJSONString(json, "username");
        email = JSONParser.parseJSONString(json, "email");
        desc = JSONParser.parseJSONString(json, "desc");
        avatarUrl = JSONParser.parseJSONImageString(json, "avatarUrl");
        bday = JSONParser.parseJSONObject(json, "bday");
        gender = JSONParser.parseJSONInteger(json, "gender");
        lctr = JSONParser.parseJSONString(json, "lctr");
        // countries is assigned only when the key is present, so without the key it keeps its null
        // initial value.
        if (JSONParser.exists(json, "countries")) countries = JSONParser.parseJSONArray(json, "countries");
        privacy = JSONParser.parseJSONString(json, "privacy", "public");

        anon = JSONParser.parseJSONBoolean(json, "anon");
        isGuest = JSONParser.parseJSONBoolean(json, "isGuest");
        isDev = JSONParser.parseJSONBoolean(json, "isDev");
        blocked = JSONParser.parseJSONBoolean(json, "blocked");
        showLoad = JSONParser.parseJSONBoolean(json, "showLoad");
        optOut = JSONParser.parseJSONBoolean(json, "optOut");
        needsEmailValidation = JSONParser.parseJSONBoolean(json, "needsEmailValidation");
        invalidEmail = JSONParser.parseJSONBoolean(json, "invalidEmail");
        consentToTerms = JSONParser.parseJSONBoolean(json, "consentToTerms");
        parentalConsent = JSONParser.parseJSONBoolean(json, "parentalConsent");
        hideLoyaltyStatus = JSONParser.parseJSONBoolean(json, "hideLoyaltyStatus");
        newsletterBonus = JSONParser.parseJSONBoolean(json, "newsletterBonus");
        localFollowsUser = JSONParser.parseJSONBoolean(json, "localFollowsUser");
        userFollowsLocal = JSONParser.parseJSONBoolean(json, "userFollowsLocal");

        did = JSONParser.parseJSONString(json, "did");
        fcm = JSONParser.parseJSONString(json, "fcm", null);
        timezone = JSONParser.parseJSONLong(json, "timezone", 0L);
        firstPlayed = JSONParser.parseJSONLong(json, "firstPlayed", 0L);

        abGroup = JSONParser.parseJSONInteger(json, "abGroup");
        economyVersion = JSONParser.parseJSONInteger(json, "economyVersion");
        ltv = JSONParser.parseJSONInteger(json, "ltv");
        ltc = JSONParser.parseJSONInteger(json, "ltc");
        credits = JSONParser.parseJSONInteger(json, "credits");
        gems = JSONParser.parseJSONInteger(json, "gems");
        totalEarnedGems = JSONParser.parseJSONInteger(json, "totalEarnedGems");
        totalGames = JSONParser.parseJSONInteger(json, "totalGames");
        totalGXP = JSONParser.parseJSONInteger(json, "totalGXP");
        totalPXP = JSONParser.parseJSONInteger(json, "totalPXP");
        totalUnits = JSONParser.parseJSONInteger(json, "totalUnits");
        highestLevel = JSONParser.parseJSONInteger(json, "highestLevel");
        playerLevel = JSONParser.parseJSONInteger(json, "playerLevel");
        playerLevelSeen = JSONParser.parseJSONInteger(json, "playerLevelSeen");
        pxp = JSONParser.parseJSONInteger(json, "pxp");
        pxpForLevel = JSONParser.parseJSONInteger(json, "pxpForLevel");
        unitsForLevel = JSONParser.parseJSONInteger(json, "unitsForLevel");
        gxpBonusRate = JSONParser.parseJSONInteger(json, "gxpBonusRate");
        hardCap = JSONParser.parseJSONInteger(json, "hardCap");
        referralsRedeemed = JSONParser.parseJSONInteger(json, "referralsRedeemed");
        numBadges = JSONParser.parseJSONIntegerWithDef(json, "numBadges", -1);
        numCompleted = JSONParser.parseJSONIntegerWithDef(json, "numCompleted", -1);
        totalTime = JSONParser.parseJSONLong(json, "totalTime", 0L);

        game = JSONParser.parseJSONString(json, "game");
        gameLevel = JSONParser.parseJSONInteger(json, "gameLevel");
        gameUnits = JSONParser.parseJSONInteger(json, "gameUnits");
        playerXPGained = JSONParser.parseJSONInteger(json, "playerXPGained");

        nfg = JSONParser.parseJSONInteger(json, "nfg");
        nfr = JSONParser.parseJSONInteger(json, "nfr");
        lpgn = JSONParser.parseJSONString(json, "lpgn");
        lsn = JSONParser.parseJSONLong(json, "lsn", 0L);
        followStamp = JSONParser.parseJSONLong(json, "followStamp", 0L);
        loyaltyLevel = JSONParser.parseJSONString(json, "loyaltyLevel");
        socialBan = JSONParser.parseJSONLong(json, "socialBan", 0L);
        profileBan = JSONParser.parseJSONLong(json, "profileBan", 0L);
        feedbackTrigger = JSONParser.parseJSONString(json, "feedbackTrigger");
        socialBonuses = JSONParser.convertJSONArrayToStringArray(JSONParser.parseJSONArray(json, "socialBonuses"));
    }

    /**
     * The name shown for the user: the username, or "Guest" when there is none.
     */
    public String getName() {
        return username == null || username.isEmpty() ? "Guest" : username;
    }

    /**
     * Whole years since the birthday; 0 when it is unknown.
     */
    public int getAgeFromUser() {
        // A missing bday, or one without a year, counts as unknown and gives 0.
        if (bday == null || !JSONParser.exists(bday, "y")) return 0;
        Calendar now = Calendar.getInstance();
        int year = JSONParser.parseJSONInteger(bday, "y");
        // The month is 0-11, the same base as Calendar.MONTH, so the two compare directly; a
        // missing day is taken as 1.
        int month = JSONParser.parseJSONInteger(bday, "m");
        int day = JSONParser.parseJSONIntegerWithDef(bday, "d", 1);
        int age = now.get(Calendar.YEAR) - year;
        int thisMonth = now.get(Calendar.MONTH);
        // Takes a year off while this year's birthday is still ahead. Example: on 10 March 2024
        // (month 2) with y=2008, m=2, d=15, age starts at 16 and drops to 15 because 10 < 15.
        if (thisMonth < month || (thisMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        // Clamps a future birth year to 0, which isProfileComplete and requireParentalConsent read
        // the same way as an unknown birthday.
        return Math.max(age, 0);
    }

    /**
     * "male", "female", "other", or "" when unset.
     */
    public String getGenderFromUser() {
        switch (gender) {
            case 1: return "male";
            case 2: return "female";
            case 3: return "other";
            default: return "";
        }
    }

    public boolean isOnlyMeUser() {
        return "onlyMe".equals(privacy);
    }

    /**
     * Signed up less than a week ago (or not played yet).
     */
    public boolean isNewishUser() {
        // A firstPlayed of 0 means no first play is recorded and counts as new; otherwise the user
        // is new for less than NEWISH_MS after that time.
        return firstPlayed == 0L || System.currentTimeMillis() - firstPlayed < NEWISH_MS;
    }

    public boolean isCountryInEU() {
        return isCountryInEU(lctr);
    }

    public static boolean isCountryInEU(String country) {
        // Upper-casing with Locale.US keeps the conversion independent of the device language, so
        // "gb" matches "GB"; null gives false.
        return country != null && EU_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    /**
     * Users under 16 in the EU need a parent's consent to the terms.
     */
    public boolean requireParentalConsent() {
        // An unknown birthday makes the age 0, so any user whose lctr is in the set and who has no
        // birthday needs parental consent.
        return isCountryInEU() && getAgeFromUser() < PARENTAL_CONSENT_AGE;
    }

    /**
     * EU and Korean users must agree to the terms explicitly.
     */
    public boolean requireExplicitConsent() {
        // Calling equalsIgnoreCase on the literal also gives false for a null lctr.
        return isCountryInEU() || "KR".equalsIgnoreCase(lctr);
    }

    /**
     * The same pages CreateProfileActivity asks for: consent where needed, an avatar, a birthday
     * and a gender.
     */
    public boolean isProfileComplete() {
        // Consent is checked first. A user who has agreed still needs a non-empty avatarUrl, a
        // birthday that gives an age above 0, and a gender other than 0.
        if ((requireParentalConsent() || requireExplicitConsent()) && !consentToTerms) return false;
        return avatarUrl != null && !avatarUrl.isEmpty() && getAgeFromUser() > 0 && gender != 0;
    }

    /**
     * This install's id, made once and kept in the preferences.
     */
    public static String getBid() {
        // The null default marks the first run; the id and its creation time are saved together,
        // so both exist from then on.
        String bid = PrefUtils.getFromPrefs(BID_KEY, null);
        if (bid == null) {
            bid = UUID.randomUUID().toString();
            PrefUtils.saveToPrefs(BID_KEY, bid);
            PrefUtils.saveToPrefs(BID_CREATED_KEY, String.valueOf(System.currentTimeMillis()));
        }
        return bid;
    }

    public static long getBidCreatedAt() {
        // Called only for its side effect, so on a fresh install the creation time is written
        // before it is read.
        getBid();
        return PrefUtils.getLong(BID_CREATED_KEY);
    }

    public static String getUserAgent(Context context) {
        // Returns the JVM's http.agent property, falling back to "Android".
        return System.getProperty("http.agent", "Android");
    }

    /**
     * A row of a user list that is not a user (a button, a header); type says which.
     */
    public class EmptyUser extends User {
        /**
         * As an inner class it needs an enclosing User instance to be created, and every field it
         * inherits keeps its no-argument default.
         */
        public int type;

        public EmptyUser(int type) {
            this.type = type;
        }
    }

    /**
     * Keeps JSONObject/JSONArray fields as plain JSON in Gson's output.
     */
    static class JsonTextAdapter extends TypeAdapter<Object> {
        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            // A null field is written as JSON null; otherwise the JSONObject's or JSONArray's
            // toString text goes in as raw JSON, not as a quoted string.
            if (value == null) {
                out.nullValue();
            } else {
                out.jsonValue(value.toString());
            }
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            // Reads the whole value, so the reader has moved past it whatever happens next; its
            // text is then parsed again into the org.json type.
            JsonElement element = JsonParser.parseReader(in);
            try {
                if (element.isJsonObject()) return new JSONObject(element.toString());
                if (element.isJsonArray()) return new JSONArray(element.toString());
            } catch (JSONException ignored) {
            }
            // JSON null, a primitive, and text that org.json rejects all end here as null.
            return null;
        }
    }
}
