/*
 * Plots each data set as points by pairing consecutive amounts as x and y. It tracks bounds that
 * always include the origin, because every min and max starts at 0. When trend is on, it
 * precomputes a least-squares line per set, clipped to those bounds. Drawing maps points through a
 * VirtualSpace. Only the VirtualSpace overload draws; the rectangle overload throws.
 */
package pGraph;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class Scatter extends Chart {
    double[][] xAmounts;
    double[][] yAmounts;
    Rectangle2D.Float valueBounds;
    Line2D.Float[] trends;
    Point2D.Float[][] valuePoints;
    boolean join;
    
    Scatter(double[][] amounts, String[] xLabels, Paint[] paints, boolean inset, boolean trend, boolean join) {
        this.join = join;
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        valuePoints = new Point2D.Float[amounts.length][];
        for (int x = 0; x < amounts.length; x++) {
            // A trailing unpaired amount is dropped, so 5 amounts give 2 points.
            valuePoints[x] = new Point2D.Float[amounts[x].length / 2];
            for (int y = 0; y + 1 < amounts[x].length; y += 2) {
                Point2D.Float pt = new Point2D.Float((float)amounts[x][y], (float)amounts[x][y + 1]);
                minX = Math.min(minX, pt.x);
                maxX = Math.max(maxX, pt.x);
                minY = Math.min(minY, pt.y);
                maxY = Math.max(maxY, pt.y);
                valuePoints[x][y / 2] = pt;
            }
        }

        init(amounts, xLabels, paints, inset);

        // For points (2, 3) and (5, 7), the bounds are (0, 0, 5, 7) because the origin is always
        // included.
        valueBounds = new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);

        if (trend) {
            trends = new Line2D.Float[amounts.length];
            for (int x = 0; x < amounts.length; x++) {
                trends[x] = getTrend(valuePoints[x], valueBounds);
            }
        }
    }
    
    /**
     * Finds the least-squares slope m and intercept c. Points (0, 1) and (1, 3) give n = 2, sumID
     * = 3, sumI = 1, sumD = 4 and sumI2 = 1, so m = (6 − 4) / (2 − 1) = 2 and c = (4 − 3) / 1 = 1.
     */
    public Line2D.Float getTrend(Point2D.Float[] points, Rectangle2D.Float bounds) {
        float sumID = 0;
        float sumI = 0;
        float sumD = 0;
        float sumI2 = 0;
        for (int i = 0; i < points.length; i++) {
            Point2D.Float pt = points[i];
            sumID += pt.y * pt.x;
            sumI += pt.x;
            sumD += pt.y;
            sumI2 += pt.x * pt.x;
        }
        
        float m = (points.length * sumID - sumI * sumD) / (points.length * sumI2 - sumI * sumI);
        float c = (sumD * sumI2 - sumI * sumID) / (points.length * sumI2 - sumI * sumI);
        // The line first spans the full width of the bounds.
        Point2D.Float pt1 = new Point2D.Float(bounds.x, m * bounds.x + c);
        Point2D.Float pt2 = new Point2D.Float(bounds.x + bounds.width, m * (bounds.x + bounds.width) + c);
        // An endpoint that falls above or below the bounds is moved along the line to where it
        // crosses that edge.
        if (pt1.y < bounds.y) {
            pt1 = new Point2D.Float((bounds.y - c) / m, bounds.y);
        }
        if (pt1.y > bounds.y + bounds.height) {
            pt1 = new Point2D.Float((bounds.y + bounds.height - c) / m, bounds.y + bounds.height);
        }
        if (pt2.y < bounds.y) {
            pt2 = new Point2D.Float((bounds.y - c) / m, bounds.y);
        }
        if (pt2.y > bounds.y + bounds.height) {
            pt2 = new Point2D.Float((bounds.y + bounds.height - c) / m, bounds.y + bounds.height);
        }
        return new Line2D.Float(pt1, pt2);
    }

    /**
     * Each point is a 5-pixel dot in its set's paint. With join on, it is also linked to the
     * previous point.
     */
    public void paint(Graphics2D g, VirtualSpace vs) {
        Point2D.Float pPt = null;
        for (int x = 0; x < valuePoints.length; x++) {
            g.setPaint(paints[x]);
            for (int y = 0; y < valuePoints[x].length; y++) {
                Point2D.Float pt = vs.getPoint(valuePoints[x][y]);
                g.fill(new Ellipse2D.Float(pt.x - 2.5f, pt.y - 2.5f, 5, 5));
                if (join) {
                    // pPt carries over between sets, but the y > 0 check stops the first point of
                    // a set from joining the last point of the one before.
                    if (y > 0) {
                        g.draw(new Line2D.Float(pt, pPt));
                    }
                    pPt = pt;
                }
            }
            if (trends != null) {
                g.draw(vs.getLine(trends[x]));
            }
        }
    }

    public void paint(Graphics2D g, Rectangle2D.Float bounds) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
