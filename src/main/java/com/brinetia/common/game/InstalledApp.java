package com.brinetia.common.game;

/**
 * An app installed on the device; name is its package name.
 */
public class InstalledApp {
    public String name;

    public InstalledApp(String name) {
        this.name = name;
    }
}
