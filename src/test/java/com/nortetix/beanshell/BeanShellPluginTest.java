/*
 * Loads the built plug-in jar into a FileMakerHost and calls its functions as host calculation
 * lines, comparing the text they return. Setup compiles a one-class library jar and points the
 * host's SQL at an in-memory H2 database filled by a script, set as a system property before the
 * host is created. All tests share one host, so state left by one test is seen by later ones,
 * which is why several tests end with SMReset.
 */
package com.nortetix.beanshell;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FileMakerHost;
import stubs.HostCalls;

/** The BeanShell plug-in jar the build makes, called through the FileMaker stand-in. */
class BeanShellPluginTest {
    static FileMakerHost host;
    static File libraryJar;

    static String call(String line) {
        return HostCalls.call(host, line);
    }

    /** A library jar with one class, demo.Greeter, compiled here. */
    static File libraryJar(File folder) throws Exception {
        // Placing the source under demo/ makes javac write demo/Greeter.class below the folder,
        // which is where the jar entry is read from.
        File source = new File(folder, "demo/Greeter.java");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), "package demo; public class Greeter { public static String greet(String who) { return \"Hello, \" + who + \"!\"; } }");
        // run returns 0 on success, and the null streams leave the compiler on standard in, out
        // and err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder.getPath(), source.getPath()));
        File jar = new File(folder, "greeter.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("demo/Greeter.class"));
            out.write(Files.readAllBytes(new File(folder, "demo/Greeter.class").toPath()));
        }
        return jar;
    }

    @BeforeAll
    static void start() throws Exception {
        File folder = Files.createTempDirectory("beanshell").toFile();
        libraryJar = libraryJar(folder);
        File sql = new File(folder, "filemaker.sql");
        Files.writeString(sql.toPath(), "CREATE TABLE contacts (name VARCHAR(40), city VARCHAR(40));"
                + "INSERT INTO contacts VALUES ('Ann', 'Oslo'), ('Bob', 'Rome');");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database and its contacts rows after the last
        // connection closes, and backslashes become forward slashes inside the URL.
        System.setProperty("filemaker.sql.url", "jdbc:h2:mem:beanshell;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '" + sql.getPath().replace('\\', '/') + "'");
        host = new FileMakerHost("target/plugins/fmkit-BeanShellPlugin.jar");
    }

    @AfterAll
    static void stop() {
        host.execute("quit");
        System.clearProperty("filemaker.sql.url");
    }

    @Test
    void scriptsUseTheVariablesSetBeforeThem() {
        call("SMSetVariable(\"a\"; 2)");
        call("SMSetVariable(\"b\"; 3)");
        assertEquals("5", call("EvaluateGroovy(\"a.toInteger() + b.toInteger()\")"));
        // A name ending in "..." collects values: after two sets the script sees items as x and y,
        // with size 2, and leaves result as x+y.
        call("SMSetVariable(\"items...\"; \"x\")");
        call("SMSetVariable(\"items...\"; \"y\")");
        assertEquals("2", call("EvaluateGroovy(\"result = items.join('+'); items.size()\")"));
        assertEquals("x+y", call("SMGetVariable(\"result\")"));
        // fmpro is reserved for the object scripts use to reach the host, so setting it returns
        // ERROR with the reason in SMLastError.
        assertEquals("ERROR", call("SMSetVariable(\"fmpro\"; 1)"));
        assertTrue(call("SMLastError()").startsWith("'fmpro' is a reserved variable name."));
    }

    @Test
    void scriptsReachFileMakerThroughFmpro() {
        host.execute("set Contacts::Name = \"Ann\"");
        // The expected text is the field value, then " | ", then the query rows with columns
        // joined by commas and rows by newlines, read back from the clipboard.
        assertEquals("Ann | Ann,Oslo\nBob,Rome", call("EvaluateGroovy(\"def n = fmpro.evaluate('Contacts::Name');"
                + " fmpro.setClipboardContents('CF_TEXT', n + ' | ' + fmpro.executeSql('select name, city from contacts order by name'));"
                + " fmpro.getClipboardContents('CF_TEXT')\")"));
        assertEquals("Ann2", call("EvaluateGroovy(\"fmpro.getFieldValue('Contacts', 'Contacts::Name') + fmpro.executeSql('select count(*) from contacts')\")"));
        // An image result becomes a container, and the prefix shows that one with an alpha channel
        // is stored as PNG.
        assertTrue(call("EvaluateGroovy(\"new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_4BYTE_ABGR)\")")
                .startsWith("container \"image.png\": FNAM 14 bytes, PNGf"), "an image with alpha is kept as PNG");
        assertEquals("hi there", call("EvaluateGroovy(\"def b = fmpro.getAsContainer(new ByteArrayInputStream('hi there'.bytes), 'a.txt');"
                + " b.getBestInputStream(fmpro.pluginContext).text\")"), "a container made by the script is read back");
        assertEquals("ERROR", call("EvaluateGroovy(\"fmpro.getFieldValue('Contacts', 'Contacts::Nothing')\")"));
        assertTrue(call("SMLastError()").contains("Unknown field 'Contacts::Nothing'."));
        // execute returns all host output, so the line printed by performScript comes before "=
        // done".
        assertEquals("Script \"Refresh\" in file \"Contacts\" triggered with parameter \"now\" (control 3)\n= done\n",
                host.execute("EvaluateGroovy(\"fmpro.performScript('Contacts', 'Refresh', 'now'); 'done'\")"));
    }

    @Test
    void registeredFunctionIsCalledUntilReset() {
        // The body adds both arguments and 1 from evaluate, so addUp(1; 2) gives 4 and addUp(40;
        // 2) gives 43.
        call("RegisterGroovy(\"addUp( x ; y )\"; \"(x as int) + (y as int) + Integer.parseInt(fmpro.evaluate('1'))\")");
        assertEquals("4", call("addUp(1; 2)"));
        assertEquals("43", call("addUp(40; 2)"));
        assertEquals("addUp", call("SMGetRegisteredModules()"));
        call("SMReset()");
        assertEquals("? No function named addUp\n", host.execute("addUp(1; 2)"));
        // A built-in function name, a package in place of a signature and a package line in the
        // body are each refused.
        assertEquals("ERROR", call("RegisterGroovy(\"Abs( x )\"; \"x\")"));
        assertTrue(call("SMLastError()").startsWith("Abs is a built-in FileMaker function and cannot be registered."));
        assertEquals("ERROR", call("RegisterGroovy(\"package p\"; \"x\")"));
        assertEquals("ERROR", call("RegisterGroovy(\"p( x )\"; \"package a.b\\rx\")"));
        assertTrue(call("SMLastError()").contains("You cannot specify a package"));
    }

    @Test
    void loadedJarsClassesAreUsable() {
        // Loaded by path, the jar is listed by that path; loaded from a container field after a
        // reset, it is listed by file name only.
        call("SMLoadJar(\"" + libraryJar.getPath() + "\")");
        assertEquals(libraryJar.getPath(), call("SMGetLoadedJars()"));
        assertEquals("Hello, FileMaker!", call("EvaluateGroovy(\"demo.Greeter.greet('FileMaker')\")"));
        call("SMReset()");
        host.execute("set Libs::Jar = file " + libraryJar);
        call("SMLoadJar(Libs::Jar)");
        assertEquals("greeter.jar", call("SMGetLoadedJars()"));
        assertEquals("Hello, you!", call("EvaluateGroovy(\"demo.Greeter.greet('you')\")"));
        call("SMReset()");
    }

    @Test
    void unsignedModuleJarIsRefused() throws Exception {
        // The jar is written with JarOutputStream and never signed, so loading it fails the
        // certificate check.
        File modules = File.createTempFile("modules", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(modules))) {
            out.putNextEntry(new JarEntry("META-INF/modules.dat"));
            out.write(new byte[] {0, 0, 0, 0});
        }
        assertEquals("ERROR", call("SMLoadJar(\"" + modules.toURI() + "\")"));
        assertTrue(call("SMLastError()").startsWith("Invalid certificate"));
        call("SMReset()");
    }

    @Test
    void errorsAreExplained() {
        assertEquals("6.1", call("SMVersion()"));
        // An incomplete script fails to compile, so SMLastError starts with the compiler message
        // and SMLastStackTrace with the PluginException.
        assertEquals("ERROR", call("EvaluateGroovy(\"def x = \")"));
        assertTrue(call("SMLastError()").startsWith("Compilation failed: startup failed:"));
        assertTrue(call("SMLastStackTrace()").startsWith("com.nortetix.fmkit.PluginException: Compilation failed"));
    }
}
