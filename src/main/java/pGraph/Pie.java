/*
 * Draws one pie per group in a near-square grid. Column x of every data set forms a slice of that
 * pie, sized as its share of totals[x] and filled with that set's paint. Each cell gets the group
 * name above it, optional percentage labels on leader lines, and, when inset, an extruded lower
 * rim. A translucent band over the rim shades it.
 */
package pGraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class Pie extends Chart {
    private Font percentFont;
    private Font groupFont;
    public Pie(Font groupFont, Font percentFont, double[][] values, String[] groups, Paint[] paints, boolean inset) {
        super(values, groups, paints, inset);
        this.percentFont = percentFont;
        this.groupFont = groupFont;
    }

    /**
     * Returns the point at the given angle on the ellipse inscribed in r. Angles run
     * counter-clockwise from three o'clock, so y is negated for screen coordinates. Angles past
     * 180 are pushed down by offset3D onto the extruded side. For r = (0, 0, 100, 60) and angle
     * 90, the result is (50, 0).
     */
    public Point2D.Float rotate(float offset3D, float angle, Rectangle2D.Float r) {
        double ang = Math.toRadians(angle);
        return new Point2D.Float((float)(Math.cos(ang) * r.width / 2 + r.x + r.width / 2), 
                (float)(-Math.sin(ang) * r.height / 2 + r.y + r.height / 2 + ((angle > 180) ? offset3D : 0)));
    }

    public void paint(Graphics2D g, Rectangle2D.Float bounds) {
        // Grid size: columns are ceil(sqrt(n)) and rows are ceil(n / columns), so 5 groups give a
        // 3×2 grid.
        int graphsAcross = (int)Math.ceil(Math.sqrt(groupLength));
        int graphsDown = (int)Math.ceil((float)groupLength / graphsAcross);
        FontMetrics groupFontMetrics = g.getFontMetrics(groupFont);
        // The height of "100.0%" in the group font sets the space reserved for each group name
        // line.
        Rectangle2D.Float groupRect = (Rectangle2D.Float)groupFontMetrics.getStringBounds("100.0%", g);
        
        Rectangle2D.Float graphBounds;
        
        for (int x = 0; x < groupLength; x++) {
            // Cells are separated by 5-pixel gaps: each cell's width is the total minus the gaps,
            // divided by the column count.
            graphBounds = new Rectangle2D.Float(
                    bounds.x + (bounds.width + 5f) / graphsAcross * (x % graphsAcross),
                    bounds.y + (bounds.height + 5f) / graphsDown * (x / graphsAcross),
                    (bounds.width - (graphsAcross - 1) * 5) / graphsAcross,
                    (bounds.height - (graphsDown - 1) * 5) / graphsDown);
            if (x < groups.length) {
                g.setFont(groupFont);
                g.setPaint(Color.black);
                g.drawString(groups[x], graphBounds.x, graphBounds.y  - groupRect.y);
                graphBounds.y += groupRect.height + 5f;
                graphBounds.height -= groupRect.height + 5f;
            }

            FontMetrics percentFontMetrics = null;
            Rectangle2D.Float percentRect = null;
            if (percentFont != null) {
                percentFontMetrics = g.getFontMetrics(percentFont);
                percentRect = (Rectangle2D.Float)percentFontMetrics.getStringBounds("99.9%", g);
                // With labels on, the pie shrinks on every side by the label size plus 7.5 pixels,
                // leaving room for leaders and text.
                graphBounds.setRect(
                        graphBounds.x + 7.5 + percentRect.width,
                        graphBounds.y + 7.5 + percentRect.height,
                        graphBounds.width - 2 * (7.5 + percentRect.width),
                        graphBounds.height - 2 * (7.5 + percentRect.height));
                g.setFont(percentFont);
            }

            // offset3D is the extrusion depth. It is proportional to the pie height and shrinks as
            // more columns are added; it is zero for flat pies.
            float offset3D = inset ? graphBounds.height * 0.100000024f / graphsAcross : 0;
            Rectangle2D.Float inner = new Rectangle2D.Float(graphBounds.x, graphBounds.y, graphBounds.width, graphBounds.height - offset3D);
            // outer is 5 pixels larger all round and marks where each label's leader line ends.
            Rectangle2D.Float outer = new Rectangle2D.Float(graphBounds.x - 5, graphBounds.y - 5, graphBounds.width + 10, graphBounds.height - offset3D + 10);
            double subTotal = 0;
            for (int y = 0; y < values.length; y++) {
                if (x < values[y].length) {
                    // Each slice starts where the previous one ended. For values 1 and 3 with
                    // total 4, the slices span 0–90 and 90–360 degrees.
                    float arcStart = (float)(subTotal * 360 / totals[x]);
                    float arcLength = (float)(values[y][x] * 360 / totals[x]);
                    subTotal += values[y][x];
                    g.setPaint(paints[y]);
                    g.fill(new Arc2D.Float(inner, arcStart, arcLength, Arc2D.PIE));

                    // Only the part of a slice past 180 degrees faces the viewer, so that span
                    // gets a side wall. The wall joins the top arc to the same arc shifted down by
                    // offset3D. For arcStart 90 and arcLength 270, the wall covers 180 to 360.
                    if (arcStart + arcLength > 180) {
                        float start = Math.max(180, arcStart);
                        float length = arcLength - start + arcStart;
                        GeneralPath gp = new GeneralPath(new Arc2D.Float(inner, start, length, Arc2D.OPEN));
                        gp.append(new Arc2D.Float(
                                graphBounds.x,
                                graphBounds.y + offset3D,
                                graphBounds.width,
                                graphBounds.height - offset3D,
                                start + length, -length, Arc2D.OPEN), true);
                        g.fill(gp);
                    }
                    
                    // Slices of one degree or less get no label.
                    if (percentFont != null && arcLength > 1) {
                        g.setPaint(Color.black);
                        // Rounds to one decimal place: 1 of 3 gives round(333.33) = 333, then
                        // 33.3%.
                        String percentString = (float)Math.round(values[y][x] / totals[x] * 1000) / 10 + "%";
                        float percentWidth = ((Rectangle2D.Float)percentFontMetrics.getStringBounds(percentString, g)).width;
                        float percentAngle = arcStart + arcLength / 2;
                        // The label ellipse is half a label larger than outer, so each label's
                        // centre sits beyond the end of its leader line.
                        Rectangle2D.Float text = new Rectangle2D.Float(
                                outer.x - (percentWidth + 5) / 2, 
                                outer.y - (percentRect.height + 5) / 2, 
                                outer.width + percentWidth + 5, 
                                outer.height + percentRect.height + 5);
                        g.draw(new Line2D.Float(rotate(offset3D, percentAngle, inner), rotate(offset3D, percentAngle, outer)));
                        Point2D.Float textPos = rotate(offset3D, percentAngle, text);
                        g.drawString(percentString, textPos.x - percentWidth / 2, textPos.y - percentRect.y / 2);
                    }
                }
            }
            // Drawn after the slices, the translucent black band over the whole lower rim shades
            // the side walls.
            g.setPaint(new Color(0, 0, 0, 128));
            GeneralPath gp = new GeneralPath(new Arc2D.Float(
                    graphBounds.x,
                    graphBounds.y,
                    graphBounds.width,
                    graphBounds.height - offset3D,
                    180, 180, Arc2D.OPEN));
            gp.append(new Arc2D.Float(
                    graphBounds.x,
                    graphBounds.y + offset3D,
                    graphBounds.width,
                    graphBounds.height - offset3D,
                    0, -180, Arc2D.OPEN), true);
            g.fill(gp);
        }
    }
}
