/*
 * Maps coordinates from a user rectangle onto a window rectangle by linear scaling on each axis.
 * The y axis is flipped, so larger user y values appear higher in the window.
 */
package pGraph;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VirtualSpace
{
  Rectangle2D.Float window;
  Rectangle2D.Float user;
  boolean invert = true;
  public VirtualSpace(Rectangle2D.Float window, Rectangle2D.Float user)
  {
    this.user = user;
    this.window = window;
  }
  
  Point2D.Float getPoint(Point2D.Float userPt)
  {
    return getPoint(userPt.x,userPt.y);
  }
  Point2D.Float getPoint(float x, float y)
  {
    return new Point2D.Float(getX(x), getY(y));
  }
  
  Line2D.Float getLine (Line2D.Float line)
  {
    return new Line2D.Float(getX(line.x1), getY(line.y1), getX(line.x2), getY(line.y2));
  }
  
  Rectangle2D.Float getRect(Rectangle2D.Float r)
  {
    Point2D.Float pt1 = getPoint(new Point2D.Float(r.x, r.y));
    Point2D.Float pt2 = getPoint(new Point2D.Float(r.x + r.width, r.y + r.height));
    
    
    // y is flipped, so the user rectangle's top edge is the lower window point.
    return new Rectangle2D.Float(pt1.x, Math.min(pt1.y, pt2.y), pt2.x - pt1.x, Math.abs(pt2.y - pt1.y));
  }
  
  float getX(float x)
  {
    // For example, user x from 0 to 10 onto a window at x 100 with width 200 maps x = 5 to 200.
    return (x - user.x) * window.width/user.width + window.x;
  }
  float getY(float y)
  {
    // A value of user.y maps to the window's bottom edge, and user.y + user.height maps to
    // window.y.
    return (1.0f - (y- user.y)/user.height) * window.height + window.y;
  }
  
}
