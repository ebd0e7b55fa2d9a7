/*
 * Base class that holds the series values, group labels and paints used by Bar, Line and Axes;
 * init works out the extremes and counts that paint uses for scaling.
 */
package pGraph;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

abstract class Chart 
{
	protected Paint[] paints;
	protected double[][] values;
	protected double[] totals;
	public double max;
	public double min;
	public double range;
	public boolean inset;
	protected int valuesLength;
	protected int groupLength;

	public String[] groups;
	
	protected final static int margin = 5;
	protected final static float ratio3D = .9f;
	/**
	 * Radius of the point markers that Line draws.
	 */
	protected final static float crossWidth = 2.5f;

	public Chart(double[][] values, String[] groups, Paint[] paints, boolean inset)
	{
		init(values,groups,paints,inset);
	}

	/**
	 * The arrays are kept as given. max and min start at 0 so the range always includes zero:
	 * {{3,-2},{5}} gives groupLength 2, totals {8,-2}, max 5, min -2 and range 7.
	 */
	public void init(double[][] values, String[] groups, Paint[] paints, boolean inset)
	{
		this.inset = inset;
		this.groups = groups;
		this.paints = paints;
		this.values = values;
		groupLength = 0;
		max = min = 0;
		// totals holds one sum per group index, sized from the longest series.
		for (double[] series : values) groupLength = Math.max(groupLength, series.length);
		totals = new double[groupLength];
		Arrays.fill(totals, 0.0);
		
		for (int i=0;i<values.length;i++)
		{
			groupLength = Math.max(groupLength, values[i].length);
			
			for (int j=0;j<values[i].length;j++)
			{
				totals[j] += values[i][j];
				max = Math.max(max, values[i][j]);
				min = Math.min(min, values[i][j]);
			}
		}
		range = max - min;
		valuesLength = values.length;
	}
	
	public Chart()
	{
	}
	
	public abstract void paint(Graphics2D g, Rectangle2D.Float bounds);
}
