/*
 * Holds one serializable level-up entry, and the constructor used decides its kind: a game level,
 * a player level or an avatar unlock. LevelUp reads type to decide which fields to show, and each
 * constructor sets the fields its kind does not use to 0 or "".
 */
package com.brinetia.brinetia.levelups;

import java.io.Serializable;

/* holds information necessary for a level up event */
public class LevelUpBundle implements Serializable {

    /**
     * Values of type, matched in LevelUp.createView.
     */
    public static final int GAME = 0, PLAYER = 1, AVATAR = 2;
    /**
     * Package-private and set only by the constructors.
     */
    int type;
    public int economyVersion;
    public int level;
    public int units;
    public int gxpRateBonus;
    public int pxp;
    public String name;
    public String description;
    public String url;

    // game level-up
    public LevelUpBundle(int economyVersion, int level, int units, int pxp, String name) {
        type = GAME;
        this.economyVersion = economyVersion;
        this.level = level;
        this.units = units;
        this.pxp = pxp;
        this.name = name;
        this.description = "";
        this.url = "";
    }

    // player level-up
    public LevelUpBundle(int economyVersion, int level, int units, int gxpRateBonus) {
        type = PLAYER;
        this.economyVersion = economyVersion;
        this.level = level;
        this.units = units;
        this.gxpRateBonus = gxpRateBonus;
        this.pxp = 0;
        this.name = "";
        this.description = "";
        this.url = "";
    }

    // avatar 'level-up'
    public LevelUpBundle(String name, String desc, String url) {
        type = AVATAR;
        this.name = name;
        this.description = desc;
        this.url = url;
        this.level = 0;
        this.units = 0;
        this.pxp = 0;
    }
}
