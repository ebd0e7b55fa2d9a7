/*
 * Shows a modal form that collects an email address, phone number, problem description and a
 * log-file choice, then posts them as a URL-encoded form body to the address returned by
 * PluginUtils.getBugReportUrl. The constructors store the plugin and registration and build the
 * form. Pressing OK runs submitBug, which writes each field through sendData, adds environment,
 * order and license details when a plugin bridge or registration is present, and streams the log
 * file in encoded chunks. A 2xx reply closes the dialog; any exception or other reply is logged
 * and shown in an error box, and the dialog stays open for another try.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * This class takes information from users and links it with log files
 * before submitting it to the bug reporter servlet.
 * 
 * Typically, users pass in a reference to the parent frame, and then an instance
 * of the plug-in, plus a license object.  The bug report is displayed, then
 * when it's submitted, this class looks up the plugin and finds version information.
 * 
 */
public class BugReporter extends JDialog {

    /**
     * Receives the full exception whenever the OK action fails, just before the error box is
     * shown.
     */
    private static final Logger log = Logger.getLogger(BugReporter.class.getName());
    /**
     * Supplies the name, version, bridge and context sent with each report; submitBug reads it
     * without a null check.
     */
    private Plugin whichPlugin;
    /**
     * May be null, in which case the orderId and licenseInfo parameters are left out of the
     * report.
     */
    private Registration registration;

    /**
     * Create a dialog with this plugin and this license attached.
     * 
     * @param parent who rendered us
     * @param whichPlugin what plugin is having a problem
     * @param registration our current state of registration
     */
    public BugReporter(Frame parent, Plugin whichPlugin, Registration registration) {
        // Passing true makes the dialog modal, so setVisible blocks the caller until the dialog is
        // disposed.
        super(parent, true);
        this.whichPlugin = whichPlugin;
        this.registration = registration;
        // Builds, packs and centres the form; the caller still has to call setVisible to show it.
        initComponents();
    }

    /**
     * Create a dialog with this plugin and this license attached.
     * 
     * @param parent who rendered us
     * @param whichPlugin what plugin is having a problem
     * @param registration our current state of registration
     */
    public BugReporter(Dialog parent, Plugin whichPlugin, Registration registration) {
        // Same as the Frame constructor, for a report opened from another dialog.
        super(parent, true);
        this.whichPlugin = whichPlugin;
        this.registration = registration;
        initComponents();
    }

    /**
     * Creates every widget, nests contentPanel and buttonBar inside the bordered dialogPane, then
     * wires the two buttons; nothing is sent from here.
     */
    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panel1 = new JPanel();
        includeLogOption = new JCheckBox();
        label1 = new JLabel();
        panel2 = new JPanel();
        label2 = new JLabel();
        emailField = new JTextField();
        label3 = new JLabel();
        phoneField = new JTextField();
        label4 = new JLabel();
        scrollPane1 = new JScrollPane();
        problemField = new JTextArea();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            // Leaves a 12-pixel margin on all four sides of the form.
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new BorderLayout());

                //======== panel1 ========
                {
                    // TRAILING keeps the log checkbox at the right edge in left-to-right layouts.
                    panel1.setLayout(new FlowLayout(FlowLayout.TRAILING));

                    //---- includeLogOption ----
                    includeLogOption.setText("Include log file");
                    // Logs are attached by default; unchecking the box leaves the log parameter
                    // out of the body entirely.
                    includeLogOption.setSelected(true);
                    panel1.add(includeLogOption);
                }
                contentPanel.add(panel1, BorderLayout.SOUTH);

                //---- label1 ----
                label1.setText("Enter your bug report in the fields below:");
                contentPanel.add(label1, BorderLayout.NORTH);

                //======== panel2 ========
                {
                    // Labels go in column 0 and inputs in column 1, which takes the spare width
                    // (weight 1.0); row 3, the description area, takes the spare height.
                    panel2.setLayout(new GridBagLayout());
                    ((GridBagLayout)panel2.getLayout()).columnWidths = new int[] {0, 0, 0};
                    ((GridBagLayout)panel2.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
                    ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
                    ((GridBagLayout)panel2.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0, 1.0E-4};

                    //---- label2 ----
                    label2.setText("Email:");
                    panel2.add(label2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));
                    panel2.add(emailField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                    //---- label3 ----
                    label3.setText("Phone number:");
                    panel2.add(label3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));
                    panel2.add(phoneField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                    //---- label4 ----
                    label4.setText("Problem description");
                    // Spans both columns so the caption sits directly above the description area.
                    panel2.add(label4, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                    //======== scrollPane1 ========
                    {
                        // The 300x200 minimum keeps the description area usable when the dialog
                        // shrinks, while 400x200 sets its packed size.
                        scrollPane1.setMinimumSize(new Dimension(300, 200));
                        scrollPane1.setPreferredSize(new Dimension(400, 200));

                        //---- problemField ----
                        problemField.setWrapStyleWord(true);
                        // Wraps long lines at word boundaries, so the area scrolls only
                        // vertically.
                        problemField.setLineWrap(true);
                        scrollPane1.setViewportView(problemField);
                    }
                    // Placed in row 3, the only row with weight 1.0, and across both columns, so
                    // it grows with the dialog.
                    panel2.add(scrollPane1, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                }
                contentPanel.add(panel2, BorderLayout.CENTER);
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                // Puts a 12-pixel gap between the form and the buttons.
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                // Column 0 is empty with weight 1.0, pushing OK (at least 85 px) and Cancel (at
                // least 80 px) to the right edge.
                buttonBar.setLayout(new GridBagLayout());
                ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
                ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                //---- okButton ----
                okButton.setText("OK");
                buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- cancelButton ----
                cancelButton.setText("Cancel");
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Must follow all the adds so preferred sizes are known; centring comes after because it
        // depends on the packed size.
        pack();
        setLocationRelativeTo(getOwner());
        // Pressing Enter in a text field triggers OK.
        getRootPane().setDefaultButton(okButton);

        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Closes without sending anything.
                dispose();
            }
        });

        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // Missing-email errors, I/O failures and non-2xx replies all arrive here as
                    // exceptions.
                    submitBug();
                } catch (Exception e1) {
                    log.log(Level.SEVERE, "Could not submit bug report", e1);
                    // The exception message becomes the dialog text, so a server error body or the
                    // missing-email text is shown to the user as is.
                    JOptionPane.showMessageDialog(BugReporter.this, e1.getLocalizedMessage(),
                                "Could not submit bug report", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    private JPanel dialogPane;

    private JPanel contentPanel;

    private JPanel panel1;

    /**
     * Read on submit to decide whether the log file is streamed.
     */
    private JCheckBox includeLogOption;

    private JLabel label1;

    private JPanel panel2;

    private JLabel label2;

    /**
     * Required; submitBug rejects an empty value before opening any connection.
     */
    private JTextField emailField;

    private JLabel label3;

    /**
     * Optional; sent even when empty.
     */
    private JTextField phoneField;

    private JLabel label4;

    private JScrollPane scrollPane1;

    /**
     * Sent as problemReport, even when empty.
     */
    private JTextArea problemField;

    private JPanel buttonBar;

    /**
     * Also the root pane's default button.
     */
    private JButton okButton;

    private JButton cancelButton;

    /**
     * This method posts a bug report to the bug reporter servlet.
     */
    private void submitBug() throws IOException {
        // Only the email is checked; phone and description may be empty, and the
        // IllegalArgumentException surfaces as the error text in the OK listener.
        if (emailField.getText() == null || emailField.getText().length() == 0) {
            throw new IllegalArgumentException("You must include an email address");
        }
        
        // The endpoint is looked up on every submit rather than kept in a field.
        String bugReportUrl = PluginUtils.getBugReportUrl();

        URL bugReporter = new URL(bugReportUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) bugReporter.openConnection();
        // Enabling output makes HttpURLConnection send the body as a POST once getOutputStream is
        // called.
        urlConnection.setDoOutput(true);

        // Uses the platform default charset, but every value is percent-encoded first, so only
        // ASCII reaches the stream.
        OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream()));
        try {

            // Only this first parameter is written without a leading '&', so email must stay
            // first; the body begins like "email=a%40b.com&phone=...".
            sendData(writer, "email", emailField.getText(), true);
            sendData(writer, "phone", phoneField.getText(), false);
            sendData(writer, "problemReport", problemField.getText(), false);
            sendData(writer, "pluginName", whichPlugin.getName(), false);
            sendData(writer, "pluginVersion", whichPlugin.getVersion().toString(), false);

            // send details about the plugin environment, if we have a plugin bridge
            if (whichPlugin.getPluginBridge() != null) {
                // The environment text comes from the bridge, and the version line is appended
                // only when the expression evaluates.
                String systemEnvironment = whichPlugin.getPluginBridge().getSystemEnvironment();
                try {
                    // Get(ApplicationVersion) is evaluated in the plugin's own context; a
                    // calculation failure simply leaves the version line out.
                    String filemakerVersion = whichPlugin.getContext().evaluateExpression("Get(ApplicationVersion)").getStringData(whichPlugin.getContext());
                    systemEnvironment += "\nFileMaker version:" + filemakerVersion;
                    log.info("Successfully retrieved fileMaker version during configure: " + filemakerVersion);
                } catch (FmCalculationException fmce) {
                    // no big deal
                }

                sendData(writer, "systemEnvironment", systemEnvironment, false);
            }


            // send registration info, if we have it
            if (registration != null) {
                try {
                    // Concatenating with "" turns the order id into a string; if the license is
                    // invalid only orderId is skipped and licenseInfo is still sent.
                    sendData(writer, "orderId", "" + registration.getLicense().getOrderID(), false);
                } catch (InvalidLicenseException noLicense) {
                    // no license, no order id
                }
                sendData(writer, "licenseInfo", registration.getLicenseInfo(), false);
            }
            
            // now stream the log file in... unfortunately we can't use the handy sendData method because
            // it might read the entire file into memory, which we can't do.  So first off, write the name
            // of the param

            if (includeLogOption.isSelected() &&  whichPlugin.getPluginBridge().getLogFile().exists()) {
                // Writes the key and '=' directly so the file contents can follow in pieces; the
                // key needs no encoding.
                writer.write("&log=");
                // Reads the log with the platform default charset.
                Reader logReader = new FileReader(whichPlugin.getPluginBridge().getLogFile());
                // An 8192-char buffer keeps memory use fixed whatever the log size.
                char[] buff = new char[8192];
                int charsRead;
                try {
                    while ((charsRead = logReader.read(buff)) != -1) {
                        // Each chunk is percent-encoded as UTF-8 on its own, so the body stays a
                        // valid form value; a space becomes '+' and a newline '%0A'.
                        String logChunk = new String(buff, 0, charsRead);
                        writer.write(URLEncoder.encode(logChunk, "utf-8"));
                    }
                } finally {
                    // Closed in finally so a read or write error does not leave the file open.
                    logReader.close();
                }
            }

        } finally {
            // Closing flushes the buffered body; the response code below is read only after the
            // whole body has been written.
            writer.close();
        }

        // Any 2xx counts as success and closes the dialog; for example 204 closes it, while 404 or
        // 500 goes to the error branch.
        if ((urlConnection.getResponseCode() >= 200) && (urlConnection.getResponseCode() < 300)) {
            dispose();
        } else {

            // The whole error body is read; without one, the status line's message stands in.

            InputStream err = urlConnection.getErrorStream();
            try {
                // The error body bytes are decoded with the platform default charset.
                String errString = err == null ? urlConnection.getResponseMessage() : new String(err.readAllBytes());

                // Thrown rather than returned so the OK listener shows the text and keeps the
                // dialog open.
                throw new IllegalStateException(errString);
            } finally {
                // Runs on the way out of the throw above, so the error stream is closed before the
                // exception reaches the listener.
                if (err != null) err.close();
            }
        }
    }

    /**
     * Appends one key=value pair, prefixed by '&' unless isFirst, with both sides UTF-8
     * percent-encoded; key "pluginName" with value "My Plugin" becomes "&pluginName=My+Plugin".
     */
    private void sendData(Writer writer, String key, String value, boolean isFirst) throws IOException {
        if (!isFirst) {
            writer.write("&");
        }
        
        writer.write(URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));
    }

}
