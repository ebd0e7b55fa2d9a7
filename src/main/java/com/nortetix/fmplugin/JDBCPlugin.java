/*
 * Exposes JDBC database access as host plugin functions. Each annotated method takes the host's
 * arguments, hands the work to one shared JdbcPluginModel, and wraps the answer as text, number,
 * timestamp or binary, or returns successValue() or null. The functions depend on state held in
 * that model: jdbcLoadDriver makes a driver class loadable, jdbcOpenDatabase opens a connection,
 * and jdbcPerformQuery sets up results that jdbcNextRow and the jdbcGet*Value readers then walk
 * through. Most functions also have a *Prototype method that returns the same parameter text as
 * their annotation.
 */
package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Time;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JDBCPlugin extends RegisterablePlugin {
    private static final Logger log = Logger.getLogger(JDBCPlugin.class.getName());
    /**
     * One model per plugin instance holds the connection and query state that every function call
     * below reads or changes; shutdown() forwards to it.
     */
    private JdbcPluginModel model = new JdbcPluginModel();
    
    private static final VersionInfo VERSION_INFO = new VersionInfo((byte)1, (byte)1, "1.7", "7/1/2008");

    @Override
    public QuadChar getShortId() {
        return new QuadChar("3JDB");
    }

    @Override
    public String getName() {
        return "360Works JDBC Plugin";
    }

    @Override
    public String getHelpText() {
        return "Connect directly to remote databases using JDBC calls";
    }

    @Override
    public VersionInfo getVersion() {
        return VERSION_INFO;
    }

    @Override
    public short getStoreNumber() {
        return 12;
    }

    // JDBC Plugin Functions
    public String jdbcXmlImportUrlPrototype() {
        return "";
    }

    @FMFunction(prototype = "")
    public FMType jdbcXmlImportUrl() {
        return new FMText(getContext(), model.getJdbcXmlImportUrl());
    }

    public String jdbcRegisterPrototype() {
        return "licenseKey ; registeredTo";
    }

    @FMFunction(prototype = "licenseKey ; registeredTo")
    public FMType jdbcRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        return defaultRegister(licenseKey, registeredTo);
    }

    public String jdbcLicenseInfoPrototype() {
        return "";
    }

    @FMFunction(prototype = "")
    public FMType jdbcLicenseInfo() {
        return defaultLicenseInfo();
    }

    public String jdbcVersionPrototype() {
        return "";
    }

    @FMFunction(prototype = "")
    public FMType jdbcVersion() {
        return defaultVersion();
    }

    @Override
    public void shutdown() {
        model.shutdown();
    }

    public String jdbcLoadDriverPrototype() {
        return "jdbcDriverClass {; location}";
    }

    @FMFunction(prototype = "jdbcDriverClass {; location}")
    public FMType jdbcLoadDriver(String driverName, FMData jdbcDriverJar) throws FeedbackException {
        // Class.forName(null) would throw NullPointerException, so a missing name is turned into a
        // readable FeedbackException first.
        if (driverName == null) {
            throw new FeedbackException("You must specify a driverName when calling jdbcLoadDriver, for example 'com.mysql.jdbc.Driver'.");
        }

        try {
            // If the class is already reachable, the call returns success at once and
            // jdbcDriverJar is ignored even when it was given.
            Class.forName(driverName);
            return successValue();
        } catch (ClassNotFoundException e) {
            // If the user specified a jdbcDriverJar, lets try to add it to the classloader.
            if (jdbcDriverJar != null) {
                FMBinaryInterface binary = jdbcDriverJar.getFMBinary(getContext());
                String errorMessage = "jdbcDriverJar must be a URL or container data.";
                URL url;

                // A binary with at least one stream type is treated as container data and copied
                // to a temp jar. Anything else is read as text and parsed as a URL such as
                // "file:/path/driver.jar". Both failures report the same message.
                if (binary != null && binary.getStreamTypes(getContext()).size() > 0) {
                    try {
                        url = urlForContainerData(binary);
                    } catch (IOException e1) {
                        throw new RuntimeException(errorMessage);
                    }
                } else {
                    try {
                        url = new URL(jdbcDriverJar.getStringData(getContext()));
                    } catch (MalformedURLException e1) {
                        throw new RuntimeException(errorMessage);
                    }
                }

                // The jar URL must be added to the model's classloader before registerDriver looks
                // the class up again; otherwise the lookup fails exactly as Class.forName did.
                model.addUrlToClassloader(url);

                // See if it actually worked.
                try {
                    // A ClassNotFoundException here means the supplied jar was added but does not
                    // hold the named class, so the message names both the jar and the driver.
                    model.registerDriver(driverName);
                    return successValue();
                } catch (ClassNotFoundException e1) {
                    throw new RuntimeException("jdbcDriverJar " +jdbcDriverJar.getStringData(getContext())+ " does not contain a JDBC driver class named " +driverName);
                }
            }

            // We have failed.
            throw new IllegalArgumentException("Could not locate JDBC driver named '" +driverName+ "'.  Verify that the driver is in your classpath, or specify a jdbcDriverJar parameter URL or container.");
        }
    }

    /**
     * Copies the container's FileData stream into a new temp file named jdbc*.jar and returns that
     * file's URL, which the classloader then reads. Each stream is closed in its own try, so a
     * failure closing the input still lets the output close.
     */
    private URL urlForContainerData(FMBinaryInterface fmBinary) throws IOException {
        InputStream is = null;
        FileOutputStream out = null;

        try {
            File tmp = File.createTempFile("jdbc", ".jar");
            // The file must outlive this method because the classloader reads from it later, so it
            // is only scheduled for deletion when the JVM exits.
            tmp.deleteOnExit();
            is = fmBinary.getStreamForType(QuadChar.FileData, getContext());
            out = new FileOutputStream(tmp);

            IOUtils.writeInputToOutput(is, out, 1024);

            return tmp.toURL();
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    public String jdbcOpenDatabasePrototype() {
        return "jdbcURL { ; username ; password ; autoCommit}";
    }

    @FMFunction(prototype = "jdbcURL { ; username ; password ; autoCommit}")
    public FMType jdbcOpenDatabase(String jdbcURL, String username, String password, Boolean autoCommit) throws SQLException {
        // An omitted autoCommit argument arrives as null and defaults to true.
        if (autoCommit == null) autoCommit = true;

        model.openDatabase(jdbcURL, username, password, autoCommit);
        return successValue();
    }

    public String jdbcCloseDatabasePrototype() {
        return "jdbcURL";
    }

    @FMFunction(prototype = "jdbcURL")
    public FMType jdbcCloseDatabase(String jdbcURL) throws SQLException {
        model.closeDatabase(jdbcURL);
        // Returns null instead of successValue(), unlike jdbcOpenDatabase.
        return null;
    }

    public String jdbcPerformQueryPrototype() {
        return "sql";
    }

    @FMFunction(prototype = "sql")
    public FMType jdbcPerformQuery(String sql) throws SQLException, IOException {
        // A model result of exactly 1 becomes successValue(). Any other value, for example 0 or 3,
        // is returned to the caller as that number.
        int result = model.performQuery(sql, getContext());
        if (result == 1) {
            return successValue();
        }

        return new FMNumber(new Integer(result));
    }

    @FMFunction(prototype = "")
    public FMType jdbcLastError() {
        return defaultLastError();
    }

    public String jdbcGetValuePrototype() {
        return "key";
    }

    @FMFunction(prototype = "key")
    public FMType jdbcGetValue(String key) throws SQLException, IOException {
        // Type code 0 lets _getValue pick the host type from the Java class the model returns.
        return _getValue(key, null, 0);
    }

    public String jdbcGetNumberValuePrototype() {
        return "key";
    }

    @FMFunction(prototype = "key")
    public FMType jdbcGetNumberValue(String key) throws SQLException, IOException {
        // Type code 2 forces a number: the model reads the value as a BigDecimal.
        return _getValue(key, null, 2);
    }

    public String jdbcGetTimestampValuePrototype() {
        return "key";
    }

    @FMFunction(prototype = "key")
    public FMType jdbcGetTimestampValue(String key) throws SQLException, IOException {
        // Type code 5 asks the model for a timestamp; _getValue then casts the value to
        // java.util.Date.
        return _getValue(key, null, 5);
    }

    public String jdbcGetContainerValuePrototype() {
        return "key ; filename";
    }

    @FMFunction(prototype = "key ; filename")
    public FMType jdbcGetContainerValue(String key, String filename) throws SQLException, IOException {
        // filename only matters when the value is a byte array, where it names the container.
        // Otherwise this behaves like jdbcGetValue.
        return _getValue(key, filename, 0);
    }

    // type codes: 0 = guess, 1 = text, 2 = number, 3 = date, 4 = time, 5 = timestamp, 6 = binary
    private FMType _getValue(String key, String filename, int type) throws SQLException, IOException {
        // A null value from the model, such as a SQL NULL, comes back as null before any type
        // handling.
        Object value = model.getValue(key, type);
        if (value == null) {
            return null;
        }

        // Byte arrays always become container data, whatever type code was requested. Without a
        // filename the container is named "BinaryData".
        if (value instanceof byte[]) {
            if (filename == null) filename = "BinaryData";
            return FMBinary.fmBinaryForData((byte[])value, filename, null, getContext());
        }

        if (type == 0) { // nothing passed in, so see if it's nice and clean to guess
            // String is matched by exact class, and any Number subclass, such as Integer or
            // BigDecimal, counts as a number. The three java.sql date classes are sibling
            // subclasses of java.util.Date, so the order of their checks does not matter.
            if (value.getClass() == String.class) {
                type = 1;
            } else if (value instanceof Number) {
                type = 2;
            } else if (value instanceof java.sql.Date) {
                type = 3;
            } else if (value instanceof java.sql.Time) {
                type = 4;
            } else if (value instanceof java.sql.Timestamp) {
                type = 5;
            } else {
                // An unrecognised class, for example Boolean, keeps code 0 and is returned as text
                // through String.valueOf, so Boolean.TRUE becomes "true".
                log.log(Level.WARNING, "Unknown java type '" +value.getClass().getName()+ "' " +value+ " returned from getObject, returning as text");
            }
        }

        switch (type) {
            case 0: // used when no type was passed in and none could be guessed
            case 1:
                // Codes 0 and 1 share this branch, so any guess that failed still yields text
                // instead of an error.
                return new FMText(getContext(), String.valueOf(value));
            case 2:
                // With an explicit code the value is cast without a check. For codes 2 to 5 the
                // model must therefore return a Number or a java.util.Date, or a
                // ClassCastException follows.
                return new FMNumber((Number)value);
            case 5:
                return new FMTimestamp((java.util.Date)value);
            case 4:
                Time time = (Time) value;
                // java.sql.Time extends java.util.Date, so a time of day is also passed to
                // FMTimestamp.
                return new FMTimestamp(time);
            case 3:
                return new FMTimestamp((java.util.Date)value);
            case 6:
                // Code 6 values that are not byte arrays are left to FMType.bestTypeForJavaObject
                // to map.
                return FMType.bestTypeForJavaObject(getContext(), value);
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    @FMFunction(prototype = "")
    public FMType jdbcNextRow() throws SQLException {
        // true means the model moved to another row and gives success. false means there were no
        // more rows and gives null, which callers can use to end a loop.
        boolean result = model.nextRow();
        if (result) return successValue();
        return null;
    }

    public String jdbcTableNamesPrototype() {
        return "";
    }

    @FMFunction(prototype = "")
    public FMType jdbcTableNames() throws SQLException {
        // The model builds the whole list of table names as one string, and it is returned as a
        // single text value.
        return new FMText(getContext(), model.getTableNames());
    }

    public String jdbcFieldNamesPrototype() {
        return "table";
    }

    @FMFunction(prototype = "table")
    public FMType jdbcFieldNames(String table) throws SQLException {
        return new FMText(getContext(), model.getFieldNames(table));
    }

    public String jdbcGeneratedKeyPrototype() {
        return "columnName";
    }

    @FMFunction(prototype = "columnName")
    public FMType jdbcGeneratedKey(String columnName) throws SQLException, FeedbackException {
        // Looks up a key generated by the last insert by its column name. A null means there is no
        // such key.
        Object value = model.getAutoInsertedKeyWithName(columnName);
        if (value == null) {
            return null;
        }

        // Keys of any type are returned as text via toString, so a numeric key 42 becomes "42".
        return new FMText(getContext(), value.toString());
    }

    public String jdbcSetAutoCommitPrototype() {
        return "autoCommitEnabled";
    }

    @FMFunction(prototype = "autoCommitEnabled")
    public FMType jdbcSetAutoCommit(boolean autoCommitEnabled) throws SQLException {
        // The flag is applied through the model. Success is returned unless the model throws
        // SQLException.
        model.setAutoCommit(autoCommitEnabled);
        return successValue();
    }
}
