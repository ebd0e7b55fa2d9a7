/*
 * Reads and writes long values in a preferences node, and each write is flushed to the backing
 * store before putLong returns.
 */
package com.nortetix.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Named values kept in a preferences node, written through at once.
 */
public class PropertiesHolder {
    private final Preferences preferences;

    public PropertiesHolder(Preferences preferences) {
        this.preferences = preferences;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) throws BackingStoreException {
        preferences.putLong(key, value);
        // A failed flush reaches the caller as BackingStoreException.
        preferences.flush();
    }
}
