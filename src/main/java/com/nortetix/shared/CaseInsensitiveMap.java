package com.nortetix.shared;

import java.util.TreeMap;

/**
 * A map whose String keys match regardless of case; the first spelling of a key is kept.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {
    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
