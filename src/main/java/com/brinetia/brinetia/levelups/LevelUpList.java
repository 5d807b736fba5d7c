package com.brinetia.brinetia.levelups;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/* the queue of level ups that the LevelUp screen shows, one after another */
public class LevelUpList implements Serializable {

    private final List<LevelUpBundle> bundles = new ArrayList<>();

    public void addBundle(LevelUpBundle bundle) {
        bundles.add(bundle);
    }

    public boolean isEmpty() {
        return bundles.isEmpty();
    }

    /**
     * The level up at index, or null past the end of the queue.
     */
    @Nullable
    public LevelUpBundle getLevelUp(int index) {
        return index >= 0 && index < bundles.size() ? bundles.get(index) : null;
    }
}
