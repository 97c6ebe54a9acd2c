package com.norvario.core.utility;

import android.util.Pair;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The arguments a fragment is opened with, stored in its Bundle under "args".
 */
public class OCVArgs implements Serializable {
    private final HashMap<String, Serializable> values = new HashMap<>();

    @SafeVarargs
    public OCVArgs(Pair<String, Serializable>... pairs) {
        // When a key repeats, the last pair's value wins.
        for (Pair<String, Serializable> pair : pairs)
            values.put(pair.first, pair.second);
    }

    /**
     * Gives null both for a missing key and for a key stored with null.
     */
    public Serializable get(String key) {
        return values.get(key);
    }

    public void set(String key, Serializable value) {
        values.put(key, value);
    }
}
