/*
 * Draws a value axis and a category axis around a wrapped Chart, and paints that chart into a
 * sub-rectangle so its own minimum and maximum line up with the rounded axis scale. The
 * constructor rounds the chart's extremes outward to a power-of-ten step. paint then reserves room
 * for titles and labels, works out the plot rectangle, lets the chart paint, and draws the arrows,
 * ticks, group labels and titles over it.
 */
package pGraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class Axes extends Chart 
{
	private final int tickWidth = 2;
	private int graphMagnitude;
	
	private Chart chart;
	private Font axesTitleFont;
	private Font axesFont;
	private double graphMax;
	private double graphMin;
	private double graphRange;
	private double graphStep;
	private String xTitle;
	private String yTitle;
	
	protected String doubleToString(double d)
	{
		String dd;
		
		if (graphMagnitude < 0)
		{
			// The sign is written once, in front of the whole and fractional parts of |d|.
			String sign = d < 0 ? "-" : "";
			d = Math.abs(d);
			// The fraction is scaled to -graphMagnitude digits and rounded half up; the padding
			// below keeps leading zeros, so 0.07 at two digits becomes "07".
			dd =  Integer.toString((int)((d - (int)d) * Math.pow(10,-graphMagnitude) + .5));
			while (dd.length() < -graphMagnitude) dd = "0" + dd;
			// A fraction that rounds up to a whole unit carries into the integer part: 2.96 gives "3.0".
			if (dd.length() > -graphMagnitude) { d = (int)d + 1; dd = dd.substring(1); }
			return sign + Integer.toString((int)d) + "."+ dd;
		}
		
		return Integer.toString((int)d);
	}
	
	public Axes(Font axesTitleFont, Font axesFont, String xTitle, String yTitle, Chart chart)
	{
		this.axesTitleFont = axesTitleFont;
		this.axesFont = axesFont;

		this.chart = chart;
		
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		
		// The int cast truncates toward zero. Max 47 and min 0 give log10 ≈ 1.67, so magnitude 1,
		// step 10, graphMax 50, graphMin 0 and graphRange 50; a max of 0.3 gives magnitude 0, step
		// 1 and graphMax 1.
		graphMagnitude = (int)(Math.log(Math.max(Math.abs(chart.max),Math.abs(chart.min)))/ Math.log(10));
		graphStep = Math.pow(10, graphMagnitude);
		graphMax = Math.ceil(chart.max / graphStep) * graphStep;
		graphMin = Math.floor(chart.min / graphStep) * graphStep;
		graphRange = graphMax - graphMin;
	}

	private void drawDelta(Graphics2D g, double x, double y, double xPlus, double yPlus)
	{
		g.draw(new Line2D.Double(x,y,x+xPlus,y+yPlus));
	}
	
	@Override
	public void paint(Graphics2D g, Rectangle2D.Float bounds) 
	{
		Rectangle2D.Float xAxisTitleRect = null;
		Rectangle2D.Float yAxisTitleRect = null;
		FontMetrics axesFontMetrics = g.getFontMetrics(axesFont); 
				
		// Measures whichever of the rounded max and min prints longer, so the label column fits
		// the widest tick label.
		Rectangle2D.Float axesMaxRect = (Rectangle2D.Float)axesFontMetrics.getStringBounds(
			doubleToString(
				doubleToString(graphMax).length() > 
				doubleToString(graphMin).length() ? graphMax : graphMin),g);					

		// A 4-pixel strip to the right of the label column; later steps move it right for the
		// rotated title and shorten it for the x title and the group labels.
		Rectangle2D.Float yAxis = new Rectangle2D.Float(
				bounds.x + axesMaxRect.width + tickWidth,bounds.y,4,bounds.height);

		if (yTitle != null)
		{
			FontMetrics axesTitleFontMetrics = g.getFontMetrics(axesTitleFont);
			yAxisTitleRect = (Rectangle2D.Float)axesTitleFontMetrics.getStringBounds(yTitle,g);
			yAxis.x += yAxisTitleRect.height + margin;
		}
		
		if (xTitle != null)
		{
			FontMetrics axesTitleFontMetrics = g.getFontMetrics(axesTitleFont);
			xAxisTitleRect = (Rectangle2D.Float)axesTitleFontMetrics.getStringBounds(xTitle, g);
			yAxis.height -= xAxisTitleRect.height + margin;
		}
		
		if (chart.groups.length > 0)
			yAxis.height -= axesMaxRect.height + tickWidth + margin;
				
		// The plot starts 3 ticks below the arrow tip; its height loses 6 pixels, or 12 when
		// negative values need a second arrow at the bottom.
		Rectangle2D.Float graphBounds = new Rectangle2D.Float(
			yAxis.x + tickWidth, 
			yAxis.y + 3 * tickWidth, 
			bounds.width - yAxis.x - 3 * tickWidth, 
			yAxis.height - (chart.min < 0 ? 3 * tickWidth : 3) * 2);

		// Each group takes valuesLength columns plus two spacer columns, the same formula Bar and
		// Line use, so their drawing lines up with the group ticks.
		float columnWidth = (graphBounds.width / (chart.groupLength * (chart.valuesLength+2.0f)));
		
		if (chart.inset)
		{
			float offSetAmount = (columnWidth / 2.0f);
			graphBounds.y += offSetAmount;
			graphBounds.height -= offSetAmount;
		}
		
		// graphBounds spans graphMin..graphMax and this rectangle only the chart's min..max: with
		// graphMax 50, chart max 47 and height 200, the top moves down 3*200/50 = 12 and the
		// height is 188.
		Rectangle2D.Float scaledBounds = new Rectangle2D.Float(
			graphBounds.x, 
			(float)(graphBounds.y + (graphMax - chart.max) * graphBounds.height / graphRange), 
			graphBounds.width, 
			(float)(graphBounds.height * chart.range / graphRange));

		// Sits at the pixel of value zero, chart.max*height/range below the top of scaledBounds,
		// raised one tick so the 4-pixel strip is centred there.
		Rectangle2D.Float xAxis = new Rectangle2D.Float(yAxis.x + tickWidth, (scaledBounds.y + (float)(chart.max * scaledBounds.height / chart.range)) - tickWidth, bounds.width - yAxis.x, yAxis.width);
		
		chart.paint(g, scaledBounds);
	
		g.setFont(axesFont);
		g.setPaint(Color.black);
		
		// y axis with arrow heads
		drawDelta(g, yAxis.x + yAxis.width / 2, yAxis.y, 0, yAxis.height);
		drawDelta(g, yAxis.x + yAxis.width / 2, yAxis.y, -yAxis.width /2, yAxis.width);
		drawDelta(g, yAxis.x + yAxis.width / 2, yAxis.y, yAxis.width /2, yAxis.width);

		if (chart.min < 0)
		{
			drawDelta(g, yAxis.x + yAxis.width / 2, yAxis.y + yAxis.height, -yAxis.width /2, -yAxis.width);
			drawDelta(g, yAxis.x + yAxis.width / 2, yAxis.y + yAxis.height, yAxis.width /2, -yAxis.width);
		}

		// Pixels per graphStep; a label goes on every tickStep-th step so labels stay a label
		// height apart. With 40 pixels per step and 15-pixel labels, tickStep is 1.
		float tickRatio = (float)(graphBounds.height / graphRange * graphStep);
		int tickStep = (int)Math.ceil(axesMaxRect.height / tickRatio); 
		
		if (tickStep!=0)
			for (int x= (int)(graphRange / graphStep);x>-1;x--)
				if (x % tickStep == 0)
				{
					drawDelta(g, yAxis.x ,graphBounds.y + tickRatio * x, yAxis.width, 0);					
					
					String s = doubleToString(graphMax - x * graphStep); 
					// Right-aligned 5 pixels left of the axis; the bounds y is negative, so
					// subtracting half of it lowers the baseline by half the ascent and centres
					// the text on the tick.
					g.drawString(s, xAxis.x - 5f - ((Rectangle2D.Float)axesFontMetrics.getStringBounds(s,g)).width,graphBounds.y + tickRatio * x -axesMaxRect.y/2);
				}

		// x axis with arrow head
		drawDelta(g, xAxis.x, xAxis.y + xAxis.height / 2, xAxis.width, 0);
		drawDelta(g, xAxis.x + xAxis.width, xAxis.y + xAxis.height / 2, -xAxis.height, -xAxis.height / 2);
		drawDelta(g, xAxis.x + xAxis.width, xAxis.y + xAxis.height / 2, -xAxis.height, xAxis.height / 2);
		
		float start = (((chart.valuesLength + 2.0f)/2) * columnWidth) + graphBounds.x;
		float step  = (columnWidth * (chart.valuesLength + 2.0f));

		for (int x=0;x<chart.groups.length;x++)
			if (chart.groups[x].length() > 0) 
			{
				drawDelta(g, start + x * step, xAxis.y, 0, xAxis.height);
				
				Rectangle2D.Float axesFontRect = (Rectangle2D.Float)axesFontMetrics.getStringBounds(chart.groups[x],g);
				
				g.drawString(chart.groups[x], start + x * step - (axesFontRect.width / 2), xAxis.y + xAxis.height - axesFontRect.y);
			
			}

		if (xTitle != null)
		{
			g.setFont(axesTitleFont);
			g.drawString(xTitle,graphBounds.x + ((graphBounds.width - xAxisTitleRect.width) / 2), bounds.y + bounds.height - margin);
		}

		if (yTitle != null)
		{
			AffineTransform t = g.getTransform();
			g.rotate(Math.toRadians(-90));
			
			g.setFont(axesTitleFont);
				
			// Under the -90° rotation (x, y) is drawn at (y, -x), so the title starts at yAxis.y +
			// (height + width) / 2 and runs upward, centred on the axis, with its baseline an
			// ascent right of bounds.x.
			g.drawString(yTitle, -yAxis.y-(yAxis.height + yAxisTitleRect.width) / 2, bounds.x  -yAxisTitleRect.y);
			
			g.setTransform(t);
		}
		
	}
}
