/*
 * Type of a chart's scaleY field; it declares no methods.
 */
package com.nortetix.chart;

public interface Scale {
}
