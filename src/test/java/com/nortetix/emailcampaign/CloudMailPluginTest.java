/*
 * Runs the CloudMail plug-in's functions through a FileMaker host. ElasticMQ runs as a child Java
 * process for SQS, and an in-process AWS server handles the other services. start puts every
 * endpoint, the credentials and the report URL into system properties before the host loads the
 * plug-in jar, and stop clears them again. The tests share the host, the queues and the SimpleDB
 * data, so tests that depend on the recipient list clear it first. Results are checked through the
 * plug-in's answers and by reading the services directly with Signer.getSignerForRole.
 */
package com.nortetix.emailcampaign;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.ec2.DescribeInstances;
import com.nortetix.aws.ec2.Instance;
import com.nortetix.aws.ec2.TerminateInstances;
import com.nortetix.aws.simpledb.CreateDomainRequest;
import com.nortetix.aws.simpledb.GetAttributesRequest;
import com.nortetix.aws.sqs.CreateQueue;
import com.nortetix.aws.sqs.GetQueueAttributes;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.ReceiveMessage;
import com.nortetix.aws.sqs.SendMessage;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AwsServicesServer;
import stubs.BugReportReceiver;
import stubs.FileMakerHost;
import stubs.HostCalls;

/**
 * Each job of the CloudMail plug-in through the FileMaker stand-in, against ElasticMQ (SQS) and
 * the AWS stand-in (EC2, IAM, SES, SNS, SimpleDB, S3).
 */
class CloudMailPluginTest {
    static Process elasticMq;
    static AwsServicesServer aws;
    static FileMakerHost host;
    /**
     * Base URL of ElasticMQ, ending in a slash; queue URLs are built by appending a path to it.
     */
    static String sqs;
    /**
     * Holds the answer to the first credentials call made in start, so that a test can check it
     * later instead of start asserting it.
     */
    static String credentialsAnswer;
    /**
     * Collects the problem reports the plug-in posts; adminFunctionsAnswer reads its newest entry.
     */
    static BugReportReceiver reports;

    /**
     * Sends one function call line to the shared host through HostCalls and returns the plug-in's
     * answer, such as "ERROR" or empty text.
     */
    static String call(String line) {
        return HostCalls.call(host, line);
    }

    /**
     * Returns only the HTTP status code; no body is read.
     */
    static int get(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Binding to port 0 lets the system choose a free port, and the socket is closed at once
        // so that ElasticMQ can bind the same number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        sqs = "http://localhost:" + port + "/";
        // ElasticMQ runs in a separate JVM from the same Java home, using the class path the build
        // wrote to target/test-classpath.txt. Its output goes to a temporary log file, so a full
        // output pipe cannot stall it.
        elasticMq = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dconfig.file=stubs/elasticmq.conf", "-Drest-sqs.bind-port=" + port, "-Dnode-address.port=" + port,
                "-cp", Files.readString(new File("target/test-classpath.txt").toPath()).trim(), "org.elasticmq.server.Main")
                .redirectErrorStream(true).redirectOutput(File.createTempFile("elasticmq", ".log")).start();
        // Polls ListQueues up to 100 times until ElasticMQ answers 200. Only a failed connection
        // sleeps 200 ms, so the wait is about 20 s at most. A non-200 answer retries at once, and
        // if the server never answers the loop simply ends.
        for (int i = 0; i < 100; i++) {
            try {
                if (get(sqs + "?Action=ListQueues") == 200) break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        // With port 0 the AWS server picks its own port. Its endpoint settings become system
        // properties that point the AWS request classes at it.
        aws = new AwsServicesServer(0);
        aws.getEndpointSettings().forEach(System::setProperty);
        // These two are set after the AWS server's settings, so they point at ElasticMQ even if
        // those settings used the same keys.
        System.setProperty("com.nortetix.aws.endpoint.sqs", sqs);
        System.setProperty("com.nortetix.aws.endpoint.activation", sqs + "000000000000/CloudMail_activations");
        System.setProperty("AWS_ACCESS_KEY", "AKIDSTANDIN");
        System.setProperty("AWS_SECRET_ACCESS_KEY", "secret");
        // The settings domain exists but holds no settings yet: the bucket must still be set up.
        new CreateDomainRequest(Signer.getSignerForRole(), false, "CloudMail_Settings").call();
        // Reports go to a fresh temporary directory. The receiver's address is set before the host
        // is created.
        reports = new BugReportReceiver(0, Files.createTempDirectory("reports").toFile());
        System.setProperty("com.nortetix.bugreport.url", reports.getAddress());
        // The host is created only after every property above is set, and it loads the built
        // CloudMail plug-in jar.
        host = new FileMakerHost("target/plugins/fmkit-CloudMailPlugin.jar");
        // This first call starts setting up the server. Its answer is kept for
        // credentialsBringTheServerToRunning rather than checked here.
        credentialsAnswer = call("CMSetAmazonCredentials(\"AKIDSTANDIN\"; \"secret\")");
    }

    @AfterAll
    static void stop() {
        // quit ends the host before the servers it talks to are stopped.
        host.execute("quit");
        aws.stop();
        reports.stop();
        System.clearProperty("com.nortetix.bugreport.url");
        elasticMq.destroy();
        // Clears the endpoint, activation and credential properties by name, so that later test
        // classes start without them.
        for (String name : List.of("com.nortetix.aws.endpoint.ec2", "com.nortetix.aws.endpoint.iam", "com.nortetix.aws.endpoint.email",
                "com.nortetix.aws.endpoint.sns", "com.nortetix.aws.endpoint.sdb", "com.nortetix.aws.endpoint.s3",
                "com.nortetix.aws.endpoint.sqs", "com.nortetix.aws.endpoint.activation", "AWS_ACCESS_KEY", "AWS_SECRET_ACCESS_KEY")) {
            System.clearProperty(name);
        }
    }

    /** Sets the same credentials again every half second, as a user checks, until the server is up. */
    static String credentialsUntilUp() throws InterruptedException {
        String answer = "";
        // Makes up to 20 tries, half a second apart, about 10 s in all. The loop stops at the
        // first answer that starts with "CloudMail is up"; otherwise it returns the last answer.
        for (int i = 0; i < 20 && !answer.startsWith("CloudMail is up"); i++) {
            Thread.sleep(500);
            answer = call("CMSetAmazonCredentials(\"AKIDSTANDIN\"; \"secret\")");
        }
        return answer;
    }

    @Test
    void credentialsBringTheServerToRunning() throws Exception {
        // The first call answered while setup was still under way. Repeated calls must then report
        // the server running at the first address the AWS server hands out.
        assertTrue(credentialsAnswer.startsWith("CloudMail is initializing"), credentialsAnswer);
        assertEquals("CloudMail is up and running at IP address 198.51.100.10", credentialsUntilUp());
        // An answer of 0 means the account is not in production mode, which is how the AWS
        // server's SES leaves it.
        assertEquals("0", call("CMIsProductionMode()"), "the SES sandbox");

        // With the same credentials, a terminated server is replaced and gets an address of its own.
        for (Instance server : new DescribeInstances(Signer.getSignerForRole()).call()) {
            // Every instance the AWS server lists is terminated, so the next credentials call
            // finds none running. It must then launch a new instance, which gets the next address.
            new TerminateInstances(Signer.getSignerForRole(), server.getInstanceId()).call();
        }
        assertEquals("CloudMail is up and running at IP address 198.51.100.11", credentialsUntilUp());
    }

    @Test
    void queuedMessageLandsInSqsWithItsCampaign() throws Exception {
        // The recipient list lives in the plug-in between calls, so it is cleared first to drop
        // recipients that another test left behind.
        call("CMClearRecipients()");
        call("CMAddRecipient(\"ann@example.com\")");
        call("CMAddRecipient(\"bob@example.com\")");
        String queue = "CMQueueMessage(\"<p>Hi</p>\"; \"Hi\"; \"News\"; \"me@example.com\"; \"Spring\")";
        // The sender is not verified yet, so the first attempt answers ERROR and CMLastError gives
        // the reason.
        assertEquals("ERROR", call(queue));
        assertTrue(call("CMLastError()").startsWith("The e-mail address 'me@example.com' is not in the verified list"));
        // Fetching the AWS server's confirm URL verifies the sender, and after that the same queue
        // call succeeds with an empty answer.
        assertEquals(200, get("http://127.0.0.1:" + aws.getPort() + "/ses/confirm?identity=me@example.com"), "the link in SES's mail");
        assertEquals("", call(queue));

        // Up to 10 messages are read, but exactly one is expected. Both recipients travel in a
        // single body, one address per line, with the campaign, subject and sender as message
        // attributes.
        List<Message> messages = new ReceiveMessage(Signer.getSignerForRole(), false, sqs + "000000000000/CloudMail_EmailsToSend")
                .setMaxNumberOfMessages(10).call();
        assertEquals(1, messages.size());
        Message message = messages.get(0);
        assertEquals("ann@example.com\nbob@example.com", message.getBody().trim());
        assertEquals("Spring", message.getMessageAttributeStringData("campaign"));
        assertEquals("News", message.getMessageAttributeStringData("subject"));
        assertEquals("me@example.com", message.getMessageAttributeStringData("from"));
    }

    @Test
    void resultsPutInTheQueuesComeBack() throws Exception {
        Signer signer = Signer.getSignerForRole();
        // The test creates the result queues itself and sends one delivery and one click result,
        // carrying the attributes that CMGetResultInfo reads back.
        String delivery = new CreateQueue(signer, false, "CloudMail_ToClient_delivery").call();
        new SendMessage(signer, false, delivery, "delivery").setMessageAttribute("source", "me@example.com")
                .setMessageAttribute("destination", "ann@example.com").setMessageAttribute("messageId", "m-1")
                .setMessageAttribute("timestamp", 1765000000000L).setMessageAttribute("campaign", "Spring").call();
        String click = new CreateQueue(signer, false, "CloudMail_ToClient_click").call();
        new SendMessage(signer, false, click, "click").setMessageAttribute("email", "bob@example.com")
                .setMessageAttribute("timestamp", 1765000000000L).setMessageAttribute("campaign", "Spring")
                .setMessageAttribute("messageId", "m-2").setMessageAttribute("ipAddress", "192.0.2.7")
                .setMessageAttribute("browserInfo", "Test").setMessageAttribute("url", "http://example.com/offer").call();

        // CMNextResult answers 1 when it took a result and 0 when the queue was empty.
        // CMGetResultInfo reads attributes of the result taken last.
        assertEquals("1", call("CMNextResult(\"delivery\")"));
        assertEquals("ann@example.com", call("CMGetResultInfo(\"destination\")"));
        assertEquals("Spring", call("CMGetResultInfo(\"campaign\")"));
        assertEquals("0", call("CMNextResult(\"delivery\")"));
        // A second delivery sent after the empty poll checks that an empty answer does not stop
        // later polls of the same queue.
        new SendMessage(signer, false, delivery, "delivery").setMessageAttribute("source", "me@example.com")
                .setMessageAttribute("destination", "bob@example.com").setMessageAttribute("messageId", "m-3")
                .setMessageAttribute("timestamp", 1765000000000L).setMessageAttribute("campaign", "Spring").call();
        assertEquals("1", call("CMNextResult(\"delivery\")"), "asked again after an empty poll");
        assertEquals("bob@example.com", call("CMGetResultInfo(\"destination\")"));
        // The click queue is read separately from the delivery queue, and its url attribute comes
        // back unchanged.
        assertEquals("1", call("CMNextResult(\"click\")"));
        assertEquals("http://example.com/offer", call("CMGetResultInfo(\"url\")"));
    }

    @Test
    void blacklistedAddressIsStoredAndRemoved() throws Exception {
        // The address becomes an item of the EmailBlacklist domain with the campaign as an
        // attribute, which is read back directly from SimpleDB.
        assertEquals("", call("CMAddToBlacklist(\"spam@example.com\"; \"12/17/2026\"; \"Spring\")"));
        assertEquals("Spring", new GetAttributesRequest(Signer.getSignerForRole(), false, "EmailBlacklist", "spam@example.com", true)
                .call().orElseThrow().getFirst("campaign"));
        // After removal the item is gone, so the same read returns an empty Optional.
        assertEquals("", call("CMRemoveFromBlackList(\"spam@example.com\")"));
        assertTrue(new GetAttributesRequest(Signer.getSignerForRole(), false, "EmailBlacklist", "spam@example.com", true).call().isEmpty());
    }

    @Test
    void templatesAndResourcesAreUploadedAndDeleted() throws Exception {
        // Both unsubscribe templates go to the bucket; the second is later read back under
        // CloudMail/templates/unsubscribed.
        assertEquals("", call("CMSetUnsubscribeTemplates(\"<p>Sure?</p>\"; \"<p>Bye</p>\")"));
        File logo = File.createTempFile("logo", ".png");
        // A short byte file is stored in the container field Docs::Logo and uploaded under the
        // name logo. After download it is compared byte for byte.
        Files.write(logo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        host.execute("set Docs::Logo = file " + logo);
        String url = call("CMUploadResource(Docs::Logo; \"logo\")");
        // The returned URL ends in the plug-in's folder, the given name and the file's extension,
        // so the bucket URL is the part before /CloudMail/.
        assertTrue(url.endsWith("/CloudMail/logo.png"), url);
        assertArrayEquals(Files.readAllBytes(logo.toPath()), read(url));
        String bucket = url.substring(0, url.indexOf("/CloudMail/"));
        assertEquals("<p>Bye</p>", new String(read(bucket + "/CloudMail/templates/unsubscribed")));
        // Deleting by the same URL must make a later GET answer 404.
        assertEquals("", call("CMDeleteResource(\"" + url + "\")"));
        assertEquals(404, get(url));
    }

    @Test
    void adminFunctionsAnswer() {
        assertEquals("1.0", call("CMVersion()"));
        // Both calls answer empty text on success. The report reaches the receiver, whose newest
        // entry holds the description under problemReport.
        assertEquals("", call("CMSetErrorCapture(1)"));
        assertEquals("", call("CMReportProblem(\"me@example.com\"; \"Nothing arrives\")"));
        assertEquals("Nothing arrives", reports.getReports().get(reports.getReports().size() - 1).get("problemReport"));
    }

    @Test
    void newSecretForTheSameAccessKeyIsUsed() throws Exception {
        // Signer.getSignerForRole must pick up a changed secret for the same access key. finally
        // restores the old secret for the other tests.
        assertEquals("secret", Signer.getSignerForRole().getSecretKey());
        System.setProperty("AWS_SECRET_ACCESS_KEY", "corrected");
        try {
            assertEquals("corrected", Signer.getSignerForRole().getSecretKey());
        } finally {
            System.setProperty("AWS_SECRET_ACCESS_KEY", "secret");
        }
    }

    @Test
    void missingRecipientsOrSenderAreRefused() {
        // With no recipients the missing-recipients error comes first. Once one recipient is
        // added, an empty from address is refused. Recipients are cleared at the end so that other
        // tests start with none.
        call("CMClearRecipients()");
        assertEquals("ERROR", call("CMQueueMessage(\"<p>Hi</p>\"; \"Hi\"; \"News\"; \"me@example.com\"; \"Spring\")"));
        assertEquals("You must add one or more recipients before queueing a message.", call("CMLastError()"));
        call("CMAddRecipient(\"ann@example.com\")");
        assertEquals("ERROR", call("CMQueueMessage(\"<p>Hi</p>\"; \"Hi\"; \"News\"; \"\"; \"Spring\")"));
        assertEquals("You must specify a 'from' address", call("CMLastError()"));
        call("CMClearRecipients()");
    }

    /**
     * Signs a request to the URL with a fixed x-amz-date and fixed keys, so any difference in the
     * signature can only come from the URL.
     */
    static String signature(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("x-amz-date", "20261217T120000Z");
        return new Signer("AKIDSTANDIN", "secret").createV4Signature(connection, Region.usEast1, "sqs", Map.of(), null, false, null).signature;
    }

    @Test
    void signedHostCarriesAPortOtherThanTheDefault() throws Exception {
        // Ports 9324 and 9325 must sign differently. Port 80 on http counts as the default and
        // must sign the same as no port at all.
        assertNotEquals(signature("http://localhost:9324/q"), signature("http://localhost:9325/q"));
        assertEquals(signature("http://localhost/q"), signature("http://localhost:80/q"));
    }

    @Test
    void queueGetsEveryAttributeSetAndDebuggingStaysOff() throws Exception {
        // Checks that both the delay and the visibility timeout reach the created queue, as
        // ElasticMQ reports them back.
        String queue = new CreateQueue(Signer.getSignerForRole(), false, "CloudMail_Attributes").setDelaySeconds(5)
                .setVisibilityTimeoutSeconds(7).call();
        Map<String, String> attributes = new GetQueueAttributes(Signer.getSignerForRole(), false, queue).call();
        assertEquals("5", attributes.get("DelaySeconds"));
        assertEquals("7", attributes.get("VisibilityTimeout"));
        // Class.forName initialises the plug-in class, so any static setup runs here; debug mode
        // must still be off afterwards.
        Class.forName("com.nortetix.emailcampaign.CloudMailPlugin");
        assertFalse(AwsRequest.isDebugMode());
    }
}
