/*
 * Draws each series as a polyline through its values, with a dot at each point, placed at the same
 * group centres that Axes labels; in inset mode a slanted ribbon is drawn behind each segment.
 */
package pGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class Line extends Chart 
{
	Line(double[][] amounts, String[] xLabels, Paint[] paints, boolean inset)
	{
		super(amounts,xLabels,paints,inset);	
	}
	
	@Override
	public void paint(Graphics2D g, Rectangle2D.Float bounds) 
	{
		float columnWidth = (bounds.width / (groupLength * (values.length+2.0f)));
			
		// Uses the same spacing as Axes: the first point sits half a group width in, and each
		// later value moves one group width right.
		float start = (((values.length + 2)/2.0f) * columnWidth) + bounds.x;
		float step  = (columnWidth * (values.length+2));

		
		// Empty series are skipped.
		for (int i=0;i<values.length;i++)
		{
			if (values[i].length == 0) continue;
			g.setPaint(paints[i]);

			GeneralPath p = new GeneralPath();

			Point2D.Float p1 = new Point2D.Float(start,bounds.y + (float)((max - values[i][0]) * bounds.height / range));

			p.moveTo(p1.x, p1.y);
			// j starts at 0, so the first segment runs from the first point to itself.
			for (int j=0;j<values[i].length;j++)
			{
				Point2D.Float pt = new Point2D.Float(start + step * j,bounds.y + (float)((max - values[i][j]) * bounds.height / range));
				p.lineTo(pt.x, pt.y);
				
				if (inset)
				{
					GeneralPath sf = new GeneralPath();

					sf.moveTo(p1.x, p1.y);
					sf.lineTo(p1.x + (columnWidth / 2), p1.y - (columnWidth / 2));
					sf.lineTo(pt.x + (columnWidth / 2), pt.y - (columnWidth / 2));
					sf.lineTo(pt.x, pt.y);
	
					g.fill(sf);
					
					// Rising segments get a white overlay and falling ones a black one, with alpha
					// set by the slope: a 45° fall gives black at 90 and a 45° rise white at 38. A
					// zero-length segment gives NaN, which casts to 0, so it gets no shading.
					int shade = (int)(128 * Math.sin(Math.atan((p1.y-pt.y)/(p1.x-pt.x))));
					g.setPaint(shade < 0 ? 
						new Color(255,255,255,shade+128) : 
						new Color(0,0,0,shade));

					g.fill(sf);
					g.setPaint(paints[i]);
				}

				g.fill(new Ellipse2D.Float(pt.x - crossWidth, pt.y - crossWidth, crossWidth * 2, crossWidth * 2));
				p1 = pt;
			}
			
			// The outline is drawn last so it lies over the ribbons.
			g.draw(p);
		}
	}
}
