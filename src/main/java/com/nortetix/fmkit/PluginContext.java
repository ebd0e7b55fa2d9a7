package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMDataVect;
import com.nortetix.fmkit.types.FMRowVect;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Per-call context that routes every request to the parent process through the bridge's pipe,
 * tagged with parentThreadId. It also records which thread counts as the FileMaker thread.
 */
@SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
public class PluginContext {

	private static final Logger log = Logger.getLogger(PluginContext.class.getName());
	private final boolean unsafeCalls;

	private final PluginBridge2 theBridge;
	private final Thread filemakerThread;
	private final PluginFunction whichFunction;
	private final long parentThreadId;
	private final long sessionId;
	private final long fileId;
	private final boolean isScriptStep;

	private FMType _functionResult;

	PluginContext(PluginBridge2 theBridge, boolean unsafeCalls, Thread filemakerThread, long parentThreadId,
	                     long sessionId, long fileId, PluginFunction whichFunction, boolean isScriptStep) {
		this.theBridge = theBridge;
		this.unsafeCalls = unsafeCalls;
		this.filemakerThread = filemakerThread;
		this.parentThreadId = parentThreadId;
		this.whichFunction = whichFunction;
		this.sessionId = sessionId;
		this.fileId = fileId;
		this.isScriptStep = isScriptStep;
	}

	public short getFileMakerAPIVersion() {
		return theBridge.getApiVersion();
	}

	public boolean isUnsafeCalls() {return unsafeCalls;}

	public Thread getFilemakerThread() {
		return filemakerThread;
	}

	public long getParentThreadId() {
		return parentThreadId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public long getFileId() {
		return fileId;
	}

	public boolean isScriptStep() {return isScriptStep;}

	PluginFunction getWhichFunction() {
		return whichFunction;
	}

	// Every callback carries parentThreadId, so the request goes to the thread that created this
	// context, whichever thread calls it.
	public <E> E callback(CodeToParent codeToParent, PipeMessageSource messageToParent, PipeMessageReader<E> receiver) {
		return theBridge.getPipe().callback(codeToParent, parentThreadId, messageToParent, receiver);
	}

	/**
	 * Runs a specified FileMaker script.  When called from a thread other than the FileMaker thread, the script
	 * trigger is queued to run on the FileMaker main thread.
	 *
	 * @param script      The script call, giving the filename, script name, script control and parameter.
	 *                    An exception raised while triggering is also stored on it.
	 * @param whichPlugin The plugin that owns the script being triggered; used when queueing the trigger
	 *                    from a non-FileMaker thread.
	 * @throws FmScriptException if an error occurs.  Only thrown if executed on FileMaker thread
	 */
	public void triggerScript(ScriptCall script, Plugin whichPlugin)  throws FmScriptException {
		// The exception is stored on the ScriptCall before it is rethrown, so a holder of the
		// ScriptCall can inspect it. A failure inside a queued trigger is only logged and never
		// reaches the ScriptCall.
		try {
			triggerScript(script.getFilename(), script.getScriptName(), script.getScriptControl(), script.getParams(), whichPlugin);
		}
		catch (FmScriptException e) {
			script.setExecutionException(e);
			throw e;
		}
	}

	private void triggerScript(final String filename, final String scriptname, final int currentScriptSettings, final String parameter, final Plugin whichPlugin)  throws FmScriptException {

		// The null check runs before the thread check, so both paths fail on the caller's thread.
		if (filename == null) throw new IllegalArgumentException("filename must not be null.");

		if (getFilemakerThread() == Thread.currentThread()) {
			// A token of 0 means no parameter. Null and empty parameters both send 0.
			long paramToken = 0;
			if (parameter != null && parameter.length() > 0) {
				FMData fmParam = new FMData(this);
				// The text is written into a fresh FMData, and only that data's C token crosses
				// the pipe.
				new FMText(this, parameter).writeToData(this, fmParam);
				paramToken = fmParam.getCToken();
			}
			log.fine("Queuing script " + scriptname + " in file " + filename + " from thread " + Thread.currentThread().getName());
			final short errorCode = _triggerScript(filename, scriptname, currentScriptSettings, paramToken);
			log.fine("Script queued");
			if (errorCode != 0) {
				throw new FmScriptException(errorCode, filename, scriptname);
			}
		} else {
			log.fine("Current Thread is " + Thread.currentThread().getName() + "; queueing triggerScript to happen on main thread");
			try {
				// The queued operation calls triggerScript again on the FileMaker thread, where it
				// takes the direct branch. Its error code is only logged and never returned to
				// this caller.
				theBridge.queueFileMakerOperation(new FileMakerOperation() {
					public void run(PluginContext context) {
						try {
							log.fine("Triggering script from main thread: " + Thread.currentThread().getName());
							PluginContext.this.triggerScript(filename, scriptname, currentScriptSettings, parameter, whichPlugin);
						}
						catch (FmScriptException e) {
							log.log(Level.SEVERE, "An error occurred while executing script " + scriptname + " in file " + filename + ": " + e.toString(), e);
						}
					}
                }, whichPlugin, false);
			}
			catch (InterruptedException e) {
				// An interrupt while queueing is rethrown unchecked, so callers never see
				// InterruptedException.
				throw new RuntimeException(e);
			}
		}

	}

	private short _triggerScript(final String filename, final String scriptname, final int currentScriptSettings,
	                          final long parameterToken) {
		// The write order must match the parent's reader: filename, script name, settings int,
		// then the parameter token. The reply is a single short error code, where 0 means success.
		short errorCode = theBridge.getPipe().callback(CodeToParent.triggerScript, parentThreadId,
				out -> {
					out.writeUTF16String(filename);
					out.writeUTF16String(scriptname);
					out.writeInt(currentScriptSettings);
					out.writeLong(parameterToken);
				},
				DataInputStream::readShort);
		return errorCode;
	}

	/**
	 * Evaluates a FileMaker calculation
	 *
	 * @param expression Expression to be evaluated.
	 * @return FMData object containing the result of the evaluation.
	 * @throws FmCalculationException if an error occurs.
	 */
	public FMData evaluateExpression(String expression) throws FmCalculationException {
		// This only warns. The evaluation still goes through the pipe from whatever thread calls
		// it.
		if (Thread.currentThread() != filemakerThread) {
			log.warning("evaluateExpression called from non-FileMaker thread: " + Thread.currentThread());
		}
		log.fine("evaluateExpression: " + expression);
		long dataToken;

		short errorCode;

		if (expression == null) {
			throw new IllegalArgumentException("null value passed to evaluateExpression");
		}
		final ExpressionResult expressionResult = _evaluateExpression(expression);
		errorCode = expressionResult.errorCode;
		if (errorCode != 0) {
			throw new FmCalculationException(errorCode);
		}
		dataToken = expressionResult.expressionResult;
		log.finer("dataToken = " + dataToken);
		// The result wraps the returned token and is tied to filemakerThread, not to the calling
		// thread.
		final FMData result = new FMData(dataToken, filemakerThread);
		log.fine("result is " + result);
		return result;
	}

	public String getFontName(FMText text, short fontId) {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	private native String _getFontName(long textToken, short fontId, long firstToken, long secondToken, boolean flag);

	/**
	 * Executes a SQL SELECT statement against the current .fmp file, using the SQL API available for the
	 * running FileMaker API version.
	 * @param sql   The SQL statement to be executed.
	 * @param columnDelimiter The character to insert between columns in the output.
	 * @param rowDelimiter    The character to insert between rows in the output.
	 * @return      SQL results returned as a String.
	 * @throws FmCalculationException thrown if an error occurs.
	 */
	public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException {
		// Dispatch depends on the API version. From 54 on, the parent applies the delimiters. From
		// 52 to 53, rows are joined here. Below 52, executeSql8 is used.
		if (theBridge.getApiVersion() >= 54) {
			// The current file name comes from evaluating Get ( FileName ). No query parameters
			// are passed.
			return executeSql13(sql, evaluateExpression("Get ( FileName )").getStringData(this), columnDelimiter, rowDelimiter, new String[0]);
		}

		if (theBridge.getApiVersion() >= 52) {
			StringBuilder sb = new StringBuilder();
			FMRowVect rowVect = executeSql11(sql, evaluateExpression("Get ( FileName )").getStringData(this), new String[0]);
			// Each delimiter starts empty and is set after the first item, so it appears only
			// between items. For example, rows [a,b] and [c,d] with ',' and '\n' give "a,b\nc,d".
			String rDelim = "";
			for( FMDataVect dataVect : rowVect) {
				sb.append(rDelim);
				String cDelim = "";
				for(FMData data : dataVect) {
					sb.append(cDelim);
					sb.append(data.getStringData(this, false));
					cDelim = String.valueOf(columnDelimiter);
				}
				rDelim = String.valueOf(rowDelimiter);
			}
			return sb.toString();
		}

		if (theBridge.getApiVersion() < 52) {
			return executeSql8(sql, columnDelimiter, rowDelimiter).getStringData(this, false);
		}

		String message = "Could not call executeSql because the optional SQL library is not loaded.";
		throw new RuntimeException(message);


	}

	public FMData executeSql8(@NotNull String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException {
		throw new AbstractMethodError("executeSql8 is no longer supported.");
	}

	/**
	 * Executes a parameterized SQL SELECT statement against a .fmp file, returning the result in a row-oriented VectorList.
	 * @param sql       The SQL statement to be executed.
	 * @param filename  The name of the .fmp file for this query.
	 * @param params    Optional parameter substitutions defined in the query with '?'
	 * @return          The result of running the SQL query.
	 * @throws FmCalculationException  is thrown if there is an error evaluating the expression
	 */
	public FMRowVect executeSql11(@NotNull String sql, @NotNull String filename, @NotNull String[] params) throws FmCalculationException {
		// Only sql is checked. params must not be null either, because _executeSql11 writes its
		// length before the entries.
		if (sql == null) throw new IllegalArgumentException("A null value was passed to executeSql");
		log.config("executeSql with FileMaker 11 API: " + sql);
		ExpressionResult expressionResult = _executeSql11(sql, filename, params);
		short errorCode = expressionResult.errorCode;
		if(errorCode != 0) {
			throw new FmCalculationException(errorCode);
		}
		long dataToken = expressionResult.expressionResult;
		log.finer("dataToken = " + dataToken);
		FMRowVect result = new FMRowVect(this, dataToken, filemakerThread);
		log.fine("result is " + result);
		return result;
	}

	/**
	 * Executes a parameterized SQL SELECT statement against a .fmp file, returning the result as a delimited String.
	 *
	 * @param sql           The SQL statement to be executed.
	 * @param filename      The filename (or context) to be used for the query.
	 * @param columnDelimiter The character to insert between columns in the output.
	 * @param rowDelimiter   The character to insert between rows in the output.
	 * @param params        Optional parameter substitutions defined in the query with '?'
	 * @return        The result of running the SQL query.
	 * @throws FmCalculationException is thrown if there is an error evaluating the expression
	 */
	public String executeSql13(@NotNull String sql, @NotNull String filename, char columnDelimiter, char rowDelimiter, @NotNull String[] params) throws FmCalculationException {
		if (sql == null) throw new IllegalArgumentException("A null value was passed to executeSql");
		log.config("executeSql with FileMaker 13 API: " + sql);
		final ExpressionResult expressionResult = _executeSql13(sql, filename, columnDelimiter, rowDelimiter, params);
		short errorCode = expressionResult.errorCode;
		if(errorCode != 0) {
			throw new FmCalculationException(errorCode);
		}
		long dataToken = expressionResult.expressionResult;
		log.finer("dataToken = " + dataToken);
		// The result token takes a second round trip to be rendered as a string.
		String result = callback(CodeToParent.getFmDataAsString,
			out -> out.writeLong(dataToken),
			JackInputStream::readUTF16String);
		log.fine("result is " + result);
		return result;
	}

	/**
	 * Returns the value of a FileMaker field in native Java form.
	 *
	 * @param filename  The file containing the field.
	 * @param fieldName The field name, as "table::field".
	 * @return The value of the specified field as a Java object.
	 * @throws FmCalculationException if an error occurs.
	 */
	@SuppressWarnings({"rawtypes"})
	public Object getFieldValue(String filename, String fieldName) throws FmCalculationException {
		if (filename == null) throw new IllegalArgumentException("filename must not be null.");
		log.log(Level.INFO, "Getting field value for filename " + filename + ", fieldname " + fieldName);
		String typeInfo;
		try {
			// Any failure of FieldType is reported as an unknown field, wrapped in an unchecked
			// exception.
			typeInfo = evaluateExpression("FieldType(\"" + filename + "\" ; \"" + fieldName + "\")").getStringData(this);
			log.log(Level.INFO, typeInfo);
		}
		catch (FmCalculationException e) {
			throw new RuntimeException("Unknown field '" + fieldName + "'.  You must pass a \"table::field\" fieldname to the FMPro.getFieldValue function", e);
		}
		// The field name itself is evaluated as an expression to fetch the value.
		FMData value = evaluateExpression(fieldName);

		// typeName is the text between the first and second spaces. For "A B C" it is "B". With
		// fewer than two spaces, secondSpace is -1 and substring throws.
		int firstSpaceIndex = typeInfo.indexOf(' ');
		int secondSpace = typeInfo.indexOf(' ', firstSpaceIndex + 1);
		String typeName = typeInfo.substring(firstSpaceIndex + 1, secondSpace);


		Class targetClass = FMType.classForFMType(typeName);
		try {
			return FMType.converterForClass(targetClass).convertData(value, targetClass, this);
		}
		catch (FMType.UnsupportedTypeConversionException e) {
			log.log(Level.WARNING, "Unable to convert " + value + " to " + targetClass, e);
			return value.getStringData(this);
		}
	}

	// The reply is a short error code followed by a long data token. The token is used only when
	// the code is 0.
	private ExpressionResult _evaluateExpression(String expression) {
		final ExpressionResult expressionResult = theBridge.getPipe().callback(CodeToParent.evaluateExpression, parentThreadId,
				out -> out.writeUTF16String(expression),
			in -> new ExpressionResult(in.readShort(), in.readLong())
		);
		return expressionResult;
	}

	// Pairs the error code from the parent with the data token of the result.
	class ExpressionResult {
		short errorCode;
		long expressionResult;

		public ExpressionResult(short errorCode, long expressionResult) {
			this.errorCode = errorCode;
			this.expressionResult = expressionResult;
		}
	}

	protected ExpressionResult _executeSql11(final String sql, String filename, final String[] params) {
		final ExpressionResult expressionResult = theBridge.getPipe().callback(CodeToParent.executeSql11,
		    parentThreadId,
		    out -> {
		        out.writeUTF16String(sql);
		        out.writeUTF16String(filename);

		        // write out parameters.
		        out.writeInt(params.length);
		        // The count is written first so the reader knows how many strings follow.
		        for (String param : params)
		            out.writeUTF16String(param);
		    },
		    in -> new ExpressionResult(in.readShort(), in.readLong())
        );
		return expressionResult;
	}

	protected ExpressionResult _executeSql13(final String sql, final String filename, final char columnDelimiter, final char rowDelimiter, final String[] params) {
		final ExpressionResult expressionResult = theBridge.getPipe().callback(CodeToParent.executeSql13, parentThreadId,
			out -> {
				out.writeUTF16String(sql);
				out.writeUTF16String(filename);
				out.writeChar(columnDelimiter);
				out.writeChar(rowDelimiter);

				// write out parameters.
				out.writeInt(params.length);
				for (String param : params) {
					out.writeUTF16String(param);
				}
			},
			in -> new ExpressionResult(in.readShort(), in.readLong())
		);
		return expressionResult;
	}

	@Override
	public String toString() {
		return "PluginContext{" +
				"theBridge=" + theBridge +
				'}';
	}

	// Both accessors synchronize on this context, so a result set on one thread is visible when
	// read on another.
	synchronized void setFunctionResult(FMType functionResult) {
        _functionResult = functionResult;
	}

	synchronized FMType getFunctionResult() {
		return _functionResult;
	}

	public byte[] getClipboardData(String whichFormat, boolean isFileMaker) {
		return theBridge.getPipe().callback(CodeToParent.getClipboardData, getParentThreadId(),
				out -> {
					// A null format is sent as an empty string.
					out.writeUTF16String(whichFormat == null ? "" : whichFormat);
				},
			JackInputStream::readByteArray);
	}

	/** The main attributes of the manifest of the jar at the path. */
	public Map<String, String> getManifestAttributes(String jarPath) throws IOException {
		Map<String, String> result = new LinkedHashMap<>();
		try (JarFile jar = new JarFile(jarPath)) {
			Manifest manifest = jar.getManifest();
			if (manifest != null) {
				manifest.getMainAttributes().forEach((name, value) -> result.put(name.toString(), value.toString()));
			}
		}
		return result;
	}

	public String[] getClipboardFormats() {
		// The request has no body. The reply is an int count followed by that many strings.
		return theBridge.getPipe().callback(CodeToParent.getClipboardFormats, getParentThreadId(), null,
			in -> {
				String[] result = new String[in.readInt()];
				for (int n = 0; n < result.length; n++) {
					result[n] = in.readUTF16String();
				}
				return result;
			});

	}


	public enum ClipboardType {
		layout,
		script,
		scriptStep,
		field,
		table,
		customFunction,
		unicodeText,
		plainText
	}

	public String getBestFileMakerClipboardFormat() {
		HashSet<String> availableFormats = new HashSet<String>(Arrays.asList(getClipboardFormats()));
		// EnumMap iterates in ClipboardType declaration order, so the first available format wins:
		// layout, script, scriptStep, field, table, customFunction, unicodeText, then plainText.
		// If none matches, this throws.
		for (String fmFormat : getClipboardFormatMap().values()) {
			if (availableFormats.contains(fmFormat)) return fmFormat;
		}
		throw new IllegalStateException("The clipboard does not contain data in any recognizable format");
	}

	// Built lazily on first use by getClipboardFormatMap.
	private EnumMap<ClipboardType, String> clipboardFormatMap;

	// Thrown from the handler to stop parsing at the first recognized element. It extends
	// SAXException so the parser passes it out, which means it must be caught before the general
	// SAXException handler.
	private static class StopParseException extends SAXException {
		private ClipboardType type;

		private StopParseException(ClipboardType type) {this.type = type;}

		public ClipboardType getType() {
			return type;
		}
	}

	public ClipboardType getClipboardType(String xmlData) throws InvalidClipboardException {
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			DefaultHandler handler = new DefaultHandler() {

				// External entities and DTDs are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning an empty source rather than null keeps the parser from opening the
					// systemId.
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// The first recognized element in document order decides the type. All other
					// elements are ignored.
					if ("Layout".equals(qName)) {
						throw new StopParseException(ClipboardType.layout);
					} else if ("Field".equals(qName)) {
						throw new StopParseException(ClipboardType.field);
					} else if ("Script".equals(qName)) {
						throw new StopParseException(ClipboardType.script);
					} else if ("Step".equals(qName)) {
						throw new StopParseException(ClipboardType.scriptStep);
					} else if ("BaseTable".equals(qName)) {
						throw new StopParseException(ClipboardType.table);
					} else if ("CustomFunction".equals(qName)) {
						throw new StopParseException(ClipboardType.customFunction);
					}
				}
			};

			// xmlData must not be null.
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
			parser.parse(bais, handler);
			throw new InvalidClipboardException("The provided XML data contains valid XML, but it is not a recognized FileMaker type");
		}
		catch (StopParseException e) {
			return e.getType();
		}
		catch (SAXException e) {
			log.warning("The clipboard does not contain valid XML");
			return ClipboardType.plainText;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public String getClipboardFormatString(ClipboardType whichType) {
		return getClipboardFormatMap().get(whichType);
	}

	private EnumMap<ClipboardType, String> getClipboardFormatMap() {
		if (clipboardFormatMap == null) {
			clipboardFormatMap = new EnumMap<ClipboardType, String>(ClipboardType.class);
			// Mac format names differ by majorVersion, with 12 as the cutoff. Only the non-Mac map
			// has an entry for unicodeText, so looking it up on Mac gives null.
			if (Platform.isMac()) {
				if (theBridge.majorVersion >= 12) clipboardFormatMap.put(ClipboardType.table, "dyn.ah62d4rv4gk8zuxnykk");
				else clipboardFormatMap.put(ClipboardType.table, "dyn.agk8zuxnykk");
				if (theBridge.majorVersion >= 12) clipboardFormatMap.put(ClipboardType.field, "dyn.ah62d4rv4gk8zuxngku");
				else clipboardFormatMap.put(ClipboardType.field, "dyn.agk8zuxngku");
				if (theBridge.majorVersion >= 12) clipboardFormatMap.put(ClipboardType.layout, "dyn.ah62d4rv4gk8zuxnqgk");
				else clipboardFormatMap.put(ClipboardType.layout, "dyn.agk8zuxnqm6");
				if (theBridge.majorVersion >= 12) clipboardFormatMap.put(ClipboardType.script, "dyn.ah62d4rv4gk8zuxnxkq");
				else clipboardFormatMap.put(ClipboardType.script, "dyn.agk8zuxnxkq");
				if (theBridge.majorVersion >= 12) clipboardFormatMap.put(ClipboardType.scriptStep, "dyn.ah62d4rv4gk8zuxnxnq");
				else clipboardFormatMap.put(ClipboardType.scriptStep, "dyn.agk8zuxnxnq");
				if (theBridge.majorVersion >= 12) clipboardFormatMap.put(ClipboardType.customFunction, "dyn.ah62d4rv4gk8zuxngm2");
				else clipboardFormatMap.put(ClipboardType.customFunction, "dyn.agk8zuxngm2");
				clipboardFormatMap.put(ClipboardType.plainText, "com.apple.traditional-mac-plain-text");
			} else {
				clipboardFormatMap.put(ClipboardType.script, "Mac-XMSC");
				clipboardFormatMap.put(ClipboardType.scriptStep, "Mac-XMSS");
				clipboardFormatMap.put(ClipboardType.field, "Mac-XMFD");
				clipboardFormatMap.put(ClipboardType.table, "Mac-XMTB");
				clipboardFormatMap.put(ClipboardType.layout, "Mac-XML2");
				clipboardFormatMap.put(ClipboardType.customFunction, "Mac-XMFN");
				clipboardFormatMap.put(ClipboardType.plainText, "CF_TEXT");
				clipboardFormatMap.put(ClipboardType.unicodeText, "CF_UNICODETEXT");
			}
		}
		return clipboardFormatMap;
	}

	public void setClipboardData(String whichFormat, final byte[] data, boolean isFileMaker, boolean clearExisting) {
		// The reply reader is null, so no value comes back from the parent.
		theBridge.getPipe().callback(CodeToParent.setClipboardData, getParentThreadId(),
			out -> {
				out.writeUTF16String(whichFormat);
				out.writeByteArray(data);
			},
			null);
	}
}
