/*
 * Exercises Registration's licence checks. With no key and no name, the check yields a demo
 * licence that expires two hours later. Bad keys raise InvalidLicenseException with a matching
 * message. A stored error keeps being thrown until the key is set again. A network check through
 * LicensePluginModel against a local licence server tells a refusal apart from a failure that may
 * be retried. Every test builds a fresh Registration, so no state carries over between them.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.util.PropertiesHolder;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import stubs.LicenseServer;

class RegistrationTest {

    static Registration registration() {
        // The fifth argument, 12, is the product code the demo licence is expected to report.
        return new Registration((byte) 2, (byte) 1, "2.0", (short) 12, null, null);
    }

    @Test
    void noKeyAndNoNameRunsAsTwoHourDemo() throws Exception {
        Registration registration = registration();
        registration.checkLicense();
        assertTrue(registration.isDemo());
        assertEquals(License.DEMO_VARIANT, registration.getLicense().getVariant());
        assertEquals(12, registration.getLicense().getProductCode());
        long twoHours = 2 * 60 * 60 * 1000L;
        // Allows one minute of slack. The expiry minus now minus 7,200,000 ms must be under 60,000
        // ms in absolute value.
        assertTrue(Math.abs(registration.getExpirationDate() - System.currentTimeMillis() - twoHours) < 60000);
        assertFalse(registration.isNetworkLicenseCheckRequired(), "the demo is not checked over the network");
    }

    @Test
    void demoEndsWhenItsTimeIsUp() throws Exception {
        Registration registration = registration();
        registration.checkLicense();
        // Moving the expiry 1 ms into the past is enough to make the next check throw.
        registration.setExpirationDate(System.currentTimeMillis() - 1);
        ExpiredLicenseException e = assertThrows(ExpiredLicenseException.class, registration::checkLicense);
        assertTrue(e.getMessage().startsWith("DEMO mode expired!"));
    }

    @Test
    void badKeysAreRefusedWithTheLicenceError() {
        // Each pair holds a key and the start of the message its check must give. The empty key
        // has its own message.
        String[][] cases = {
                {"bad key", "Invalid license string."},
                {"XABCDEF", "This license type is not supported"},
                {"CAAAAAAAAAAAAAAAAAAAAA", "Invalid license string."},
                {"", "License string is empty"},
        };
        for (String[] c : cases) {
            Registration registration = registration();
            registration.setInfo("someone", c[0]);
            InvalidLicenseException e = assertThrows(InvalidLicenseException.class, registration::checkLicense, c[0]);
            assertTrue(e.getMessage().startsWith(c[1]), c[0] + ": " + e.getMessage());
            // After a bad key, getLicense throws as well and isDemo stays false, so a bad key
            // never falls back to the demo.
            assertThrows(InvalidLicenseException.class, registration::getLicense, "no licence can be made from " + c[0]);
            assertFalse(registration.isDemo());
        }
    }

    @Test
    void storedErrorIsThrownUntilTheKeyChanges() throws Exception {
        Registration registration = registration();
        registration.storeLicenseError(new InvalidLicenseException("Too many users", (License) null));
        assertEquals("Too many users", assertThrows(InvalidLicenseException.class, registration::checkLicense).getMessage());
        // Setting the key, even to null, clears the stored error, so the next check succeeds as a
        // demo.
        registration.setLicenseKey(null);
        registration.checkLicense();
    }

    @Test
    void networkCheckIsRefusedByTheServerAndRetryableWhenUnreachable() throws Exception {
        Registration registration = registration();
        registration.setInfo("someone", "bad key");
        // The model keeps its settings under a user preferences node set aside for tests.
        PropertiesHolder holder = new PropertiesHolder(Preferences.userRoot().node("com/nortetix/fmkit/test"));
        LicensePluginModel model = LicensePluginModel.getLicensePluginModel(
                new LicenseParams(registration, null, true, "<Platform>test</Platform>", 0, false, false), holder);
        LicenseServer server = new LicenseServer(0);
        try {
            // The model finds the server through this system property, so it must be set before
            // checkLicense.
            System.setProperty(LicensePluginModel.SERVER_PROPERTY, server.getAddress());
            InvalidLicenseException refused = assertThrows(InvalidLicenseException.class, model::checkLicense);
            assertTrue(refused.getMessage().startsWith("This licence is not valid"));
            // A refusal from the server is final and is not marked retryable.
            assertFalse(refused.isPossibleToRetry());
        } finally {
            server.stop();
            // Clearing the property in finally keeps the server address from reaching later
            // checks, even when an assertion fails.
            System.clearProperty(LicensePluginModel.SERVER_PROPERTY);
        }
        // With the server stopped and the property cleared, the same check still fails, but this
        // time the exception is marked retryable.
        InvalidLicenseException unreachable = assertThrows(InvalidLicenseException.class, model::checkLicense);
        assertTrue(unreachable.isPossibleToRetry());
    }
}
