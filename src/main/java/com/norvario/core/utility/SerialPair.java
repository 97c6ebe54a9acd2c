/*
 * Fixes Pair's types to String and Serializable, matching OCVArgs's constructor.
 */
package com.norvario.core.utility;

import android.util.Pair;

import java.io.Serializable;

public class SerialPair extends Pair<String, Serializable> {
    public SerialPair(String first, Serializable second) {
        super(first, second);
    }
}
