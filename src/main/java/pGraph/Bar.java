/*
 * Fills one rectangle per value and puts the s-th values of all series side by side in group s; in
 * inset mode it adds a shaded top face and side face for a 3D look.
 */
package pGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class Bar extends Chart 
{
	Bar(double[][] amounts, String[] xLabels, Paint[] paints, boolean inset)
	{
		super(amounts,xLabels,paints,inset);	
	}
	
	@Override
	public void paint(Graphics2D g, Rectangle2D.Float bounds) 
	{
		float columnWidth = (bounds.width / (groupLength * (valuesLength+2.0f)));
				
		for (int i=0;i<values.length;i++)
		{
			for (int s=0;s<values[i].length;s++)
			{
				g.setPaint(paints[i]);

				// Series i takes column i + 1 of group s, after one spacer column; the top edge
				// uses the larger of the value and zero, so negative bars hang down from the zero
				// line.
				Point2D.Float pt = new Point2D.Float(
					bounds.x+((i + s * (values.length + 2.0f) + 1f) * columnWidth), 
					bounds.y + (float)((max - Math.max(0, values[i][s]) ) * bounds.height / range));

				g.fill(new Rectangle2D.Float(pt.x,
					pt.y,
					columnWidth,
					(float)(Math.abs(values[i][s])	* bounds.height / range)));
				
				// p is the slanted top face and q the right side; both are filled with the series
				// paint, then lightened or darkened by half-transparent white or black.
				if (inset)
				{
					GeneralPath p = new GeneralPath();
					p.moveTo(pt.x, pt.y);
					p.lineTo(pt.x + (columnWidth / 2), pt.y - (columnWidth / 2));
					p.lineTo(pt.x + (1.5f * columnWidth), pt.y - (columnWidth / 2));
					p.lineTo(pt.x + columnWidth, pt.y);
					
					g.fill(p);
					
					GeneralPath q = new GeneralPath();
					q.moveTo(pt.x + columnWidth, pt.y);
					q.lineTo(pt.x + (1.5f * columnWidth), pt.y - (columnWidth / 2));
					q.lineTo(pt.x + (1.5f * columnWidth), pt.y - (columnWidth / 2)+(float)(Math.abs(values[i][s])	* bounds.height / range));
					q.lineTo(pt.x + columnWidth, pt.y+(float)(Math.abs(values[i][s])	* bounds.height / range));
					g.fill(q);
					
					g.setPaint(new Color(255,255,255,128));
					g.fill(p);
					
					g.setPaint(new Color(0,0,0,128));
					g.fill(q);
				}
			}
		}
	}
}
