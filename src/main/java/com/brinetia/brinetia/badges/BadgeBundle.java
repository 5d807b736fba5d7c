/*
 * Serializable holder for a badge's uid, pid, name, image URLs and unit count. The four-argument
 * constructor leaves pbgid, completedUrl and units at their defaults.
 */
package com.brinetia.brinetia.badges;

import java.io.Serializable;

public class BadgeBundle implements Serializable {

    public String uid;
    public String pid;
    public String name;
    public String pbgid;
    public String imgUrl;
    public String completedUrl;
    public int units;
    /**
     * Boxed Boolean that starts as false; neither constructor sets it.
     */
    public Boolean hasNext = false;

    public BadgeBundle(String uid, String pid, String name, String imgUrl) {
        this.uid = uid;
        this.pid = pid;
        this.name = name;
        this.imgUrl = imgUrl;
    }

    public BadgeBundle(String uid, String pid, String name, String pbgid, String imgUrl, int units, String completedUrl) {
        this.uid = uid;
        this.pid = pid;
        this.name = name;
        this.pbgid = pbgid;
        this.imgUrl = imgUrl;
        this.units = units;
        this.completedUrl = completedUrl;
    }
}
