package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN for an applet container (a browser's Java plug-in or the applet viewer), which Java 17
 * no longer has. It does the container's part for pGraph.Main and no more: hands the applet its
 * parameters from name=value arguments and its images from the current folder, sets the size,
 * calls init and start, then shows the applet in a window, or paints it into a PNG file.
 *
 * Usage: AppletHost [-size WxH] [-out file.png] [-applet class] name=value ...
 */
public class AppletHost implements AppletStub, AppletContext {

    private final Map<String, String> parameters = new HashMap<>();
    private final Applet applet;

    public AppletHost(Applet applet, Map<String, String> parameters) {
        this.applet = applet;
        parameters.forEach((name, value) -> this.parameters.put(name.toLowerCase(), value));
    }

    /** Creates the applet, hands it this stub, sizes it and runs init and start. */
    public static Applet start(String appletClass, Map<String, String> parameters, int width, int height) throws Exception {
        Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletHost(applet, parameters));
        applet.setSize(width, height);
        applet.init();
        applet.start();
        return applet;
    }

    /** Paints the applet as the container would and returns the picture. */
    public static BufferedImage paint(Applet applet) {
        BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        applet.paint(image.createGraphics());
        return image;
    }

    public static void main(String[] args) throws Exception {
        int width = 600, height = 400;
        String out = null, appletClass = "pGraph.Main";
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-size":
                    String[] size = args[++i].split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                    break;
                case "-out": out = args[++i]; break;
                case "-applet": appletClass = args[++i]; break;
                default:
                    int eq = args[i].indexOf('=');
                    if (eq < 0) throw new IllegalArgumentException("Not name=value: " + args[i]);
                    parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        Applet applet = start(appletClass, parameters, width, height);
        if (out != null) {
            ImageIO.write(paint(applet), "png", new File(out));
            applet.stop();
            applet.destroy();
            System.exit(0);
        }
        Frame frame = new Frame(appletClass);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setSize(width + frame.getInsets().left + frame.getInsets().right,
                height + frame.getInsets().top + frame.getInsets().bottom);
        frame.setVisible(true);
    }

    // AppletStub

    @Override public boolean isActive() { return true; }

    @Override
    public URL getDocumentBase() {
        try {
            return new File(".").getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public URL getCodeBase() { return getDocumentBase(); }

    @Override public String getParameter(String name) { return parameters.get(name.toLowerCase()); }

    @Override public AppletContext getAppletContext() { return this; }

    @Override public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext: images are loaded; the browser's other services do nothing here.

    @Override public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }

    @Override public AudioClip getAudioClip(URL url) { return null; }

    @Override public Applet getApplet(String name) { return null; }

    @Override public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }

    @Override public void showDocument(URL url) { }

    @Override public void showDocument(URL url, String target) { }

    @Override public void showStatus(String status) { }

    @Override public void setStream(String key, InputStream stream) { }

    @Override public InputStream getStream(String key) { return null; }

    @Override public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
