package pGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Stacks the data sets into one bar per group, drawing the first set at the top of each bar. A
 * running sum per group positions each following segment below the last. The constructor rescales
 * to the largest entry of totals, with min at 0. valuesLength is set to 1, so each group slot is
 * three bar widths with the bar in the middle. With inset, bars get a top face and side faces,
 * shaded by translucent overlays.
 */
class StackBar extends Chart {
    StackBar(double[][] amounts, String[] xLabels, Paint[] paints, boolean inset) {
        super(amounts, xLabels, paints, inset);
        for (int x = 0; x < totals.length; x++) {
            max = Math.max(totals[x], max);
        }
        min = 0;
        range = max;
        valuesLength = 1;
    }
    
    public void paint(Graphics2D g, Rectangle2D.Float bounds) {
        double subTotals[] = new double[totals.length];
        // For width 300 and 4 groups, columnWidth is 300 / (4 × 3) = 25, and group j's bar starts
        // at (3j + 1) × 25.
        float columnWidth = bounds.width / (groupLength * (valuesLength + 2f));
        for (int i = 0; i < values.length; i++) {
            g.setPaint(paints[i]);
            for (int j = 0; j < values[i].length; j++) {
                Point2D.Float pt = new Point2D.Float(
                    bounds.x + (j * (valuesLength + 2f) + 1) * columnWidth,
                    bounds.y + (float)((max - totals[j] + subTotals[j]) * bounds.height / range));
                g.fill(new Rectangle2D.Float(pt.x, pt.y, columnWidth, (float)(values[i][j] * bounds.height / range)));
                
                if (inset) {
                    GeneralPath p = new GeneralPath();
                    // Only the first data set, which sits at the top of the bar, gets the top
                    // face.
                    if (i == 0) {
                        p.moveTo(pt.x, pt.y);
                        p.lineTo(pt.x + columnWidth / 2, pt.y - columnWidth / 2);
                        p.lineTo(pt.x + 3 * columnWidth / 2, pt.y - columnWidth / 2);
                        p.lineTo(pt.x + columnWidth, pt.y);
                        g.fill(p);
                    }
                    // Every segment gets a right side face, offset up and to the right by half a
                    // column and as tall as the segment.
                    GeneralPath q = new GeneralPath();
                    q.moveTo(pt.x + columnWidth, pt.y);
                    q.lineTo(pt.x + 3 * columnWidth / 2, pt.y - columnWidth / 2);
                    q.lineTo(
                            pt.x + 3 * columnWidth / 2, 
                            pt.y - columnWidth / 2 + (float)(Math.abs(values[i][j]) * bounds.height / range));
                    q.lineTo(
                            pt.x + columnWidth, 
                            pt.y + (float)(Math.abs(values[i][j]) * bounds.height / range));
                    g.fill(q);
                    
                    if (i == 0) {
                        // The translucent white and black overlays lighten the top face and darken
                        // the side face; the set's paint is then restored for the next segment.
                        g.setPaint(new Color(255, 255, 255, 128));
                        g.fill(p);
                    }
                    g.setPaint(new Color(0, 0, 0, 128));
                    g.fill(q);
                    g.setPaint(paints[i]);
                }
                // Adds this segment to the group's running sum so the next data set starts below
                // it.
                subTotals[j] += values[i][j];
            }
        }
    }
 }
