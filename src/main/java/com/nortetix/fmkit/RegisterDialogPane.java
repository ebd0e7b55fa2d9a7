/*
 * A registration and support pane that builds itself from an FXML layout and a resource bundle
 * named after its own class, acting as both root and controller. After injection, initialize adds
 * Register, Cancel, Help and Submit Bug Report buttons; the bug button shows only while the
 * details section is expanded, toggled by the link from createDetailsButton. Before showing,
 * setPluginAndRegistration fills the fields; afterwards callers read the key fields and ask which
 * button is armed. reportBug posts contact, plugin, system and license data and an optional log
 * file to the bug report URL as a form.
 */
package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class RegisterDialogPane extends DialogPane {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Label productVersionLabel;

    @FXML
    private Label licenseTypeLabel;

    @FXML
    private Label registeredToLabel;

    @FXML
    private TextField licenseKeyField;

    @FXML
    private TextField registeredToField;

    @FXML
    private TextField emailAddress;

    @FXML
    private TextField phoneNumber;

    @FXML
    private TextArea problemDescription;

    @FXML
    private CheckBox includeLogFile;

    @FXML
    private Label errorText;

    /**
     * FXMLLoader calls this after injecting the fields; the asserts run only with assertions
     * enabled, and onInitialize must come after injection because it uses errorText and the pane's
     * buttons.
     */
    @FXML
    void initialize() {
        assert productVersionLabel != null : "fx:id=\"productVersionLabel\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert licenseTypeLabel != null : "fx:id=\"licenseTypeLabel\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert registeredToLabel != null : "fx:id=\"registeredToLabel\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert licenseKeyField != null : "fx:id=\"licenseKeyField\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert registeredToField != null : "fx:id=\"registeredToField\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert emailAddress != null : "fx:id=\"emailAddress\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert phoneNumber != null : "fx:id=\"phoneNumber\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert problemDescription != null : "fx:id=\"problemDescription\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert includeLogFile != null : "fx:id=\"includeLogFile\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        assert errorText != null : "fx:id=\"errorText\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
        onInitialize();
    }
    
    public final static Logger log = Logger.getLogger(RegisterDialogPane.class.getName());

    private Button questionButton;
    private Button registerButton;
    private Button bugButton;
    private NortetixPlugin plugin;
    private Registration registration;
    private Button cancelButton;

    RegisterDialogPane() {

        URL location = RegisterDialogPane.class.getResource(RegisterDialogPane.class.getSimpleName() + ".fxml");
        ResourceBundle resources = ResourceBundle.getBundle(RegisterDialogPane.class.getCanonicalName());
        FXMLLoader fxmlLoader = new FXMLLoader(location, resources);

        // setRoot requires the FXML to use this pane as its root, and setController makes the
        // loader inject the @FXML fields and call initialize on this same object during load.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or broken layout surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(exception);
        }

    }

    public String getLicenseKeyFieldValue() {
        return licenseKeyField.getText();
    }

    public String getRegisteredToFieldValue() {
        return registeredToField.getText();
    }


    public void setLicenseKeyFieldValue(String value) {
        licenseKeyField.setText(value);
    }

    public void setRegisteredToFieldValue(String value) {
        registeredToField.setText(value);
    }

    /**
     * The error label stays hidden until this is called; hideErrorMessage, run by each
     * setPluginAndRegistration call, clears it again.
     */
    public void showErrorMessage(String errorMessage) {
        errorText.setText( errorMessage );
        errorText.setVisible( true );
    }

    private void hideErrorMessage() {
        this.errorText.setText( null );
        this.errorText.setVisible( false );
    }

    /**
     * Opens the plugin's support URL through the host services; the Help button is hidden when
     * that URL is null.
     */
    void askQuestion(ActionEvent event) {
        plugin.getPluginBridge().getFxEnv().getHostServices().showDocument(plugin.getSupportUrl());
    }

    /**
     * Reads the Register button's current armed state, not a stored choice, so the answer depends
     * on the moment it is asked.
     */
    public boolean isRegisteringPlugin() {
        //attempt to register license
        return registerButton.isArmed();
    }

    public boolean isSubmittingBugReport() {
        return bugButton.isArmed();
    }

    /**
     * An empty or null email fails with IllegalArgumentException before any connection is made.
     * Otherwise the body is a URL-encoded form such as email=a%40b.c&phone=&problemReport=..., and
     * any status outside 200 to 299 becomes an IOException.
     */
    public void reportBug() throws IOException, IllegalArgumentException {
        if (emailAddress.getText() != null && emailAddress.getText().length() != 0) {
            String bugReportUrl = PluginUtils.getBugReportUrl();

            HttpURLConnection urlConnection = (HttpURLConnection) new URL( bugReportUrl ).openConnection();
            // Ten seconds each for connecting and reading, so an unresponsive server fails the
            // report instead of hanging.
            urlConnection.setConnectTimeout( 10000 );
            urlConnection.setReadTimeout( 10000 );
            // Enabling output makes HttpURLConnection send the body as a POST.
            urlConnection.setDoOutput(true);

            try (Writer writer =
                    new OutputStreamWriter(
                            new BufferedOutputStream(
                                    urlConnection.getOutputStream()), "utf-8")
            ) {
                // Email is the only field sent with isFirst, so the body starts without a leading
                // '&'.
                sendData( writer, "email", this.emailAddress.getText(), true );
                sendData( writer, "phone", this.phoneNumber.getText(), false   );
                sendData( writer, "problemReport", this.problemDescription.getText(), false );
                sendData( writer, "pluginName", plugin.getName(), false );
                sendData( writer, "pluginVersion", plugin.getVersion().stringVersion, false );

                // Deployment details are optional: any failure getting them is ignored so the
                // report is still sent.
                String systemEnvironment = LogUtils.getSystemInfo(true);
                try {
                    DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
                    systemEnvironment += "\n\n" + deploymentInfo.getSummary() + " " + deploymentInfo.getURL();
                }
                catch (Exception ignored) {
                }
                String filemakerVersion = this.plugin.getPluginBridge().getVersionString();
                systemEnvironment += "\nFileMaker version:" + filemakerVersion;
                log
                        .info
                                ("Successfully retrieved fileMaker version during configure: " + filemakerVersion);

                sendData( writer, "systemEnvironment", systemEnvironment, false );

                // License data is added only when there is a registration; an invalid license
                // drops the order id but licenseInfo is still sent.
                if (registration != null) {
                    try {
                        sendData( writer, "orderId", "" + registration.getLicense().getOrderID(), false );
                    } catch (InvalidLicenseException noLicense) {
                        // no license, no order id
                    }
                    sendData( writer, "licenseInfo", registration.getLicenseInfo(), false );
                }


                final File logFile = this.plugin.getPluginBridge().getLogFile();
                if (
                        includeLogFile.isSelected() &&
                                logFile.exists()
                ) {
                    // The key is written directly, then the file is streamed in 8192-char chunks,
                    // each URL-encoded, so the whole log never sits in memory at once.
                    writer.write("&log=");
                    char[] buff = new char[8192];
                    try (Reader fileReader = new FileReader(logFile)){
                        int length;
                        while ((length = fileReader.read(buff)) != -1) {
                            String l = new String(buff, 0, length);
                            writer.write(URLEncoder.encode(l, "utf-8"));
                        }
                    }
                }
            }
            // The writer is closed by this point, so the whole body has been sent before the
            // status is read.
            if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {
                try (InputStream err = urlConnection.getErrorStream()){

                    // The whole error body; without one, the status line's message.
                    String errString = err == null ? urlConnection.getResponseMessage() : new String(err.readAllBytes());
                    throw new IOException(errString);
                }
            }

        } else {
            throw new IllegalArgumentException("You must include an email address");
        }
    }

    /**
     * Writes one URL-encoded key=value pair, preceded by '&' unless first; key problemReport with
     * value "a&b c" writes &problemReport=a%26b+c.
     */
    private void sendData(Writer writer, String key, String value, boolean isFirst) throws IOException {
        if ( !isFirst ) writer.write("&");
        writer.write(URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8") );
    }

    private void onInitialize() {
        ButtonType ok = new ButtonType("Register", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType ask = new ButtonType("Help", ButtonBar.ButtonData.HELP);
        ButtonType bug = new ButtonType("Submit Bug Report", ButtonBar.ButtonData.OTHER);

        // The button nodes exist only once their types are added, so the lookups below must follow
        // this line.
        this.getButtonTypes().addAll(ok, cancel, ask, bug);

        bugButton = (Button) this.lookupButton(bug);
        registerButton = (Button) this.lookupButton(ok);
        questionButton = (Button) this.lookupButton(ask);
        cancelButton = ((Button)this.lookupButton(cancel));

        questionButton.setOnAction(event -> askQuestion((ActionEvent) event));

        // The bug report button shows only while the details section is expanded.
        bugButton.visibleProperty().bind(this.expandedProperty());

        // Turning off uniform size lets each button keep the width of its own label.
        ButtonBar.setButtonUniformSize(registerButton, false);
        ButtonBar.setButtonUniformSize(cancelButton, false);
        ButtonBar.setButtonUniformSize(questionButton, false);
        ButtonBar.setButtonUniformSize(bugButton, false);

        errorText.setVisible(false);
        errorText.setText("");
    }

    /**
     * Clears the report fields and collapses the details on every call. The plugin is always
     * stored, for the help and report buttons; the registration only for a RegisterablePlugin, and
     * the previous value remains otherwise. In that branch the registration and its license must
     * be non-null.
     */
    public void setPluginAndRegistration(NortetixPlugin plugin, Registration registration, boolean displayLicenseKey) {
        hideErrorMessage();
        this.emailAddress.setText("");
        this.phoneNumber.setText("");
        this.problemDescription.setText("");

        // Help is shown only when the plugin has a support URL, since askQuestion opens it.
        this.questionButton.setVisible(plugin.getSupportUrl() != null);
        this.setExpanded( false );

        this.plugin = plugin;
        if (plugin instanceof RegisterablePlugin) {
            this.registration = registration;
            this.productVersionLabel.setText(plugin.getVersion().stringVersion);

            String lincenseKey;
            // With displayLicenseKey false the field is left blank instead of showing the stored
            // key.
            if ( displayLicenseKey ) {
                lincenseKey = registration.getLicenseKey();
            } else {
                lincenseKey = "";
            }
            this.licenseKeyField.setText(lincenseKey);

            try {
                this.licenseTypeLabel.setText(registration.getLicense().getVariantName());
            } catch (InvalidLicenseException e) {
                this.licenseTypeLabel.setText(e.getMessage());
            }
            this.registeredToField.setText(registration.getCompanyName());
            this.registeredToLabel.setText(registration.getCompanyName());
            // The log file is offered by default for registrable plugins; other plugins keep the
            // checkbox's current state.
            this.includeLogFile.setSelected(true);
        } else {
            // Non-registrable plugins hide the whole container that holds the license key field.
            licenseKeyField.getParent().setVisible(false);
        }
    }

    /**
     * Replaces the default details control with a hyperlink whose text and style class switch
     * between the bundle's more and less labels.
     */
    protected Node createDetailsButton() {
        Hyperlink detailsButton = new Hyperlink();

        ResourceBundle resources = ResourceBundle.getBundle(RegisterDialogPane.class.getCanonicalName());

        final String more = resources.getString("Dialog.detail.button.more");
        final String less = resources.getString("Dialog.detail.button.less");

        InvalidationListener expandedListener = (o) -> {
            boolean isExpanded = this.isExpanded();
            detailsButton.setText(isExpanded ? less : more);
            detailsButton.getStyleClass().setAll("details-button", isExpanded ? "less" : "more");
        };

        // Running the listener once sets the starting text, since otherwise it fires only on later
        // changes.
        expandedListener.invalidated(null);
        this.expandedProperty().addListener(expandedListener);
        // Clicking toggles expansion, which also shows or hides the bug report button through its
        // bound visibility.
        detailsButton.setOnAction(evt -> this.setExpanded(!isExpanded()));

        return detailsButton;

    }
}
