/*
 * Generic source of elements of type E, fetched between two bounds.
 */
package com.nortetix.chart;

import org.jetbrains.annotations.NotNull;

public interface DataSet <E>{
    /**
     * Both bounds must be non-null.
     */
    Iterable<E> getObjects(@NotNull Comparable from, @NotNull Comparable to);
}
