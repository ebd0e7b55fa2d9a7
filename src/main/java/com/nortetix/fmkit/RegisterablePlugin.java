/*
 * Gates a plugin's functions behind a license Registration. The constructor builds the
 * Registration from deployment info. The first getRegistration call fills in the saved key and
 * company name from per-class user Preferences and then runs registrationDidChange. That method
 * validates the license, may start a background conflict-check thread and a network certificate
 * check, and stores any failure on the Registration instead of throwing it. invokeFunction runs
 * checkLicense before every function that isRegistrationRequired marks as gated, and configure
 * shows a registration dialog whose close handler registers, clears or submits a bug report.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.fx.JaCKFxApplication;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseConflictChecker;
import com.nortetix.license.client.LicenseConflictException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.script.ScriptException;

/**
 * Subclasses either ship a deployment.properties file or override both getVersion and
 * getStoreNumber, because the base versions of those methods throw without it.
 */
public abstract class RegisterablePlugin extends NortetixPlugin implements Configurable {
    private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());

    private final String name;
    private final String shortName;
    private final String productCode;

    /**
     * The constructor creates this, and setRegistration can replace it; its key and company name
     * are filled from preferences only on the first getRegistration call.
     */
    private Registration registration;
    /**
     * User node for the concrete subclass's package; entries are prefixed with the class name (see
     * licenseKeyPrefKey), so plugins in one package keep separate keys.
     */
    private Preferences prefs = Preferences.userNodeForPackage(getClass());
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String COMPANY_NAME = "companyName";
    /**
     * Passed to the registration dialog; defaultRegister turns it off after a successful
     * registration.
     */
    private boolean showLicenseKey = true;
    /**
     * Conflict-checker thread from the latest variant-8 registrationDidChange; a live one is
     * interrupted before a replacement starts.
     */
    private Thread licenseCheckThread;
    /**
     * Tri-state cache: null means the application version has not been asked yet; once set to true
     * or false it is never re-evaluated.
     */
    private Boolean isWPE = null;
    private boolean didReadPrefs = false;
    /**
     * Tag-delimited runtime description passed to LicenseParams; it is null until init builds it.
     */
    private String fmEnvironment;
    /**
     * Set only when a network license check was required; shutdown closes it.
     */
    private LicensePluginModel licensePluginModel;

    /**
     * Reads the name, short name and product code from deployment info. On IllegalStateException
     * it falls back to getVersion and getStoreNumber, and the base versions of both throw here
     * because registration is still null.
     */
    protected RegisterablePlugin() {
        String _name = null, _shortName = null, _productCode = null;
        Registration newReg;
        try {
            final DeploymentInfo deploymentInfo = DeploymentInfo.getForClass(getClass());
            _name = deploymentInfo.getName();
            _shortName = deploymentInfo.getShortName();
            _productCode = deploymentInfo.getProductCode();
            log.info(_name + " version: " + deploymentInfo.getSummary());
            log.info("Plugin instance ID " + System.identityHashCode(this));
            newReg = new Registration(deploymentInfo);
        } catch (IllegalStateException e) {
            //noinspection HardcodedFileSeparator
            log.log(Level.INFO, getClass() + " does not have a deployment.properties file", e);
            final VersionInfo info = this.getVersion();
            newReg = new Registration(info.licenseVersion, info.licenseVersion, info.stringVersion, this.getStoreNumber(), info.majorReleaseDate, info.majorReleaseDate);
        }
        //noinspection AssignmentToNull
        productCode = _productCode;
        shortName = _shortName;
        name = _name;
        registration = newReg;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    protected VersionInfo getVersion() {
        // Null only while the constructor is still running its fallback path, so an override is
        // required there.
        if (registration == null) {
            throw new IllegalArgumentException("RegisterablePlugin subclasses must either have a deployment.properties file or override the getVersion() function.");
        }
        // When the registration has no build date, the major release date is reported as the build
        // date instead.
        return new VersionInfo(
                registration.getMajorVersion(),
                registration.getMinimumMajorVersion(),
                registration.getVersionName(),
                registration.getBuildDate() == null ? registration.getMajorReleaseDate() : registration.getBuildDate());
    }

    @Override
    public void init(final boolean isFirstInstance) {
        super.init(isFirstInstance);

        fmEnvironment = "<Platform>" + System.getProperty("os.name") + "</Platform>" +
                "<JavaVersion>" + System.getProperty("java.runtime.version") + "</JavaVersion>" +
                "<Architecture>" + System.getProperty("os.arch") + "</Architecture>" +
                "<Language>" + System.getProperty("user.language") + "</Language>" +
                "<Country>" + System.getProperty("user.country") + "</Country>" +
                "<ApiVersion>" + getPluginBridge().getApiVersion() + "</ApiVersion>" +
                "<AppType>" + getApplicationType() + "</AppType>";

        try {
            log.fine("Checking license key at init");
            getRegistration().checkLicense();
        } catch (InvalidLicenseException ignored) {
        }

        try {
            // A failure to load the properties is logged and init still completes.
            PluginUtils.loadFmkitProperties();
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not load fmkit properties", e);
        }
    }

    /**
     * <code>true</code> if we're running in a FileMaker client application (application type below 3).
     */
    public boolean isFMClient() {
        // Only a client counts here, so types 3 and 4, which checkWebAccess treats as server and
        // web publishing, return false.
        return getApplicationType().shortValue() < 3;
    }

    /**
     * This is called when the plugin is being unloaded.
     */
    @Override
    public void shutdown() throws IOException {
        // On Windows the model is closed only for client application types; on other platforms it
        // is closed whenever one exists.
        if (licensePluginModel != null && (!Platform.isWin() || isFMClient())) {
            log.info("Shutting down LicensePluginModel for product " + getName() + " (product code " + getStoreNumber() + ")...");
            licensePluginModel.close(6000);
            log.info("LicensePluginModel has been shut down.");
        }
    }

    @Override
    public FMType invokeFunction(final PluginFunction whichFunction, final Object[] parameters) throws Exception {
        if (isRegistrationRequired(whichFunction)) {
            try {
                checkLicense();
            } catch (InvalidLicenseException e) {
                if (!e.isPossibleToRetry()) {
                    throw e;
                } else {
                    registrationDidChange();
                    checkLicense();     // retry
                }
            }
        }
        try {
            return super.invokeFunction(whichFunction, parameters);
        } catch(final InvocationTargetException e) {
            if(e.getCause() instanceof InvalidLicenseException) {
                throw (InvalidLicenseException)e.getCause();
            }
            throw e;
        }
    }

    @Override
    public void configure() {
        // Captured before the dialog opens, so a cancelled dialog can restore the fields from it.
        final Registration potentialRegistration = this.getRegistration();
        final RegisterDialog registerDialog = RegisterDialog.getInstance(new RegisterDialogPane());
        final RegisterDialogPane dialogController = (RegisterDialogPane) registerDialog.getDialogPane();
        dialogController.setPluginAndRegistration(this, registration, showLicenseKey);
        JaCKFxApplication.centerDialog(registerDialog);

        // Three close modes. Registering saves the key to preferences only after register
        // succeeds. Empty fields clear the registration. Bug reporting submits the report.
        // Consuming the event keeps the dialog open with the error shown.
        registerDialog.setOnCloseRequest(event -> {
            if (dialogController.isRegisteringPlugin()) {
                try {
                    final String licenseKey = dialogController.getLicenseKeyFieldValue();
                    final String registeredTo = dialogController.getRegisteredToFieldValue();
                    if (licenseKey != null && (licenseKey.length() != 0 || registeredTo != null) && registeredTo.length() != 0) {
                        this.register(licenseKey, registeredTo);
                        prefs.put(licenseKeyPrefKey(), licenseKey);
                        prefs.put(companyNamePrefKey(), registeredTo);
                        prefs.sync();
                    } else {
                        // clearRegistration ends with checkLicense, so if the emptied registration
                        // fails that check, its message is shown and the close is consumed.
                        this.clearRegistration();
                    }
                } catch (InvalidLicenseException | BackingStoreException e) {
                    dialogController.showErrorMessage(e.getMessage());
                    event.consume();
                }
            } else if (dialogController.isSubmittingBugReport()) {
                try {
                    dialogController.reportBug();
                } catch (IOException | IllegalArgumentException e) {
                    dialogController.showErrorMessage("An error occurred while submitting a bug report\n" + e.getMessage());
                    event.consume();
                }
            } else {
                // Any other close, such as cancelling, resets the fields to the values from before
                // the dialog opened.
                dialogController.setLicenseKeyFieldValue(potentialRegistration.getLicenseKey());
                dialogController.setRegisteredToFieldValue(potentialRegistration.getCompanyName());
            }
        });

        try {
            PluginBridge2.switchVisibility(true);
        } catch (ScriptException e) {
            // The ScriptException is rethrown unchecked because configure declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }

        // The dialog is shown modally only if it is not already on screen, which avoids a second
        // showAndWait on the same dialog.
        if (!registerDialog.isShowing()) {
            log.fine("Showing registration dialog");
            registerDialog.showAndWait();
        }
    }


    /**
     * Subclasses should call this if specific functions require a license verification
     *
     * @throws InvalidLicenseException
     */
    protected void checkLicense() throws InvalidLicenseException {
        // Runs in this order: the registration's own check, then the server and web-publishing
        // restrictions, then portfolio coverage. The first failure throws.
        final Registration reg = getRegistration();
        reg.checkLicense();
        checkWebAccess(reg);
        checkPortfolioAccess(reg);
    }

    protected void checkWebAccess(final Registration reg) throws InvalidLicenseException {
        // Variants 0, 2, 4 and 5 skip every application-type restriction; every other variant is
        // checked against the application type below.
        switch (reg.getLicense().getVariant()) {
            case 0:
            case 2:
            case 4:
            case 5:
                break;
            default:
                // Application types 3 and 7 are rejected outright with the server message.
                if (getApplicationType().shortValue() == 3 || getApplicationType().shortValue() == 7) {
                    throw new InvalidLicenseException("Deployment with FileMaker Server is not allowed with Single-user, Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.", getRegistration().getLicense());
                } else if (getApplicationType().shortValue() == 4 || getApplicationType().shortValue() == 8) {
                    final String webLicenseMessage = "Deployment in the Web Publishing Engine is not allowed with Single-user, Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.";
                    // For types 4 and 8, the WPE check evaluates Get( ApplicationVersion ) once
                    // and caches whether it contains "Web Publishing Engine". If the evaluation
                    // fails, access is denied and isWPE stays null, so the next call tries again.
                    if (isWPE == null) {
                        try {
                            final PluginContext context = getContext();
                            final String appVersion = context.evaluateExpression("Get( ApplicationVersion )").getStringData(context);
                            isWPE = appVersion.contains("Web Publishing Engine");
                        } catch (FmCalculationException e) {
                            log.log(Level.WARNING, "Couldn't check whether we're running in WPE - deny access.", e);
                            throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                        }
                    }
                    if (isWPE) {
                        throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                    }
                }
                break;
        }
    }

    protected void checkPortfolioAccess(final Registration reg) throws InvalidLicenseException {
        // Only portfolio licenses reach coveredByPortfolioLicense, so non-portfolio licenses never
        // depend on the override.
        if(reg.getLicense().isPortfolio() && !coveredByPortfolioLicense()) {
            throw new InvalidLicenseException("This product is not covered by portfolio licenses", getRegistration().getLicense());
        }
    }

    public boolean coveredByPortfolioLicense() {
        // Accepts every portfolio license by default; a subclass returns false to be excluded.
        return true;
    }

    /**
     * Override this to define which function does NOT require a license check. By default, all functions require license
     * checking except those whose name ends in "Register", "Version", "LicenseInfo", "Error", "SetErrorCapture" or
     * "ReportProblem"
     *
     * @param whichFunction the function to check
     * @return true when registration is required for this plugin
     */
    protected boolean isRegistrationRequired(final PluginFunction whichFunction) {
        // Uses suffix matching only. For example, "XX_Version" is ungated, but "XX_VersionInfo"
        // ends in "Info", not "LicenseInfo", so it still requires a license.
        final String name = whichFunction.getName();
        return !(name.endsWith("Register") ||    // like "XX_Register"
                name.endsWith("Version") ||     // like "XX_Version"
                name.endsWith("LicenseInfo") || // like "XX_LicenseInfo"
                name.endsWith("Error") ||       // like "XX_Error"
                name.endsWith("SetErrorCapture") || // like "XX_SetErrorCapture"
                name.endsWith("ReportProblem")); // like "XX_ReportProblem"
    }

    public String getShortName() {
        return shortName;
    }

    public String getProductCode() {
        return productCode;
    }

    protected short getStoreNumber() {
        try {
            // Any failure, including a missing deployment.properties file, is reported as
            // IllegalArgumentException.
            return DeploymentInfo.getForClass(getClass()).getStoreNumber();
        } catch (final Exception e) {
            throw new IllegalArgumentException("RegisterablePlugin subclasses must either have a deployment.properties file or override the getStoreNumber() function.");
        }
    }

    /**
     * Registers the plugin with the given license key and company name
     *
     * @param licenseKey   user's license key
     * @param registeredTo user's company name
     * @return fmkit.TRUE
     * @throws com.nortetix.license.client.InvalidLicenseException if the supplied license key is invalid
     */
    protected FMType defaultRegister(final String licenseKey, final String registeredTo) throws InvalidLicenseException {
        // Once the key is accepted, the dialog stops displaying the key, and the plugin's success
        // value is returned.
        this.register(licenseKey, registeredTo);
        showLicenseKey = false;
        return successValue();
    }

    /**
     * Removes the current registration, effectively 'un-registering' the plugin. The keys stored in the plugin's
     * preferences are cleared, too! After that, a license check is performed which will throw an
     * InvalidLicenseException.
     */
    private void clearRegistration() throws BackingStoreException, InvalidLicenseException {
        // Stores empty strings, not nulls, both in the registration and in preferences.
        registration.setLicenseKey("");
        registration.setCompanyName("");
        prefs.put(licenseKeyPrefKey(), "");
        prefs.put(companyNamePrefKey(), "");
        prefs.sync();
        checkLicense();
    }

    private void register(final String licenseKey, final String registeredTo) throws InvalidLicenseException {
        // Only null is rejected here; an empty key or company name is left to the license check on
        // the candidate below.
        if (licenseKey == null) throw new InvalidLicenseException("'licenseKey' must not be empty.", licenseKey);
        if (registeredTo == null) throw new InvalidLicenseException("'registeredTo' must not be empty.", licenseKey);

        log.fine("Checking candidate keys - Registering license key / registeredTo: " + registeredTo);

        // create a candidate registration to verify the info
        this.getRegistration();
        // A throwaway Registration is validated first, so an invalid key throws before the real
        // registration is modified.
        final Registration candidate = new Registration(this.getVersion().licenseVersion, this.getVersion().minimumLicenseVersion, registration.getVersionName(), registration.getStoreNumber(), getVersion().majorReleaseDate, null);
        candidate.setInfo(registeredTo, licenseKey);
        candidate.checkLicense();   // throws on failure

        // set info of our 'real' registration
        final Registration actualRegistration = this.getRegistration();
        actualRegistration.setInfo(registeredTo, licenseKey);
        actualRegistration.checkLicense();  // throws on failure
        // registrationDidChange records its failures with storeLicenseError rather than throwing,
        // so the key is checked once more after it.
        registrationDidChange();
        actualRegistration.checkLicense();  // throws on failure

        log.log(Level.INFO, "Successfully registered " + this.getName() + ": " + actualRegistration.getLicenseInfo());
    }


    /**
     * Returns the plugin name, version and current license info
     *
     * @return fmkit.TEXT
     */
    protected FMText defaultLicenseInfo() {
        // The license text is appended only if checkLicense passes; otherwise "*UNLICENSED*"
        // follows the name and version.
        String info = this.getName() + " v" + this.getVersion().stringVersion;
        try {
            this.getRegistration().checkLicense();
            info += "\n" + this.getRegistration().getLicenseInfo();
        } catch (final InvalidLicenseException ignored) {
            info += "\n" + "*UNLICENSED*";
        }

        // The info text is joined with "\n", and those breaks are converted to FileMaker line
        // breaks before being returned as text.
        return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(info));
    }

    /**
     * Sets the Registration that is used by RegisterablePlugin.
     */
    protected void setRegistration(final Registration registration) {
        // Neither resets didReadPrefs nor runs registrationDidChange, so after the first
        // getRegistration call a replacement never receives the saved preferences.
        this.registration = registration;
    }

    public Registration getRegistration() {
        if (!didReadPrefs) {
            // The flag is set before registrationDidChange runs because that method calls
            // getRegistration itself, and setting it later would recurse without end.
            didReadPrefs = true;
            // check if we have a registration in our prefs
            final String licenseKey = prefs.get(licenseKeyPrefKey(), null);      // reads licenseKey or null
            final String companyName = prefs.get(companyNamePrefKey(), null);    // reads company or null
            // Null is passed through when nothing has been saved yet.
            registration.setLicenseKey(licenseKey);
            registration.setCompanyName(companyName);
            registrationDidChange();
        }

        return registration;
    }


    /**
     * Re-validates the current registration. Any InvalidLicenseException raised directly in this
     * method is stored on the registration, so callers only see it through later checks.
     */
    protected void registrationDidChange() {
        final Registration newReg = this.getRegistration();
        try {
            if (newReg.getLicense() == null) {
            }
            // For variant 8, application types 3, 4, 7 and 8 are refused with the single-user
            // message. Otherwise the license is checked, and a conflict checker is started.
            if (newReg.getLicense().getVariant() == 8) {
                if (getApplicationType().shortValue() == 3 || getApplicationType().shortValue() == 4 ||
                        getApplicationType().shortValue() == 7 || getApplicationType().shortValue() == 8) {
                    throw new InvalidLicenseException("Cannot run single-user licenses on FileMaker Server, Web Publishing Engine, or Instant Web Publishing", newReg.getLicense());
                }

                newReg.checkLicense();
                checkWebAccess(newReg);
                checkPortfolioAccess(newReg);

                // stop a running license check thread before starting a new one
                if (licenseCheckThread != null && licenseCheckThread.isAlive()) {
                    log.info("Sending interrupt to License checker thread; will start another one");
                    licenseCheckThread.interrupt();
                }
                try {
                    final License license = newReg.getLicense();
                    // The order ID's two's-complement bytes are the match pattern; for example,
                    // order ID 300 gives the bytes {1, 44}.
                    final byte[] pattern = BigInteger.valueOf(newReg.getLicense().getOrderID()).toByteArray();
                    final int checkFrequency = 10000;   // check every 10s
                    final InetAddress randomAddress = InetAddress.getByName("232.53.88.129");
                    // The port is offset by the store number; for example, store number 12 gives
                    // 19442.
                    final int randomPort = 19430 + this.getStoreNumber();
                    final LicenseConflictChecker licenseCheck = new LicenseConflictChecker(pattern, checkFrequency, randomAddress, randomPort, 1, null);
                    //noinspection HardcodedFileSeparator
                    licenseCheckThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                licenseCheck.checkForConflicts();   // this will throw if the checker detected too many instances
                            } catch (LicenseConflictException e) {
                                registration.storeLicenseError(new InvalidLicenseException("Too many users are using this license key. Please purchase an upgrade at http://vendor.example/products. You will need to restart FileMaker to use the plugin.", license));
                            }
                        }
                    }, "License check");
                    log.info("Checking for conflicting license keys...");
                    licenseCheckThread.start();
                } catch (IOException e) {
                    // If the checker cannot be set up, a warning is logged and the registration
                    // stays accepted.
                    log.log(Level.WARNING, "Could not configure license checking: " + e, e);
                }
            }

            // The network certificate check is independent of the variant, so it can run after the
            // conflict checker has started.
            if (newReg.isNetworkLicenseCheckRequired()) {//check if it's time to renew the license certificate
                final String extraInfo = null;
                final boolean keepConnectionOpen = true;
                final boolean updateFromDatabaseOnEveryRequest = false;
                // With Integer.MAX_VALUE as the offline limit, no finite number of offline days is
                // rejected by this setting.
                final int maxDaysOffline = Integer.MAX_VALUE;
                final LicenseParams licenseParams = new LicenseParams(newReg, extraInfo, keepConnectionOpen, fmEnvironment, maxDaysOffline, updateFromDatabaseOnEveryRequest, false);
                // This node is shared under the user root, unlike the per-class prefs field, which
                // it shadows inside this block.
                final Preferences prefs = Preferences.userRoot().node("com.nortetix.fmkit");
                //noinspection OverlyBroadCatchBlock
                try {
                    licensePluginModel = LicensePluginModel.getLicensePluginModel(licenseParams, new PropertiesHolder(prefs));
                    // check the license in a background thread
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                licensePluginModel.checkLicense();
                            } catch (InvalidLicenseException e) {
                                newReg.storeLicenseError(e);
                            }
                        }
                    }.start();
                } catch (BackingStoreException e) {
                    log.log(Level.WARNING, "Could not access preferences", e);
                }
            }
        } catch (InvalidLicenseException e) {
            // store the license error so it can be retrieved by the plugin
            newReg.storeLicenseError(e);
        }
    }

    protected String licenseKeyPrefKey() {
        // The key is built by string concatenation; for example, class com.example.MyPlugin stores
        // its key under "com.example.MyPluginlicenseKey".
        return getClass().getName() + LICENSE_KEY;
    }

    protected String companyNamePrefKey() {
        // Uses the same class-name prefix as licenseKeyPrefKey, so each subclass keeps its own
        // company name.
        return getClass().getName() + COMPANY_NAME;
    }

}
