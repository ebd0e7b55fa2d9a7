package com.nortetix.fmkit;

import com.nortetix.fmkit.fx.JaCKFxApplication;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Joins the pipe from FileMaker's native plug-in library to one plug-in class. Created by
 * {@link PipeChild} when the host sends init: it finds the plug-in class named in the plug-in
 * jar's manifest, creates it, registers its functions with the host and from then on dispatches
 * the host's calls to it, one plug-in instance per FileMaker session.
 *
 * <p>Messages that only this class sends (the reply to each is read right after it):
 * <ul>
 * <li>registerFunction: short id, utf16 name, utf16 signature "name( prototype )", int minArgs,
 * int maxArgs (-1 for any number), int flags, utf16 description; reply short error code.</li>
 * <li>registerScriptStep: the same, with the id plus {@link #SCRIPT_STEP_ID_OFFSET} and the
 * script step flags.</li>
 * <li>unregisterFunction / unregisterScriptStep: short id; reply short error code.</li>
 * </ul>
 */
public class PluginBridge2 {
    private static final Logger log = Logger.getLogger(PluginBridge2.class.getName());
    private static final short VERSION_MIN = 4;
    private static final short VERSION_MAX = 255;
    /** doFunction ids from here on are calls of a function registered as a script step. */
    static final short SCRIPT_STEP_ID_OFFSET = 0x4000;
    /** doFunction's answer for an id that names no function. */
    static final short UNKNOWN_FUNCTION = -3;

    private final PipeChild pipe;
    private final short apiVersion;
    private final String versionString;
    private final short applicationType;
    private final long initThreadId;
    /** FileMaker's major version, read from the version string: "Pro 19.6.3" gives 19. */
    final int majorVersion;
    private final File pluginFile;
    private final File pluginJar;
    private final File logFile;
    private final Class<? extends Plugin> pluginClass;
    private final Plugin firstInstance;
    private final Map<Long, Plugin> instances = new ConcurrentHashMap<>();
    private final Map<Short, PluginFunction> functions = new ConcurrentHashMap<>();
    private short nextFunctionId = 1;

    /**
     * @param pathInfo "plug-in file;plug-in jar", a Mac bundle's Resources folder (the jar is
     *                 Resources/Java/plugin.jar), or the plug-in jar alone
     * @throws BadApiVersionException if the API version is outside 4..255 or the plug-in refuses it
     */
    PluginBridge2(PipeChild pipe, String pathInfo, String logPath, short applicationType, short apiVersion,
                  String versionString, long instanceId, boolean unsafeCalls, long parentThreadId)
            throws BadApiVersionException, ReflectiveOperationException, IOException {
        this.pipe = pipe;
        this.apiVersion = apiVersion;
        this.versionString = versionString;
        this.applicationType = applicationType;
        this.initThreadId = parentThreadId;
        this.logFile = initLogging(logPath);
        if (apiVersion < VERSION_MIN || apiVersion > VERSION_MAX) {
            throw new BadApiVersionException();
        }

        String[] paths = pathInfo.split(";", 2);
        File first = new File(paths[0]);
        if (paths.length == 2) {
            pluginFile = first;
            pluginJar = new File(paths[1]);
        } else if (first.isDirectory() && first.getName().equalsIgnoreCase("Resources")) {
            pluginFile = first.getParentFile().getParentFile();
            pluginJar = new File(first, "Java/plugin.jar");
        } else {
            pluginFile = first;
            pluginJar = first;
        }
        pluginClass = Class.forName(pluginClassName(pluginJar)).asSubclass(Plugin.class);

        Matcher version = Pattern.compile("\\d+").matcher(versionString == null ? "" : versionString);
        majorVersion = version.find() ? Integer.parseInt(version.group()) : 0;
        log.info("Loading " + pluginClass.getName() + " from " + pluginJar + " for FileMaker " + versionString
                + ", API version " + apiVersion + ", application type " + applicationType + ", instance " + instanceId);

        firstInstance = createInstance(true, unsafeCalls, parentThreadId);
        if (firstInstance == null) {
            throw new BadApiVersionException();
        }
        registerFunctions();
    }

    /** The manifest's pluginClassName, else its Main-Class. */
    private static String pluginClassName(File jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            String className = manifest == null ? null : manifest.getMainAttributes().getValue("pluginClassName");
            if (className == null && manifest != null) {
                className = manifest.getMainAttributes().getValue("Main-Class");
            }
            if (className == null) {
                throw new IOException("The manifest of " + jar + " names no pluginClassName or Main-Class");
            }
            return className;
        }
    }

    /** Sends all log output to the log file as well; a null path means a new temporary file. */
    private static File initLogging(String logPath) throws IOException {
        File file = logPath == null || logPath.isEmpty() ? File.createTempFile("fmkitPluginLog", ".log") : new File(logPath);
        try {
            FileHandler handler = new FileHandler(file.getAbsolutePath(), true);
            handler.setLevel(Level.ALL);
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
            log.info("Will write the log to " + file);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Couldn't create the log file " + file, e);
        }
        return file;
    }

    /**
     * A new plug-in instance, initialised with a context of its own so that its init can call the
     * host; null if it is not compatible with this API version and application type.
     */
    private Plugin createInstance(boolean isFirstInstance, boolean unsafeCalls, long parentThreadId) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setApplicationType(applicationType);
        if (!plugin.isVersionCompatible(apiVersion, applicationType)) {
            log.warning(plugin + " is not compatible with API version " + apiVersion + " and application type " + applicationType);
            return null;
        }
        plugin.setPluginBridge(this);
        plugin.pushContext(new PluginContext(this, unsafeCalls, Thread.currentThread(), parentThreadId, 0, 0, null, false));
        try {
            plugin.init(this, isFirstInstance);
        } finally {
            plugin.popContext();
        }
        return plugin;
    }

    /** The plug-in instance of a FileMaker session; the first session gets the first instance. */
    private Plugin instanceFor(long sessionId, boolean unsafeCalls, long parentThreadId) {
        return instances.computeIfAbsent(sessionId, id -> {
            if (!instances.containsValue(firstInstance)) return firstInstance;
            try {
                return createInstance(false, unsafeCalls, parentThreadId);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create a plug-in instance for session " + id, e);
            }
        });
    }

    private void registerFunctions() {
        for (Method method : MethodScanner.findFMFunctions(pluginClass)) {
            if (Modifier.isStatic(method.getModifiers())) continue;
            try {
                StaticFunction function = new StaticFunction(method);
                if (firstInstance.customizeFunction(function)) {
                    register(function, functionId(), (code, source) -> pipe.callback(code, initThreadId, source, DataInputStream::readShort));
                }
            } catch (FMType.UnsupportedTypeConversionException | IllegalArgumentException e) {
                log.log(Level.WARNING, "Not registering " + method.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    private synchronized short functionId() {
        return nextFunctionId++;
    }

    /**
     * How a registration message reaches the host, through a call's context or at init; the
     * reply is FileMaker's error code.
     */
    private interface Callback {
        short call(CodeToParent code, PipeMessageSource source);
    }

    private void register(PluginFunction function, short id, Callback callback) {
        String signature = function.getName() + (function.getPrototype().trim().isEmpty() ? "" : "( " + function.getPrototype() + " )");
        String description = function.getDescription() == null ? "" : function.getDescription();
        int flags = function.getCalculationFunctionFlags(null);
        int stepFlags = function.getScriptStepFlags(null);
        functions.put(id, function);
        short error = callback.call(CodeToParent.registerFunction, registration(function, id, signature, flags, description));
        if (error != 0) log.warning("FileMaker refused function " + signature + " with error " + error);
        if (stepFlags != 0) {
            error = callback.call(CodeToParent.registerScriptStep,
                    registration(function, id + SCRIPT_STEP_ID_OFFSET, signature, stepFlags, description));
            if (error != 0) log.warning("FileMaker refused script step " + signature + " with error " + error);
        }
        log.fine("Registered " + signature + " as " + id);
    }

    /** The registerFunction / registerScriptStep message (layout in the class comment). */
    private static PipeMessageSource registration(PluginFunction function, int id, String signature, int flags, String description) {
        return out -> {
            out.writeShort(id);
            out.writeUTF16String(function.getName());
            out.writeUTF16String(signature);
            out.writeInt(function.getMinArgs());
            out.writeInt(function.getMaxArgs());
            out.writeInt(flags);
            out.writeUTF16String(description);
        };
    }

    /**
     * Registers a function while the plug-in runs.
     *
     * @param replaceExisting a function of the same name is replaced; otherwise that is an error
     */
    public void registerFunction(PluginFunction function, PluginContext context, boolean replaceExisting) {
        Short existing = idOf(function.getName());
        if (existing != null && !replaceExisting) {
            throw new IllegalArgumentException("A function named " + function.getName() + " is already registered");
        }
        if (existing != null) unregister(existing, context);
        register(function, existing != null ? existing : functionId(),
                (code, source) -> context.callback(code, source, DataInputStream::readShort));
    }

    public void unregisterFunction(String name, PluginContext context) {
        Short id = idOf(name);
        if (id != null) unregister(id, context);
    }

    private Short idOf(String name) {
        for (Map.Entry<Short, PluginFunction> entry : functions.entrySet()) {
            if (entry.getValue().getName().equals(name)) return entry.getKey();
        }
        return null;
    }

    private void unregister(short id, PluginContext context) {
        PluginFunction function = functions.remove(id);
        context.callback(CodeToParent.unregisterFunction, out -> out.writeShort(id), DataInputStream::readShort);
        if (function.getScriptStepFlags(context) != 0) {
            context.callback(CodeToParent.unregisterScriptStep, out -> out.writeShort(id + SCRIPT_STEP_ID_OFFSET), DataInputStream::readShort);
        }
    }

    /**
     * Runs one function call: the argument tokens become FMData, are converted to the Java
     * parameters and the function is invoked with a context of its own; its result is written
     * into the result holder. Errors of the function are kept as its last error, as Plugin does.
     *
     * @return 0, {@link #UNKNOWN_FUNCTION}, or -1 if the call itself failed
     */
    short doFunction(short functionId, long[] paramTokens, long resultHolderToken, boolean unsafeCalls,
                     long parentThreadId, long sessionId, long fileId) {
        boolean isScriptStep = functionId >= SCRIPT_STEP_ID_OFFSET;
        PluginFunction function = functions.get((short) (isScriptStep ? functionId - SCRIPT_STEP_ID_OFFSET : functionId));
        if (function == null) {
            log.warning("No function registered for id " + functionId);
            return UNKNOWN_FUNCTION;
        }
        Thread thread = Thread.currentThread();
        Plugin plugin;
        try {
            plugin = instanceFor(sessionId, unsafeCalls, parentThreadId);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "No plug-in instance for session " + sessionId, e);
            return -1;
        }
        PluginContext context = new PluginContext(this, unsafeCalls, thread, parentThreadId, sessionId, fileId, function, isScriptStep);
        plugin.pushContext(context);
        try {
            FMData[] parameters = new FMData[paramTokens.length];
            for (int n = 0; n < paramTokens.length; n++) {
                parameters[n] = new FMData(paramTokens[n], thread);
            }
            Object[] converted = null;
            Exception conversionError = null;
            try {
                converted = function.convertParams(parameters, context);
            } catch (Exception e) {
                conversionError = e;
            }
            plugin.invokeFunctionNoErrors(function, context, converted, conversionError, guiMode(function));
            FMType result = context.getFunctionResult();
            if (result != null) {
                result.writeToData(context, new FMData(resultHolderToken, thread));
            }
            return 0;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Could not call " + function.getName(), e);
            return -1;
        } finally {
            plugin.popContext();
        }
    }

    private static GuiMode guiMode(PluginFunction function) {
        Method method = function.getJavaMethod();
        FMFunction annotation = method == null ? null : method.getAnnotation(FMFunction.class);
        return annotation == null ? GuiMode.None : annotation.gui();
    }

    void fmxIdle(short idleState, boolean unsafeCalls, long parentThreadId, long sessionId) {
        Plugin plugin = instanceFor(sessionId, unsafeCalls, parentThreadId);
        if (!(plugin instanceof IdleHandler)) return;
        plugin.pushContext(new PluginContext(this, unsafeCalls, Thread.currentThread(), parentThreadId, sessionId, 0, null, false));
        try {
            ((IdleHandler) plugin).doIdle(idleState);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Uncaught exception in idle handler", e);
        } finally {
            plugin.popContext();
        }
    }

    /** Shuts every plug-in instance down, each with a context so it can still call the host. */
    void fmxShutdown(boolean unsafeCalls, long parentThreadId) {
        Set<Plugin> all = new LinkedHashSet<>(instances.values());
        all.add(firstInstance);
        for (Plugin plugin : all) {
            shutdown(plugin, unsafeCalls, parentThreadId);
        }
        Thread[] activeThreads = new Thread[Thread.activeCount()];
        Thread.enumerate(activeThreads);
        log.info("Shutting down - Active threads: " + Arrays.asList(activeThreads));
    }

    private void shutdown(Plugin plugin, boolean unsafeCalls, long parentThreadId) {
        plugin.pushContext(new PluginContext(this, unsafeCalls, Thread.currentThread(), parentThreadId, 0, 0, null, false));
        try {
            plugin.shutdown();
        } catch (IOException | RuntimeException e) {
            log.log(Level.SEVERE, "Could not shut down " + plugin, e);
        } finally {
            plugin.popContext();
        }
    }

    /** Opens a Configurable plug-in's preferences on the JavaFX thread; returns at once. */
    void fmxDoAppPreferences(boolean unsafeCalls, long parentThreadId) {
        if (!(firstInstance instanceof Configurable)) return;
        try {
            getFxEnv();
            javafx.application.Platform.runLater(() -> {
                firstInstance.pushContext(new PluginContext(this, unsafeCalls, Thread.currentThread(), parentThreadId, 0, 0, null, false));
                try {
                    ((Configurable) firstInstance).configure();
                } catch (RuntimeException e) {
                    log.log(Level.SEVERE, "Error while configuring " + firstInstance, e);
                } finally {
                    firstInstance.popContext();
                }
            });
        } catch (RuntimeException | Error e) {
            log.log(Level.SEVERE, "Could not show the preferences of " + firstInstance, e);
        }
    }

    void onSessionEnd(long sessionId) {
        Plugin plugin = instances.remove(sessionId);
        if (plugin != null) plugin.onSessionEnd();
    }

    void onFileClose(long sessionId, long fileId) {
        Plugin plugin = instances.get(sessionId);
        if (plugin != null) plugin.onFileClose(fileId);
    }

    void onThreadEnd(long threadId) {
        log.fine("FileMaker thread " + threadId + " ended");
    }

    /**
     * Runs the operation now when called on the FileMaker thread of the plug-in's current call;
     * otherwise queues it to run when that call ends, and with wait, blocks until it has run.
     */
    public void queueFileMakerOperation(FileMakerOperation operation, Plugin plugin, boolean wait) throws InterruptedException {
        PluginContext context = plugin.getContext();
        if (context != null && context.getFilemakerThread() == Thread.currentThread()) {
            operation.run(context);
            return;
        }
        synchronized (plugin.operationQueue) {
            plugin.operationQueue.addLast(operation);
            while (wait && plugin.operationQueue.contains(operation)) {
                plugin.operationQueue.wait(100);
            }
        }
    }

    /** Brings this process to the front (or sends it back) for a GUI call; only the Mac needs it. */
    public static void switchVisibility(boolean front) throws ScriptException {
        if (!com.nortetix.Platform.isMac() || !front) return;
        ScriptEngine appleScript = new ScriptEngineManager().getEngineByName("AppleScriptEngine");
        if (appleScript != null) {
            appleScript.eval("tell me to activate");
        }
    }

    /** The JavaFX application, its toolkit started on first use. */
    public JaCKFxApplication getFxEnv() {
        return JaCKFxApplication.getInstance();
    }

    /** The bridge, Java and operating system, for problem reports. */
    public String getSystemEnvironment() {
        return "plug-in API version " + apiVersion + ", FileMaker " + versionString + "\n"
                + "plug-in: " + pluginFile + " (" + pluginJar + ")\n"
                + "jvm version: " + System.getProperty("java.vm.version") + " from " + System.getProperty("java.home") + "\n"
                + "Operating system info: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " running on " + System.getProperty("os.arch") + " architecture";
    }

    PipeChild getPipe() {
        return pipe;
    }

    public short getApiVersion() {
        return apiVersion;
    }

    public String getVersionString() {
        return versionString;
    }

    public File getLogFile() {
        return logFile;
    }

    public File getPluginJar() {
        return pluginJar;
    }

    public File getPluginFile() {
        return pluginFile;
    }

    @Override
    public String toString() {
        return "PluginBridge2{" + pluginClass.getName() + ", API " + apiVersion + '}';
    }
}
