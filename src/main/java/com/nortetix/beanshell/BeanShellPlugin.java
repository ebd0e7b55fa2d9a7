package com.nortetix.beanshell;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.GuiMode;
import com.nortetix.fmkit.PluginBridge2;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginException;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.design.DesignInfo;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.Platform;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.misc.security.JarUtils;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.codehaus.groovy.control.CompilationFailedException;
import org.jetbrains.annotations.NotNull;

/**
 * The FennoZo Plugin.  This plugin allows the execution of Java and Groovy scripts from within FileMaker Pro.
 */
public class BeanShellPlugin extends RegisterablePlugin {
    private static final Logger log = Logger.getLogger(BeanShellPlugin.class.getName());

    private static String pluginName = "ExampleVendor FennoZo";
    private static String pluginHelpText = "Allows execution of interpreted java/groovy code.";
    private static String pluginVersionString = "6.1";
    private static String pluginPrefix;

    private static boolean isFennoZoRuntime = false;

    /**
     * The set of functions which are available in FennoZo runtime mode.  These are the
     * functions which developers of scripts may need in order to interact with the FennoZo
     * API.  All other FennoZo functions are disabled in runtime mode.
     */
    private static Set<String> runtimeFunctionsSet;

    /** Development flag: uses a test id and a local modules jar. */
    static boolean masqueradeAsRuntime = false;

    private static QuadChar quadChar = new QuadChar(masqueradeAsRuntime ? "test" : "3BSH");

    /**
     * Any variables which should be bound to the current Groovy script when it is run.
     */
    private Map<String, Object> vars = new LinkedHashMap<>();

    /**
     * The variables which were used in the last script which failed.  This is for diagnostic information.
     */
    Map<String, Object> errorVars = new HashMap<String, Object>(0);

    /**
     * The last script that was executed, for diagnostic purposes.
     */
    private String lastScript;

    private BeanShellModel beanShellModel;

    /** The jars that were loaded via SMLoadJar. */
    private final Map<String, URL> loadedJars = new HashMap<String, URL>();

    /** Temp jars we have created.  They are deleted on reset and when the plugin shuts down. */
    private Collection<File> tmpJars = new LinkedList<File>();

    private final String userId = System.getProperty("user.name", String.valueOf(Math.random()));

    /**
     * The functions that we've registered for the user via RegisterGroovy() or loaded from module jars.
     * Keys are function names or signatures, values are FunctionDefinition's.
     */
    private final Map<String, FunctionDefinition> registeredFunctions = new LinkedHashMap<String, FunctionDefinition>();

    private Provider originalSecurityProvider;

    @Override
    public QuadChar getShortId() {
        return quadChar;
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public short getStoreNumber() {
        return isFennoZoRuntime ? (short)48 : 24;
    }

    @Override
    public String getProductCode() {
        return "SCRIPTMASTERPLUGIN";
    }

    @Override
    public String getHelpText() {
        return pluginHelpText;
    }

    @FMFunction(prototype="licenseKey; registeredTo", typeAheadText="smr", description = "The SMRegister function is used to register plugins that you generate with FennoZo Advanced. It will only appear when you are using plugins generated")
    public void SMRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        super.defaultRegister(licenseKey, registeredTo);
    }

    @Override
    protected VersionInfo getVersion() {
        byte majorVersion = 4;
        return isFennoZoRuntime
                ? new VersionInfo((byte)1,
                                  (byte)1,
                                  pluginVersionString,
                                  "7/15/2010")
                : new VersionInfo(majorVersion,
                                  majorVersion,
                                  pluginVersionString,
                                  "5/9/2017");
    }

    @Override
    public void init(boolean isFirstInstance) {
        if (isFirstInstance) {
            log.info("first instance init for " + this);
            // Enable XML debug logging of SOAP calls.
            log.info("Enable XML logging for SOAP calls");
            System.setProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", "true");
            System.setProperty("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.dump", "true");
            System.setProperty("com.sun.xml.ws.transport.http.HttpAdapter.dump", "true");
            System.setProperty("com.sun.xml.internal.ws.transport.http.HttpAdapter.dump", "true");


            try {
                // The plugin jar's manifest tells whether this is a generated FennoZo runtime plugin.
                File pluginJarFile = getPluginBridge().getPluginJar();

                try (final JarInputStream jarInput = new JarInputStream(new BufferedInputStream(BeanShellModel.getPluginJarStream(pluginJarFile)))) {
                    if (jarInput.getManifest() == null) {
                        throw new IllegalStateException("Could not read manifest from jar at " + pluginJarFile);
                    }
                    final Attributes attributes = jarInput.getManifest().getMainAttributes();
                    if ("true".equals(attributes.getValue("is-fennozo-runtime"))) {
                        isFennoZoRuntime = true;

                        // Set registration for runtime
                        VersionInfo version = getVersion();
                        Registration registration = new Registration(version.licenseVersion, version.minimumLicenseVersion, version.stringVersion, getStoreNumber(), version.majorReleaseDate, null);
                        registration.setNetworkLicenseCheckRequired(false);
                        log.info("Disabling network license checking for FennoZo runtime");
                        setRegistration(registration);

                        pluginName = attributes.getValue("plugin-name");
                        quadChar = new QuadChar(attributes.getValue("plugin-options").substring(0, 4));
                        pluginHelpText = attributes.getValue("plugin-help");
                        pluginVersionString = attributes.getValue("plugin-version");
                        pluginPrefix = attributes.getValue("plugin-prefix");
                        if (pluginPrefix == null) {
                            pluginPrefix = quadChar.toString();
                        }

                        String[] runtimeFunctions = {
                                "SMVersion",
                                "SMLastError",
                                "SMRegister",
                                "SMGetVariable",
                                "SMSetErrorCapture",
                        };
                        runtimeFunctionsSet = new HashSet<String>(Arrays.asList(runtimeFunctions));

                        File modulesJar = pluginJarFile;
                        if (Platform.current == Platform.mac) {
                            if (masqueradeAsRuntime) {
                                modulesJar = new File("/Users/developer/Desktop/", "fennozo_modules.jar");
                            } else {
                                // the jar for the modules comes in the .fmplugin for mac
                                modulesJar = new File(modulesJar.getParentFile(), "fennozo_modules.jar");
                            }
                        }

                        // Load all classes and functions.  This needs to happen regardless of whether we have a license,
                        // so that you can execute SMRegister() even before you register.
                        loadClassesAndRegisterModules(pluginJarFile.getName(), modulesJar.toURI().toURL(),
                                 BeanShellModel.pluginJarSkipAmount(pluginJarFile),
                                 false);

                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Problem reading functions from FennoZo runtime file", e);
            }
        } else {
            log.info("Non-first instance init for " + this);

            // Non-first instances use a registration without network license checking.
            VersionInfo version = getVersion();
            Registration registration = new Registration(version.licenseVersion, version.minimumLicenseVersion, version.stringVersion, getStoreNumber(), version.majorReleaseDate, null);
            registration.setNetworkLicenseCheckRequired(false);
            log.info("Disabling network license checking for FennoZo runtime");
            setRegistration(registration);
        }


        super.init(isFirstInstance);

        if (isFennoZoRuntime) {
            // Check the license but swallow any error.
            try {
                getRegistration().checkLicense();
            } catch (InvalidLicenseException e) {
                // Continue.
            }

        } else {
            final Registration licenseRegistration = getRegistration();
            final License license;
            try {
                license = licenseRegistration.getLicense();
            } catch (InvalidLicenseException e) {
                throw new RuntimeException("Unable to fetch license for FennoZo: " + e.getMessage(), e);
            }

            if (licenseRegistration == null
                    || license == null
                    || license.getVariant() == 0
                    || license.getVariant() == 7)
            {

                // No usable license: fall back to the built-in unregistered license key.
                try {
                    getRegistration().setCompanyName("Unregistered");
                    getRegistration().setLicenseKey("LICENSE_KEY_PLACEHOLDER");
                    getRegistration().checkLicense();
                    log.info("Registered with hard-coded license key");

                } catch (InvalidLicenseException e1) {
                    log.log(Level.WARNING, "Could not set the license key to the hard-coded value. This should never happen.", e1);
                }
            }
        }
    }

    /**
     * Adds the given jar to the classpath and, if it contains a serialized list of functions
     * at META-INF/modules.dat, registers those functions.
     *
     * @param jarName     The name of the jar to load.  This value is only used as a unique identifier.
     * @param modulesJar  The jar to load.
     * @param streamSkipAmount The number of bytes to skip before reading the jar stream.
     * @param isExternallyLoaded  If true, the jar must be signed by the vendor before its modules are registered.
     * @throws IOException If the jar cannot be read.
     * @throws FeedbackException If a module signature is missing or invalid.
     * @throws ClassNotFoundException If the serialized function list cannot be read.
     * @throws CertificateException If an externally loaded jar isn't signed by the vendor.
     */
    private void loadClassesAndRegisterModules(String jarName, URL modulesJar, final long streamSkipAmount, boolean isExternallyLoaded)
            throws IOException, FeedbackException, ClassNotFoundException, CertificateException {
        log.log(Level.INFO, "Loaded modules lib at {0}", modulesJar);
        loadedJars.put(jarName, modulesJar);
        beanShellModel.setAdditionalClasspathUrls(loadedJars.values().toArray(new URL[0]));


        InputStream moduleStream = modulesJar.openStream();
        try {
            // Apparently skip is allowed to skip fewer bits than we ask, even when there is more data.  Make sure we get
            // to the right location in the stream.
            long skip = streamSkipAmount;
            while (skip > 0) {
                skip -= moduleStream.skip(skip);
            }

            try (final JarInputStream jarInput = new JarInputStream(new BufferedInputStream(moduleStream))) {
                JarEntry jarEntry;
                while ((jarEntry = jarInput.getNextJarEntry()) != null) {
                    log.fine("jarEntry: " + jarEntry.getName() + " / size: " + jarEntry.getSize());

                    if ("META-INF/modules.dat".equals(jarEntry.getName())) {

                        if (isExternallyLoaded) {
                            log.fine("Validating jar file certificate");
                            moduleStream = modulesJar.openStream();
                            // Apparently skip is allowed to skip fewer bits than we ask, even when there is more data.  Make sure we get
                            // to the right location in the stream.
                            skip = streamSkipAmount;
                            while (skip > 0) {
                                skip -= moduleStream.skip(skip);
                            }
                            try (final JarInputStream verifyStream = new JarInputStream(new BufferedInputStream(moduleStream))) {
                                // Verify that the jar is signed by the vendor, so that arbitrary jars
                                // cannot be loaded as modules.
                                Collection<X509Certificate> certs;
                                try {
                                    certs = JarUtils.verifyJar(verifyStream, true);
                                } catch (GeneralSecurityException e) {
                                    // The jar could not be verified; treat it like a jar signed by someone else.
                                    throw new CertificateException("SMLoadModules can only load modules from jars that have been signed by ExampleVendor. Please contact plugins@vendor.example for assistance.");
                                }
                                if (certs.size() != 1) {
                                    // We don't expect them to sign the jar more than once.
                                    throw new IllegalStateException("Expected to find exactly one certificate signer, but found " + certs.size());
                                }
                                final X509Certificate signer = certs.iterator().next();
                                final String certSubjectName = signer.getSubjectDN().getName();
                                final String expectedName = "CN=360Works, OU=360Works, O=360Works, L=Roswell, ST=Georgia, C=US";
                                if (!expectedName.equals(certSubjectName)) {
                                    throw new CertificateException("SMLoadModules can only load modules from jars that have been signed by ExampleVendor. Please contact plugins@vendor.example for assistance.");
                                }
                            }
                        }

                        // This jar has a list of modules.  Register them.

                        log.fine("Found serialized list of functions at " + jarEntry.getName() + "; reading and registering them");

                        int bufferSize = (int)jarEntry.getSize();
                        if (bufferSize == -1) {
                            bufferSize = 1024;
                        }
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
                        final byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = jarInput.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }

                        final ObjectInputStream funcStream = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
                        final int functionCount = funcStream.readInt();
                        final List<FunctionDefinition> definitions = new ArrayList<FunctionDefinition>(functionCount);
                        for (int n = 0; n < functionCount; n++) {
                            final String script = (String) funcStream.readObject();
                            final String signature = (String) funcStream.readObject();
                            final boolean isGui = funcStream.readBoolean();
                            funcStream.readShort();  // function index, not used
                            final FunctionDefinition newFunction = new FunctionDefinition(signature, script, isGui);
                            definitions.add(newFunction);
                        }
                        log.info("definitions: " + definitions);
                        funcStream.close();

                        for (FunctionDefinition eachDef : definitions) {
                            String signature = eachDef.getSignature();
                            if (signature == null) {
                                throw new FeedbackException("name must not be null.");
                            }
                            signature = validateSignature(signature);
                            log.log(Level.INFO, "Registering module from jar file: '" + signature + "'");
                            final CompiledFunction function = new CompiledFunction(beanShellModel.getClassLoader(), eachDef);
                            getPluginBridge().registerFunction(function, getContext(), true);
                            registeredFunctions.put(signature, eachDef);
                        }
                        break;
                    } else {
                        log.finest("Ignoring jar entry: " + jarEntry.getName());
                        jarInput.closeEntry();
                    }
                }
            }
        } finally {
            moduleStream.close();
        }
    }

    @Override
    public boolean customizeFunction(StaticFunction eachFunction) {
        final String name = eachFunction.getName();

        if (isFennoZoRuntime) {
            if (!runtimeFunctionsSet.contains(name)) {
                log.fine("Disabling function because we are in runtime mode: " + eachFunction);
                return false; // suppress it
            }

            // Runtime functions starting with SM are renamed to use the plugin prefix
            if (name.startsWith("SM")) {
                eachFunction.setName(pluginPrefix + name.substring(2));
                return true;
            }
        } else {
            // SMRegister() is only offered in runtime mode.
            if ("SMRegister".equals(name)) {
                return false;
            }
        }

        return super.customizeFunction(eachFunction);
    }

    public void doIdle(int idleState) {
        // Nothing to do when idle.
    }

    @Override
    public void setPluginBridge(PluginBridge2 bridge) {
        beanShellModel = new BeanShellModel(new FMPro(this));
    }

    @Override
    public String getSupportUrl() {
        return "http://fmforums.com/forum/118-fennozo-by-360-works/";
    }

    @Override
    public void shutdown() throws IOException {
        super.shutdown();
        deleteTempJars();
    }

    @Override
    protected boolean isRegistrationRequired(PluginFunction whichFunction) {
        return isFennoZoRuntime
                // Only the compiled module functions of a runtime plugin require registration.
                && (whichFunction instanceof CompiledFunction);
    }

    @Override
    protected String licenseKeyPrefKey() {
        if (isFennoZoRuntime) {
            // Runtime plugins store their license under their own id.
            return getShortId().toString() + "licenseKey";
        } else {
            return super.licenseKeyPrefKey();
        }
    }

    @Override
    protected String companyNamePrefKey() {
        if (isFennoZoRuntime) {
            // Runtime plugins store their license under their own id.
            return getShortId().toString() + "companyName";
        } else {
            return super.companyNamePrefKey();
        }
    }

    BeanShellModel getBeanShellModel() {
        return beanShellModel;
    }

    @FMFunction(prototype = "groovyScript",
                typeAheadText = {"smeg", "eg"},
                description = "Compiles and Evaluates a Groovy script in the foreground." +
                              " This is the primary method in FennoZo, which is responsible for executing the actual groovy script.",
                gui = GuiMode.Swing,
                resultName="Function Output")
    public FMType EvaluateGroovy(String groovyScript) throws FeedbackException {
        try {
            errorVars = vars;
            lastScript = groovyScript;

            if (groovyScript == null) {
                return null;
            }

            try {
                groovyScript = PluginUtils.convertLineBreaksFromFilemaker(groovyScript);
                final Object result = beanShellModel.evaluateGroovy(groovyScript, vars, getContext());
                if (result == null) {
                    return null;
                } else {
                    errorVars = new HashMap<String, Object>();
                    lastScript = null;
                    return convertedResult(getContext(), result);
                }
            } catch (CompilationFailedException compileException) {
                throw new PluginException("Compilation failed: " + compileException.getLocalizedMessage(), (short)1553, compileException);
            } catch (RuntimeException e) {
                throw new PluginException("Groovy Script Failed: " + e.getLocalizedMessage(), (short)1552, e);
            }
        } finally {
            vars = new LinkedHashMap<String, Object>();
        }
    }

    static FMType convertedResult(PluginContext context, Object result) {
        if (result instanceof String) {
            final String resultWithLineBreaksConverted = PluginUtils.convertLineBreaksToFileMaker((String)result);
            log.log(Level.FINE, "Returning TEXT {0}", resultWithLineBreaksConverted);
            return new FMText(context, resultWithLineBreaksConverted);
        } else {
            return FMType.bestTypeForJavaObject(context, result);
        }
    }

    @FMFunction(prototype = "variableName ; value",
                typeAheadText = "smsv",
                description = "Set a variable to be used in a FennoZo Evaluate function call.")
    public void SMSetVariable(@NotNull String variableName, String value) throws FeedbackException {
        if (variableName.length() == 0) {
            throw new PluginException("variableName must not be empty.", (short)1552);
        }
        if ("fmpro".equals(variableName)) {
            throw new PluginException("'fmpro' is a reserved variable name.", (short)1553);
        }

        final FunctionParameter param = FunctionParameter.valueOf(variableName);
        value = PluginUtils.convertLineBreaksFromFilemaker(value);

        if (param.isVarArg()) {
            // Keep track of all previous values for the given vararg.
            Object varArgs = vars.get(param.getName());
            if (!(varArgs instanceof List<?>)) {
                varArgs = new ArrayList<String>();
                vars.put(param.getName(), varArgs);
            }
            ((List<String>)varArgs).add(value);
        } else {
            vars.put(param.getName(), value);
        }
        beanShellModel.clearOldVariables();
    }

    @FMFunction(prototype = "variableName",
                typeAheadText = "smgv",
                description = " Returns the value of a named variable which was set in the previously executed call to EvaluateGroovy")
    public FMType SMGetVariable(String variableName) throws FeedbackException {
        try {
            final Object value = beanShellModel.getFennoZoVariable(variableName);
            return convertedResult(getContext(), value);
        } catch (IllegalStateException e) {
            // returned in SMLastError() call.
            throw new PluginException(e.getMessage(), e);
        }
    }

    @FMFunction(typeAheadText = "smv",
                description = "Returns the version number of the plugin.",
                resultName="Plugin Version")
    public FMType SMVersion() {
        return new FMText(getContext(), getVersion().stringVersion);
    }

    @FMFunction(typeAheadText = "smle",
                description = "Returns the last error set by this plugin.",
                resultName="Last Error",
                showInScriptSteps = false)
    public FMType SMLastError() {
        if (getLastError() == null) {
            return new FMText(getContext(), "");
        }
        String msg = getLastErrorString();
        if (lastScript != null) {
            msg += "\n\n" + errorVarsDump() + "\n\n---Script---\n" + lastScriptDump();
        }
        return new FMText(getContext(), msg);
    }

    @Override
    protected void setLastError(Throwable t, Object[] parameters) {
        super.setLastError(t, maskParameters(parameters, new HashMap<>()));
        log.severe("FennoZo bound variables: " + errorVarsDump());
    }

    /**
     * Gets the descriptive string for the last error that was reported by this plugin.
     *
     * @return  The localized message for the plugin's own exceptions, otherwise the error's toString(),
     * or null if there is no last error.
     */
    @Override
    protected String getLastErrorString() {
        final Throwable lastError = getLastError();
        if (lastError == null) {
            return null;
        }
        if (lastError.getClass().getName().startsWith("com.nortetix")) {
            return lastError.getLocalizedMessage();
        } else {
            return lastError.toString();
        }
    }

    /**
     * Gets output that should be logged when a script failed.
     * @return dumped output, suitable for logging
     */
    private String lastScriptDump() {
        if (lastScript == null) {
            return "<no script>";
        } else {
            final int maxChars = 1024;
            if (lastScript.length() > maxChars) {
                return "Script:\n" + lastScript.substring(0, maxChars) + "...";
            } else {
                return "Script:\n" + lastScript;
            }
        }
    }

    /**
     * Gets output that should be logged when a script failed.
     * @return dumped output, suitable for logging
     */
    private String errorVarsDump() {
        StringBuilder sb = new StringBuilder();
        final Pattern noLogPattern = Pattern.compile(".*noLog.*", Pattern.CASE_INSENSITIVE);
        for (Map.Entry<String, Object> entry : errorVars.entrySet()) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append("=");

            if (noLogPattern.matcher(entry.getKey()).matches()) {
                sb.append("<NOT_LOGGED>");
            } else {
                sb.append(entry.getValue());
            }
        }
        return "Parameters:\n" + sb.toString();
    }

    @FMFunction(typeAheadText = "smlst",
            description = "Returns the stack trace of the last generated exception, if any.",
            resultName="Stack Trace",
            showInScriptSteps = false)
    public FMType SMLastStackTrace() {
        if (getLastError() == null) {
            return null;
        } else {
            StringWriter stringWriter = new StringWriter();
            getLastError().printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            stackTrace = PluginUtils.convertLineBreaksToFileMaker(stackTrace);
            return new FMText(getContext(), stackTrace);
        }
    }

    /**
     * Loads an external jar and registers any modules it contains.
     *
     * @param externalJar  An external jar (or zip).  This can either be text containing a URL,
     *                     or the binary data of the jar in a container field.
     * @throws FeedbackException    If the URL contains a syntax error, or it can't be found.
     */
    @FMFunction(prototype = "externalJar",
                typeAheadText = "smlj",
                description = "Loads third-party java libraries and FennoZo modules.")
    public void SMLoadJar(FMData externalJar) throws FeedbackException {
        if (externalJar == null) {
            throw new PluginException("SMLoadJar was called with an empty data parameter.", (short)1552);
        }
        final PluginContext context = getContext();
        final Object nativeType = externalJar.getFMType(context);

        String jarName;
        URL jarUrl;
        if (nativeType instanceof FMBinaryInterface) {
            final FMBinaryInterface binary = (FMBinaryInterface)nativeType;
            jarName = binary.getFileName(context);
            if (jarName == null) {
                throw new PluginException(".jar file does not have a name!  This may happen if you use copy & paste to insert a .jar into a container field.", (short)1554);
            } else {
                if (loadedJars.get(jarName) != null) {
                    // Already loaded
                    return;
                }
                try {
                    final File containerFile = fileForContainerData(binary);
                    jarUrl = containerFile.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new PluginException("Jar URL was invalid", (short)1555, e);
                } catch (IOException e) {
                    throw new PluginException(e);
                }
            }
        } else if (nativeType instanceof FMText) {
            final String s = ((FMText)nativeType).getAsString(context);
            try {
                jarUrl = new URL(s);
            } catch (MalformedURLException e) {
                // Not a URL; treat it as a FileMaker-style path.
                final File file = PluginUtils.fileForFMPath(s);
                if (!file.exists()) {
                    throw new PluginException("Could not locate a file at " + s, e);
                }
                try {
                    jarUrl = file.toURI().toURL();
                } catch (MalformedURLException e1) {
                    throw new PluginException("Jar URL was invalid", (short)1555, e);
                }
            }
            jarName = jarUrl.getFile();
            if (loadedJars.get(jarName) != null) {
                // Already loaded
                return;
            }
        } else {
            throw new PluginException("Cannot convert a " + nativeType.getClass() + " into a URL");
        }

        try {
            loadClassesAndRegisterModules(jarName, jarUrl, 0, true);
        } catch (final IOException e) {
            throw new PluginException("Couldn't load classes", (short)1556, e);
        } catch (final ClassNotFoundException e) {
            throw new PluginException("Coulen't load classes", (short)1556, e);
        } catch (CertificateException e) {
            throw new PluginException("Invalid certificate", (short)1557, e);
        }
    }

    @FMFunction(typeAheadText = "smr",
                description = "Resets any loaded jars and variables, and clears out all registered functions. This is only needed if you are reloading jar files.")
    public void SMReset() {
        loadedJars.clear();
        deleteTempJars();
        beanShellModel.setAdditionalClasspathUrls(loadedJars.values().toArray(new URL[0]));
        vars.clear();
        for (FunctionDefinition function : registeredFunctions.values()) {
            getPluginBridge().unregisterFunction(new FunctionSignature(function.getSignature()).getName(), getContext());
        }
        registeredFunctions.clear();
    }

    private void deleteTempJars() {
        for (File eachJar : tmpJars) {
            eachJar.delete();
        }
        tmpJars = new LinkedList<File>();
    }

    @FMFunction(prototype = "signature ; script {; isGui ; key1=value2 ; ... }",
            typeAheadText = {"smrg", "rg"},
            description = "Registers a FennoZo script as a custom plugin function.  After calling this, you can call the function by name from any calculation dialog.")
    public void RegisterGroovy(String signature, String script, String[] paramStrings) throws FeedbackException {
        if (signature == null) {
            throw new PluginException("name must not be null.", (short)1552);
        }
        if (paramStrings == null) {
            paramStrings = new String[0];
        }
        final CaseInsensitiveMap<String> params = PluginUtils.convertKeyValuesToCaseInsensitiveMap(paramStrings, true);

        boolean isGui = false;
        if (paramStrings.length > 0) {
            final String thirdParam = paramStrings[0];
            if (thirdParam != null) {

                // Old style which only accepts isGui, or new style which accepts key=value params.

                if (!thirdParam.toLowerCase().contains("isgui=") && !thirdParam.contains("=")) {
                    isGui = PluginUtils.booleanForString(thirdParam);
                } else {
                    isGui = PluginUtils.booleanForString(params.get("isGui"));
                }
            }
        }
        signature = validateSignature(signature);

        log.log(Level.INFO, "Registering function '" + signature + "'");
        final PluginFunction function = new GroovyFunction(beanShellModel.getClassLoader(), new FunctionSignature(signature), script, isGui);
        getPluginBridge().registerFunction(function, getContext(), true);
        registeredFunctions.put(function.getName(), new FunctionDefinition(signature, script, isGui));
    }

    @FMFunction(typeAheadText = {"smgrm", "grm"},
                description = "Gets a list of all modules that have been registered with the RegisterGroovy function.",
                resultName = "Modules")
    public FMText SMGetRegisteredModules() {
        return new FMText(getContext(), StringUtils.join(registeredFunctions.keySet(), "\r"));
    }

    @FMFunction(typeAheadText = "smglj",
            description = "Gets a list of all jars that have been loaded with the SMLoadJar function",
            resultName = "Jars")
    public FMText SMGetLoadedJars() {
        return new FMText(getContext(), StringUtils.join(loadedJars.keySet(), "\r"));
    }

    @FMFunction(prototype = "pluginName; quadChar; pluginPrefix; helpText; versionString; folderToWriteTo; isCrossPlatform{; is64Bit}",
            typeAheadText = "smcp",
            description = "Creates a new plugin that contains all of the currently registered plugin functions.",
            gui = GuiMode.Swing)
    public FMType SMCreatePlugin(String pluginName, String quadChar, String pluginPrefix, String helpText, String versionString, String folderToWriteTo, boolean crossPlatform, boolean is64Bit) throws InvalidLicenseException, FeedbackException {
        if (pluginName == null) {
            throw new PluginException("pluginName must not be empty.", (short)1552);
        }
        if ((quadChar == null) || (quadChar.length() != 4)) {
            throw new PluginException("quadChar must be exactly 4 characters", (short)1553);
        }
        if (helpText == null) {
            helpText = "";
        }

        if (versionString == null) {
            throw new PluginException("versionString must not be empty.", (short)1554);
        }
        if (folderToWriteTo == null) {
            throw new PluginException("folderToWriteTo must not be empty.", (short)1555);
        }
        File macSourcePluginDir = null;
        File windowsSourcePlugin = null;
        if (Platform.current == Platform.mac) {
            macSourcePluginDir = getPluginBridge().getPluginFile();
            if (crossPlatform) {
                if (is64Bit) {
                    windowsSourcePlugin = chooseFile(getFrame(), null, "Where is the 64-bit Windows FennoZo plugin?", ".fmx64");
                } else {
                    windowsSourcePlugin = chooseFile(getFrame(), null, "Where is the 32-bit Windows FennoZo plugin?", ".fmx");
                }
            }
        } else {
            if (is64Bit) {
                windowsSourcePlugin = chooseFile(JOptionPane.getRootFrame(), null, "Where is the 64-bit Windows FennoZo plugin?", ".fmx64");
            } else {
                windowsSourcePlugin = getPluginBridge().getPluginFile();
            }
            if (crossPlatform) {
                final File file = chooseFile(JOptionPane.getRootFrame(), null, "Where is the Mac FennoZo.fmplugin directory?", ".fmplugin");
                macSourcePluginDir = file;
            }
        }

        final String orderIdString = String.valueOf(getRegistration().getLicense().getOrderID());
        final String registeredTo = getRegistration().getCompanyName();
        final String registerFunction;
        try {
            final File pluginJar = getPluginBridge().getPluginJar();
            final Map<String, String> pluginJarAttributes = getContext().getManifestAttributes(pluginJar.getAbsolutePath());
            registerFunction = beanShellModel.generatePlugin(pluginName, quadChar, pluginPrefix, helpText, versionString, orderIdString, macSourcePluginDir, windowsSourcePlugin, new File(folderToWriteTo), registeredTo, new ArrayList<FunctionDefinition>(registeredFunctions.values()), pluginJar, pluginJarAttributes);
        } catch (IOException e) {
            throw new PluginException("Couldn't generate plugin", (short)1556, e);
        }

        return new FMText(getContext(), registerFunction);
    }

    /**
     * Sends a bug report.
     *
     * @param emailAddress The email address of the user.
     * @param problemDescription The problem they experienced.
     * @throws FeedbackException If no email address was given.
     * @throws IOException Problems reading the log.
     * @throws InvalidLicenseException If the license cannot be read.
     */
    @FMFunction(prototype="emailAddress ; problemDescription",
                typeAheadText="smrp",
                description = "Send a problem report to ExampleVendor.")
    public void SMReportProblem(String emailAddress, String problemDescription) throws FeedbackException, IOException, InvalidLicenseException {
        if ((emailAddress == null) || emailAddress.equals("")) {
            throw new FeedbackException("You must enter an email address");
        }

        final int orderId = getRegistration().getLicense().getOrderID();
        final String licenseInfo = getRegistration().getLicenseInfo();

        reportProblem(emailAddress, problemDescription, "", orderId, licenseInfo, true);
    }

    /**
     * Allowed function names start with a letter, followed by letters, underscores or digits.
     * Commas in the signature are replaced with semicolons.
     *
     * @param signature The name and parameters for the function.
     * @return The signature with commas replaced by semicolons.
     *
     * @throws FeedbackException    If the function name contains an invalid character.
     * @throws PluginException      If the name is the same as a built-in FileMaker function.
     */
    private String validateSignature(String signature) throws FeedbackException {
        final Map<String, List<String>> functions = DesignInfo.getFunctions();
        String name = signature;
        int index = name.indexOf('(');
        if (index != -1) {
            // Trim arguments
            name = name.substring(0, index);
        }
        name = name.trim();

        for (List<String> eachList : functions.values()) {
            for (String eachBuiltInFunctionName : eachList) {
                if (eachBuiltInFunctionName.equalsIgnoreCase(name)) {
                    throw new PluginException(eachBuiltInFunctionName + " is a built-in FileMaker function and cannot be registered.", (short)1553);
                }
            }
        }
        signature = signature.replace(',', ';');

        if (!name.matches("^[a-zA-Z]\\w*$")) {
            throw new FeedbackException("Function name contains invalid characters");
        }

        return signature;

    }

    /**
     * Shows a file chooser for picking a file or directory matching a given suffix.
     *
     * @param nativeFrame    The parent window.
     * @param initialDir     The directory to start in, or null for the default.
     * @param title          The dialog title.
     * @param fileExt        The suffix to filter on.
     * @return  The file the user chose, or null if the user pressed cancel.
     */
    private File chooseFile(Window nativeFrame, File initialDir, String title, String fileExt) {
        final BeanShellFilter ff = new BeanShellFilter(fileExt);
        final JFileChooser chooser;
        if (initialDir != null) {
            chooser = new JFileChooser(initialDir.getAbsolutePath());
        } else {
            chooser = new JFileChooser();
        }
        chooser.setDialogTitle(title);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setFileFilter(ff);

        int choice = chooser.showDialog(nativeFrame, null);
        if ((choice == JFileChooser.APPROVE_OPTION) && (chooser.getSelectedFile() != null)) {
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * @param data The data to convert.  It may either be .jar contained in a container field, or URL text.
     * @return The URL of the jar contained in the data.
     * @throws java.io.IOException If problems writing the file.
     */
    public URL urlFromData(FMData data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("You must supply a non-null parameter");
        }

        final PluginContext context = getContext();
        final Object nativeType = data.getFMType(context);
        if (nativeType instanceof FMBinaryInterface) {
            final File containerFile = fileForContainerData((FMBinaryInterface) nativeType);
            return containerFile.toURI().toURL();
        } else if (nativeType instanceof FMText) {
            URL result;
            final String s = ((FMText) nativeType).getAsString(context);
            try {
                result = new URL(s);
            } catch (MalformedURLException e) {
                final File file = PluginUtils.fileForFMPath(s);
                result = file.toURI().toURL();
            }
            return result;
        } else {
            throw new IllegalArgumentException("Cannot convert a " + nativeType.getClass() + " into a URL");
        }
    }

    private File fileForContainerData(FMBinaryInterface fmBinary) throws IOException {
        final String name = fmBinary.getFileName(getContext());
        if (!(name.toLowerCase().endsWith(".jar") || name.toLowerCase().endsWith(".zip"))) {
            throw new IllegalArgumentException("External libs must have a .jar or .zip suffix");
        }

        // Container jars are written as temp files, all placed into a single per-user temp directory.
        final File jarDir = new File(System.getProperty("java.io.tmpdir"), "FennoZo_" + userId);
        if (!jarDir.exists()) {
            if (!jarDir.mkdirs()) {
                throw new IOException("could not create: " + jarDir.getAbsolutePath());
            }
        }
        final File tmp = File.createTempFile("FennoZo", name, jarDir);
        tmp.deleteOnExit();
        try (final InputStream is = fmBinary.getStreamForType(QuadChar.FileData, getContext())) {
            try (final FileOutputStream out = new FileOutputStream(tmp)) {
                writeInputToOutput(is, out, 1024);
                tmpJars.add(tmp);
                return tmp;
            }
        }
    }

    private static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        final byte[] buffer = new byte[bufferSize];

        long totalBytesRead = 0;
        int lastBytesRead;
        while ((lastBytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, lastBytesRead);
            totalBytesRead += lastBytesRead;
        }
        if (out != null) {
            out.flush();
        }

        return totalBytesRead;
    }

    @FMFunction(prototype = "errorCapture",
            typeAheadText = "smsec",
            description = "Toggles error dialogs on or off.",
            showInScriptSteps = false)
    public void SMSetErrorCapture(boolean errorCapture) {
        super.defaultSetErrorCapture(errorCapture);
    }

}
