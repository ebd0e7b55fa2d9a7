package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.fmkit.types.InputStreamInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.FieldPosition;
import java.text.Format;
import java.util.Properties;

/**
 * Helpers shared by plug-ins.
 */
public class PluginUtils {
    /** The resource beside this class whose entries become system properties. */
    public static final String FMKIT_PROPERTIES = "fmkit.properties";

    /**
     * Fills the FileMaker expressions in the template, written in FileMaker's merge notation
     * {@code <<expression>>}: each is evaluated by FileMaker and, with a format, handed to it as
     * FMData (a PreparedStatementFormatter writes "?" and keeps the value); without one its text is
     * put in. An expression FileMaker can't evaluate throws an IllegalArgumentException.
     */
    public static String mergeString(PluginContext context, String template, Format format) {
        return mergeString(context, template, format, false);
    }

    /**
     * As {@link #mergeString(PluginContext, String, Format)}; with convertLineBreaks, the line
     * breaks of values put in as text become LF.
     */
    public static String mergeString(PluginContext context, String template, Format format, boolean convertLineBreaks) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        for (int start = template.indexOf("<<"); start >= 0; start = template.indexOf("<<", from)) {
            int end = template.indexOf(">>", start + 2);
            if (end < 0) break;
            result.append(template, from, start);
            String expression = template.substring(start + 2, end);
            FMData value;
            try {
                value = context.evaluateExpression(expression);
            } catch (FmCalculationException e) {
                throw new IllegalArgumentException("FileMaker could not evaluate <<" + expression + ">>: error " + e.getErrorCode(), e);
            }
            if (format == null) {
                result.append(value.getStringData(context, convertLineBreaks));
            } else {
                StringBuffer formatted = new StringBuffer();
                format.format(value, formatted, new FieldPosition(0));
                result.append(formatted);
            }
            from = end + 2;
        }
        return result.append(template.substring(from)).toString();
    }

    /** The setting that names the bug-report server to which problem reports are posted. */
    public static final String BUG_REPORT_URL_PROPERTY = "com.nortetix.bugreport.url";

    /** The bug-report server's address: the setting, else the company's server. */
    public static String getBugReportUrl() {
        return System.getProperty(BUG_REPORT_URL_PROPERTY, "https://bugreports.example/BugReporter/Plugin");
    }

    /** Java separates lines with LF: FileMaker's CR (and CR LF) become LF. */
    public static String convertLineBreaksFromFilemaker(String s) {
        return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** true for "true", "yes" and numbers other than 0 (any case); false for anything else and null. */
    public static boolean booleanForString(String s) {
        if (s == null) return false;
        String value = s.trim().toLowerCase();
        if (value.equals("true") || value.equals("yes")) return true;
        try {
            return Double.parseDouble(value) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads "key=value" texts into a map whose keys match regardless of case; a key given twice
     * keeps its last value.
     *
     * @param ignoreOthers true to pass over texts without "="; false to refuse them
     */
    public static CaseInsensitiveMap<String> convertKeyValuesToCaseInsensitiveMap(String[] keyValues, boolean ignoreOthers) {
        CaseInsensitiveMap<String> result = new CaseInsensitiveMap<>();
        for (String keyValue : keyValues) {
            int eq = keyValue == null ? -1 : keyValue.indexOf('=');
            if (eq > 0) {
                result.put(keyValue.substring(0, eq).trim(), keyValue.substring(eq + 1));
            } else if (!ignoreOthers) {
                throw new IllegalArgumentException("Not a key=value pair: " + keyValue);
            }
        }
        return result;
    }

    /** FileMaker separates lines with CR: CR LF and LF become CR. */
    public static String convertLineBreaksToFileMaker(String s) {
        return s == null ? null : s.replace("\r\n", "\r").replace('\n', '\r');
    }

    /**
     * Opens the URL. The name is the last part of its path (or "Untitled"), the length and
     * type as the server states them, the type otherwise guessed from the name.
     */
    public static InputStreamInfo getInputStreamInfoForUrl(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        InputStream stream = connection.getInputStream();
        String path = url.getPath();
        String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        if (name.isEmpty()) name = "Untitled";
        String contentType = connection.getContentType();
        if (contentType == null || contentType.startsWith("content/unknown")) {
            contentType = URLConnection.guessContentTypeFromName(name);
        }
        return new InputStreamInfo(stream, name, connection.getContentLengthLong(), contentType);
    }

    /**
     * The data of a container, or of the file whose path the value holds, with its name, length
     * and type.
     */
    public static InputStreamInfo getInputStreamInfo(FMData data, PluginContext context) {
        try {
            return (InputStreamInfo) FMType.converterForClass(InputStreamInfo.class).convertData(data, InputStreamInfo.class, context);
        } catch (FMType.UnsupportedTypeConversionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns a FileMaker path ("filemac:/Disk/dir/f", "filewin:/C:/dir/f", "file:/home/f", ...;
     * only the first line of a reference counts) into a file of this computer.
     */
    public static File fileForFMPath(String fmPath) {
        String path = fmPath.split("[\r\n]")[0].replaceFirst("^(file|image|movie)(mac|win|linux)?:", "");
        if (Platform.isWin()) {
            if (path.matches("^/[A-Za-z]:.*")) path = path.substring(1);
        } else if (Platform.isMac() && path.startsWith("/")) {
            String bootVolume = "/" + FMFileUtils.getBootVolumeName();
            path = path.startsWith(bootVolume + "/") ? path.substring(bootVolume.length()) : "/Volumes" + path;
        }
        return new File(path);
    }

    /**
     * Makes each entry of fmkit.properties a system property, unless that property is already
     * set (so a -D setting wins). Without the resource nothing changes.
     */
    public static void loadFmkitProperties() throws IOException {
        URL resource = PluginUtils.class.getResource(FMKIT_PROPERTIES);
        if (resource == null) return;
        Properties properties = new Properties();
        try (InputStream in = resource.openStream()) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            if (System.getProperty(name) == null) System.setProperty(name, properties.getProperty(name));
        }
    }
}
