package fennozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AccountingApiServer;
import stubs.FileMakerHost;

/** The compiled modules, run from EvaluateGroovy in the BeanShell plug-in against the accounting API stand-in. */
class ModulesTest {
    static final String API_HOST = "api.xero.com";
    /**
     * These are used by position: hosts file, trust store, then trust store password.
     */
    static final String[] SETTINGS = {"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};
    static AccountingApiServer api;
    static FileMakerHost host;

    /**
     * Runs the JDK's own keytool inside the folder, so relative file names resolve there. Errors
     * are merged into the output so a non-zero exit shows keytool's message.
     */
    static void keytool(File folder, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        // The output is read before waitFor, so a full pipe cannot stall the process.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    @BeforeAll
    static void start() throws Exception {
        File folder = Files.createTempDirectory("accounting").toFile();
        // The SAN entry carries the DNS name that HTTPS host-name checks match against; the
        // certificate is valid for 30 days.
        keytool(folder, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + API_HOST,
                "-ext", "SAN=dns:" + API_HOST, "-validity", "30", "-keystore", "api.p12", "-storepass", "changeit", "-storetype", "PKCS12");
        keytool(folder, "-exportcert", "-alias", "api", "-keystore", "api.p12", "-storepass", "changeit", "-file", "api.cer");
        keytool(folder, "-importcert", "-noprompt", "-alias", "api", "-file", "api.cer", "-keystore", "trust.p12",
                "-storepass", "changeit", "-storetype", "PKCS12");
        // With this file set, the JDK resolves names from it alone, so localhost has to be listed
        // as well.
        Files.writeString(new File(folder, "hosts").toPath(), "127.0.0.1 " + API_HOST + "\n127.0.0.1 localhost\n");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // getEncoded gives the key in PKCS#8 DER form, which is the content of key.der.
        Files.write(new File(folder, "key.der").toPath(), generator.generateKeyPair().getPrivate().getEncoded());

        // The server listens on 443 because that is the port in the modules' address.
        api = new AccountingApiServer(443, "Acme Ltd", new File(folder, "api.p12").getPath(), "changeit".toCharArray());
        System.setProperty(SETTINGS[0], new File(folder, "hosts").getPath());
        System.setProperty(SETTINGS[1], new File(folder, "trust.p12").getPath());
        System.setProperty(SETTINGS[2], "changeit");
        host = new FileMakerHost("target/plugins/fmkit-BeanShellPlugin.jar");
        // Loads the key file into the field Keys::Private, the name the bindings pass as
        // privateKeyFieldName.
        host.execute("set Keys::Private = file " + new File(folder, "key.der"));
    }

    @AfterAll
    static void stop() {
        host.execute("quit");
        api.stop();
        for (String setting : SETTINGS) System.clearProperty(setting);
    }

    /**
     * Builds the Groovy expression that constructs the named module with fixed consumer
     * credentials plus the extra bindings, runs it, and returns the host's raw answer.
     */
    static String run(String module, String bindings) {
        return host.execute("EvaluateGroovy(\"new fennozo." + module + "(new Binding([consumerKey: 'ck', consumerSecret: 'cs',"
                + " privateKeyFieldName: 'Keys::Private', fmpro: fmpro, " + bindings + "])).run()\")");
    }

    @Test
    void organisationNameIsChecked() {
        assertEquals("= Success.\n", run("Module_LTE1OTYwMjI0MDAX", "organisationName: 'Acme Ltd'"));
        // The server was started with Acme Ltd, so any other name gives the failure text.
        assertEquals("= Incorrect Organisation.\n", run("Module_LTE1OTYwMjI0MDAX", "organisationName: 'Other Inc'"));
    }

    @Test
    void postedXmlIsReturnedByTheGet() {
        assertEquals("= Success.\n", run("Module_ODgwNTUzNjEx", "endpoint: 'Invoices', kp: 'INV-1', data: '<Invoice><Total>42.00</Total></Invoice>'"));
        // The GET returns exactly the xml form field the POST stored for INV-1.
        assertEquals("= <Invoice><Total>42.00</Total></Invoice>\n", run("Module_LTY0MTY0MTY4", "endpoint: 'Invoices', kp: 'INV-1'"));
    }

    @Test
    void getOfAnEndpointWithNothingPostedFails() {
        // Nothing was posted to Contacts, so the server answers 404 and the module reports ERROR.
        assertEquals("= ERROR\n", run("Module_LTY0MTY0MTY4", "endpoint: 'Contacts', kp: null"));
    }
}
