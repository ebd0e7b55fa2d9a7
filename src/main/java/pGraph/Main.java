/*
 * Reads the applet's parameters in init and draws a chart from them in paint, so init must run
 * first: paint reads the legend, paints and chart that init builds. init URL-decodes each
 * parameter, derives fonts from one base size, parses the data into legend names and a row of
 * amounts per data set, and gives each set a paint. Each paint is a generated colour, replaced by
 * a hex colour and then by an image texture where given. It then picks a chart type. paint fills
 * the background, places the title at the top and the legend down the right, and hands the
 * remaining rectangle to the chart. It then overlays a translucent watermark when the registration
 * check failed.
 */
package pGraph;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;

public class Main extends Applet {

    /**
     * Run as an application, this only shows a dialog with the product name and credits; no chart
     * is built.
     */
    public static void main(String[] arg) {
        JOptionPane.showMessageDialog(null,
                "pGraph 1.2b\nDeveloped by Example Devs Inc.\n" +
                "Marketed and Distributed by Sample Distribution Co.");
    }

    private String unregisteredMsg = "Unregistered - www.chartvendor.example";
    private Paint background = Color.white;
    private String title;
    private String[] legend;
    private Font titleFont;
    private Font legendFont = null;
    private Font valueFont;
    private Font groupFont;
    private Paint[] paints;
    private int margin = 5;
    private Chart chart;
    private boolean waterMark;
    private boolean showValues;

    /**
     * Overload that URL-decodes the raw applet parameter as UTF-8. An absent parameter gives null,
     * which the decode call rejects, and a malformed escape also throws; both land in the catch
     * and yield defaultValue.
     */
    private String getParameter(String paramName, String defaultValue) {
        try {
            return URLDecoder.decode(getParameter(paramName), "UTF-8");
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void init() {
        // The watermark stays on unless the given serial equals the value registration derives
        // from the registration name plus a fixed suffix.
        waterMark = !getParameter("registrationserial", "").equals(
                registration(getParameter("registrationname", "") + "pGraph1"));
        showValues = getParameter("showvalues", "").equalsIgnoreCase("true");

        String fontName = getParameter("font", "arial");
        // Sizes must parse as integers; a non-numeric value is not caught here and ends init with
        // a NumberFormatException.
        int titleFontSize = Integer.parseInt(getParameter("titlesize", "18"));
        titleFont = new Font(fontName, Font.PLAIN,  titleFontSize);
        // Default legend size is 70% of the title size, truncated, so 18 gives 12. A value of zero
        // or less leaves legendFont null, and paint then draws no legend.
        int legendSize = Integer.parseInt(getParameter("legendsize", "" + (int)(titleFontSize * 0.7)));
        if (legendSize > 0) {
            legendFont = new Font(fontName, Font.PLAIN,  legendSize);
        }
        // Defaults: value size 60% of the title size (18 gives 10) and group size 70% (18 gives
        // 12).
        valueFont = new Font(fontName, Font.PLAIN, Integer.parseInt(getParameter("valuesize", "" + (int)(titleFontSize * 0.6))));
        groupFont = new Font(fontName, Font.PLAIN, Integer.parseInt(getParameter("groupsize", "" + (int)(titleFontSize * 0.7))));

        title = getParameter("title", null);

        String data = getParameter("data", null);
        // Data sets are separated by "|" and their fields by ",", with surrounding spaces dropped.
        // "A, 1, 2 | B, 3, 4" gives legend A and B with rows [1, 2] and [3, 4].
        String[] dataSets = (data == null) ? new String[0] : data.split("\\ *\\|\\ *");
        legend = new String[dataSets.length];
        data = getParameter("groups", null);
        String[] groups = (data == null) ? new String[0] : data.split("\\ *\\,\\ *");

        double amounts[][] = new double[dataSets.length][];
        for (int i = 0; i < dataSets.length; i++) {
            String dataSet[] = dataSets[i].split("\\ *\\,\\ *");
            // A set made only of commas splits to an empty array, so its legend entry and amounts
            // row stay null.
            if (dataSet.length > 0) {
                legend[i] = dataSet[0];
                amounts[i] = new double[dataSet.length - 1];
                for (int j = 1; j < dataSet.length; j++) {
                    try {
                        // A field that is not a number counts as 0 instead of failing the whole
                        // set.
                        amounts[i][j - 1] = Double.parseDouble(dataSet[j]);
                    } catch (NumberFormatException e) {
                        amounts[i][j - 1] = 0;
                    }
                }
            }
        }

        paints = new Paint[amounts.length];
        // Colours cycle through at most nine hues. With 3 sets, range is 3 and hues are 0, 0.444
        // and 0.889 before the 0.85 scale. Brightness stays 0.8 because the integer division gives
        // 0 for every x below range. With 12 sets, x = 9 onward gets brightness 0.4. Saturation
        // falls to 0.5 from x = 18 on.
        int range = Math.min(paints.length, 9);
        for (int x = 0; x < paints.length; x++) {
            float brightness = 0.8f - (float)((x+range) / range / 2) / ((paints.length+range) / range / 2) * 0.4f;
            float saturation = (x / range / 2) % 2 == 0 ? 1 : 0.5f;
            float hue = (float)(x % range) / range / 3 + (x % 3) / 3f;
            Color col = Color.getHSBColor(hue * 0.85f, saturation, brightness);
            paints[x] = col;
        }

        // "colours" takes priority over the short "c". Entries are hex codes without "#". An
        // invalid code keeps the generated colour, and entries beyond the number of data sets are
        // ignored.
        String colourGroup = getParameter("colours", getParameter("c", null));
        String[] colourStrings = (colourGroup == null) ? new String[0] : colourGroup.split("\\ *\\,\\ *");
        for (int x = 0; x < colourStrings.length && x < paints.length; x++) {
            try {
                paints[x] = Color.decode("#" + colourStrings[x]);
            } catch (NumberFormatException e) {
            }
        }

        // Images, resolved against imagedir, replace the paints of the first data sets with
        // textures and override any colours given for them.
        String images = getParameter("images", null);
        if (images != null) {
            String[] imgs = images.split("\\ *\\,\\ *");
            MediaTracker mt = new MediaTracker(this);
            URL base;
            // When imagedir does not yield a valid URL, image names resolve against the page's
            // document base.
            try {
               base = new URL(getParameter("imagedir", null));
            } catch (MalformedURLException e) {
                base = getDocumentBase();
            }
            for (int x = 0; x < imgs.length && x < paints.length; x++) {
                try {
                    Image img = this.getImage(base, imgs[x]);
                    mt.addImage(img, x);
                    // waitForAll blocks until the images added so far are loaded, so the width and
                    // height read next are known.
                    mt.waitForAll();

                    // A failed load reports a negative size, which makes the BufferedImage
                    // constructor throw. The empty catch then keeps the earlier paint for that
                    // set.
                    Rectangle imgRect = new Rectangle(0, 0, img.getWidth(null), img.getHeight(null));
                    BufferedImage bi = new BufferedImage(imgRect.width, imgRect.height, BufferedImage.TYPE_INT_RGB);
                    Graphics bg = bi.getGraphics();
                    bg.drawImage(img, 0, 0, null);
                    bg.dispose();

                    // The anchor rectangle has the image's own size at the origin, so the image
                    // tiles across any shape filled with this paint.
                    paints[x] = new TexturePaint(bi, imgRect);
                } catch (Exception e) {}
            }
        }

        boolean inset = false;
        // "type" falls back to "t". The type is lower-cased, and a "3d" prefix turns on the inset
        // look and is stripped, so "3DBar" becomes inset "bar".
        String type = getParameter("type", getParameter("t", "")).toLowerCase();
        if (type.length() > 1 && type.substring(0, 2).equals("3d")) {
            inset = true;
            type = type.substring(2, type.length());
        }

        if (type.equals("bar") || type.equals("b")) {
            chart = new Bar(amounts, groups, paints, inset);
        } else if (type.equals("line") || type.equals("l")) {
            chart = new Line(amounts, groups, paints, inset);
        } else if (type.equals("barstack") || type.equals("bs")) {
            chart = new StackBar(amounts, groups, paints, inset);
        } else if (type.equals("linestack") || type.equals("ls")) {
            chart = new StackLine(amounts, groups, paints, inset);
        }

        // Bar and line charts get Axes and scatter gets ScatterAxes. Any other type, including none,
        // draws pies. Note that "trend" ignores case but "join" must be exactly "true".
        if (chart != null) {
            // The plot is wrapped in an Axes object that also receives the axis titles, taken from
            // "xtitle"/"x" and "ytitle"/"y".
            chart = new Axes(groupFont, valueFont, getParameter("xtitle", getParameter("x", null)), getParameter("ytitle", getParameter("y", null)), chart);
        } else if (type.equals("scatter") || type.equals("s")) {
            chart = new Scatter(amounts, groups, paints, inset, getParameter("trend", "").equalsIgnoreCase("true"), getParameter("join", "").equals("true"));
            chart = new ScatterAxes(groupFont, valueFont, getParameter("xtitle", getParameter("x", null)), getParameter("ytitle", getParameter("y", null)), (Scatter)chart);
        } else {
            // A null value font tells Pie to skip percentage labels, so they appear only when
            // showvalues is "true".
            chart = new Pie(groupFont, showValues ? valueFont : null, amounts, groups, paints, inset);
        }
    }

    public void paint(Graphics graphics) {
        Dimension dim = getSize();
        Graphics2D g = (Graphics2D)graphics;
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
        g.setPaint(background);
        g.fill(new Rectangle(0, 0, dim.width, dim.height));
        g.setPaint(Color.black);
        // The drawing area starts as the applet size minus the margin on every side; the title and
        // legend then cut space from it.
        Rectangle2D.Float chartRect = new Rectangle2D.Float(margin, margin, dim.width - 2 * margin, dim.height - 2 * margin);

        if (title != null) {
            Rectangle2D.Float titleRect = (Rectangle2D.Float)getFontMetrics(titleFont).getStringBounds(title, g);
            g.setFont(titleFont);
            // The string bounds' y is the negative ascent, so subtracting it puts the text's top
            // at chartRect.y. The title is centred horizontally.
            g.drawString(title, chartRect.x + (chartRect.width - titleRect.width) / 2f, chartRect.y - titleRect.y);
            // The chart area shrinks by the title height plus one margin.
            chartRect.y += titleRect.height + margin;
            chartRect.height -= titleRect.height + margin;
        }

        if (legend.length > 0 && legendFont != null) {
            FontMetrics legendFontMetrics = getFontMetrics(legendFont);
            Rectangle2D.Float legendFontRect = new Rectangle2D.Float(0, 0, 0, 0), lFR;
            // Keeps the bounds of the widest label. Its height also sets the size of the square
            // colour swatches and the row pitch.
            for (int x = 0; x < legend.length; x++) {
                lFR = (Rectangle2D.Float)legendFontMetrics.getStringBounds(legend[x], g);
                if (lFR.width > legendFontRect.width) {
                    legendFontRect = lFR;
                }
            }
            // Reserves room on the right for the legend. With margin 5, label height 14 and widest
            // label 60, the chart loses 7.5 + 14 + 60 = 81.5 pixels.
            chartRect.width -= (margin * 1.5f + legendFontRect.height + legendFontRect.width);

            g.setFont(legendFont);
            for (int x = 0; x < legend.length; x++) {
                g.setPaint(paints[x]);
                // Rows are placed height + 1 apart, each with a swatch one margin to the right of
                // the chart, then the label half a margin past the swatch.
                g.fill(new Rectangle2D.Float(chartRect.x + chartRect.width + margin,
                        chartRect.y + x * (legendFontRect.height + 1), legendFontRect.height, legendFontRect.height));
                g.setPaint(Color.black);
                g.drawString(legend[x], chartRect.x + chartRect.width + margin * 1.5f + legendFontRect.height,
                     chartRect.y + x * (legendFontRect.height + 1) - legendFontRect.y);
            }
        }

        // The chart draws into whatever remains after the title and legend.
        chart.paint(g, chartRect);

        if (waterMark) {
            g.setPaint(new Color(0, 0, 0, 64));

            Rectangle2D waterMarkSize = getFontMetrics(waterMarkFont).getStringBounds(unregisteredMsg, g);
            AffineTransform at = new AffineTransform();
            // The watermark is scaled to fit within 70% of the width and 50% of the height,
            // whichever limit is tighter. For a 400×300 applet and text measuring 300×25, that is
            // min(0.933, 6) = 0.933.
            float scaleFactor = (float)Math.min(dim.width * 0.7f / waterMarkSize.getWidth(), dim.height * 0.5f / waterMarkSize.getHeight());
            at.scale(scaleFactor, scaleFactor);
            g.setFont(waterMarkFont.deriveFont(at));

            // Centres the scaled text in the whole applet, not in the chart area.
            g.drawString(unregisteredMsg, (float)(dim.width - waterMarkSize.getWidth() * scaleFactor) / 2, (float)(dim.height - waterMarkSize.getHeight() * scaleFactor) / 2);
        }
    }
    /**
     * A fixed size is used only to measure the watermark text before it is scaled.
     */
    private static final Font waterMarkFont = new Font("sans-serif", Font.PLAIN, 20);
    /* Derives the registration serial from the MD5 digest of the given string.
     */
    private String registration(String s) {
        try {
            // The digest is read as a signed integer in decimal. The first character is skipped
            // and the next sixteen are grouped as four dash-separated blocks of four.
            String num = new BigInteger(MessageDigest.getInstance("MD5").digest(s.getBytes())).toString(10);
            return num.substring(1,5) + '-' + num.substring(5,9) + '-' + num.substring(9,13) + '-' + num.substring(13,17);
        } catch (NoSuchAlgorithmException ex) {
            // Returning null makes the equals check in init fail, so the watermark stays on.
            return null;
        }
    }
}
