/*
 * Keeps a chart's curves and its vertical Scale, and reports the chart's preferred size.
 */
package com.nortetix.chart;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

public class Chart {


    Collection<Curve> curves;
    Scale scaleY;

    Dimension getPreferredSize(){

        new Rectangle();

        for (Curve curve : curves) {

        }
        // A no-argument Dimension is zero by zero.
        return new Dimension();
    }
}
