/*
 * Holds one snapshot of game and player progress. It is built either from a JSON object by
 * parseJson or from the current Game and the local User by getStats. Besides the totals, four
 * "added" counters record gains. accumulateAdditions sums those counters across bundles,
 * clearAdditions resets them and getUnitsAdded totals the unit gains. copy makes an independent
 * duplicate, so a bundle can be kept aside before more gains are folded in.
 */
package com.brinetia.brinetia.timeplay;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.game.Game;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;

import java.io.Serializable;

import org.json.JSONObject;

public class StatsBundle implements Serializable {
    public int economyVersion;
    public int gameLevel;
    public long unlockTime;
    public int gxp;
    public int gxpForLevel;
    private long gameTime;

    private long gameTimeForLevel;

    public int totalUnitsAvailable;

    public int unitsForLevel;

    public int pxpForGameLevel;
    public int maxGameLevel;

    public int pxp;
    public int pxpForPlayerLevel;
    public int playerLevel;

    public int units;

    /**
     * The four *Added counters hold increments rather than totals; they are the only fields that
     * accumulateAdditions and clearAdditions touch.
     */
    public int gxpAdded;
    public int pxpAdded;
    public int gameUnitsAdded;
    public int playerUnitsAdded;

    /**
     * Lifetime totals for the user, filled from User in getStats or from JSON keys such as tgp and
     * ttime in parseJson.
     */
    public int userGXPEarned;
    public int userHighestGameLevel;
    public int userPXPEarned;
    public int userTotalGames;
    public long userTimePlayed;
    public int userUnitsEarned;

    /**
     * Set only by parseJson; getStats leaves both at zero and accumulateAdditions does not sum
     * them.
     */
    public int dpReward;
    public int dpNewStreak;

    /**
     * Builds a bundle field by field from fixed JSON keys. Only uts and ttime are read as longs,
     * with zero as the explicit default; the rest go through parseJSONInteger. gameTime and
     * gameTimeForLevel are not read here and stay zero.
     */
    static StatsBundle parseJson(JSONObject json) {
        StatsBundle self = new StatsBundle();
        self.economyVersion = (int) JSONParser.parseJSONInteger(json,"e_ver");
        self.gameLevel = (int) JSONParser.parseJSONInteger(json,"glv");
        self.gxp = (int) JSONParser.parseJSONInteger(json,"gxp");
        self.gxpForLevel = (int) JSONParser.parseJSONInteger(json,"gxpfl");
        self.pxp = (int) JSONParser.parseJSONInteger(json,"pxp");
        self.playerLevel = (int) JSONParser.parseJSONInteger(json,"plv");
        self.units = (int) JSONParser.parseJSONInteger(json,"units");
        self.pxpForPlayerLevel = (int) JSONParser.parseJSONInteger(json,"pxpfl");
        self.unlockTime = JSONParser.parseJSONLong(json, "uts", 0x0);
        self.userGXPEarned = (int) JSONParser.parseJSONInteger(json,"utgxp");
        self.userHighestGameLevel = (int) JSONParser.parseJSONInteger(json,"hgl");
        self.userPXPEarned = (int) JSONParser.parseJSONInteger(json,"tpxp");
        self.userTotalGames = (int) JSONParser.parseJSONInteger(json,"tgp");
        self.userTimePlayed = JSONParser.parseJSONLong(json,"ttime", 0x0);
        self.userUnitsEarned = (int) JSONParser.parseJSONInteger(json,"tue");
        self.maxGameLevel = (int) JSONParser.parseJSONInteger(json, "mglv");
        self.unitsForLevel = JSONParser.parseJSONInteger(json, "ufl");
        self.pxpForGameLevel = JSONParser.parseJSONInteger(json, "gpxpfl");
        self.totalUnitsAvailable = JSONParser.parseJSONInteger(json, "tua");
        //addition value fields
        self.gxpAdded = (int) JSONParser.parseJSONInteger(json, "added_gxp");
        self.pxpAdded = (int) JSONParser.parseJSONInteger(json, "added_pxp");
        self.gameUnitsAdded = (int) JSONParser.parseJSONInteger(json, "added_gl_units");
        self.playerUnitsAdded = (int) JSONParser.parseJSONInteger(json, "added_pl_units");
        self.dpNewStreak = (int) JSONParser.parseJSONInteger(json, "dpNewStreak");
        self.dpReward = (int) JSONParser.parseJSONInteger(json, "dpReward");
        return self;
    }

    /**
     * Returns null when no Game is given or UserManager has no local user, so callers must check
     * the result. Game supplies level, gxp, unlock time and economy version; User supplies player
     * level, pxp, the lifetime totals and units, which come from credits. Fields with no source
     * here, such as maxGameLevel, unitsForLevel and every added counter, remain zero.
     */
    public static StatsBundle getStats(Game client){
        User user = UserManager.INSTANCE.localUser();
        if (client != null && user != null) {
            StatsBundle stats = new StatsBundle();
            //client data
            stats.economyVersion = client.economyVersion;
            stats.gameLevel = client.gameLevel;
            stats.gxp = client.gxp;
            stats.gxpForLevel = client.gxpForLevel;
            //user data
            stats.userGXPEarned = user.totalGXP;
            stats.userHighestGameLevel = user.highestLevel;
            stats.userPXPEarned = user.totalPXP;
            stats.userTotalGames = user.totalGames;
            stats.userTimePlayed = user.totalTime;
            stats.userUnitsEarned = user.totalUnits;
            stats.unlockTime = client.unlockTime;
            stats.pxp = user.pxp;
            stats.pxpForPlayerLevel = user.pxpForLevel;
            stats.playerLevel = user.playerLevel;
            stats.units = user.credits;

            return stats;
        }
        return null;
    }


    /**
     * Adds the four gain counters of endSession into this bundle and returns this, so calls can be
     * chained; a null argument leaves the bundle unchanged. For example, gxpAdded 10 plus an
     * endSession gxpAdded of 5 gives 15, while all other fields keep this bundle's values.
     */
    public StatsBundle accumulateAdditions(StatsBundle endSession) {
        if (endSession == null){
            return this;
        }
        this.gxpAdded += endSession.gxpAdded;
        this.pxpAdded += endSession.pxpAdded;
        this.gameUnitsAdded += endSession.gameUnitsAdded;
        this.playerUnitsAdded += endSession.playerUnitsAdded;
        return this;
    }

    /**
     * The chained assignment sets all four gain counters to zero in one statement; totals such as
     * gxp and units are untouched.
     */
    public void clearAdditions(){
        this.gxpAdded = this.pxpAdded = this.gameUnitsAdded = this.playerUnitsAdded = 0;
    }

    /**
     * Copies every field, including the private gameTime pair, into a new bundle; since all fields
     * are primitives, later changes to either bundle, such as accumulateAdditions, do not affect
     * the other.
     */
    public StatsBundle copy() {
        StatsBundle copy = new StatsBundle();
        copy.economyVersion = this.economyVersion;
        copy.gameLevel = this.gameLevel;
        copy.unlockTime = this.unlockTime;
        copy.gxp = this.gxp;
        copy.gxpForLevel = this.gxpForLevel;
        copy.gameTime = this.gameTime;
        copy.gameTimeForLevel = this.gameTimeForLevel;
        copy.unitsForLevel = this.unitsForLevel;
        copy.pxpForGameLevel = this.pxpForGameLevel;
        copy.totalUnitsAvailable = this.totalUnitsAvailable;
        copy.maxGameLevel = this.maxGameLevel;
        copy.pxp = this.pxp;
        copy.pxpForPlayerLevel = this.pxpForPlayerLevel;
        copy.playerLevel = this.playerLevel;
        copy.units = this.units;

        copy.gxpAdded = this.gxpAdded;
        copy.pxpAdded = this.pxpAdded;
        copy.gameUnitsAdded = this.gameUnitsAdded;
        copy.playerUnitsAdded = this.playerUnitsAdded;

        copy.userGXPEarned = this.userGXPEarned;
        copy.userHighestGameLevel = this.userHighestGameLevel;
        copy.userPXPEarned = this.userPXPEarned;
        copy.userTotalGames = this.userTotalGames;
        copy.userTimePlayed = this.userTimePlayed;
        copy.userUnitsEarned = this.userUnitsEarned;
        copy.dpReward = this.dpReward;
        copy.dpNewStreak = this.dpNewStreak;
        return copy;
    }

    /**
     * Widens gxp to long; getGameValueForLevel does the same for gxpForLevel.
     */
    public long getGameValue() {
        return this.gxp;
    }

    public long getGameValueForLevel() {
        return this.gxpForLevel;
    }



    /**
     * Total units gained across player and game: for example, 3 player units and 4 game units give
     * 7, summed as int before being returned.
     */
    public int getUnitsAdded(){
        return this.playerUnitsAdded + this.gameUnitsAdded;
    }
}
