package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

/**
 * The base class for all plugins. Each plugin should subclass this. <br>
 * Every plugin has to implement:
 * <ul>
 * <li>getName: returns the name of the plugin
 * <li>getShortId: returns the four character id of <i>this</i> plugin
 * <li>getHelpText: returns the help text of the plugin
 * <li>getVersion: returns the version of the plugin
 * </ul>
 * <p>
 * Additional methods like init and shutdown allow to control the plugin
 * lifecycle.
 */
public abstract class Plugin {
	private static final Logger log = Logger.getLogger(Plugin.class.getName());
	private Throwable lastError;
	private Short applicationType;
	// active plugin function stack
	private LinkedList<PluginFunction> currentFunctions = new LinkedList<PluginFunction>();
	private PluginBridge2 pluginBridge;
	private boolean errorCapture = false;
	final Deque<PluginContext> currentContextStack = new ArrayDeque<PluginContext>();
	final LinkedList<FileMakerOperation> operationQueue = new LinkedList<FileMakerOperation>();
	Exception lastOperationStackTrace = null;
	Throwable lastErrorComplainedAbout = null;
	boolean isErrorVisible = false;

	public abstract QuadChar getShortId();

	public abstract String getName();

	public abstract String getHelpText();

	/**
	 *
	 * @return the context for the function currently being invoked
	 */
	public final PluginContext getContext() {
		// Null when no context has been pushed.
		return currentContextStack.peek();
	}

	/**
	 * returns the plugin bridge
	 */
	@NotNull
  public PluginBridge2 getPluginBridge() {
		return pluginBridge;
	}

	/**
	 * getName and getVersion are called for the log before the subclass init runs, so they must
	 * work on a freshly created instance. A null bridge is only warned about and still stored.
	 */
	final void init(final PluginBridge2 pluginBridge, boolean firstInstance) {
		this.pluginBridge = pluginBridge;
		if (pluginBridge == null) {
			log.warning("Plugin Bridge is null. How is this possible?");
		}

		log.config("Created new plugin instance: " + getClass().getName() + " named " + getName() + " on thread: "
				+ Thread.currentThread().getName() + "; version: " + getVersion().stringVersion);

		init(firstInstance);
	}

	/**
	 * @return Currently active plugin function.
	 */
	public final PluginFunction getCurrentFunction() {
		// Only valid while invokeFunctionNoErrors is running; with no active function
		// LinkedList.getLast throws NoSuchElementException.
		return currentFunctions.getLast();
	}

	/**
	 * Builds a copy of the parameters that is safe for logging. Parameters whose
	 * name contains "noLog" are replaced by a placeholder, and parameters listed in
	 * the replacements map get the replacement value instead. Required parameters
	 * come first in the result, followed by an array of the additional name=value
	 * pairs.
	 */
	public final Object[] maskParameters(Object[] parameters, HashMap replacements) {
		Map foundParameterMap = new LinkedHashMap();
		Map additionalParams = new CaseInsensitiveMap();

		String prototype = getCurrentFunction().getPrototype();
		String[] paramNames;
		// Only the text before "{" holds positional names. For example, "a; noLogPwd{; more}"
		// yields ["a", "noLogPwd"]. A prototype without "{" is split whole.
		int indexOfParentheses = prototype.indexOf("{");
		if (indexOfParentheses >= 0) {
			prototype = prototype.substring(0, indexOfParentheses);
			paramNames = prototype.replace(" ", "").split(";");
		} else {
			paramNames = prototype.replace(" ", "").split(";");
		}

		Pattern patternNoLog = Pattern.compile(".*noLog.*", Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < parameters.length; i++) {
			Object param = parameters[i];
			if (param instanceof Object[]) {
				Object[] anyParams = (Object[]) param;
				for (Object anyParam : anyParams) {
					String[] nameValuePair = String.valueOf(anyParam).split("=");
					// Only exact name=value pairs are kept. "a=b=c" splits into three parts and
					// "a=" into one, since split drops trailing empty strings, so both are
					// skipped. A repeated name keeps the last pair.
					if (nameValuePair.length == 2) {
						if(nameValuePair[0]!=null && nameValuePair[1]!=null && patternNoLog.matcher(nameValuePair[0]).matches()) {
							nameValuePair[1] = "<NOT_LOGGED>";
						}
						additionalParams.put(nameValuePair[0], nameValuePair[0] + "=" + nameValuePair[1]);
					}
				}
			} else {
				
				if (i < paramNames.length) {
					String paramName = paramNames[i];
					if(patternNoLog.matcher(paramName).matches()) {
						foundParameterMap.put(paramName, "<NOT_LOGGED>");
					}else {
						foundParameterMap.put(paramName, param);
					}
				}
			
			}
		}

		// Replacements only apply to names already collected. Unknown keys are ignored, and
		// replacing comes after noLog masking, so it can overwrite the placeholder.
		for (Object paramName : replacements.keySet()) {
			if (foundParameterMap.containsKey(paramName)) {
				foundParameterMap.put(paramName, replacements.get(paramName));
			}

			if (additionalParams.containsKey(paramName)) {
				additionalParams.put(paramName, paramName + "=" + replacements.get(paramName));
			}
		}

		// Sized to the caller's array. The named values fill the front in prototype order, and the
		// additional pairs go into the next slot as one array. That slot always fits, because an
		// Object[] parameter never takes a named slot. Named parameters past the end of paramNames
		// are dropped, leaving null slots at the end.
		Object[] result = new Object[parameters.length];
		int i = 0;

		for (Iterator it = foundParameterMap.values().iterator(); it.hasNext();) {
			result[i] = it.next();
			i++;
		}

		if (!additionalParams.isEmpty()) {
			result[i] = additionalParams.values().toArray();
		}

		return result;
	}

	/**
	 * Called after the plugin instance has been created. The boolean value tells
	 * whether this is the first plugin instance.
	 */
  public void init(boolean isFirstInstance) {
	}

	/**
	 * Hook for customizing a static function. The default accepts every function.
	 */
	public boolean customizeFunction(StaticFunction eachFunction) {
	  return true;
	}

	/**
	 * Handles an exception thrown while invoking a plugin function. By default the
	 * exception is stored as the last error.
	 */
	protected FMType handleException(Throwable exception, Object[] params) {
		return handleExceptionByStoringError(exception, params);
	}

	/**
	 * Invokes a plugin function and catches all errors, which are passed to
	 * handleException. The result is stored in the context.
	 * 
	 * If an error occurs during parameter conversion, paramConvertException will be
	 * non-null; it is then handled like an error of the function itself.
	 * 
	 * For functions with a GUI mode other than None, the function is invoked on the
	 * event dispatch thread and the process is brought to the foreground.
	 */
	public final void invokeFunctionNoErrors(final PluginFunction whichFunction, final PluginContext context,
			final Object[] convertedParams, Exception paramConvertException, final GuiMode guiMode) {
	  
		// the error-reporting functions must still see the last error
		if (!whichFunction.getName().endsWith("LastError") 
				&& !whichFunction.getName().endsWith("LastErrorMessage")
				&& !whichFunction.getName().endsWith("LastStackTrace")
			){
			// Any other function starts with a cleared error, so a stale error is never reported
			// for it.
			lastError = null;
		}

		try {
			// Pushed before anything can throw, so setLastError can read the current function even
			// when parameter conversion failed. The finally block below pops it on every path.
			currentFunctions.addLast(whichFunction);

			// handled in the outer catch block
			if (paramConvertException != null) {
				throw paramConvertException;
			}

			if (log.isLoggable(Level.FINER)) {
				// restrict the size of logged arguments
				List<String> paramsForLogging=new ArrayList<>(convertedParams.length);
				for (Object parameter : convertedParams) {
					String eachParam = String.valueOf(parameter);
					// Each logged value is capped at 1024 characters plus "...", so a
					// 5000-character argument logs as 1027 characters.
					if (eachParam.length() > 1024) {
						eachParam=eachParam.substring(0, 1024)+"...";
					}
					paramsForLogging.add(eachParam);
				}
				log.log(Level.FINER, "PluginFunction {0} invoked with converted args {1}", new Object[] { this, paramsForLogging });
			}

			try {
				if (guiMode != GuiMode.None) {
					try {
						// bring the process to the front for GUI functions
						PluginBridge2.switchVisibility(true);
					} catch (ScriptException e) {
						log.log(Level.WARNING, "Could not bring process to foreground", e);
					}

					final Exception[] functionException = { null };
					// invokeAndWait blocks until the function finishes on the event dispatch
					// thread. The lambda cannot throw checked exceptions, so they come back
					// through this one-element array. Called from the event dispatch thread
					// itself, invokeAndWait throws an Error, which ends up in the outer catch as a
					// failure result.
					EventQueue.invokeAndWait(() -> {
            try {
              FMType result = invokeFunction(whichFunction, convertedParams);
              context.setFunctionResult(result);
            } catch (Exception e) {
              functionException[0] = e;
            }
          });

					// will be handled by outer catch
					if (functionException[0] != null) {
						throw functionException[0];
					}
				} else {
					// just invoke in same thread
					FMType result = invokeFunction(whichFunction, convertedParams);
					context.setFunctionResult(result);
				}
			} catch (InvocationTargetException e) {
				// unwrap from the event queue so proper error reporting can take place
				throw e.getCause();
			} finally {
				// Runs even when the function failed, so the process is always sent back after a
				// GUI call.
				if (guiMode != GuiMode.None) {
					try {
						PluginBridge2.switchVisibility(false);
					} catch (ScriptException e) {
						log.log(Level.WARNING, "Could not bring process to background", e);
					}
				}
			}
		} catch (ThreadDeath t) {
			// must rethrow that
			throw t;
		} catch (Throwable exception) {
			FMType result=handleException(exception, convertedParams);
			context.setFunctionResult(result);
		}finally {
			currentFunctions.removeLast();
		}
	}

	/**
	 * You can override this method to change the way a function is invoked, i.e. to
	 * supply a mock object. Note this method allows you to change return values,
	 * but does not allow to subvert error handling.
	 */
	protected FMType invokeFunction(PluginFunction whichFunction, Object[] convertedParams) throws Exception {
		return (FMType) whichFunction.invoke(this, convertedParams);
	}

	/**
	 * Add code in this method to perform some action when the plugin is about to be
	 * unloaded.
	 */
	public void shutdown() throws IOException {
	}

	/**
	 * Called when a session ends. Override to perform cleanup tasks.
	 */
	public void onSessionEnd() {
	}

	/**
	 * Called when a session begins. Override to perform session startup related
	 * tasks.
	 */
	public void onSessionBegin() {
	}

	/**
	 * Called when a FileMaker database is closed.
	 * 
	 * @param fileId id of the file that is closed.
	 */
	public void onFileClose(long fileId) {

	}

	/**
	 * Override this method to disable the plugin for certain API versions or
	 * application types. The default accepts all.
	 * 
	 * @param apiVersion      version of the plugin API
	 * @param applicationType type of the running application
	 * @return true if this plugin is compatible with the running application
	 */
	public boolean isVersionCompatible(short apiVersion, short applicationType) {
		return true;
	}

	/**
	 * Returns the version of the plugin.
	 */
	protected abstract VersionInfo getVersion();

	/**
	 * Sets {@link #lastError} to t and logs it with the given parameters.
	 */
	protected void setLastError(Throwable t, Object[] params) {
		if (t == null) {
			throw new IllegalArgumentException("lastError throwable must not be null.");
		}

		// Needs an active function; with an empty stack getLast throws before lastError is
		// assigned.
		final PluginFunction f = currentFunctions.getLast();
		lastError = t;
		if (params == null) {
			log.log(Level.SEVERE, "PluginFunction " + f + " got an error", t);
		} else {
			List<Object> paramList = new ArrayList<Object>(params.length);
			for (Object parameter : params) {
				// Nested arrays are turned into lists so the log shows their contents rather than
				// an array identity.
				if (parameter instanceof Object[]) {
					paramList.add(Arrays.asList((Object[]) parameter));
				} else {
					paramList.add(parameter);
				}
			}

			log.log(Level.SEVERE, "PluginFunction " + f + " got an error with converted args " + paramList, t);
		}
	}

	/**
	 * returns the last error
	 */
	protected Throwable getLastError() {
		return lastError;
	}

	/**
	 * returns the last error message, in FMType form
	 */
	protected FMText defaultLastError() {
		String result = getLastErrorString();
		// Null when no error is stored.
		return result == null ? null : new FMText(getContext(), result);
	}

	/**
	 * returns the last error message, in String form
	 */
	protected String getLastErrorString() {
		Throwable t = getLastError();
		if (t == null) {
			return null;
		} else {
			String result;
			// Unchecked throwables and those without a message use toString, which includes the
			// class name. IllegalArgumentException("bad") gives
			// "java.lang.IllegalArgumentException: bad", while IOException("bad") gives just
			// "bad".
			if ((t instanceof Error) || (t instanceof RuntimeException) || t.getMessage() == null) {
				result = t.toString();
			} else {
				result = t.getLocalizedMessage();
			}
			return result;
		}
	}

	/**
	 * default handler for Version
	 */
	protected FMType defaultVersion() {
		return new FMText(getContext(), getVersion().stringVersion);
	}

	/**
	 * default handler for SetErrorCapture commands.
	 */
	protected FMType defaultSetErrorCapture(boolean errorCaptureParam) {
		log.info("errorCapture set to " + errorCaptureParam);

		this.errorCapture = errorCaptureParam;
		return successValue();
	}

	/**
	 * Stores the given {@link Throwable} in {@link Plugin#lastError} and returns the failure value.
	 *
	 * @param exception the exception which caused the current plugin function to abort.
	 */
	protected FMText handleExceptionByStoringError(Throwable exception, Object[] params) {
		try {

			setLastError(exception, params);

			// If this throws, the catch below returns the same literal built directly, without
			// calling failureValue again.
			return failureValue();
		} catch (Exception e) {
			// avoid unhandled exceptions in error handling.
			log.log(Level.SEVERE, "There was an error in the error handler itself!", e);
			return new FMText(getContext(), "ERROR");
		}
	}

	/**
	 * Sends a problem report to the bug report service. The report contains the
	 * contact details, the problem description, the plugin name and version, system
	 * information and optionally license information and the log file.
	 * 
	 * @throws IOException           if any transfer error occurs.
	 * @throws IllegalStateException if the server does not answer with a 2xx status
	 */
	protected void reportProblem(String email, String problemReport, String phone, int orderId, String
			licenseInfo, boolean sendLog) throws IOException {
		String url = PluginUtils.getBugReportUrl();
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		// 10e3 is 10000 milliseconds for both connecting and reading.
		urlConnection.setConnectTimeout((int) 10e3);
		urlConnection.setReadTimeout((int) 10e3);
		urlConnection.setDoOutput(true);
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream()),
				"utf-8");
		try {
			// The body is form-encoded; only the first field has no leading "&".
			sendData(writer, "email", email, true);
			sendData(writer, "phone", phone, false);
			sendData(writer, "problemReport", problemReport, false);
			sendData(writer, "pluginName", getName(), false);
			sendData(writer, "pluginVersion", getVersion().toString(),
					false);
			

			if (getPluginBridge() != null) {
				String systemEnvironment = LogUtils.getSystemInfo(true);
				try {
					DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
					systemEnvironment +="\n\n"+deploymentInfo.getSummary() + " " + deploymentInfo.getURL();
				} catch (Exception ignored) {
					// deployment info is optional
				}
				try {
					String filemakerVersion = getContext().evaluateExpression("Get(ApplicationVersion)").getStringData(getContext());

					systemEnvironment += "\nFileMaker version:"+filemakerVersion;
					log.info("Successfully retrieved fileMaker version during configure: "+filemakerVersion);
				} catch (FmCalculationException e) {
					// The code treats error 100 as no file being open; the report is sent without
					// the version either way.
					if(e.getErrorCode()==100){
						log.warning("Couldn't get FileMaker version because there is no file open.");
					}else{
						log.warning("Couldn't get FileMaker version: "+e.toString());
					}
				}
				sendData(writer, "systemEnvironment", systemEnvironment, false);
			
			}

			if (licenseInfo != null) {
				// The order id is sent only together with license info and only when positive.
				if(orderId>0){
					sendData(writer, "orderId", (""+orderId), false);
				}
				sendData(writer, "licenseInfo", licenseInfo, false);
			}
			if (sendLog && getPluginBridge().getLogFile().exists()) {
				writer.write("&log=");

				Reader logReader = new FileReader(getPluginBridge().getLogFile());
				char[] buff = new char[8192];
				try {
					int charsRead;
					// The log is encoded in chunks of up to 8192 characters and appended as the
					// single "log" field.
					while ((charsRead = logReader.read(buff)) != -1) {
						String logChunk = new String(buff, 0, charsRead);
						writer.write(URLEncoder.encode(logChunk, "utf-8"));
					}
				} finally {
					logReader.close();
				}
			}
		} finally {
			// The writer must be closed before asking for the response code, which is what sends
			// the request.
			writer.close();
		}

		// this will send the request
		if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {

			InputStream err = urlConnection.getErrorStream();
			try {

				// The whole error body; without one, the status line's message.
				String errString = err == null ? urlConnection.getResponseMessage() : new String(err.readAllBytes());
				throw new IllegalStateException(errString);
			} finally {
				if (err != null) err.close();
			}
		}
	}

	private void sendData(Writer writer, String paramName, String value, boolean isFirst) throws IOException {
		if (!isFirst) {
			writer.write("&");
		}

		// Both name and value go through URLEncoder, so value must not be null.
		writer.write(URLEncoder.encode(paramName, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));
	}

	/**
	 * Use successValue to return success, and failureValue to return failure.
	 * 
	 * @return the canonical success object (de-facto 1)
	 */
	protected FMNumber successValue() {
		// The success result is the number 1.
		return new FMNumber(1);
	}

	/**
	 * Use successValue to return success, and failureValue to return failure.
	 * 
	 * @return the canonical failure object (de-facto "ERROR")
	 */
	protected FMText failureValue() {
		return new FMText(getContext(), "ERROR");
	}

	/**
	 * Sets the application type. It is returned by the getApplicationType method.
	 */
	protected void setApplicationType(Short applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * Returns the application type set by setApplicationType.
	 */
	protected Short getApplicationType() {
		return applicationType;
	}

	String getOptionString() {
		// Eleven characters: the four-character id followed by seven flag characters. Id "ABCD" on
		// a Configurable that is not an IdleHandler gives "ABCD1YnYnYn". The length check only
		// runs with assertions enabled.
		StringBuilder buffer = new StringBuilder(11);
		buffer.append(getShortId().toString()); // four letters
		buffer.append("1");
		buffer.append(this instanceof Configurable ? "Y" : "n"); // configurable
		buffer.append("n");
		buffer.append("Y");
		buffer.append(this instanceof IdleHandler ? "Y" : "n"); // idle handler
		buffer.append("Y");
		buffer.append("n");
		String result = buffer.toString();
		assert result.length() == 11;
		return result;
	}

	public void setPluginBridge(PluginBridge2 bridge) {
		pluginBridge = bridge;
	}

	public boolean isErrorCapture() {
		return errorCapture;
	}

	/**
	 * Pushes the context of a function call onto the context stack. Logs a warning
	 * if the stack is not empty.
	 * 
	 * @param pluginContext
	 */
	public void pushContext(PluginContext pluginContext) {
		// warn if new context is on top of old context
		if (currentContextStack.size() > 0) {
			List<PluginFunction> previousCalls = new ArrayList<PluginFunction>(currentContextStack.size());
			for (PluginContext context : currentContextStack) {
				previousCalls.add(context.getWhichFunction());
			}
			log.log(Level.WARNING, "pushContext called with function ("
					+ pluginContext.getWhichFunction() + ") when stack size is " + currentContextStack.size()
					+ "; this either means it was called re-entrantly, an idle handler was called without waiting for a return from a previous call, or pop was not called from last invocation. Current thread: "
					+ Thread.currentThread().getName() + StringUtils.CR + "Previous calls: " + previousCalls);
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Here is the first operation on the context stack", lastOperationStackTrace);
			}
		} else {
			// The trace is captured only while FINE is enabled, so the warning path logs whatever
			// was recorded at the last push onto an empty stack.
			if (log.isLoggable(Level.FINE)) {
				lastOperationStackTrace = new RuntimeException(
						"First item on context queue is plugin function: " + pluginContext.getWhichFunction());
			}
		}

		currentContextStack.push(pluginContext);
	}

	/**
	 * Removes the current context and runs the queued FileMakerOperations against it.
	 */
	public void popContext() {
		try {
			PluginContext context = currentContextStack.pop();
			if (context.getWhichFunction() != null) {
				log.fine("Popped context for function " + context.getWhichFunction());
			}

			// Copy, then clear, so operations queued while the copy runs land in the emptied queue
			// for the next pop rather than changing the list being iterated. A failing operation
			// is logged and the rest still run against the same context.
			LinkedList<FileMakerOperation> queueCopy = new LinkedList<FileMakerOperation>(operationQueue);
			operationQueue.clear();
			for (FileMakerOperation operation : queueCopy) {
				try {
					operation.run(context);
				} catch (Exception e) {
					log.log(Level.SEVERE, "Unexpected error while calling queued FileMakerOperation", e);
				}
			}

		} catch (NoSuchElementException e) {
			// ArrayDeque.pop throws this on an empty deque.
			log.log(Level.WARNING,
					"popContext was called with an empty currentContextStack. Current thread: "
							+ Thread.currentThread().getName(),
					e);
		}
	}

	@Override
	public String toString() {
		// The identity hash tells apart several instances of the same plugin in the logs.
		return "Plugin " + getName() + " / id " + System.identityHashCode(this);
	}
}
