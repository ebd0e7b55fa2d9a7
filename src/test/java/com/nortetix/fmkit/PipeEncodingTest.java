/*
 * Starts one FileMaker host running EchoPlugin from a jar built on the fly, sends it function
 * calls as text lines and compares the printed answers, each of the form "= value" plus a newline.
 * The tests share this host, which quits after all of them; the API version test starts and quits
 * a host of its own. RegisterDialogTest also uses pluginJar.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FileMakerHost;

/** Values of each kind cross the pipe between the FileMaker stand-in and the real plug-in process. */
class PipeEncodingTest {
    static FileMakerHost host;

    /** A plug-in jar as the build makes them: only a manifest that names the plug-in class. */
    static File pluginJar(Class<?> pluginClass) throws IOException {
        // The temporary jar is deleted when the JVM exits. Its pluginClassName attribute names the
        // class the host is to load.
        File jar = File.createTempFile("plugin", ".jar");
        jar.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("pluginClassName", pluginClass.getName());
        // Closing the stream at once writes an archive that holds only the manifest.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @BeforeAll
    static void start() throws IOException {
        host = new FileMakerHost(pluginJar(EchoPlugin.class).getPath());
    }

    @AfterAll
    static void stop() {
        host.execute("quit");
    }

    @Test
    void textKeepsEveryCharacter() {
        // The escaped \r in the call comes back as a newline, while quotes and non-ASCII letters
        // pass unchanged.
        assertEquals("= héllo ✓ \"q\"\nnext\n", host.execute("echo(\"héllo ✓ \\\"q\\\"\\rnext\")"));
        assertEquals("= \n", host.execute("echo(\"\")"));
        // The field holds 150000 characters, and only its length is returned, which keeps the
        // answer short while the argument itself is large.
        host.execute("set T::Big = \"" + "x".repeat(150000) + "\"");
        assertEquals("= 150000\n", host.execute("length(T::Big)"), "long text is read in chunks");
    }

    @Test
    void numbersConvertBothWays() {
        // 2 + 3.5 = 5.5 and -1 + 0.25 = -0.75 check an int argument, a BigDecimal argument and a
        // double result, including the sign.
        assertEquals("= 5.5\n", host.execute("add(2; 3.5)"));
        assertEquals("= -0.75\n", host.execute("add(-1; 0.25)"));
    }

    @Test
    void optionalAndVariableArgumentsArePassed() {
        // join gets its extra arguments as the more array, which is empty when only one argument
        // is given. describe gets 1 or 0 as a Boolean.
        assertEquals("= a|b|c\n", host.execute("join(\"a\"; \"b\"; \"c\")"));
        assertEquals("= a\n", host.execute("join(\"a\")"));
        assertEquals("= true/null\n", host.execute("describe(1)"));
        assertEquals("= false/7\n", host.execute("describe(0; 7)"));
    }

    @Test
    void dateBecomesTimestamp() {
        // The Date that EchoPlugin builds at local midnight comes back as a timestamp at 12:00:00
        // AM.
        assertEquals("= 12/17/2026 12:00:00 AM\n", host.execute("date(2026; 12; 17)"));
    }

    @Test
    void containersCrossWithTheirStreams() throws IOException {
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        // An empty 30 by 20 PNG is written so that inspect can report PNGf, the size and the 4
        // bytes it read.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        host.execute("set Docs::Picture = file " + picture);
        assertEquals("= " + picture.getName() + " PNGf 30x20 4\n", host.execute("inspect(Docs::Picture)"));
        // The container built from "hello" holds a 14-byte name part and a 5-byte file part, 19
        // bytes in all.
        assertEquals("= container \"notes.txt\": FNAM 14 bytes, FILE 5 bytes, total 19 bytes\n", host.execute("file(\"notes.txt\"; \"hello\")"));
    }

    @Test
    void failureGivesErrorAndItsMessage() {
        // The IOException turns into ERROR, and its message stays available to echoLastError.
        assertEquals("= ERROR\n", host.execute("fail()"));
        assertEquals("= broken\n", host.execute("echoLastError()"));
    }

    @Test
    void refusedApiVersionStopsInit() throws IOException {
        // The host offers API version 3 here; the plug-in refuses it, so init answers -1.
        FileMakerHost old = new FileMakerHost("-api", "3", pluginJar(EchoPlugin.class).getPath());
        assertEquals(-1, old.getInitResult());
        old.execute("quit");
    }
}
