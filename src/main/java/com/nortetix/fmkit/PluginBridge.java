/*
 * Connects a native FileMaker plugin host to a Java plugin class. The host first calls
 * sharedInstance, which sets up logging, loads the native library and reads the plugin jar's
 * manifest to create the plugin. It then calls fmxInit, which scans the plugin for functions and
 * registers them natively. The later entry points doFunction, fmxIdle, fmxShutdown and
 * fmxDoAppPreferences each push a PluginContext onto a stack guarded by fmInvocationLock, so
 * plugin code on other threads can fetch it with getCurrentContext or queue work with
 * queueFileMakerOperation, which runs at the next push. GUI functions run through a native event
 * loop that is started and stopped around an AWT invocation event.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.laf.WindowsFontPatch;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InvocationEvent;
import java.awt.peer.ComponentPeer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * One instance per process is kept in sharedInstance. doFunction, fmxIdle and fmxDoAppPreferences
 * report failures by logging or by status code, while fmxInit and fmxShutdown log and then
 * rethrow.
 */
public class PluginBridge {

	/**
	 * Application type codes; the value passed to sharedInstance is stored in applicationType and
	 * handed to the plugin in fmxInit.
	 */
	public static final short FM_PRO = 0;
	public static final short FM_DEVELOPER = 1;
	public static final short FM_RUNTIME = 2;
	public static final short FM_SERVER = 3;
	public static final short FM_WEB = 4;

	public static final short FM_MOBILE = 5;

	/**
	 * Idle-state codes passed through fmxIdle to the plugin's doIdle.
	 */
	public static final short IDLESTATE_IDLE = 0;
	public static final short IDLESTATE_NOTIDLE = 1;
	public static final short IDLESTATE_SCRIPT_PAUSED = 2;
	public static final short IDLESTATE_SCRIPT_RUNNING = 3;
	public static final short IDLESTATE_UNSAFE = 4;

	public static final short SCRIPT_HALT = 0;
	public static final short SCRIPT_EXIT = 1;
	public static final short SCRIPT_RESUME = 2;
	public static final short SCRIPT_PAUSE = 3;

	/**
	 * API version codes; fmxInit returns VERSION_CURRENT on success and BAD_VERSION when the
	 * host's version is outside VERSION_MIN..VERSION_MAX or the plugin rejects it.
	 */
	public static final short VERSION_40 = 11;
	public static final short VERSION_41 = 12;
	public static final short VERSION_50 = 14;
	public static final short VERSION_60 = 17;
	public static final short VERSION_70 = 50;
	public static final short VERSION_80 = 51;

	public static final short BAD_VERSION = -1;
	public static final short DO_NOT_ENABLE = -2;
	public static final short VERSION_CURRENT = VERSION_80;

	public static final short VERSION_MIN = 4;
	public static final short VERSION_MAX = 255;

	private static PluginBridge sharedInstance;
	private static String pluginClassName;
	/**
	 * Holds the string exactly as passed to sharedInstance, including any ';'-separated jar
	 * suffix, because it is assigned before the split.
	 */
	private static String bundlePath;
	private static String bridgeVersion;
	private static File pluginFile;
	private static short applicationType;

	private static final Logger log = Logger.getLogger(PluginBridge.class.getName());
	private static final Level DEFAULT_LOG_LEVEL = Level.CONFIG;

	/**
	 * Set lazily by fmxIdle to the first thread with a recognised name; idle calls from any other
	 * thread are ignored.
	 */
	private Thread mainThread = null;
	private short apiVersion;
	private long instanceID;
	private Plugin thePlugin;
	/**
	 * Becomes true only after a successful fmxInit, so scanning and registration happen once even
	 * if fmxInit is called again.
	 */
	private boolean hasBeenInitialized = false;

	/**
	 * Gate for createNativeFrame, which returns null until fmxInit has succeeded once.
	 */
	private static boolean isRunningInFilemaker = false;

	/**
	 * Functions found by scanFunctions wait here until registerAllFunctions runs; functionIDMap
	 * then maps Short IDs to functions for lookup in doFunction.
	 */
	private List functionsToRegister;
	private Map functionIDMap;

	/**
	 * Guards currentContextStack; threads waiting in getCurrentContext are woken by pushContext.
	 */
	private final Object fmInvocationLock = new Object();
	private Stack currentContextStack = new Stack();
	/**
	 * Counts doFunction calls that got through runTask; each time it reaches 10000 a System.gc
	 * request is made and the count resets.
	 */
	private int callCounter = 0;

	/**
	 * Native front-window handle captured at the start of each doFunction and fmxDoAppPreferences
	 * call; the reparenting Frame in createNativeFrame parents dialogs to it.
	 */
	private static long frontWindowRef;

	/**
	 * Set once initAwt has run its startup loop, so later calls return immediately.
	 */
	private boolean isAwtInitialized = false;

	private static final String CR = System.getProperty("line.separator");
	private static File logFile;
	/**
	 * Native library path set by initMac and cleared to null by initWindows; loadVersion8Lib loads
	 * it only when non-null.
	 */
	private static File version8lib;

	/**
	 * Installs a SecurityManager that grants every permission except replacing the security
	 * manager, so once it is installed it stays. If a security manager already in place refuses,
	 * the SecurityException is swallowed and the old one remains. The plugin is then created
	 * through its no-arg constructor and given this bridge; instantiation failures are only
	 * logged, leaving thePlugin null.
	 */
	private PluginBridge(Class thePluginClass) {
		try {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
					// Delegating here makes both overloads apply the same single rule.
					checkPermission(perm, null);
				}

				@Override
				public void checkPermission(Permission perm, Object context) {
					if ("setSecurityManager".equals(perm.getName())) {
						String message = "You cannot change the security manager once it is installed by the Example Software plugin " +
								"library";
						log.info(message);
						throw new SecurityException(message);
					}
				}
			});
			log.info("Example Software custom SecurityManager has been installed");

		} catch (SecurityException e) {
			// an existing security manager refused the replacement; continue without it
		}

		try {
			thePlugin = (Plugin) thePluginClass.newInstance();
			thePlugin.setPluginBridge(this);
		} catch (InstantiationException e) {
			log.log(Level.SEVERE, e.toString(), e);
		} catch (IllegalAccessException e) {
			log.log(Level.SEVERE, e.toString(), e);
		} catch (ClassCastException e) {
			log.log(Level.SEVERE, e.toString(), e);
		}

		functionsToRegister = new LinkedList();
		functionIDMap = new HashMap();
	}

	/**
	 * Only the first call does any work; later calls return the existing instance and ignore all
	 * arguments. A path ending in .fmx is treated as the Windows library and a directory named
	 * Resources as the Mac bundle; any other name throws IllegalArgumentException. Load failures
	 * are logged and rethrown, with ClassNotFoundException wrapped in a RuntimeException.
	 */
	public static PluginBridge sharedInstance(String bundlePath, String bridgeVersion, short applicationType, String logpath) {
		if (PluginBridge.sharedInstance == null) {

			// The statics are set before the path is split, so PluginBridge.bundlePath keeps the
			// full string while the local variable loses its jar suffix.
			PluginBridge.applicationType = applicationType;
			PluginBridge.bundlePath = bundlePath;
			PluginBridge.bridgeVersion = bridgeVersion;

			initLogging(logpath);

			String pathToJarFile = null;
			// A separator after the first character splits the argument: "/p/X.fmx;/p/plugin.jar"
			// gives bundlePath "/p/X.fmx" and pathToJarFile "/p/plugin.jar". With no separator, or
			// one at index 0, pathToJarFile stays null.
			int semicolonIndex = bundlePath.indexOf(";");

			if (semicolonIndex > 0) {
				pathToJarFile = bundlePath.substring(semicolonIndex + 1);
				bundlePath = bundlePath.substring(0, semicolonIndex);
			}

			File bundleFile = new File(bundlePath);
			if (!bundleFile.exists()) {
				throw new IllegalArgumentException("bundle path does not exist: " + bundleFile.getAbsolutePath());
			}

			try {
				// The Mac check needs a directory and matches the name case-insensitively; the
				// .fmx check is case-sensitive.
				if (bundleFile.isDirectory() && bundleFile.getName().equalsIgnoreCase("Resources")) {
					initMac(bundleFile);

				} else if (bundleFile.getName().endsWith(".fmx")) {
					initWindows(bundleFile, pathToJarFile);
				} else {
					String msg = "Unknown bundlePath format '" + PluginBridge.bundlePath + "' -- should end in '.fmx' or 'Resources'.";
					PluginBridge.log.log(Level.SEVERE, msg);
					throw new IllegalArgumentException(msg);
				}
				PluginBridge.log.log(Level.FINE, "PluginBridge loaded successfully");

			} catch (ClassNotFoundException e) {
				String msg = "Unable to locate current directory context, or could not load plugin class: " + e.getMessage();
				PluginBridge.log.log(Level.SEVERE, msg, e);
				throw new RuntimeException(msg, e);
			} catch(Error e) {
				PluginBridge.log.log(Level.SEVERE, e.toString(), e);
				throw e;
			} catch (RuntimeException e) {
				PluginBridge.log.log(Level.SEVERE, e.toString(), e);
				throw e;
			}
		}

		if (PluginBridge.sharedInstance == null) {
			PluginBridge.log.log(Level.SEVERE, "PluginBridge initialization failed");
		}
		return PluginBridge.sharedInstance;
	}

	/**
	 * Expects bundlePath to be the bundle's Resources directory. The jar is read from
	 * Resources/Java/plugin.jar and the native library from the sibling MacOS/JaCK3, which must
	 * exist before System.load. pluginFile ends up two levels above Resources, at the bundle
	 * directory itself.
	 */
	private static void initMac(File bundlePath) throws ClassNotFoundException {

		// the jar file is in Resources/Java/plugin.jar.
		log.log(Level.FINE, "Initializing MAC plugin");
		File pluginJar = new File(bundlePath, "Java/plugin.jar");

		version8lib = new File(bundlePath.getParentFile(), "MacOS/version8lib.jnilib");

		// the dynamic library is in Contents/MacOS
		File jniLib = new File(bundlePath.getParentFile(), "MacOS/JaCK3");
		String libPath = jniLib.getAbsolutePath();
		log.log(Level.CONFIG, "Loading dynamic library at {0}", libPath);
		if (!jniLib.exists()) {
			throw new RuntimeException("jnilib file does not exist at path: " + libPath);
		}
		// The native library is loaded before the plugin class is created, so the native methods
		// declared here can resolve when first called.
		System.load(libPath);

		log.log(Level.CONFIG, "Loading plugin jar at {0}", pluginJar.getAbsolutePath());
		String className = getPluginClassNameForPluginJar(pluginJar);
		Class pluginClass = Class.forName(className);

		sharedInstance = new PluginBridge(pluginClass);
		pluginFile = bundlePath.getParentFile().getParentFile();
	}

	/**
	 * The .fmx file itself is loaded as the native library and becomes pluginFile; the jar comes
	 * from the path split off in sharedInstance.
	 */
	private static void initWindows(File bundlePath, String pathToJarFile) throws ClassNotFoundException {
		log.log(Level.FINE, "Initializing WIN plugin");
		File pluginJar = new File(pathToJarFile);

		File fmxFile = bundlePath;
		String sharedLibPath = fmxFile.getAbsolutePath();

		version8lib = null;

		log.log(Level.CONFIG, "Loading dynamic library at {0}", sharedLibPath);

		System.load(sharedLibPath);
		log.log(Level.CONFIG, "Loading plugin jar at {0}", pluginJar.getAbsolutePath());

		String className = getPluginClassNameForPluginJar(pluginJar);
		Class pluginClass = Class.forName(className);


		sharedInstance = new PluginBridge(pluginClass);
		pluginFile = bundlePath;
	}

	public static File getPluginFile() {
		return pluginFile;
	}

	/**
	 * Reads the class name once and caches it in pluginClassName, so later calls return the cached
	 * name without opening the jar given; clearSharedInstance resets the cache. The custom
	 * pluginClassName manifest attribute takes precedence over the standard main-class attribute,
	 * and the result is null if neither is present. IO failures become a RuntimeException.
	 */
	private static String getPluginClassNameForPluginJar(File pluginFile) {
		if (pluginClassName == null) {
			try {
				log.log(Level.FINE, "Reading Manifest file to determine plugin className");
				JarFile pluginJarFile = new JarFile(pluginFile, true);
				try {
					Manifest manifest = pluginJarFile.getManifest();
					pluginClassName = manifest.getMainAttributes().getValue("pluginClassName");
					if (pluginClassName == null) {
						// try to figure out the main class using the standard jar format
						pluginClassName = manifest.getMainAttributes().getValue("main-class");
					}

				} finally {
					// Closing in finally releases the jar handle even when reading the manifest
					// fails.
					pluginJarFile.close();
				}
			} catch (IOException e) {
				String message = "Unable to parse manifest data from " + pluginFile;
				log.severe(message);
				throw new RuntimeException(message, e);
			}
		}

		log.log(Level.CONFIG, "Loading Plugin class named {0}", pluginClassName);
		return pluginClassName;
	}

	/**
	 * Returns BAD_VERSION without touching the plugin when apiVersion lies outside 4..255. For
	 * example, 3 is rejected, while 50 goes on to the plugin's own isVersionCompatible check.
	 * Scanning and registration run only until a call succeeds. The plugin's init runs inside a
	 * pushed context, so it can call getCurrentContext. RuntimeExceptions and Errors are logged
	 * and rethrown.
	 */
	public short fmxInit(short apiVersion, String versionString, long instanceID, boolean unsafeCalls,
	                     long cStartScript, long cCurrentEnv) {

		log.finer("fmxInit(" + apiVersion + ", " + applicationType + ", " + versionString + ", " + instanceID + ", " + unsafeCalls + ", " + cStartScript + ", " + cCurrentEnv + ")");

		this.apiVersion = apiVersion;
		this.instanceID = instanceID;

		if (apiVersion < VERSION_MIN || apiVersion > VERSION_MAX) {
			return BAD_VERSION;
		}

		try {

			// initialize the AWT system
			if (!isHeadless()) {
				if (PluginUtils.isMac()) {
					initAwt();
				} else {
					try{
						UIManager.setLookAndFeel(new WindowsLookAndFeel());
						new WindowsFontPatch().patch();
					} catch (UnsupportedLookAndFeelException e){
						log.warning("Windows Look and Feel is not installed");
					}
				}
			}

			if (!hasBeenInitialized) {
				scanFunctions();
			}

			String logInfo = "Creating shared PluginBridge instance" + " / " + getSystemEnvironment();

			log.info(logInfo);
			log.config("Initialize " + thePlugin.getName());

			PluginContext pluginContext = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread
					.currentThread());

			pushContext(pluginContext);
			try {
				thePlugin.setApplicationType(new Short(applicationType));
				// On this early return hasBeenInitialized stays false, so a later fmxInit runs the
				// scan and registration steps again.
				if (!thePlugin.isVersionCompatible(apiVersion, applicationType)) {
					return BAD_VERSION;
				}

				thePlugin.init(this);

				if (!hasBeenInitialized) {
					registerAllFunctions();
				}
			} finally {
				// Popping in finally keeps the stack balanced on every exit from this block,
				// including the BAD_VERSION return.
				popContext();
			}
		} catch (RuntimeException e) {
			log.log(Level.SEVERE, "Could not initialize plugin", e);
			throw e;
		} catch (Error e) {
			log.log(Level.SEVERE, "Could not initialize plugin", e);
			throw e;

		}

		hasBeenInitialized = true;
		isRunningInFilemaker = true;

		log.config("Return VERSION_CURRENT: " + VERSION_CURRENT);
		return VERSION_CURRENT;
	}

	/**
	 * Loads the extra Mac library when initMac recorded one. A link failure is rethrown as an
	 * IOException with the UnsatisfiedLinkError as its cause. On Windows version8lib is null and
	 * nothing happens.
	 */
	private void loadVersion8Lib() throws IOException {
		if (version8lib != null) {
			log.config("Loading the version 8 library from " + version8lib);
			try {
				System.load(version8lib.getAbsolutePath());
				log.config("Version 8 lib was loaded successfully");
			} catch (UnsatisfiedLinkError e) {
				IOException exception = new IOException("unable to load version8lib");
				exception.initCause(e);
				throw exception;
			}
		}
	}

	/**
	 * Multi-line description written to the startup log; bundlePath here is the unsplit string
	 * passed to sharedInstance.
	 */
	public String getSystemEnvironment() {
		return	"plugin bridge version " + bridgeVersion + CR
				+ "bundlePath: " + bundlePath + CR
				+ "jvm version: " +  System.getProperty( "java.vm.version" ) + " from " + System.getProperty( "java.home" ) + CR
				+ "Operating system info: " +  System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + " running on " + System.getProperty( "os.arch" ) + " architecture";
	}

	public static File getLogFile() {
		return logFile;
	}

	/**
	 * Picks the log file: a new temp file when logpath is null, or a fixed root path if creating
	 * it fails. It makes sure the com.nortetix logger has a level, then adds an appending
	 * FileHandler at Level.ALL to the root logger so every logger's records reach the file. If
	 * File.canWrite reports false, which it also does for a path that does not exist yet, no
	 * handler is added. Failures are logged, never thrown.
	 */
	private static void initLogging(String logpath) {
		if (logpath == null) {
			try {
				logFile = File.createTempFile("fmkitPluginLog", ".log");
			} catch (IOException e) {
				logFile = new File("/fmkitPluginLog.log");
				log.log(Level.SEVERE, "Could not create a log file. logpath param is null. Will write to " + logFile, e);
			}
		} else {
			logFile = new File(logpath);
		}

		try {
			// give the com.nortetix logger a default level if none is configured, then send all log output to the log file
			Logger nortetixLog = LogManager.getLogManager().getLogger("com.nortetix");
			if (nortetixLog == null) {
				nortetixLog = Logger.getLogger("com.nortetix");
				nortetixLog.setLevel(DEFAULT_LOG_LEVEL);
			}

			if (!logFile.canWrite()) {
				log.log(Level.SEVERE, "Cannot write to provided log path: " + logFile);
				return;
			}

			FileHandler fmkitLogHandler = new FileHandler(logFile.getAbsolutePath(), true);

			fmkitLogHandler.setLevel(Level.ALL);
			fmkitLogHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(fmkitLogHandler);

			nortetixLog.log(DEFAULT_LOG_LEVEL, "Will write normal log file to " + logFile);

		} catch (Throwable t) {
			log.log(Level.SEVERE, "Couldn't create fmkit log file.", t);
		}
	}

	/**
	 * Only the first thread seen with the name AWT-AppKit, Thread-0 or main becomes mainThread;
	 * calls on any other thread, and all calls before such a thread appears, return at once. The
	 * cast to IdleHandler is inside the try, so a plugin without that interface causes a logged
	 * ClassCastException; every Throwable is logged and swallowed.
	 */
	public void fmxIdle(short idleState, boolean unsafeCalls, long cStartScript, long cCurrentEnv) {
		try {
			if (mainThread == null) {
				if (Thread.currentThread().getName().equals("AWT-AppKit")
						|| Thread.currentThread().getName().equals("Thread-0")
						|| Thread.currentThread().getName().equals("main")) {
					mainThread = Thread.currentThread();
				}
			}

			if (Thread.currentThread() != mainThread) {
				return;
			}

			PluginContext context = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread
					.currentThread());
			pushContext(context);
			try {
				((IdleHandler) thePlugin).doIdle(idleState);
			} finally {
				popContext();
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Uncaught exception in idle handler", t);
		}
	}

	/**
	 * Runs the plugin's shutdown inside a pushed context and logs the live threads.
	 * Thread.enumerate fills at most the array's length, so if threads end after activeCount the
	 * tail of the logged list holds nulls. Exceptions are logged and rethrown, and the context is
	 * popped in finally.
	 */
	public void fmxShutdown(boolean unsafeCalls, long cStartScript, long cCurrentEnv) {
		try {
			pushContext(new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread
					.currentThread()));
			thePlugin.shutdown();

			Thread[] activeThreads = new Thread[Thread.activeCount()];
			Thread.enumerate(activeThreads);

			log.info("Shutting down - Active threads: " + Arrays.asList(activeThreads));

		} catch (RuntimeException e) {
			log.log(Level.SEVERE, "Could not shut down plugin", e);
			throw e;
		} catch (Error e) {
			log.log(Level.SEVERE, "Could not shut down plugin", e);
			throw e;

		} finally {
			popContext();
		}
		log.config("Shutting down PluginBridge");
	}

	/**
	 * Does nothing unless the plugin is Configurable. configure runs later on the AWT event thread
	 * via invokeLater, so this method returns before configuration finishes, and the pushed
	 * context records the event thread. frontWindowRef is captured first so frames made by
	 * createNativeFrame during configure can be parented to the host window.
	 */
	public void fmxDoAppPreferences(final boolean unsafeCalls, final long cStartScript, final long cCurrentEnv) {
		try {
			if (thePlugin instanceof Configurable) {
				frontWindowRef = _getFrontWindowReference();

				Runnable pluginTask = new Runnable() {
					public void run() {
						log.log(Level.CONFIG, "Configuring {0}", thePlugin);
						pushContext(new PluginContext(PluginBridge.this, thePlugin, unsafeCalls, cStartScript,
								cCurrentEnv, 0, Thread.currentThread()));
						try {
							((Configurable) thePlugin).configure();
						} catch (Throwable t) {
							log.log(Level.SEVERE, "Error occurred while configuring plugin preferences", t);
						} finally {
							popContext();
						}
					}
				};

				// AWT startup runs before the task is posted to the event queue.
				initAwt();
				EventQueue.invokeLater(pluginTask);
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Unexpected exception while displaying preferences", t);
		}
	}

	/**
	 * Looks up the function by ID, wraps each parameter token in FMData, converts the parameters
	 * and runs the call inside a pushed context. GUI functions run on the event thread with a
	 * native loop when not headless; other functions run directly. Returns 0 on success, the
	 * FMException's code on an FMException (-3 for an unknown ID) and -1 for any other Throwable.
	 * A null result leaves the result holder unwritten.
	 */
	public short doFunction(final short functionID, long[] parameterTokens, final long resultHolderCToken,
	                        final boolean unsafeCalls, final long cStartScript, final long cCurrentEnv) {
		// A one-element array lets the anonymous task, which can only see final locals, hand back
		// its status; it starts at 0, the success value.
		final short[] result = new short[1];

		try {

			frontWindowRef = _getFrontWindowReference();

			final PluginFunction theFunction = (PluginFunction) functionIDMap.get(new Short(functionID));
			if (theFunction == null) {
				throw new FMException((short) -3, "No function registered for code " + functionID);
			}
			log.log(Level.FINER, "{0} will invoke function {1} with {2} arguments", new Object[] { this, theFunction,
					 new Integer(parameterTokens.length) });

			if (log.isLoggable(Level.FINEST)) {
				StringBuffer tokens = new StringBuffer("Parameter tokens for call to " + theFunction.getName() + ": ");

				for (int n = 0; n < parameterTokens.length; n++) {
					if (n > 0) {
						tokens.append("; ");
					}
					tokens.append("[" + n + "]=" + parameterTokens[n]);
				}
				log.finest(tokens.toString());
			}

			FMData[] rawParameters = new FMData[parameterTokens.length];
			for (int n = 0; n < parameterTokens.length; n++) {
				rawParameters[n] = new FMData(parameterTokens[n]);
			}

			final Object[] parameters = theFunction.convertParams(rawParameters);
			Runnable pluginTask = new Runnable() {
				public void run() {
					// The context class loader is set to the loader of these bridge classes, so
					// class lookups by context loader on the event thread find the plugin's
					// classes.
					Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
					FMType fmResult = thePlugin.invokeFunctionNoErrors(theFunction, parameters);
					log.log(Level.FINER, "Invocation successful; got result {0}", fmResult);
					if (fmResult != null) {
						FMData resultHolder = new FMData(resultHolderCToken);
						fmResult.writeToData(resultHolder);
					}
					log.log(Level.FINER, "function {0} executed successfully, returning 0", theFunction);
					result[0] = 0;
				}
			};

			PluginContext pluginContext = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread
					.currentThread());
			log.log(Level.FINER, "Created new PluginContext {0}", pluginContext);

			pushContext(pluginContext);
			try {
				boolean spawnEventLoop = theFunction.isGuiFunction() && !isHeadless();
				runTask(pluginTask, spawnEventLoop);
			} finally {
				popContext();
			}
			// The gc call is only a request, which the JVM may ignore.
			callCounter++;
			if (callCounter == 10000) {
				log.fine("Garbage collection");
				// try to force the garbage collector to do a cleanup
				System.gc();
				callCounter = 0;
			}

		} catch (FMException e) {
			log.log(Level.SEVERE, "FMException: " + e.toString(), e);
			result[0] = e.getErrorCode();
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Throwable: " + t.toString(), t);
			result[0] = -1;
		}

		return result[0];
	}

	/**
	 * For GUI work, wraps the task so _stopEventLoop runs in finally whether the task succeeds or
	 * throws. It posts the wrapped task as an InvocationEvent created with catchThrowables true,
	 * then enters _startEventLoop on the calling thread. An Exception caught by the event is
	 * rethrown once _startEventLoop returns; an Error is not reported through getException.
	 * Otherwise the task runs on the calling thread.
	 */
	private void runTask(final Runnable task, boolean spawnEventLoop) throws Exception {
		if (spawnEventLoop) {
			Runnable guiTask = new Runnable() {
				public void run() {
					try {
						task.run();
					} finally {
						log.fine("<- Stopping event loop...");
						_stopEventLoop();
					}
				}
			};

			initAwt();
			InvocationEvent event = new InvocationEvent(Toolkit.getDefaultToolkit(), guiTask, (Object) null, true);
			log.fine("-> Starting event loop...");
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
			_startEventLoop();
			if (event.getException() != null) {
				throw event.getException();
			}
		} else {
			task.run();
		}
	}

	/**
	 * Starts a helper thread that forces the Toolkit and its system event queue into existence
	 * while the calling thread enters _startEventLoop. The helper's finally calls _stopEventLoop,
	 * so the loop is ended even if Toolkit startup throws. The flag is set only after
	 * _startEventLoop returns.
	 */
	private void initAwt() {
		if (isAwtInitialized) {
			return;
		}

		log.fine("initAwt called in Java");
		Runnable startAwt = new Runnable() {
			public void run() {
				try {
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					toolkit.getSystemEventQueue().peekEvent();
				} finally {
					log.fine("<- Stopping event loop...");
					_stopEventLoop();
				}
			}
		};

		Thread awtThread = new Thread(startAwt);
		log.fine("-> Starting event loop...");
		awtThread.start();

		_startEventLoop();

		isAwtInitialized = true;
	}

	/**
	 * Pushes the context, warns with a stack trace if one is already on the stack, and wakes
	 * threads waiting in getCurrentContext. Queued FileMakerOperations are then moved out under
	 * the queue lock and run one by one with this context after the lock is released, so
	 * operations queued meanwhile wait for the next push. A failure is logged per operation. The
	 * final notifyAll wakes queueFileMakerOperation callers, which return once their operation is
	 * gone from the queue.
	 */
	private void pushContext(PluginContext pluginContext) {
		synchronized (fmInvocationLock) {
			if (currentContextStack.size() > 0) {
				RuntimeException stackTrace = new RuntimeException("This is not an error, it's just a stack trace");
				log.log(
						Level.WARNING,
						"pushContext called when stack size is "
								+ currentContextStack.size()
								+ "; this either means it was called re-entrantly, an idle handler was called without waiting for a return from a previous call, or pop was not called from last invocation.",
						stackTrace);
			}

			currentContextStack.push(pluginContext);
			fmInvocationLock.notifyAll();
		}

		// run any queued operations
		LinkedList queueCopy;
		synchronized (operationQueue) {
			queueCopy = new LinkedList(operationQueue);
			operationQueue.clear();
		}
		Iterator it = queueCopy.iterator();
		while (it.hasNext()) {
			FileMakerOperation operation = (FileMakerOperation) it.next();
			try {
				operation.run(pluginContext);
			} catch (Throwable e) {
				log.log(Level.SEVERE, "Unexpected error while calling queued FileMakerOperation", e);
			}
		}

		synchronized (operationQueue) {
			operationQueue.notifyAll();
		}
	}

	/**
	 * Pops without a check; callers pair it with pushContext through finally blocks.
	 */
	private void popContext() {
		synchronized (fmInvocationLock) {
			currentContextStack.pop();
		}
	}

	/**
	 * Blocks until at least one context has been pushed, then returns the innermost one. If
	 * interrupted while waiting it returns null, with the thread's interrupt flag set again.
	 */
	public PluginContext getCurrentContext() {
		try {
			synchronized (fmInvocationLock) {
				// The loop re-checks the stack after every wake-up, since wait can return without
				// a push.
				while (currentContextStack.isEmpty()) {
					fmInvocationLock.wait();
				}
				return (PluginContext) currentContextStack.peek();

			}
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "Plugin was interrupted while waiting for context; returning null", e);
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Operations queued from threads other than the FileMaker thread; drained in pushContext and
	 * guarded by its own monitor.
	 */
	private final LinkedList operationQueue = new LinkedList();

	/**
	 * Blocks until a context exists, then runs the operation at once when called on that context's
	 * FileMaker thread. Otherwise it queues the operation and waits until a later pushContext has
	 * taken it off the queue. The check uses contains, so an operation equal to one still queued
	 * keeps waiting.
	 */
	public void queueFileMakerOperation(FileMakerOperation runnable) throws InterruptedException {
		PluginContext context = getCurrentContext();
		if (context == null) throw new InterruptedException("Interrupted while waiting for a context");

		// make sure we're not already on the Filemaker thread
		if (context.getFilemakerThread() == Thread.currentThread()) {
			runnable.run(context);

		} else {
			synchronized (operationQueue) {
				operationQueue.addLast(runnable);
				while (operationQueue.contains(runnable)) {
					operationQueue.wait();
				}
			}
		}
	}

	/**
	 * Native event loop controls, used as a start/stop pair by initAwt and runTask.
	 */
	private native void _startEventLoop();

	private native void _stopEventLoop();

	/**
	 * Takes each method MethodScanner reports, skips invokeFunction and static methods, and wraps
	 * the rest in a StaticFunction. An optional public no-arg method named after the function plus
	 * "Prototype" supplies the prototype string. When that string contains '[' (or '{' if there is
	 * no '['), minArgs is the number of ';'-separated pieces before it. Only functions that
	 * customizeFunction accepts are queued; conversion failures skip the function with a warning.
	 */
	private void scanFunctions() {
		log.log(Level.FINE, "{0} scanning functions", this);

		Iterator it = MethodScanner.findFMFunctions(thePlugin.getClass()).iterator();
		while (it.hasNext()) {
			Method eachMethod = (Method) it.next();
			if (eachMethod.getName().equals("invokeFunction")) {
				continue;
			}
			if (Modifier.isStatic(eachMethod.getModifiers())) {
				continue;
			}

			try {
				final StaticFunction eachFunction = new StaticFunction(eachMethod);

				// find a corresponding prototype() method, and capture its returned prototype.
				String prototypeMethodName = eachFunction.getName() + "Prototype";
				try {
					Method prototypeMethod = thePlugin.getClass().getMethod(prototypeMethodName, null);
					String prototype = (String) prototypeMethod.invoke(thePlugin, null);
					if (prototype != null) {
						eachFunction.setPrototype(prototype);

						int firstBracketIndex = prototype.indexOf('[');
						if (firstBracketIndex == -1) {
							firstBracketIndex = prototype.indexOf('{');
						}

						// "a; b [; c]" has '[' at index 5, and "a; b " splits into 2 pieces, so
						// minArgs is 2; "[x]" starts with the bracket, giving 0. Without any
						// bracket minArgs keeps the value StaticFunction gave it.
						if (firstBracketIndex >= 0) {
							// this function has optional arguments, so we need to capture the minArgs manually
							int minArgs;
							if (!prototype.startsWith("[") && !prototype.startsWith("{")) {
								minArgs = prototype.substring(0, firstBracketIndex).split(";").length;
							} else {
								minArgs = 0;
							}
							eachFunction.setMinArgs(new Integer(minArgs));
						}
					}
					log.fine("Found prototype method named " + prototypeMethodName + " which returned " + prototype);

				} catch (NoSuchMethodException e) {
					log.fine("Couldn't find prototype method: " + prototypeMethodName);
				} catch (IllegalAccessException e) {
					log.log(Level.WARNING, "Exception when scanning functions", e);
				} catch (InvocationTargetException e) {
					log.log(Level.WARNING, "Exception when scanning functions", e);
				}

				if (thePlugin.customizeFunction(eachFunction)) {
					queueFunction(eachFunction);
				}
			} catch (FMType.UnsupportedTypeConversionException e) {
				log.log(Level.WARNING, "Can't do conversions for at least one plugin function", e);
			}
		}
	}

	/**
	 * Appends to the pending list that registerAllFunctions consumes during fmxInit.
	 */
	private void queueFunction(PluginFunction theFunction) {
		functionsToRegister.add(theFunction);
		if (hasBeenInitialized) {
		}
	}

	private void registerAllFunctions() {
		Iterator it = functionsToRegister.iterator();
		while (it.hasNext()) {
			registerFunction((PluginFunction) it.next());
		}
	}

	/**
	 * A duplicate ID replaces the earlier function in functionIDMap with a warning, so doFunction
	 * then calls the newer one. The signature is the name alone, or the name with a non-blank
	 * prototype, so Add with "a; b" gives "Add( a; b )".
	 */
	public void registerFunction(PluginFunction theFunction) {
		log.log(Level.FINE, "{0} registering {1}", new Object[] { this, theFunction });

		Short functionId = new Short(theFunction.getFunctionID());
		PluginFunction oldFunction = (PluginFunction) functionIDMap.get(functionId);
		if (oldFunction != null) {
			log.warning("*** WARNING: function " + theFunction.getName() + " with ID " + functionId
					+ " has already been registered with the function ID for " + oldFunction.getName() + ". "
					+ theFunction.getName() + " will replace it in the function list.");
		}

		functionIDMap.put(functionId, theFunction);

		String functionSignature = theFunction.getName();
		if (theFunction.getPrototype().trim().length() > 0) {
			functionSignature += "( " + theFunction.getPrototype() + " )";
		}

		// Passes the unsplit static bundlePath and the plugin's short id string to the native
		// registration.
		_registerFunction(thePlugin.getShortId().toString(), theFunction.getFunctionID(), bundlePath, theFunction
				.getName(), functionSignature, theFunction.getMinArgs(), theFunction.getMaxArgs(), theFunction.getFlags());
	}

	public static Frame createNativeFrame() {
		return createNativeFrame(true);
	}

	/**
	 * Must run on the event dispatch thread, and returns null until fmxInit has succeeded. On Mac
	 * it builds a CEmbeddedFrame around the native front-window handle through a long constructor
	 * found by reflection. On Windows with reparent it returns a plain Frame whose
	 * getGraphicsConfiguration queues a pass that re-parents every owned Dialog under
	 * frontWindowRef; without reparent it builds a WEmbeddedFrame. Any reflective failure yields
	 * an ordinary Frame.
	 */
	public static Frame createNativeFrame(boolean reparent) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("Cannot create native frame from non-EDT " + Thread.currentThread());
		}

		if (!isRunningInFilemaker) {
			return null;
		}

		Frame nativeFrame;
		try {
			Class nativeFrameClass;

			if (PluginUtils.isMac()) {
				nativeFrameClass = Class.forName("apple.awt.CEmbeddedFrame");
			} else {
				nativeFrameClass = Class.forName("sun.awt.windows.WEmbeddedFrame");
				if (reparent) {
					return new Frame() {
						@Override
						public GraphicsConfiguration getGraphicsConfiguration() {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									Window[] children = getOwnedWindows();
									for (int n = 0; n < children.length; n++) {
										Window c = children[n];
										if (c instanceof Dialog) {
											// addNotify creates the peer, so its hwnd field exists
											// before it is read.
											c.addNotify();
											try {
												// hwnd is read reflectively from the peer; failures
												// are rethrown as a RuntimeException on the event
												// thread.
												Field field = Class.forName("sun.awt.windows.WComponentPeer").getDeclaredField(
														"hwnd");
												field.setAccessible(true);
												ComponentPeer peer = c.getPeer();
												long dialogWindowRef = field.getLong(peer);
												log.fine("Setting parent for " + dialogWindowRef + " to " + frontWindowRef);
												_setWindowParent(dialogWindowRef, frontWindowRef);
						                    } catch (Exception e) {
												throw new RuntimeException(e);
											}
										}
									}
								}
							});
							return super.getGraphicsConfiguration();
						}
					};
				}
			}

			// The handle is boxed because the constructor is invoked reflectively with an Object
			// array.
			Long peerInfo = new Long(_getFrontWindowReference());
			log.fine("Native window reference is " + peerInfo);
			nativeFrame = (Frame) nativeFrameClass.getConstructor(new Class[] { long.class }).newInstance(new Object[] {
					peerInfo });
		} catch (Exception e) {
			nativeFrame = new Frame();
			log.log(Level.WARNING, "Could not create native Frame, just using regular java Frame instead", e);
		}
		return nativeFrame;
	}

	/**
	 * Thin wrappers over the static native clipboard calls: the int-format overloads pair with the
	 * int codes from getClipboardFormatsWin, the String-format ones with the Mac calls.
	 */
	public int[] getClipboardFormatsWin() {
		return _getClipboardFormatsWin();
	}

	public Object[] getClipboardFormatsMac() {
		return _getClipboardFormatsMac();
	}

	public byte[] getClipboardData(int whichFormat) {
		return _getClipboardData(whichFormat);
	}

	public byte[] getClipboardData(String whichFormat) {
		return _getClipboardDataMac(whichFormat);
	}

	public void setClipboardDataMac(String whichFormat, byte[] data) {
		_setClipboardDataMac(whichFormat, data);
	}
	public void setClipboardData(int whichFormat, byte[] data) {
		_setClipboardData(whichFormat, data);
	}

	private static native int[] _getClipboardFormatsWin();
	private static native Object[] _getClipboardFormatsMac();
	private static native byte[] _getClipboardData(int whichFormat);
	private static native byte[] _getClipboardDataMac(String whichFormat);
	private static native void _setClipboardDataMac(String whichFormat, byte[] data);
	private static native long _getFrontWindowReference();
	private static native void _setClipboardData(int whichFormat, byte[] data);
	private static native long _setWindowParent(long childWindowRef, long parentWindowRef);

	private native void _registerFunction(String pluginId, short functionId, String bundlePathValue, String functionName, String functionSignature, int minArgs, int maxArgs, int flags);

	public long getInstanceID() {
		return instanceID;
	}

	public Plugin getThePlugin() {
		return thePlugin;
	}

	public short getApiVersion() {
		return apiVersion;
	}

	/**
	 * doFunction and fmxInit skip all GUI setup when this reports true.
	 */
	public boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Resets only sharedInstance, pluginClassName and bundlePath, so the next sharedInstance call
	 * reruns setup and rereads the manifest; pluginFile, logFile and the log handler already added
	 * stay as they are.
	 */
	static void clearSharedInstance() {
		log.log(Level.WARNING, "{0} clearing sharedInstance", sharedInstance);
		sharedInstance = null;
		pluginClassName = null;
		bundlePath = null;
	}

	@Override
	public String toString() {
		return "PluginBridge{" + "instanceID=" + instanceID + '}';
	}

}
