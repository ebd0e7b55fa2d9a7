/*
 * Exposes a bulk email service to FileMaker as plug-in functions: each @FMFunction method checks
 * its arguments, then hands the work to one shared BulkEmailModel that holds credentials,
 * recipients, queued messages and result queues. A typical script sets credentials, clears and
 * adds recipients, then calls CMQueueMessage. Results are read afterwards by calling CMNextResult
 * for a QueueType and CMGetResultInfo for each column. Registration state is cached in demoMode
 * whenever it changes, and while in demo mode distinct recipients are counted so that queueing is
 * refused past ten.
 */
package com.nortetix.emailcampaign;

import com.nortetix.aws.AwsRequest;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CloudMailPlugin extends RegisterablePlugin {
    
    // AWS request debugging only where the system property com.nortetix.aws.debug asks for it
    static {
        // Request debugging applies to every AwsRequest in the process.
        AwsRequest.setDebugMode(Boolean.getBoolean("com.nortetix.aws.debug"));
    }
    
    /**
     * One model instance serves every function call on this plug-in object, so recipients and
     * credentials set by one call are seen by the next.
     */
    private BulkEmailModel model = new BulkEmailModel();
    
    /**
     * Starts true, so the demo limits apply until registrationDidChange reports a non-demo
     * registration.
     */
    private boolean demoMode = true;
    /**
     * Distinct recipient strings added while in demo mode. Only CMAddRecipient adds to it and
     * nothing in this class removes entries, so CMClearRecipients, which empties only the model's
     * list, does not reset this count.
     */
    private Set<String> uniqueRecipients = new HashSet<String>(10);
    
    @Override
    public QuadChar getShortId() {
        return new QuadChar("blkE");
    }
    
    @Override
    public String getHelpText() {
        return "Offloads large email broadcasts to Amazon SES.";
    }
    
    @Override
    public void shutdown() throws IOException {
        // The model is shut down first. An IOException from the base class shutdown is only
        // printed, so it never reaches the caller, while anything thrown by model.shutdown
        // propagates.
        model.shutdown();
        try {
            super.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    // // // // // // START OF FM FUNCTIONS // // // // // // 
    ////////////////////////////////////////////////////////
    
    @FMFunction(showInScriptSteps = false)
    public FMText CMLastError() {
        return super.defaultLastError();
    }
    
    @FMFunction()
    public FMType CMVersion() {
        return super.defaultVersion();
    }
    
    // Must be in form CMRegister(licenseKey; registeredTo)
    @FMFunction(prototype = "licenseKey; registeredTo")
    public void CMRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        super.defaultRegister(licenseKey, registeredTo);
    }
    
    @Override
    protected void registrationDidChange() {
        // Runs after a registration change; refreshing demoMode here means CMAddRecipient and
        // CMQueueMessage see the new state on their next call.
        super.registrationDidChange();
        // Grab the boolean for whether we are in demo mode or registered
        demoMode = getRegistration().isDemo();
    }
    
    @FMFunction(prototype = "isErrorCaptureEnabled", showInScriptSteps = false)
    public void CMSetErrorCapture(boolean errorCapture) {
        super.defaultSetErrorCapture(errorCapture);
    }
    
    @FMFunction(prototype = "accessKey; secretKey")
    public FMText CMSetAmazonCredentials(String accessKey, String secretKey) throws IOException, FeedbackException {
        try {
            model.setAmazonCredentials(accessKey, secretKey);
            String ip = model.getInstanceIpAddress();
            // Both a null and the literal text "null" count as no address yet; the call still
            // returns normally with a message to try again instead of failing.
            if (null == ip || "null".equals(ip))
                return new FMText(getContext(), "CloudMail is initializing and does not have an IP address yet. This usually takes 1-5 minutes; "
                        + "please wait a minute or two and check again. "
                        + "This will only happen once until CloudMail is upgraded.");
            else
                return new FMText(getContext(), "CloudMail is up and running at IP address " + ip);
        } catch (UnknownHostException e) {
            throw new FeedbackException("Your network connection does not appear to be working. You must have a network connection in order to use this plug-in.");
        }
    }
    
    @FMFunction()
    public FMNumber CMIsProductionMode() throws IOException, FeedbackException {
        return new FMNumber(model.isInProductionMode());
    }
    
    @FMFunction()
    public void CMClearRecipients() {
        model.clearRecipients();
    }
    
    @FMFunction(prototype = "recipient")
    public void CMAddRecipient(String recipient) throws FeedbackException {
        // Empty recipients are rejected before counting, so they never reach the demo set or the
        // model.
        if (StringUtils.isEmpty(recipient))
            throw new FeedbackException("CMAddRecipient was called with an empty recipient.");
        // Only recipients added while in demo mode are counted, and the set collapses duplicates,
        // so adding the same address twice counts once.
        if (demoMode)
            uniqueRecipients.add(recipient);
        model.addRecipient(recipient);
    }
    
    @FMFunction(prototype = "htmlMessage; plainTextMessage; subject; fromAddress; campaignName {; options...}")
    public void CMQueueMessage(String htmlMessage, String plainTextMessage, String subject, String fromAddress, String campaignName, String...options) throws IOException, FeedbackException, InvalidLicenseException {
        // If we are in demo mode and have added more than 10 unique email
        // recipients, give error
        if (demoMode && uniqueRecipients.size() > 10) {
            License lic;
            // Reading the license can itself fail; that failure is rewrapped as a
            // FeedbackException and replaces the limit error.
            try {
                lic = getRegistration().getLicense();
            } catch (InvalidLicenseException e) {
                throw new FeedbackException(e);
            }
            throw new LicenseExceededException("In demo mode, you are limited to 10 unique email recipients. Purchase a license key, or quit FileMaker and start it back up to clear the recipient list.", lic);
        }
        
        // Outside demo mode, the demo AWS credentials may not be used
        if (!demoMode && model.isUsingDemoAccount())
            throw new FeedbackException("You must set up your own AWS account and call CMSetAmazonCredentials with that AWS account, instead of using the demo credentials that come with CloudMail.");
        
        // Stays null unless an option supplies a non-empty dnsName.
        String dnsName = null;
        
        // Parse options
        if (options != null) {
            for (String s : options) {
                // Each option is one key=value string split on '='. "dnsName=host1" gives two
                // tokens and sets dnsName, and the key match ignores case. "dnsName=" splits to
                // one token, ends with '=', and is accepted but ignored. "dnsName", "" and "a=b=c"
                // all throw the malformed-options error. Two-token options with other keys are
                // skipped silently.
                String[] tokens = s.split("=");
                if (tokens.length == 2) {
                    String k = tokens[0];
                    String v = tokens[1];
                    
                    if ("dnsName".equalsIgnoreCase(k) && !StringUtils.isEmpty(v)) {
                        dnsName = v;
                    }
                } else if (tokens.length != 1 || !s.endsWith("=")) {
                    throw new FeedbackException("'options' parameter is malformed. It should be in the format \"key1=value1;key2=value2\"");
                }
            }
        }
        
        Date date = null;
        
        model.queueMessage(htmlMessage, plainTextMessage, subject, fromAddress, campaignName, date, dnsName);
    }
    
    
    // // // // // // // Blacklist and result methods // // // // // // // //
    
    @FMFunction(prototype = "address; date; campaignName")
    public void CMAddToBlacklist(String address, Date date, String campaignName) throws IOException, FeedbackException {
          model.addToBlacklist(address, date, campaignName);
    }
    
    @FMFunction(prototype = "emailAddress")
    public void CMRemoveFromBlackList(String emailAddress) throws IOException, FeedbackException {
        model.removeFromBlacklist(emailAddress);
    }
    
    @FMFunction(prototype = "type")
    public FMNumber CMNextResult(String type) throws IOException, InterruptedException {
        // The name is lower-cased before lookup because the QueueType constants are lower case, so
        // "Bounce" maps to bounce. An unknown name makes valueOf throw IllegalArgumentException,
        // and the model's boolean is returned wrapped as an FMNumber.
        boolean has = model.nextResult(QueueType.valueOf(type.toLowerCase()));
        return new FMNumber(has);
    }
    
    @FMFunction(prototype = "columnName")
    public FMType CMGetResultInfo(String columName) {
        // Reads one column of the current result; FMType then picks the FileMaker type that
        // matches the Java object returned.
        Object result = model.getResultInfo(columName);
        return FMType.bestTypeForJavaObject(getContext(), result);
    }
    
    // // // // // // // Resource access methods // // // // // // // //
    
    @FMFunction(prototype = "unsubscribeConfirmTemplate; unsubscribeHtmlTemplate")
    public void CMSetUnsubscribeTemplates(String unsubscribeConfirmTemplate, String unsubscribedTemplate) throws IOException {
        model.setUnsubscribePageTemplate(unsubscribeConfirmTemplate, unsubscribedTemplate);
    }
    
    @FMFunction(prototype = "resourcePathOrContainer; uploadName")
    public FMText CMUploadResource(FMData resource, String uploadName) throws IOException, FeedbackException {
        if (resource == null)
            throw new FeedbackException("You must supply a container field or file path");
        InputStreamInfo is = PluginUtils.getInputStreamInfo(resource, getContext());
        // Default upload name is the actual resource name
        if (uploadName == null)
            uploadName = is.getName();
        // The model receives the stream with its length and content type, and the string it
        // returns is handed back to the script as text.
        return new FMText(getContext(), model.uploadResource(is.getStream(), is.getLength(), is.getName(), uploadName, is.getContentType()));
    }
    
    @FMFunction(prototype = "url")
    public void CMDeleteResource(String resourceUrl) throws IOException {
        model.removeResource(resourceUrl);
    }
    
    @FMFunction(prototype = "emailAddress ; problemDescription")
    public void CMReportProblem(String emailAddress, String problemDescription) throws FeedbackException, IOException, InvalidLicenseException {
        // Null and empty addresses are both rejected before any license lookup.
        if (emailAddress == null || emailAddress.equals(""))
            throw new FeedbackException("You must enter an email address");
        License lic;
        try {
            lic = getRegistration().getLicense();
        } catch (InvalidLicenseException e) {
            throw new FeedbackException(e);
        }
        // The order ID and license details from the current registration go with the report. A
        // failed license lookup is rewrapped as a FeedbackException, as in CMQueueMessage.
        int id = lic.getOrderID();
        String licenseInfo = getRegistration().getLicenseInfo();
        reportProblem(emailAddress, problemDescription, "", id, licenseInfo, true);
    }
    
    
}  // // // // // END OF FM FUNCTIONS // // // // //
