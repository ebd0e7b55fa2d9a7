package com.nortetix.shared;

import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtils {
    /** The last element of the list, or null when it is empty. */
    public static <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
