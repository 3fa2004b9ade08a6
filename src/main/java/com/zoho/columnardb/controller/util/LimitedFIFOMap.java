/*
 * Bounds a map by evicting entries in insertion order after each put.
 */
package com.zoho.columnardb.controller.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map of table id to sync start time that holds at most capacity entries.
 * Adding an entry beyond that drops the oldest one.
 */
public class LimitedFIFOMap extends LinkedHashMap<Long, Long> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LimitedFIFOMap(int capacity) {
        super();
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
        // Checked after each insertion. With capacity 2, putting 1, 2 and then 3 leaves {2, 3}.
        // Putting an existing key neither grows the map nor moves that key.
        return size() > capacity;
    }
}
