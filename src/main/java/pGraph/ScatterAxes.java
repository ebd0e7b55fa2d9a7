/*
 * Draws x and y axes that cross at the value origin around a Scatter chart. The constructor rounds
 * the chart's value bounds outward to a power-of-ten step on each axis. paint reserves space for
 * titles and labels, builds a VirtualSpace from the plot rectangle and the rounded bounds, and
 * lets the chart paint through it. The same VirtualSpace then places the axis lines, arrow heads,
 * tick labels and titles, and any label that would crowd the one drawn before it is skipped.
 */
package pGraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class ScatterAxes extends Chart 
{
	private final int tickWidth = 2;
	/**
	 * Power of ten for each axis, truncated toward zero; a negative value gives labels that many
	 * decimal places.
	 */
	private int graphXMagnitude;
	private int graphYMagnitude;
	
	private Scatter chart;
	private Font axesTitleFont;
	private Font axesFont;
	private double graphXStep;
	private double graphYStep;
	private String xTitle;
	private String yTitle;

	private Rectangle2D.Float valueBounds;
	
	/**
	 * Formats like Axes.doubleToString, but takes the digit count as a parameter so each axis can
	 * use its own.
	 */
	protected String doubleToString(double d, int magnitude)
	{
		String dd;
		
		if (magnitude < 0)
		{
			// The sign is written once, in front of the whole and fractional parts of |d|.
			String sign = d < 0 ? "-" : "";
			d = Math.abs(d);
			dd =  Integer.toString((int)((d - (int)d) * Math.pow(10,-magnitude) + .5));
			while (dd.length() < -magnitude) dd = "0" + dd;
			// A fraction that rounds up to a whole unit carries into the integer part.
			if (dd.length() > -magnitude) { d = (int)d + 1; dd = dd.substring(1); }
			return sign + Integer.toString((int)d) + "."+ dd;
		}
		
		return Integer.toString((int)d);
	}
	
	public ScatterAxes(Font axesTitleFont, Font axesFont, String xTitle, String yTitle, Scatter chart)
	{
		this.axesTitleFont = axesTitleFont;
		this.axesFont = axesFont;

		this.chart = chart;
		
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		
		// X data from -3 to 47 give magnitude 1 and step 10, so the rounded span runs from -10 to
		// 50; y is rounded the same way on its own.
		graphXMagnitude = (int)(Math.log(Math.max(Math.abs(chart.valueBounds.x + chart.valueBounds.width),Math.abs(chart.valueBounds.x)))/ Math.log(10));
		graphXStep = Math.pow(10, graphXMagnitude);
		
		double graphXMax = Math.ceil((chart.valueBounds.x + chart.valueBounds.width) / graphXStep) * graphXStep;
		double graphXMin = Math.floor(chart.valueBounds.x / graphXStep) * graphXStep;
		
		graphYMagnitude = (int)(Math.log(Math.max(Math.abs(chart.valueBounds.y + chart.valueBounds.height),Math.abs(chart.valueBounds.y)))/ Math.log(10));
		graphYStep = Math.pow(10, graphYMagnitude);
		
		double graphYMax = Math.ceil((chart.valueBounds.y + chart.valueBounds.height) / graphYStep) * graphYStep;
		double graphYMin = Math.floor(chart.valueBounds.y / graphYStep) * graphYStep;
		
		valueBounds = new Rectangle2D.Float((float)graphXMin,(float)graphYMin,(float)(graphXMax - graphXMin),(float)(graphYMax - graphYMin));
		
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
				
		// Measures the longer of the top and bottom y labels to size the label column.
		Rectangle2D.Float axesMaxRect = (Rectangle2D.Float)axesFontMetrics.getStringBounds(
			doubleToString(
				doubleToString(valueBounds.y + valueBounds.height, graphYMagnitude).length() > 
				doubleToString(valueBounds.y, graphYMagnitude).length() ? valueBounds.y + valueBounds.height: valueBounds.y,graphYMagnitude),g);					

		// The height loses one text line plus 4 pixels for the x labels under the axis.
		Rectangle2D.Float yAxis = new Rectangle2D.Float(
				bounds.x + axesMaxRect.width + tickWidth,bounds.y,4,bounds.height - axesFontMetrics.getHeight() - 4);

		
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
				
		Rectangle2D.Float graphBounds = new Rectangle2D.Float(
			yAxis.x + tickWidth, 
			yAxis.y + tickWidth, 
			bounds.x + bounds.width - yAxis.x - tickWidth, 
			(yAxis.height - 2 * tickWidth));
		
		// Each side toward which the data go past zero loses two ticks, so the arrow head there
		// stays clear of the points; the tests against ±Float.MIN_VALUE work as strict sign
		// checks.
		if (valueBounds.x < -Float.MIN_VALUE) {graphBounds.width -= 2 * tickWidth; graphBounds.x += 2 * tickWidth;}
		if (valueBounds.x + valueBounds.width > Float.MIN_VALUE) graphBounds.width -= 2 * tickWidth;
		
		if (valueBounds.y + valueBounds.height > Float.MIN_VALUE) {graphBounds.height -= 2 * tickWidth; graphBounds.y += 2 * tickWidth;}
		if (valueBounds.y < -Float.MIN_VALUE) graphBounds.height -= 2 * tickWidth;
		
		if (chart.inset)
		{
		}
		
		VirtualSpace vs = new VirtualSpace(graphBounds, valueBounds);

		chart.paint(g, vs);
	
		g.setPaint(Color.black);
		
		// Both axis lines pass through the pixel of the value origin, so when the data span zero
		// the axes cross inside the plot.
		Point2D.Float zeroPt = vs.getPoint(0,0);
		
		g.draw(new Line2D.Float(zeroPt.x,yAxis.y,zeroPt.x, yAxis.y+yAxis.height));
		g.draw(new Line2D.Float(yAxis.x,zeroPt.y,bounds.x + bounds.width, zeroPt.y));
		
		// Arrow heads are drawn only at the ends toward which the data go past zero.
		if (valueBounds.x < - Float.MIN_VALUE)
		{
			drawDelta(g, yAxis.x,zeroPt.y,2*tickWidth,tickWidth);
			drawDelta(g, yAxis.x,zeroPt.y,2*tickWidth,-tickWidth);
		}

		if (valueBounds.x + valueBounds.width > Float.MIN_VALUE)
		{
			drawDelta(g, bounds.x + bounds.width ,zeroPt.y,-2*tickWidth,tickWidth);
			drawDelta(g, bounds.x + bounds.width ,zeroPt.y,-2*tickWidth,-tickWidth);
		}

		if (valueBounds.y + valueBounds.height > Float.MIN_VALUE)
		{
			drawDelta(g, zeroPt.x,yAxis.y,-tickWidth,2*tickWidth);
			drawDelta(g, zeroPt.x,yAxis.y,tickWidth,2*tickWidth);
		}

		if (valueBounds.y < - Float.MIN_VALUE)
		{
			drawDelta(g, zeroPt.x,yAxis.y+yAxis.height,-tickWidth,-2*tickWidth);
			drawDelta(g, zeroPt.x,yAxis.y+yAxis.height,tickWidth,-2*tickWidth);
		}
		
		g.setFont(axesFont);

		// pos starts two steps above the top value. Walking down from the top, a label is drawn
		// only when its tick is more than a label height below the last drawn one, which keeps
		// labels from overlapping.
		float pos = vs.getY((float)(valueBounds.y + valueBounds.height + 2 * graphYStep) );
		for (int x = (int)(valueBounds.height / graphYStep);x>-1;x--)
		{
			float yPos = vs.getY((float)(valueBounds.y + x * graphYStep)) ;
			
			String s = doubleToString(valueBounds.y + x * graphYStep, graphYMagnitude); 
			Rectangle2D.Float stringBounds = (Rectangle2D.Float)axesFontMetrics.getStringBounds(s,g);
			if (yPos - stringBounds.height > pos)
			{
				drawDelta(g, zeroPt.x - tickWidth, 
						yPos, tickWidth * 2, 0);

				// Right-aligned two ticks left of the y axis line, with the baseline half a label
				// height below the tick.
				g.drawString(s, zeroPt.x - 2 * tickWidth - stringBounds.width, 
					vs.getY((float)(valueBounds.y + x * graphYStep)) + stringBounds.height/2);
				pos = yPos;
			}
		}

		// The same spacing rule runs leftward from the largest x value: a label is drawn only if
		// its tick position plus its width stays left of the last drawn tick.
		pos = vs.getX((float)(valueBounds.x + valueBounds.width + 2 * graphXStep));
		for (int x=(int)(valueBounds.width / graphXStep);x>-1;x--)
		{
			float xPos = vs.getX((float)(valueBounds.x + x * graphXStep));
			
			String s = doubleToString(valueBounds.x + x * graphXStep, graphXMagnitude); 
			Rectangle2D.Float stringBounds = (Rectangle2D.Float)axesFontMetrics.getStringBounds(s,g);
			if (xPos + stringBounds.width < pos)
			{
				drawDelta(g, vs.getX((float)(valueBounds.x + x * graphXStep)),
				zeroPt.y - tickWidth, 0, tickWidth * 2);
	
				// Centred under the tick, with the baseline a tick plus one label height below the
				// x axis line.
				g.drawString(s,vs.getX((float)(valueBounds.x + x * graphXStep))-stringBounds.width/2, zeroPt.y + tickWidth + stringBounds.height);
				pos = xPos;
			}
		}
		
		if (xTitle != null)
		{
			g.setFont(axesTitleFont);
			g.drawString(xTitle,graphBounds.x + ((graphBounds.width - xAxisTitleRect.width) / 2), bounds.y + bounds.height - margin);
		}

		if (yTitle != null)
		{
			// As in Axes, the rotation maps (x, y) to (y, -x), so the title runs upward, centred
			// on the y axis, with its baseline an ascent right of bounds.x; the saved transform is
			// put back afterwards.
			AffineTransform t = g.getTransform();
			g.rotate(Math.toRadians(-90));
			
			g.setFont(axesTitleFont);
				
			g.drawString(yTitle, -yAxis.y-(yAxis.height + yAxisTitleRect.width) / 2, bounds.x  -yAxisTitleRect.y);
			
			g.setTransform(t);
		}
		
	}
}
