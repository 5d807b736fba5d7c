/*
 * Holds one game record built from a server JSON object, read field by field through JSONParser so
 * that bad input never throws. Strings default to empty, numbers to 0 and flags to false. imgList
 * is always a list, possibly empty. Image fields are normalised to https urls, and badgesUnlocked
 * is derived from two keys. selected is never read from JSON; callers set it on the local copy.
 */
package com.brinetia.common.game;

import com.brinetia.common.pagination.PaginatedItem;
import com.brinetia.common.stringutils.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A game as the backend lists it (fetchgames, installs, search): what it is, its images, the
 * user's progress in it (game level, GXP, last play) and its badges. Read from the server's game
 * object, whose keys are the names of the fields below (imgList an array of image urls).
 */
public class BaseGame extends PaginatedItem {
    /**
     * Compared with badgesStatus in the JSON constructor; any other status value needs the
     * badgesUnlocked flag to mark badges as unlocked.
     */
    public static final int BADGES_UNLOCKED = 1;

    // what the game is
    public String packageNumber = "";
    public String title = "";
    public String offerId = "";
    public String networkId = "";
    public String category = "";
    public String categoryEnglish = "";
    public String desc = "";
    public double rating;
    public String appURL = "";
    public String impressionUrl = "";
    public String did = "";

    // images and video
    public String imgURL = "";
    public List<String> imgList = new ArrayList<>();
    public String fullImg = "";
    public String mixHigh = "";
    public String portraitImg = "";
    public String largePortraitImg = "";
    public String loadImg = "";
    public String detailsHigh = "";
    public String pinUrl = "";
    public String pinUrlWide = "";
    public String videoURL = "";

    // kind
    public boolean isInstall;
    public boolean isDiscover;
    public boolean isSecretDiscover;
    public boolean isNew;
    public boolean isNewArrival;
    public boolean isLoyalty;
    public boolean converted;
    public boolean unitsDropped;
    /** Picked in the game picker (local only). */
    public boolean selected;

    // rewards and the user's progress
    public double unitMultiplier;
    public double pxpMultiplier;
    public int economyVersion;
    public int gameLevel;
    public int maxGameLevel;
    public int gxp;
    public int gxpForLevel;
    public int pxp;
    public int unitsForLevel;
    public int pxpForLevel;
    public int totalUnitsAvailable;
    public long unlockTime;
    public long comingSoonUnlock;
    /** First play, last play (lpl: last launched through the app) and last times seen. */
    public long fpts;
    public long lpl;
    public long lastPlayed;
    public long latestMessage;
    public long userLastSaw;

    // badges
    public boolean badgesUnlocked;
    public int badgesStatus;
    public int numBadges;
    public int numCompleted;
    public String badgeUpdated = "";

    /**
     * Leaves every field at its declared default: empty strings, an empty imgList, zero numbers
     * and false flags.
     */
    public BaseGame() {
    }

    /**
     * A null object gives the same defaults as the empty constructor. A key that is missing or
     * JSON null leaves its default in the same way, because every JSONParser call checks exists
     * first.
     */
    public BaseGame(JSONObject json) {
        if (json == null) return;
        packageNumber = JSONParser.parseJSONString(json, "packageNumber");
        title = JSONParser.parseJSONString(json, "title");
        offerId = JSONParser.parseJSONString(json, "offerId");
        networkId = JSONParser.parseJSONString(json, "networkId");
        category = JSONParser.parseJSONString(json, "category");
        // When categoryEnglish is missing or null it falls back to the category just read. For
        // example, {"category":"Puzzle"} sets both fields to "Puzzle".
        categoryEnglish = JSONParser.parseJSONString(json, "categoryEnglish", category);
        desc = JSONParser.parseJSONString(json, "desc");
        rating = JSONParser.parseJSONDouble(json, "rating");
        appURL = JSONParser.parseJSONString(json, "appURL");
        impressionUrl = JSONParser.parseJSONString(json, "impressionUrl");
        did = JSONParser.parseJSONString(json, "did");

        imgURL = JSONParser.parseJSONImageString(json, "imgURL");
        // parseJSONArray never returns null, so a missing imgList runs the loop zero times.
        // Non-string elements are stored as their text, so 5 becomes "5".
        JSONArray images = JSONParser.parseJSONArray(json, "imgList");
        for (int i = 0; i < images.length(); i++) {
            imgList.add(images.optString(i));
        }
        fullImg = JSONParser.parseJSONImageString(json, "fullImg");
        mixHigh = JSONParser.parseJSONImageString(json, "mixHigh");
        portraitImg = JSONParser.parseJSONImageString(json, "portraitImg");
        largePortraitImg = JSONParser.parseJSONImageString(json, "largePortraitImg");
        loadImg = JSONParser.parseJSONImageString(json, "loadImg");
        detailsHigh = JSONParser.parseJSONImageString(json, "detailsHigh");
        pinUrl = JSONParser.parseJSONImageString(json, "pinUrl");
        pinUrlWide = JSONParser.parseJSONImageString(json, "pinUrlWide");
        // videoURL goes through plain parseJSONString, so a scheme-relative url keeps its leading
        // "//".
        videoURL = JSONParser.parseJSONString(json, "videoURL");

        // Each flag accepts true/false or a number. For example, "isNew":1 gives true and
        // "isNew":0 gives false.
        isInstall = JSONParser.parseJSONBoolean(json, "isInstall");
        isDiscover = JSONParser.parseJSONBoolean(json, "isDiscover");
        isSecretDiscover = JSONParser.parseJSONBoolean(json, "isSecretDiscover");
        isNew = JSONParser.parseJSONBoolean(json, "isNew");
        isNewArrival = JSONParser.parseJSONBoolean(json, "isNewArrival");
        isLoyalty = JSONParser.parseJSONBoolean(json, "isLoyalty");
        converted = JSONParser.parseJSONBoolean(json, "converted");
        unitsDropped = JSONParser.parseJSONBoolean(json, "unitsDropped");

        // The multipliers default to 0.0 when missing, not 1.0.
        unitMultiplier = JSONParser.parseJSONDouble(json, "unitMultiplier");
        pxpMultiplier = JSONParser.parseJSONDouble(json, "pxpMultiplier");
        economyVersion = JSONParser.parseJSONInteger(json, "economyVersion");
        gameLevel = JSONParser.parseJSONInteger(json, "gameLevel");
        maxGameLevel = JSONParser.parseJSONInteger(json, "maxGameLevel");
        gxp = JSONParser.parseJSONInteger(json, "gxp");
        gxpForLevel = JSONParser.parseJSONInteger(json, "gxpForLevel");
        pxp = JSONParser.parseJSONInteger(json, "pxp");
        unitsForLevel = JSONParser.parseJSONInteger(json, "unitsForLevel");
        pxpForLevel = JSONParser.parseJSONInteger(json, "pxpForLevel");
        totalUnitsAvailable = JSONParser.parseJSONInteger(json, "totalUnitsAvailable");
        // Each timestamp defaults to 0 when the key is missing or null.
        unlockTime = JSONParser.parseJSONLong(json, "unlockTime", 0L);
        comingSoonUnlock = JSONParser.parseJSONLong(json, "comingSoonUnlock", 0L);
        fpts = JSONParser.parseJSONLong(json, "fpts", 0L);
        lpl = JSONParser.parseJSONLong(json, "lpl", 0L);
        lastPlayed = JSONParser.parseJSONLong(json, "lastPlayed", 0L);
        latestMessage = JSONParser.parseJSONLong(json, "latestMessage", 0L);
        userLastSaw = JSONParser.parseJSONLong(json, "userLastSaw", 0L);

        badgesStatus = JSONParser.parseJSONInteger(json, "badgesStatus");
        // Unlocked if either source says so. For example, badgesStatus 1 alone gives true, and
        // badgesStatus 0 with "badgesUnlocked":1 also gives true; only both absent or negative
        // gives false.
        badgesUnlocked = badgesStatus == BADGES_UNLOCKED || JSONParser.parseJSONBoolean(json, "badgesUnlocked");
        numBadges = JSONParser.parseJSONInteger(json, "numBadges");
        numCompleted = JSONParser.parseJSONInteger(json, "numCompleted");
        badgeUpdated = JSONParser.parseJSONString(json, "badgeUpdated");
    }
}
