/*
 * Tests the pGraph applet and its chart classes. render runs pGraph.Main in an applet host at
 * 400x300 with name=value parameters and paints it to an image. The assertions count pixels of
 * exact or near colours to tell whether series, lines and the translucent watermark were drawn.
 * Other tests build Bar, Line, StackLine, Scatter and Axes directly, paint them on a 300x200 image
 * or call their number formatting. These check totals of uneven series, drawing after an empty
 * series, where a stacked band ends, and the sign and rounding of tick labels.
 */
package pGraph;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.AppletHost;

class PGraphTest {

    /**
     * These are exact RGB values matching the colours parameters and the order of PAINTS, so count
     * can match pixels one for one.
     */
    static final Color RED = new Color(0xff0000), BLUE = new Color(0x0000ff), GREEN = new Color(0x00ff00);
    static final Paint[] PAINTS = {RED, BLUE, GREEN};

    /** Runs the applet in the stand-in container, as the README's command does, and paints it. */
    static BufferedImage render(String... nameValues) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String nameValue : nameValues) {
            // The limit of 2 keeps any further '=' inside the value; an argument with no '=' makes
            // pair[1] throw.
            String[] pair = nameValue.split("=", 2);
            parameters.put(pair[0], pair[1]);
        }
        Applet applet = AppletHost.start("pGraph.Main", parameters, 400, 300);
        return AppletHost.paint(applet);
    }

    static int count(BufferedImage image, Color colour) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (image.getRGB(x, y) == colour.getRGB()) n++;
        return n;
    }


    /** Pixels of the colour painted by a chart alone on a white 300x200 picture. */
    static int paintChart(Chart chart, Color colour) {
        // A TYPE_INT_RGB image starts black, so it is filled white first.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 200);
        chart.paint(g, new Rectangle2D.Float(0, 0, 300, 200));
        return count(image, colour);
    }

    /** The watermark is black at alpha 64: inside its strokes white, red and blue become 191, 0. */
    static void assertWatermark(BufferedImage image) {
        int marked = count(image, new Color(191, 191, 191)) + count(image, new Color(191, 0, 0)) + count(image, new Color(0, 0, 191));
        // More than 20 darkened pixels of any of the three shades counts as the watermark being
        // present.
        assertTrue(marked > 20, "watermark drawn");
    }

    /** Pixels near the colour, so that anti-aliased lines count too. */
    static int countNear(BufferedImage image, Color colour) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) {
                Color c = new Color(image.getRGB(x, y));
                // Sums the channel differences. For red, a pixel of (230,40,40) scores
                // 25+40+40=105 and counts, while (200,60,60) scores 175 and does not.
                if (Math.abs(c.getRed() - colour.getRed()) + Math.abs(c.getGreen() - colour.getGreen()) + Math.abs(c.getBlue() - colour.getBlue()) < 120) n++;
            }
        return n;
    }

    @ParameterizedTest
    @ValueSource(strings = {"bar", "line", "barstack", "linestack", "pie", "3dbar", "3dline", "3dbs", "3dls", "3dpie"})
    void eachChartTypeDrawsEverySeriesWithTheWatermark(String type) throws Exception {
        // Two series over two groups, coloured red and blue, so each colour shows whether its
        // series was drawn.
        BufferedImage image = render("type=" + type, "data=Apples,10,25|Pears,5,12", "groups=Q1,Q2",
                "colours=ff0000,0000ff", "title=Sales", "legendsize=0");
        assertTrue(count(image, RED) > 0, "first series drawn");
        assertTrue(count(image, BLUE) > 0, "second series drawn");
        assertWatermark(image);
    }

    @Test
    void scatterDrawsPointsTrendAndJoin() throws Exception {
        String data = "data=A,1,1,2,2,3,3";
        int plain = countNear(render("type=scatter", data, "colours=ff0000", "legendsize=0"), RED);
        // Joining must add at least 50 near-red pixels over the points alone.
        int joined = countNear(render("type=scatter", data, "colours=ff0000", "legendsize=0", "join=true"), RED);
        // trend=TRUE is given in upper case, so the option must be read without regard to case for
        // the extra line to appear.
        int trend = countNear(render("type=scatter", "data=A,1,1,2,3,3,2", "colours=ff0000", "legendsize=0", "trend=TRUE"), RED);
        int noTrend = countNear(render("type=scatter", "data=A,1,1,2,3,3,2", "colours=ff0000", "legendsize=0"), RED);
        assertTrue(plain > 0);
        assertTrue(joined > plain + 50, "join draws lines between the points");
        assertTrue(trend > noTrend + 50, "trend draws the least-squares line");
    }

    @Test
    void noParametersShowsOnlyTheWatermark() throws Exception {
        // Even with no data, the applet must still paint the watermark.
        assertWatermark(render());
    }

    @Test
    void laterSeriesLongerThanTheFirstIsSummed() {
        // Totals are summed per group: 1+2=3, then 3 and 4 from the longer second series alone.
        Chart chart = new Bar(new double[][] {{1}, {2, 3, 4}}, new String[0], PAINTS, false);
        assertArrayEquals(new double[] {3, 3, 4}, chart.totals);
        // An empty first series followed by a longer one only has to be built without throwing.
        new Bar(new double[][] {{}, {1}}, new String[0], PAINTS, false);
    }

    @Test
    void seriesAfterAnEmptyOneAreDrawn() {
        // The third series is green, PAINTS[2], so green pixels prove that drawing went on past
        // the empty middle series.
        double[][] values = {{1, 2}, {}, {3, 4}};
        assertTrue(paintChart(new Line(values, new String[0], PAINTS, false), GREEN) > 0);
        assertTrue(paintChart(new StackLine(values, new String[0], PAINTS, false), GREEN) > 0);
    }

    @Test
    void stackedBandClosesAtItsOwnLastPoint() {
        // The first band covers all three groups, the second only the first: the second band
        // (blue) must not be painted over the last group.
        StackLine chart = new StackLine(new double[][] {{1, 1, 1}, {1}}, new String[0], PAINTS, false);
        // The image is left black; only the painted bands give colour.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        chart.paint(image.createGraphics(), new Rectangle2D.Float(0, 0, 300, 200));
        // Points sit at x = 50, 150, 250; below the middle one is the first band only.
        assertEquals(RED.getRGB(), image.getRGB(150, 190));
    }

    @Test
    void negativeFractionalTickLabelsKeepTheirSign() {
        // Only the number formatting is used, so every argument but the chart is null.
        Axes axes = new Axes(null, null, null, null, new Bar(new double[][] {{0.05, -0.05}}, new String[0], PAINTS, false));
        assertEquals("-0.1", axes.doubleToString(-0.1));
        assertEquals("0.1", axes.doubleToString(0.1));
        Scatter scatter = new Scatter(new double[][] {{1, 1}}, new String[0], PAINTS, false, false, false);
        ScatterAxes scatterAxes = new ScatterAxes(null, null, null, null, scatter);
        // The second argument -2 asks for two decimals, so -0.25 keeps both its sign and its
        // digits.
        assertEquals("-0.25", scatterAxes.doubleToString(-0.25, -2));
        assertEquals("3.00", scatterAxes.doubleToString(2.999, -2), "rounding carries into the whole part");
        // Formatting to one decimal rounds 0.96 to 1.0, the whole part taking the carry.
        assertEquals("1.0", axes.doubleToString(0.96));
    }
}
