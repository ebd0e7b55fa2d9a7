package com.nortetix.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map with several values per key, kept in the order they were added.
 */
public class MultiMap<K, V> {
    private final Map<K, Collection<V>> values = new LinkedHashMap<>();

    public void addValue(K key, V value) {
        values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** The values of the key; null when it has none. */
    public Collection<V> get(K key) {
        return values.get(key);
    }

    /** The first value of the key, or null. */
    public V getFirst(K key) {
        Collection<V> all = values.get(key);
        return all == null ? null : all.iterator().next();
    }

    public Set<K> keySet() {
        return values.keySet();
    }

    /** The number of keys. */
    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
