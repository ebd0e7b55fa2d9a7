/*
 * Starts the built JDBC plug-in jar once in a host process that all the tests share, and drives it
 * by sending command lines through execute, comparing the printed answers, which have the form "=
 * value" plus a newline. The shared host is created before the first test and told to quit after
 * the last one.
 */
package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FileMakerHost;

/** The JDBC plug-in jar the build makes, loaded by the real plug-in process under the FileMaker stand-in. */
class JDBCPluginProcessTest {
    /**
     * The path is relative to the working directory, so the jar has to be built before these tests
     * run.
     */
    static final String PLUGIN_JAR = "target/plugins/fmkit-JDBCPlugin.jar";
    static FileMakerHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new FileMakerHost(PLUGIN_JAR);
    }

    @AfterAll
    static void stop() {
        host.execute("quit");
    }

    @Test
    void startsAndListsItsFunctions() {
        assertTrue(host.getInitResult() > 0);
        // Eighteen signatures are expected. Optional parameters appear inside braces, and
        // jdbcVersion is listed without parentheses.
        assertEquals(18, host.getSignatures().size());
        assertTrue(host.getSignatures().contains("jdbcOpenDatabase( jdbcURL { ; username ; password ; autoCommit} )"));
        assertTrue(host.getSignatures().contains("jdbcVersion"));
    }

    @Test
    void callAnswersWithItsResult() {
        assertEquals("= 1.7\n", host.execute("jdbcVersion()"));
        assertTrue(host.execute("jdbcLicenseInfo()").startsWith("= 360Works JDBC Plugin v1.7\nMajor Version: 1\nType: Demo version"));
    }

    @Test
    void badKeyIsRefusedWithTheLicenceError() {
        // A refused key answers only ERROR; the reason has to be fetched afterwards with
        // jdbcLastError, so the order of these two calls matters.
        assertEquals("= ERROR\n", host.execute("jdbcRegister(\"bad key\"; \"someone\")"));
        assertEquals("= Invalid license string.\n", host.execute("jdbcLastError()"));
    }

    @Test
    void licensedFunctionRunsInTheDemo() {
        // An in-memory H2 database needs no setup. The lookup uses ANSWER because H2 upper-cases
        // the unquoted column label "answer".
        assertEquals("= 1\n", host.execute("jdbcOpenDatabase(\"jdbc:h2:mem:demo\")"));
        assertEquals("= 1\n", host.execute("jdbcPerformQuery(\"select 41 + 1 as answer\")"));
        assertEquals("= 42\n", host.execute("jdbcGetNumberValue(\"ANSWER\")"));
    }

    @Test
    void quitShutsTheProcessDown() throws Exception {
        // This test uses its own host, so quitting it leaves the shared host running for the other
        // tests.
        FileMakerHost other = new FileMakerHost(PLUGIN_JAR);
        assertEquals("Plug-in shut down (exit code 0)\n", other.execute("quit"));
    }
}
