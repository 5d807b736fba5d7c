package com.brinetia.brinetia.timeplay;

/**
 * An offer whose install could not be confirmed after the user tapped it (stored as JSON in prefs).
 * While it is recent the offer is hidden; each further fail on the same offer uses up one of its
 * tries, and an entry with none left is dropped on the next game fetch.
 */
public class ClickFail {
    private static final int TRIES = 3;

    public String pid;
    public String oid;
    public int count;
    public long time;

    public ClickFail(String pid, String oid) {
        this.pid = pid;
        this.oid = oid;
        this.count = TRIES;
        this.time = System.currentTimeMillis();
    }

    public void reduceCount() {
        count--;
    }
}
