/*
 * Drives a licensed plug-in's preferences dialog on the JavaFX thread. start builds a
 * PluginBridge2 over a manifest-only jar and sends bug reports to a local BugReportReceiver. open
 * asks the bridge for app preferences and polls until the dialog shows. onFx runs each read or
 * change on the FX thread and waits for it, and click arms, fires and disarms a button found by
 * its text. RegisterDialog.getInstance returns the dialog the tests share, so each test works on
 * what earlier tests left in it.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BugReportReceiver;

/** The preferences dialog that the host's configure opens, shown by PluginBridge2 on the JavaFX thread. */
class RegisterDialogTest {
    /** A licensed plug-in with no functions, so that its bridge needs no host to register them. */
    public static class LicensedPlugin extends RegisterablePlugin {
        public QuadChar getShortId() { return new QuadChar("LICD"); }
        public String getName() { return "Licensed"; }
        public String getHelpText() { return ""; }
        protected VersionInfo getVersion() { return new VersionInfo((byte) 2, (byte) 2, "2.0", "1/1/2020"); }
        protected short getStoreNumber() { return 77; }
    }

    static BugReportReceiver receiver;
    static PluginBridge2 bridge;

    @BeforeAll
    static void start() throws Exception {
        // Reports land in a temporary directory. The property is set before the bridge is built,
        // so the dialog posts to this receiver.
        File reports = Files.createTempDirectory("reports").toFile();
        receiver = new BugReportReceiver(0, reports);
        System.setProperty(PluginUtils.BUG_REPORT_URL_PROPERTY, receiver.getAddress());
        // An empty log file is handed to the bridge; the report test expects its content to
        // mention PluginBridge2.
        File log = File.createTempFile("dialog", ".log");
        // The bridge loads LicensedPlugin through the class name in the jar's manifest.
        bridge = new PluginBridge2(null, PipeEncodingTest.pluginJar(LicensedPlugin.class).getPath(), log.getPath(),
                (short) 0, (short) 57, "ProAdvanced 20.1.1", 1, false, 1);
    }

    @AfterAll
    static void stop() {
        receiver.stop();
        // The report URL property is cleared so that later test classes do not post to the stopped
        // receiver.
        System.clearProperty(PluginUtils.BUG_REPORT_URL_PROPERTY);
    }

    static <T> T onFx(Callable<T> task) throws Exception {
        // runLater queues the task on the FX thread. get waits up to 20 s, then returns the
        // result, rethrows a failure wrapped in ExecutionException, or times out.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    /** Opens the preferences as the host's configure does, and waits until they show. */
    static RegisterDialogPane open() throws Exception {
        // The dialog may show only later, so the loop asks up to 200 times, 50 ms apart (about 10
        // s), whether it is visible.
        bridge.fmxDoAppPreferences(false, 1);
        for (int i = 0; i < 200 && !onFx(() -> RegisterDialog.getInstance(null).isShowing()); i++) Thread.sleep(50);
        return onFx(() -> (RegisterDialogPane) RegisterDialog.getInstance(null).getDialogPane());
    }

    static String text(RegisterDialogPane pane, String id) throws Exception {
        // Looks the label up by its fx id and reads its text on the FX thread. A missing id makes
        // the task fail, and onFx then throws.
        return onFx(() -> ((Label) pane.lookup("#" + id)).getText());
    }

    /** Clicks a button of the dialog: a mouse click arms the button while it fires. */
    static void click(RegisterDialogPane pane, String buttonText) throws Exception {
        onFx(() -> {
            // Every button type with matching text is clicked. Text that matches nothing clicks
            // nothing and raises no error.
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(buttonText)) {
                    Button button = (Button) pane.lookupButton(type);
                    button.arm();
                    button.fire();
                    button.disarm();
                }
            }
            return null;
        });
    }

    @Test
    void showsThePluginsVersionAndLicence() throws Exception {
        RegisterDialogPane pane = open();
        // The version label shows the plug-in's version string. With no key registered, the
        // licence type reads "Demo version".
        assertEquals("2.0", text(pane, "productVersionLabel"));
        assertEquals("Demo version", text(pane, "licenseTypeLabel"));
    }

    @Test
    void wrongKeyIsRefusedInTheDialog() throws Exception {
        RegisterDialogPane pane = open();
        onFx(() -> {
            // A key and an owner are set through the pane before Register is pressed. The refused
            // key must leave an error text and keep the dialog open.
            pane.setLicenseKeyFieldValue("BADKEY123");
            pane.setRegisteredToFieldValue("someone");
            return null;
        });
        click(pane, "Register");
        assertEquals("Invalid license string.", text(pane, "errorText"));
        assertTrue(onFx(() -> RegisterDialog.getInstance(null).isShowing()), "the dialog stays open");
    }

    @Test
    void problemReportIsDeliveredWithTheLog() throws Exception {
        RegisterDialogPane pane = open();
        onFx(() -> {
            // The pane is expanded before the report fields are filled by their ids and the log
            // file box is ticked.
            pane.setExpanded(true);
            ((TextInputControl) pane.lookup("#emailAddress")).setText("user@example.com");
            ((TextInputControl) pane.lookup("#phoneNumber")).setText("555-0100");
            ((TextInputControl) pane.lookup("#problemDescription")).setText("The query hangs");
            ((CheckBox) pane.lookup("#includeLogFile")).setSelected(true);
            return null;
        });
        // The count taken before the click finds the new report, because the receiver keeps
        // reports from earlier tests too.
        int before = receiver.getReports().size();
        click(pane, "Submit Bug Report");
        // Exactly one new report must have arrived by the time click returns, carrying the form
        // fields, the plug-in version, the licence text and the log.
        assertEquals(before + 1, receiver.getReports().size());
        Map<String, String> report = receiver.getReports().get(before);
        assertEquals("user@example.com", report.get("email"));
        assertEquals("The query hangs", report.get("problemReport"));
        assertEquals("2.0", report.get("pluginVersion"));
        assertTrue(report.get("licenseInfo").contains("Demo version"));
        assertTrue(report.get("log").contains("PluginBridge2"), "the log goes along");
        assertFalse(onFx(() -> RegisterDialog.getInstance(null).isShowing()), "a delivered report closes the dialog");
    }
}
