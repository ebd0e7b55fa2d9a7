package com.nortetix.beanshell;

import com.nortetix.fm.ClipboardType;
import com.nortetix.fm.FMClipUtils;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.fm.FMVersionInfo;
import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.FmScriptException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.xml.sax.SAXException;

/**
 * The main plugin object exposed via the symbol "fmpro" to plugin scripts.
 */
public class FMPro
{
    private BeanShellPlugin plugin;

    public FMPro(BeanShellPlugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * Get a field's value
     *
     * @param fileName the file name
     * @param fieldName the field name
     * @return an object of the appropriate data type
     * @throws FmCalculationException if there are problems getting the
     * field value
     */
    public Object getFieldValue(String fileName, String fieldName)
            throws FmCalculationException
    {
        // The name is looked up in the file named by fileName within the current plugin request's
        // context, so this only works while a plugin call is in progress.
        return plugin.getPluginBridge().getCurrentContext().getFieldValue(
                fileName, fieldName);
    }

    /**
     * Evaluate a FileMaker expression in the context of the current
     * plugin request.
     *
     * @param calc the expression to execute
     * @return the result of the expression as a String, or null if there
     * is no result
     * @throws FmCalculationException if the evaluation fails
     */
    public String evaluate(String calc) throws FmCalculationException
    {
        FMData fmData =  plugin.getPluginBridge().getCurrentContext().
                evaluateExpression(calc);

        // A null result from the evaluation becomes null here rather than an empty string.
        return fmData == null ? null : fmData.getStringData();
    }

    /**
     * Get an input stream for binary data
     *
     * @param containerFieldName the name of a container field to
     * retrieve
     * @return an input stream, ready for reading, or null if there is no
     * binary data
     * @throws FmCalculationException if the expression fails
     * @throws IOException if there is trouble reading the data
     */
    public InputStream getContainerStream(String containerFieldName) throws FmCalculationException, IOException
    {
        // The argument is evaluated as a FileMaker expression, so any calculation yielding a
        // container works, not just a bare field name.
        FMData fmData =  plugin.getPluginBridge().getCurrentContext().
                evaluateExpression(containerFieldName);

        // Null when the expression has no result or the result carries no binary part, so callers
        // must check before reading.
        return fmData == null || fmData.getFMBinary() == null ? null :
                fmData.getFMBinary().getBestInputStream();
    }

    /**
     * Get the FMType (runtime class) for a specific field or alias value.
     *
     * @param fieldName the field name
     * @return an FMType object
     * @throws FmCalculationException if the evaluation fails
     */
    public FMType getFMTypeByName(String fieldName) throws FmCalculationException
    {
        FMData fmData =  plugin.getPluginBridge().getCurrentContext().
                evaluateExpression(fieldName);

        // Null when the expression yields no result.
        return (FMType)(fmData == null ? null : fmData.getFMType());
    }

    /**
     * Get the file name of a container field - useful when attempting to
     * determine the proper mime-type.
     *
     * @param containerFieldName the container field name
     * @return the filename portion of the value of the container field
     * @throws FmCalculationException if there are problems getting the
     * field value
     */
    public String getContainerFileName(String containerFieldName) throws FmCalculationException
    {
        FMData fmData =  plugin.getPluginBridge().getCurrentContext().
                evaluateExpression(containerFieldName);

        // Same null rules as getContainerStream: no result or no binary part gives null, not an
        // empty name.
        return fmData == null || fmData.getFMBinary() == null ? null :
                fmData.getFMBinary().getFileName();
    }

    /**
     * Perform a FileMaker script.
     *
     * @param filename the name of the file containing the script to perform
     * @param scriptName the name of the script to perform
     * @throws FmCalculationException if a calc failure occurs during plugin
     * <->FileMaker communications
     * @throws FmScriptException if a script failure occurs
     */
    public void performScript(String filename,  String scriptName) throws FmCalculationException, FmScriptException
    {
        // Delegates with a null parameter, so the script runs without a script parameter.
        performScript(filename, scriptName, null);
    }

    /**
     * Perform a FileMaker script.
     *
     * @param filename the name of the file containing the script to perform
     * @param scriptName the name of the script to perform
     * @param parameter a script parameter to pass

     * @throws FmCalculationException if a calc failure occurs during plugin
     * <->FileMaker communications
     * @throws FmScriptException if a script failure occurs
     */
    public void performScript(String filename,  String scriptName, String parameter) throws FmCalculationException, FmScriptException
    {
        PluginContext currentContext = plugin.getPluginBridge().getCurrentContext();
        currentContext.triggerScript(new ScriptCall(filename, scriptName, parameter));
    }

    /**
     * Merge a template using the evaluation context for the current plugin call.
     *
     * @param template the template to merge
     * @return the merged string
     */
    public String merge(String template)
    {
        // The template is merged against the current request's context; the trailing null is
        // passed through as is.
        return PluginUtils.mergeString(plugin.getPluginBridge().getCurrentContext(), template, null);
    }

    /**
     * Create an FMBinary object from an InputStream, obtained, for instance,
     * using {@link #getContainerStream(String)}.  The filename is needed for
     * correct determination of mime type.
     *
     * @param bytes an InputStream (will be closed for you)
     * @param fileName the name of the file that the data came from (for mime
     * type determination)
     * @return an FMBinary object suitable for returning from a plugin
     * function
     * @throws java.io.IOException if there is trouble reading the data
     */
    public FMBinary getAsContainer(InputStream bytes, String fileName) throws IOException
    {
        // The stream is closed in every case, including when reading fails, so callers must not
        // reuse it afterwards.
        try
        {
            return FMBinary.fmBinaryForData(bytes, fileName);
        }
        finally
        {
            bytes.close();
        }
    }

    /**
     * Convert <code>file</code> to a FileMaker path.
     * <p />
     * Note that, on Windows, the volume is kept.  Thus
     * <pre>
     * convertPathToFileMaker("C:\\Program Files\\FileMaker\\")
     * </pre>
     * results in <code>/C:/Program Files/FileMaker/</code>.
     * @param file the file path (a plain old file path, like
     * <code>/Users/username/Desktop/cheese</code> or
     * <code>C:\Program Files\FileMaker\</code>)
     * @return the path to the file in FileMaker notation
     */
    public String convertPathToFileMaker(String file)
    {
        // For example, on Windows "C:\Program Files" becomes "/C:/Program Files"; see FMFileUtils
        // for the Mac rules.
        return FMFileUtils.convertToFileMaker(file);
    }

    /**
     * Resolve a FileMaker path to a java File object.
     *
     * @param file the FileMaker path to resolve
     * @return the File object
     */
    public File fileForFMPath(String file)
    {
        return PluginUtils.fileForFMPath(file);
    }
    
    /**
     * Get a frame that can be used as the parent of dialogs.
     * @return the shared root frame
     */
    public Frame filemakerWindow()
    {
        // This is the shared Swing root frame, not a real FileMaker window; in a headless
        // environment Swing throws HeadlessException here.
        return JOptionPane.getRootFrame();
    }

    /**
     * Execute a SQL SELECT statement and return the results.
     *
     * @param sql the SQL that returns rows and columns of data.
     * @return the results as a string, with commas as column delimiters
     * and newlines as row delimiters.
     * @throws FmCalculationException if the SQL statement fails
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String executeSql(String sql) throws FmCalculationException, InvalidLicenseException
    {
        // Comma-separated cells and newline-separated rows; any cell text containing a comma or
        // newline makes the output ambiguous.
        return executeSql(sql, ',', '\n');
    }

    /**
     * Execute a SQL SELECT statement and return the results.
     *
     * @param sql the SQL that returns rows and columns of data.
     * @param columnDelimiter the column delimiter to use (must be
     * exactly 1 character long)
     * @param rowDelimiter the row delimiter to use (must be exactly
     * 1 character long)
     * @return the results as a string
     * @throws FmCalculationException if the SQL statement fails
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String executeSql(String sql, String columnDelimiter, String rowDelimiter) throws FmCalculationException, InvalidLicenseException
    {
        // A null delimiter fails here with a NullPointerException before any license check or SQL
        // runs.
        if (columnDelimiter.length() != 1)
            throw new IllegalArgumentException("columnDelimiter must be exactly 1 character long");
        if (rowDelimiter.length() != 1)
            throw new IllegalArgumentException("rowDelimiter must be exactly 1 character long");

        return executeSql(sql, columnDelimiter.charAt(0), rowDelimiter.charAt(0));
    }


    /**
     * Execute a SQL statement and return the results.
     *
     * @param sql the SQL that returns rows and columns of data.
     * @param columnDelimiter the column delimiter to use
     * @param rowDelimiter the row delimiter to use
     * @return the results as a string
     * @throws FmCalculationException if the SQL statement fails
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException, InvalidLicenseException
    {
        // The license check comes first, so an unlicensed plugin never reaches FileMaker with the
        // query.
        plugin.excludeFreeLicense();

        PluginContext context = plugin.
                getPluginBridge().getCurrentContext();

        FMData data = context.executeSql(sql, columnDelimiter, rowDelimiter);

        return data.getStringData();
    }

    /**
     * Execute a SQL SELECT statement and return the results as a table.
     *
     * @param sql the SQL that returns rows and columns of data.
     * @return the results as an array of rows, each an array of cells
     * @throws FmCalculationException if the SQL statement fails
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String[][] executeSqlArray(String sql) throws FmCalculationException, InvalidLicenseException
    {
        // Cell text containing either of these characters is split at them.
        char colDelim = '\uFFFB', rowDelim = '\uFFFC';
        String rawResult = executeSql(sql, colDelim, rowDelim);

        // -1 marks that the first row has not been read yet; from then on it holds the first row's
        // cell count.
        int columnCount = -1;
        List<String[]> result = new LinkedList<String[]>();
        List<String> firstRowCells = new LinkedList<String>();
        String[] rowArray = null;

        // StringTokenizer never returns empty tokens, so blank rows are dropped rather than
        // returned as empty arrays.
        StringTokenizer st = new StringTokenizer(rawResult, "" + rowDelim);

        while (st.hasMoreTokens()) {
            String eachRow = st.nextToken();

            // Later rows are sized to the first row's column count.
            if (columnCount >= 0)
                rowArray = new String[columnCount];
            int n = 0;
            // Empty cells are kept, so every row has the same number of cells as the first.
            for (String s : eachRow.split("" + colDelim, -1)) {
                if (columnCount >= 0)
                    rowArray[n++] = s;
                else
                    firstRowCells.add(s);
            }

            // the first row determines the column count
            if (columnCount == -1) {
                columnCount = firstRowCells.size();
                // The first row is built from the list because its length is unknown until it has
                // been fully tokenized.
                rowArray = firstRowCells.toArray(new String[columnCount]);
                firstRowCells = null;  // for gc
            }

            result.add(rowArray);
        }

        // An empty result string yields a zero-length array, never null.
        return result.toArray(new String[result.size()][]);
    }

    /**
     * Return a clipboard format that may then be passed, along with clipboard
     * data, to {@link #setClipboardContents(String, String)}.
     *
     * @return a clipboard format
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String getBestFileMakerClipboardFormat() throws InvalidLicenseException
    {
        // Throws InvalidLicenseException before touching the clipboard when only a free license is
        // present.
        plugin.excludeFreeLicense();
        return plugin.getPluginBridge().getBestFileMakerClipboardFormat();
    }

    /**
     * Get clipboard contents for the specified clipboard format.
     *
     * @param format the format
     * @return the clipboard contents at that format, decoded as
     * a UTF-8 String, or null if there are none
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String getClipboardContents(String format) throws InvalidLicenseException
    {
        plugin.excludeFreeLicense();
        try {
            // A null result means the clipboard holds nothing in that format, and null is passed
            // back unchanged.
            byte[] clipBytes = plugin.getPluginBridge().getClipboardData(format, true);

            if (clipBytes == null)
                 return null;

            return new String(clipBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new RuntimeException(e);
        }
    }

    /**
     * Set clipboard data for the specified clipboard format, clearing any
     * existing clipboard contents.
     *
     * @param format the format
     * @param data the data
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public void setClipboardContents(String format, String data) throws InvalidLicenseException
    {
        // Clears the existing clipboard contents before writing.
        setClipboardContents(format, data, true);
    }

    /**
     * Set clipboard data for the specified clipboard format.
     *
     * @param format the clipboard format
     * @param data the data, as a string (written as UTF-8)
     * @param clearExisting whether to clear the existing clipboard contents
     * @see #getClipboardContents(String) 
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public void setClipboardContents(String format, String data, boolean clearExisting) throws InvalidLicenseException
    {
        plugin.excludeFreeLicense();
        try {
            // The data is always written as UTF-8, which matches how getClipboardContents decodes
            // it; a null data string throws NullPointerException.
            plugin.getPluginBridge().setClipboardData(format, data.getBytes("UTF-8"), true, clearExisting);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get clipboard formats in use on the clipboard.
     *
     * @return an array of formats
     * @throws InvalidLicenseException if the plugin lacks a legal license
     */
    public String[] getClipboardFormats() throws InvalidLicenseException
    {
        plugin.excludeFreeLicense();
        return plugin.getPluginBridge().getClipboardFormats();
    }

    /**
     * Put a FileMaker XML snippet on the clipboard, using the clipboard format
     * that matches the snippet's type on the current platform.  Existing
     * clipboard contents are cleared.
     *
     * @param xmlData the clipboard XML, with an fmxmlsnippet root element whose
     * first child element names the snippet type (Layout, Script, Step, ...)
     * @throws org.xml.sax.SAXException if the XML is invalid
     * @throws com.nortetix.fmkit.FmCalculationException if a calculation failure occurs
     * @throws com.nortetix.license.client.InvalidLicenseException if the user
     * isn't licensed to use this method
     */
    public void setFMClipboardContents(String xmlData) throws InvalidLicenseException, SAXException, FmCalculationException
    {
        // The snippet is parsed first, so malformed XML or an unknown snippet type fails before
        // FileMaker is asked anything.
        ClipboardType type = new FMClipUtils().getTypeForData(xmlData);
        String currentVersion = evaluate("Get(ApplicationVersion)");
        // The version is passed on, but getRuntimeFormat ignores it; the format depends only on
        // the platform.
        FMVersionInfo info = new FMVersionInfo(currentVersion);
        // The license check happens inside this call, after the parsing and evaluation above.
        setClipboardContents(type.getRuntimeFormat(info.getMajorVersion()), xmlData, true);
    }
}
