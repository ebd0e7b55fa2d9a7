/*
 * Gives scripts one object for working with the host FileMaker session through a PluginContext:
 * evaluating calculations, reading fields and container data, running scripts, merging templates,
 * running SQL and reading or writing the clipboard. The constructor stores only the plug-in.
 * setPluginContext must be called before any other method that uses the context, or those calls
 * throw NullPointerException. Most methods pass their arguments straight to the context, and the
 * overloads add checks or default values. Each container getter evaluates its expression, then
 * reads the binary from the result.
 */
package com.nortetix.beanshell;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.FmScriptException;
import com.nortetix.fmkit.InvalidClipboardException;
import com.nortetix.fmkit.PluginBridge2;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class FMPro
{
    /**
     * Used as the owner of triggered scripts and as the source of the frame returned by getFrame.
     */
    private final BeanShellPlugin plugin;
    /**
     * Not final: setPluginContext can replace it, and every later call uses the new context.
     */
    private PluginContext pluginContext;

    public FMPro(BeanShellPlugin plugin)
    {
        this.plugin = plugin;
    }

    public Object getFieldValue(String fileName, String fieldName) throws FmCalculationException
    {
        return pluginContext.getFieldValue(fileName, fieldName);
    }

    public String evaluate(String calc) throws FmCalculationException
    {
        FMData fmData = pluginContext.evaluateExpression(calc);
        // A null evaluation result gives null rather than an exception.
        return fmData == null ? null : fmData.getStringData(pluginContext, false);
    }

    public InputStream getContainerStream(String containerFieldName) throws FmCalculationException
    {
        FMData fmData = pluginContext.evaluateExpression(containerFieldName);

        // Returns null when the expression gives no data or the data holds no binary. getFMBinary
        // is called twice, once to check and once to read.
        return fmData != null && fmData.getFMBinary(pluginContext) != null ? fmData.getFMBinary(pluginContext).getBestInputStream(pluginContext) : null;
    }

    public String getStreamTypes(String containerFieldName) throws FmCalculationException
    {
        FMData fmData = pluginContext.evaluateExpression(containerFieldName);

        // The stream types are returned as their toString text, not as a collection.
        return fmData != null && fmData.getFMBinary(pluginContext) != null ? fmData.getFMBinary(pluginContext).getStreamTypes(pluginContext).toString() : null;
    }

    public InputStream getContainerStream(String containerFieldName, String streamType) throws FmCalculationException
    {
        FMData fmData = pluginContext.evaluateExpression(containerFieldName);

        // streamType is wrapped in a QuadChar before the lookup. The result is null under the same
        // conditions as the one-argument overload.
        return fmData != null && fmData.getFMBinary(pluginContext) != null ? fmData.getFMBinary(pluginContext).getStreamForType(new QuadChar(streamType), pluginContext) : null;
    }

    public FMType getFMTypeByName(String fieldName) throws FmCalculationException
    {
        FMData fmData = pluginContext.evaluateExpression(fieldName);
        return fmData == null ? null : fmData.getFMType(pluginContext);
    }

    public String getContainerFileName(String containerFieldName) throws FmCalculationException
    {
        FMData fmData = pluginContext.evaluateExpression(containerFieldName);
        return fmData != null && fmData.getFMBinary(pluginContext) != null ? fmData.getFMBinary(pluginContext).getFileName(pluginContext) : null;
    }

    public void performScript(String filename, String scriptName) throws FmScriptException
    {
        // Delegates with null parameters.
        performScript(filename, scriptName, null);
    }

    public void performScript(String filename, String scriptName, String parameters) throws FmScriptException
    {
        // The plug-in is passed with the call.
        pluginContext.triggerScript(new ScriptCall(filename, scriptName, parameters), plugin);
    }

    public String merge(String template)
    {
        return PluginUtils.mergeString(pluginContext, template, null, false);
    }

    public FMBinary getAsContainer(InputStream bytes, String filename) throws IOException
    {
        // The stream is closed in the finally block, even when conversion throws, so the caller
        // must not use it afterwards.
        try
        {
            return FMBinary.fmBinaryForData(bytes, filename, pluginContext);
        }
        finally
        {
            bytes.close();
        }

    }

    public FMBinary getAsImage(BufferedImage image, String filename) throws IOException
    {
        return FMBinary.fmBinaryForImage(image, filename, pluginContext);
    }

    public String convertPathToFileMaker(String file)
    {
        return FMFileUtils.convertToFileMaker(file);
    }

    public File fileForFMPath(String file)
    {
        return PluginUtils.fileForFMPath(file);
    }

    public String executeSql(String sql) throws FmCalculationException, InvalidLicenseException
    {
        // Uses a comma between columns and a newline between rows. Java picks the non-varargs char
        // overload here, so this goes to executeSql(String, char, char), not to the varargs form.
        return executeSql(sql, ',', '\n');
    }

    public String executeSql(String sql, String columnDelimiter, String rowDelimiter) throws FmCalculationException, InvalidLicenseException
    {
        // Each delimiter must be exactly one character: "" or ",;" throws
        // IllegalArgumentException, and a null delimiter throws NullPointerException before the
        // SQL runs.
        if (columnDelimiter.length() != 1)
            throw new IllegalArgumentException("columnDelimiter must be exactly 1 character long");
        if (rowDelimiter.length() != 1)
            throw new IllegalArgumentException("rowDelimiter must be exactly 1 character long");

        return executeSql(sql, columnDelimiter.charAt(0), rowDelimiter.charAt(0));
    }

    public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException, InvalidLicenseException
    {
        return pluginContext.executeSql(sql, columnDelimiter, rowDelimiter);
    }

    public String executeSql(String sql, String columnDelimiter, String rowDelimiter, String... args) throws
            InvalidLicenseException, FmCalculationException
    {
        // Same one-character checks as the three-argument String overload, before args are passed
        // on.
        if (columnDelimiter.length() != 1)
            throw new IllegalArgumentException("columnDelimiter must be exactly 1 character long");
        if (rowDelimiter.length() != 1)
            throw new IllegalArgumentException("rowDelimiter must be exactly 1 character long");

        return executeSql(sql, columnDelimiter.charAt(0), rowDelimiter.charAt(0), args);
    }

    public String executeSql(String sql, char columnDelimiter, char rowDelimiter, String... args) throws
            InvalidLicenseException, FmCalculationException
    {
        // Evaluates Get ( FileName ) on every call and passes the current file name, the
        // delimiters and args to executeSql13. Unlike the three-argument char overload, this form
        // uses executeSql.
        return pluginContext.executeSql13(sql
                , pluginContext.evaluateExpression("Get ( FileName )").getStringData(pluginContext)
                , columnDelimiter,
                rowDelimiter,
                args
        );
    }

    public String[][] executeSqlArray(String sql) throws FmCalculationException, InvalidLicenseException
    {
        // Unusual characters are used as delimiters, and the split below uses the same two
        // characters.
        char colDelim = '\uFFFB';
        char rowDelim = '\uFFFC';
        String rawResult = executeSql(sql, colDelim, rowDelim);
        // String.split drops trailing empty strings, so a row whose last columns are empty gives a
        // shorter array. An empty result gives one row holding a single empty string.
        String[] rowSplit = rawResult.split("" + rowDelim);
        int rowCount = rowSplit.length;
        List<String[]> result = new LinkedList<>();
        for (String s : rowSplit)
            result.add(s.split("" + colDelim));

        // Rows can differ in length, so the result is a jagged array.
        return result.toArray(new String[result.size()][]);
    }

    public String getFileMakerClipboard() throws InvalidLicenseException
    {
        // The format may be null, and getClipboardContents accepts a null format.
        String format = pluginContext.getBestFileMakerClipboardFormat();
        return getClipboardContents(format);
    }

    public void setFileMakerClipboard(String xmlData) throws InvalidLicenseException, InvalidClipboardException
    {
        // The clipboard type is detected from the XML text itself, then mapped to the format
        // string FileMaker expects.
        PluginContext.ClipboardType type = pluginContext.getClipboardType(xmlData);

        String fmFormat = pluginContext.getClipboardFormatString(type);
        // Encodes as UTF-8 and clears the existing clipboard contents first.
        setClipboardContents(fmFormat, xmlData.getBytes(StandardCharsets.UTF_8), true);
    }

    public @Nullable
    String getBestFileMakerClipboardFormat() throws InvalidLicenseException
    {
        return pluginContext.getBestFileMakerClipboardFormat();
    }

    public String getClipboardContents(@Nullable String format) throws InvalidLicenseException
    {
        byte[] data = pluginContext.getClipboardData(format, true);
        // Decodes as UTF-8. Returns null when no data is present for the format.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public void setClipboardContents(String format, byte[] data)
    {
        setClipboardContents(format, data, true);
    }

    public void setClipboardContents(String format, String data)
    {
        // String.getBytes() here uses the platform default charset, while getClipboardContents
        // decodes with UTF-8.
        setClipboardContents(format, data.getBytes());
    }

    public void setClipboardContents(String format, byte[] data, boolean clearExisting)
    {
        // The third argument is always true. Only the clear flag varies.
        pluginContext.setClipboardData(format, data, true, clearExisting);
    }

    public String[] getClipboardFormats() throws InvalidLicenseException
    {
        return pluginContext.getClipboardFormats();
    }

    public void setPluginContext(PluginContext pluginContext)
    {
        this.pluginContext = pluginContext;
    }

    public void showGuiDialog()
    {
        // Asks the host through the showFauxWindow callback code, with no arguments.
        pluginContext.callback(CodeToParent.showFauxWindow, null, null);
    }

    /** Brings the plug-in's dialogs in front of FileMaker's windows. */
    public void bringPluginDialogToFront() throws javax.script.ScriptException
    {
        PluginBridge2.switchVisibility(true);
    }

    public Window getFrame()
    {
        return plugin.getFrame();
    }
}
