/*
 * Draws a stacked area chart: each series is a filled polygon from the baseline through one point
 * per group, and each later series is painted over the earlier ones. The constructor scales the
 * vertical axis from zero to the largest group total. paint keeps running sub-totals per group, so
 * each series' outline sits lower by the values already drawn. With inset set, paint also adds
 * slanted top faces under the first series and a shaded end face after each series' last point.
 */
package pGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class StackLine extends Chart
{
  
  float crossWidth = 2.5f;
  StackLine(double [][]p_values, String [] p_valueLabels, Paint [] p_paints, boolean p_inset)
  {
    super(p_values, p_valueLabels, p_paints, p_inset);
    
    // The axis top is the largest group total, and the bottom is fixed at zero, so range equals
    // max.
    for(int i =0;i<totals.length;i++)
      max = Math.max(totals[i],max);
    min = 0;
    
    range = max;
    valuesLength = 1;
  }
  
  
  @Override
  public void paint(Graphics2D g, Rectangle2D.Float bounds)
  {
    double [] subTotals = new double[totals.length];
    // Each group gets a slot that is values.length + 2 columns wide. For example, width 600 with 3
    // groups and 4 series gives columnWidth 33.3, step 200 and points at x + 100, 300 and 500.
    float columnWidth = bounds.width/(groupLength*(values.length + 2.f));
    float start = ((values.length+2)/2.f)*columnWidth + bounds.x;
    float step = columnWidth*(values.length + 2);
    
    for(int i = 0;i<values.length;i++)
    {
      if(values[i].length == 0) continue;
      g.setPaint(paints[i]);
      GeneralPath p = new GeneralPath();
      
      Point2D.Float p1 = new Point2D.Float(start, bounds.y + bounds.height);
      p.moveTo(p1.x,p1.y);
      
      for(int j = 0;j<values[i].length;j++)
      {
        // Series 0 starts at the top of the group's full total. Each later series is lowered by
        // the sum of the series drawn before it, so it paints over the lower part of the stack.
        Point2D.Float pt = new Point2D.Float(start + step*j, 
          bounds.y + (float)((max-totals[j]+subTotals[j])*bounds.height/range));
                       
              
        if(inset)
        {
          if(i==0)
          {
          GeneralPath sf = new GeneralPath();
          sf.moveTo(p1.x + 0,p1.y + 0);
          sf.lineTo(p1.x + columnWidth/2,p1.y - columnWidth/2);
          sf.lineTo(pt.x + columnWidth/2,pt.y - columnWidth/2);
          sf.lineTo(pt.x,pt.y);
          g.fill(sf);
          // shade the top face by the slope of the segment
          int shade = (int)(128*Math.sin(Math.atan((p1.y- pt.y)/(p1.x - pt.x))));
          g.setPaint(shade<0?new Color(255,255,255,shade + 128) : new Color(0,0,0,shade));
          g.fill(sf);
          g.setPaint(paints[i]);
          }
          // The end face is half a column deep and as tall as this series' value at the last
          // group. It is overlaid with half-transparent black.
          if(j == values[i].length -1)
          {
          GeneralPath q = new GeneralPath();
          q.moveTo(pt.x +0,pt.y + 0);
          q.lineTo(pt.x + columnWidth/2,pt.y - columnWidth/2);
          q.lineTo(pt.x + columnWidth/2,pt.y - columnWidth/2 + (float)(Math.abs(values[i][j])*bounds.height/range));
          q.lineTo(pt.x,pt.y + (float)(Math.abs(values[i][j])*bounds.height/range));
          g.fill(q);
          g.setPaint(new Color(0,0,0,128));
          g.fill(q);
          g.setPaint(paints[i]);
         
          }
        }
        
        p.lineTo(pt.x,pt.y);
        g.fill( new Ellipse2D.Float(pt.x - crossWidth  , pt.y - crossWidth, crossWidth * 2, crossWidth * 2));

        // The running sub-total is updated only after the point is placed, so the next series uses
        // it.
        subTotals[j] += values[i][j];
        p1 = pt;
        
      }
      // The path is closed down to the baseline under the last point before it is filled.
      p.lineTo(start + step*(values[i].length-1), bounds.y+ bounds.height);
      
      g.fill(p);
    }
  }        
}
