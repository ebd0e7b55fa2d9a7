/*
 * Base type for a drawable series whose subclasses supply its data set; configureForPlotting sets
 * the curve's color on a Graphics2D.
 */
package com.nortetix.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import org.jetbrains.annotations.Nullable;

public abstract class Curve {
    abstract DataSet getDataSet();

    /**
     * Starts as blue, and no shown code changes it.
     */
    private Color color = Color.BLUE;

    protected void configureForPlotting(Graphics2D d){
        d.setColor(color);

    }
    /**
     * pixelsPerUnit may be null, and this base version draws nothing.
     */
    protected void plot(Graphics2D d, @Nullable Point pixelsPerUnit){

    }

}
