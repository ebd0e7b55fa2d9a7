package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.fmplugin.jdbc.InputStreamBlob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FileMakerHost;
import stubs.HostCalls;

/**
 * Each job of the JDBC plug-in, called through the FileMaker stand-in, against the MariaDB server
 * that .ci/run starts (database fmkit, user fmkit, password fmkit).
 */
class JDBCPluginDatabaseTest {
    static final String URL = "\"jdbc:mariadb://127.0.0.1:3306/fmkit\"; \"fmkit\"; \"fmkit\"";
    static final String DRIVER_JAR = new File("target/drivers/mariadb-java-client.jar").getAbsolutePath();
    static File log;
    static FileMakerHost host;

    static String call(String line) {
        return HostCalls.call(host, line);
    }

    /** Opens the database and makes table t with two rows of its own. */
    static void table(String columns, String... inserts) {
        assertEquals("1", call("jdbcOpenDatabase(" + URL + ")"));
        call("jdbcPerformQuery(\"drop table if exists t\")");
        call("jdbcPerformQuery(\"create table t (id int auto_increment primary key, " + columns + ")\")");
        for (String insert : inserts) assertEquals("1", call("jdbcPerformQuery(\"insert into t " + insert + "\")"));
    }

    @BeforeAll
    static void start() throws Exception {
        log = File.createTempFile("jdbcplugin", ".log");
        host = new FileMakerHost("-log", log.getPath(), JDBCPluginProcessTest.PLUGIN_JAR);
        assertEquals("1", call("jdbcLoadDriver(\"org.mariadb.jdbc.Driver\"; \"file:" + DRIVER_JAR + "\")"), "driver at a URL");
    }

    @AfterAll
    static void stop() {
        host.execute("quit");
    }

    @Test
    void loadsDriversFromClassPathAndContainer() throws Exception {
        assertEquals("1", call("jdbcLoadDriver(\"org.h2.Driver\")"));
        assertEquals("ERROR", call("jdbcLoadDriver(\"no.such.Driver\")"));
        FileMakerHost other = new FileMakerHost(JDBCPluginProcessTest.PLUGIN_JAR);
        try {
            File picture = File.createTempFile("picture", ".png");
            Files.write(picture.toPath(), new byte[] {1, 2, 3});
            other.execute("set Docs::Pic = file " + picture);
            assertEquals("= ERROR\n", other.execute("jdbcLoadDriver(\"org.mariadb.jdbc.Driver\"; Docs::Pic)"), "a container without a file");
            assertTrue(other.execute("jdbcLastError()").contains("does not contain a JDBC driver class named org.mariadb.jdbc.Driver"));
            other.execute("set Drivers::Jar = file " + DRIVER_JAR);
            assertEquals("= 1\n", other.execute("jdbcLoadDriver(\"org.mariadb.jdbc.Driver\"; Drivers::Jar)"));
            assertEquals("= 1\n", other.execute("jdbcOpenDatabase(" + URL + ")"));
        } finally {
            other.execute("quit");
        }
    }

    @Test
    void opensSwitchesAndClosesConnections() {
        table("name varchar(20)", "(name) values ('maria')");
        assertEquals("1", call("jdbcOpenDatabase(\"jdbc:h2:mem:other\")"));
        assertEquals("1", call("jdbcPerformQuery(\"select 'h2' as db\")"));
        assertEquals("h2", call("jdbcGetValue(\"db\")"));
        assertEquals("1", call("jdbcOpenDatabase(" + URL + ")"), "the same URL switches back to its connection");
        assertEquals("1", call("jdbcPerformQuery(\"select name from t\")"));
        assertEquals("maria", call("jdbcGetValue(\"name\")"));
        call("jdbcCloseDatabase(\"jdbc:mariadb://127.0.0.1:3306/fmkit\")");
        assertEquals("ERROR", call("jdbcPerformQuery(\"select 1\")"));
        assertTrue(call("jdbcLastError()").contains("You must call jdbcOpenDatabase"), "a closed connection is no longer active");
    }

    @Test
    void mergesFileMakerValuesAsParameters() {
        table("name varchar(40), age int");
        host.execute("set P::Name = \"Ann O'Neil; \\\"A\\\"\"");
        host.execute("set P::Age = 41");
        assertEquals("1", call("jdbcPerformQuery(\"insert into t (name, age) values (<<P::Name>>, <<P::Age>>)\")"));
        assertEquals("1", call("jdbcPerformQuery(\"select name, age from t where age = <<P::Age>> and name <> '<<'\")"));
        assertEquals("Ann O'Neil; \"A\"", call("jdbcGetValue(\"name\")"));
        assertEquals("41", call("jdbcGetValue(\"age\")"));
        assertEquals("1", call("jdbcPerformQuery(\"select '<<P' as open\")"));
        assertEquals("<<P", call("jdbcGetValue(\"open\")"), "an unclosed << is plain text");
        assertEquals("ERROR", call("jdbcPerformQuery(\"select <<1+1>>\")"));
        assertTrue(call("jdbcLastError()").contains("FileMaker could not evaluate <<1+1>>: error 1200"));
    }

    @Test
    void readsTheRowsOfAResult() {
        table("name varchar(20), num varchar(10), born timestamp null",
                "(name, num, born) values ('Ann', '42', '2020-05-04 10:11:12')", "(name, num) values ('Bob', '7')");
        assertEquals("1", call("jdbcPerformQuery(\"select name, num, born from t order by id\")"));
        assertEquals("Ann", call("jdbcGetValue(\"name\")"));
        assertEquals("42", call("jdbcGetNumberValue(\"num\")"), "a number read from a text column");
        assertEquals("5/4/2020 10:11:12 AM", call("jdbcGetTimestampValue(\"3\")"));
        assertEquals("1", call("jdbcNextRow()"));
        assertEquals("7", call("jdbcGetNumberValue(\"2\")"));
        assertEquals("", call("jdbcNextRow()"));
        assertEquals("ERROR", call("jdbcGetValue(\"nosuchcolumn\")"));
        assertTrue(call("jdbcLastError()").contains("nosuchcolumn"));
    }

    @Test
    void writesAndReadsContainers() throws Exception {
        table("photo blob");
        File file = File.createTempFile("photo", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "binary \u0000 data".getBytes(StandardCharsets.UTF_8));
        host.execute("set Docs::File = file " + file);
        assertEquals("1", call("jdbcPerformQuery(\"insert into t (photo) values (<<Docs::File>>)\")"));
        assertEquals("1", call("jdbcPerformQuery(\"select photo from t\")"));
        assertEquals("container \"copy.bin\": FNAM 13 bytes, FILE 13 bytes, total 26 bytes", call("jdbcGetContainerValue(\"photo\"; \"copy.bin\")"));
    }

    @Test
    void listsTablesAndFields() {
        table("name varchar(20), age int");
        assertTrue(call("jdbcTableNames()").contains("\nt\n") || call("jdbcTableNames()").endsWith("\nt"));
        assertEquals("id\nname\nage", call("jdbcFieldNames(\"t\")"));
    }

    @Test
    void givesTheGeneratedKey() {
        table("name varchar(20)", "(name) values ('a')", "(name) values ('b')");
        assertEquals("2", call("jdbcGeneratedKey(\"insert_id\")"));
    }

    @Test
    void rollsBackWithAutoCommitOff() {
        table("name varchar(20)", "(name) values ('a')", "(name) values ('b')");
        assertEquals("1", call("jdbcSetAutoCommit(0)"));
        assertEquals("1", call("jdbcPerformQuery(\"begin\")"));
        assertEquals("2", call("jdbcPerformQuery(\"delete from t\")"));
        assertEquals("1", call("jdbcPerformQuery(\"rollback\")"));
        assertEquals("1", call("jdbcSetAutoCommit(1)"));
        assertEquals("1", call("jdbcPerformQuery(\"select count(*) as n from t\")"));
        assertEquals("2", call("jdbcGetNumberValue(\"n\")"));
    }

    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesTheResultAsFileMakerXml() throws Exception {
        table("name varchar(20), score decimal(5,2), ok boolean", "(name, score, ok) values ('Ann', 12.5, true)", "(name, score, ok) values ('Bob & Co', 7.25, false)");
        assertEquals("1", call("jdbcPerformQuery(\"select name, score, ok from t order by id\")"));
        String xml = fetch(call("jdbcXmlImportUrl()"));
        assertTrue(xml.contains("<FIELD EMPTYOK=\"YES\" MAXREPEAT=\"1\" NAME=\"score\" TYPE=\"NUMBER\"/>"), xml);
        assertTrue(xml.contains("<FIELD EMPTYOK=\"YES\" MAXREPEAT=\"1\" NAME=\"ok\" TYPE=\"NUMBER\"/>"), xml);
        assertTrue(xml.contains("<ROW MODID=\"0\" RECORDID=\"1\"><COL><DATA>Ann</DATA></COL><COL><DATA>12.50</DATA></COL>"), xml);
        assertTrue(xml.contains("<DATA>Bob &amp; Co</DATA>"), xml);

        Matcher port = Pattern.compile("(http://localhost:\\d+/)").matcher(call("jdbcXmlImportUrl()"));
        assertTrue(port.find());
        String refused = fetch(port.group(1) + "wrongid");
        assertTrue(refused.contains("<ERRORCODE>802</ERRORCODE>"), refused);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("use the jdbcXmlImportUrl function"));

        assertEquals("1", call("jdbcPerformQuery(\"select name from t order by id\")"));
        URL url = new URL(call("jdbcXmlImportUrl()"));
        try (Socket socket = new Socket("localhost", url.getPort())) {
            socket.getOutputStream().write(("GET " + url.getPath() + " HTTP/1.0\r\n").getBytes(StandardCharsets.US_ASCII));
            socket.shutdownOutput();
            String cutShort = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(cutShort.contains("<DATA>Ann</DATA>"), "headers without their blank line: " + cutShort);
        }
    }

    @Test
    void blobReadPastItsEndGivesTheBytesThereAre() throws Exception {
        assertArrayEquals(new byte[] {1, 2, 3}, new InputStreamBlob(new ByteArrayInputStream(new byte[] {1, 2, 3}), 5).getBytes(1, 5));
    }
}
