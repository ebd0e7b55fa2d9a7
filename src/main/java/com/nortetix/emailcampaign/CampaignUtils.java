package com.nortetix.emailcampaign;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.aws.exception.QueueAlreadyExistsException;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.aws.s3.PutBucketModifier;
import com.nortetix.aws.s3.PutBucketRequest;
import com.nortetix.aws.simpledb.CreateDomainRequest;
import com.nortetix.aws.simpledb.DeleteDomainRequest;
import com.nortetix.aws.simpledb.GetAttributesRequest;
import com.nortetix.aws.simpledb.ListDomains;
import com.nortetix.aws.simpledb.PutAttributesRequest;
import com.nortetix.aws.sqs.CreateQueue;
import com.nortetix.aws.sqs.GetQueueUrl;
import com.nortetix.aws.sqs.SetQueueAttributes;
import com.nortetix.data.MultiMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the SimpleDB domains, SQS queues and S3 bucket used by campaigns. Queue URLs and the
 * bucket name are cached in static fields until clearCache is called.
 */
public class CampaignUtils {
  private static final Logger log = Logger.getLogger(CampaignUtils.class.getName());

  /**
   * domain that contains list of blacklisted emails.
   */
  final static String BLACKLIST_DOMAIN = "EmailBlacklist";
  /**
   * domain containing settings, including the bucket name.
   */
  private final static String SETTINGS_DOMAIN = "CloudMail_Settings";
  /**
   * domain containing information for message templates.
   */
  final static String TEMPLATE_DOMAIN = "CloudMail_Templates";
  /**
   * Domain containing information for identifying a campaign by its message ID, such as a bounce
   */
  final static String CAMPAIGN_BY_MESSAGEID_DOMAIN = "CloudMail_CampaignByMessageId";

  /**
   * text/template key for the message used to confirm unsubscription.
   */
  final static String UNSUBSCRIBE_CONFIRM_TEMPLATE = "CloudMail/templates/unsubscribeConfirm";
  /**
   * text/template key for the message used to indicate that an email address was successfully unsubscribed.
   */
  final static String UNSUBSCRIBED_TEMPLATE = "CloudMail/templates/unsubscribed";

  final static String IMAGE_ID = "ami-17314a7d";

  // SQS endpoint
  final static String CLOUDMAIL_ACTIVATION_QUEUE = "https://sqs.us-east-1.amazonaws.com/123456789012/CloudMail_activations";
  final static String ROLE_NAME = "CloudMail_Role";
  final static String POLICY_NAME = "CloudMail_Policy";
  final static String PROFILE_NAME = "CloudMail_Profile";
  final static String GROUP_NAME = "CloudMail";
  final static String SNS_TOPIC_NAME = "CloudMail_notifications";

  private final static String CLOUD_MAIL_TO_SERVER = "CloudMail_ToServer";
  private final static String CLOUD_MAIL_MESSAGES = "CloudMail_EmailsToSend";

  /**
   * key for system setting that stores the name of the S3 bucket that we will store settings, logs, necessary files in.
   */
  private static final String CLOUDMAIL_BUCKETNAME_KEY = "cloudMailBucketName";

  // pad numbers so we can string them against each other lexicographically.
  // SimpleDB only does that.
  private static final String DATE_PADDING;

  static {
    // Long.MAX_VALUE has 19 digits, so the padding is 19 zeros and fits any non-negative long.
    int pad_digits = String.valueOf(Long.MAX_VALUE).length();
    char chars[] = new char[pad_digits];
    for (int n = 0; n < pad_digits; ++n) {
      chars[n] = '0';
    }
    DATE_PADDING = new String(chars);
  }

  /**
   * cache the queue URLs and s3 bucket so that they don't have to be looked up repeatedly.
   */
  private final static Map<QueueType, String> toClientQueues = new HashMap<>();
  private static String toServerQueue = null;
  private static String messageQueue = null;
  private static String emailCampaignBucket = null;

  static void clearCache() {
    toServerQueue = null;
    messageQueue = null;
    emailCampaignBucket = null;
    toClientQueues.clear();
  }

  /**
   * fetch or create the queue that contains messages destined for the server to process.
   *
   * @return URL of the "to_server" queue.
   * @throws IOException
   */
  @NotNull
  static String createToServerQueue() throws IOException {
    if (toServerQueue == null) {
      try {
        // The access policy below is applied only when this method creates the queue. An existing
        // queue is used as found.
        toServerQueue = new GetQueueUrl(Signer.getSignerForRole(), true, CLOUD_MAIL_TO_SERVER).call();
      } catch (QueueDoesNotExistException e) {
        final String awsAccountId = Signer.getSignerForRole().getAwsAccountId();
        // Both ARNs are built for us-east-1 and the role's own account.
        final String snsArn = "arn:aws:sns:us-east-1:" + awsAccountId + ":" + SNS_TOPIC_NAME;
        final String queueArn = "arn:aws:sqs:us-east-1:" + awsAccountId + ":" + CLOUD_MAIL_TO_SERVER;
        try {
          // The queue must exist before the policy can be set, because SetQueueAttributes needs
          // its URL.
          toServerQueue = new CreateQueue(Signer.getSignerForRole(), true, CLOUD_MAIL_TO_SERVER).call();
        } catch (QueueAlreadyExistsException e1) {
          // A creation conflict right after the lookup failed is not retried. It surfaces as a
          // RuntimeException wrapping the lookup failure.
          throw new RuntimeException(e);
        }
        // Allows sqs:SendMessage from any principal, but only when the source is the CloudMail
        // notifications SNS topic.
        final String policyDocument = "{\n" +
                "  \"Version\":\"2012-10-17\",\n" +
                "  \"Statement\":[\n" +
                "    {\n" +
                "      \"Effect\":\"Allow\",\n" +
                "      \"Principal\":\"*\",\n" +
                "      \"Action\":\"sqs:SendMessage\",\n" +
                "      \"Resource\":\"" + queueArn + "\",\n" +
                "      \"Condition\":{\n" +
                "        \"ArnEquals\":{\n" +
                "          \"aws:SourceArn\":\"" + snsArn + "\"\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  ]\n" +
                "}";
        new SetQueueAttributes(Signer.getSignerForRole(), true, toServerQueue)
                .setAttribute("Policy", policyDocument)
                .call();
      }
    }
    return toServerQueue;
  }

  /**
   * fetch or create the queue that contains email messages scheduled to be sent.
   *
   * @return the queue URL.
   * @throws IOException
   */
  @NotNull
  static String createEmailQueue() throws IOException {
    if (messageQueue == null) {
      try {
        messageQueue = new GetQueueUrl(Signer.getSignerForRole(), true, CLOUD_MAIL_MESSAGES).call();
      } catch (QueueDoesNotExistException e) {
        try {
          messageQueue = new CreateQueue(Signer.getSignerForRole(), true, CLOUD_MAIL_MESSAGES).call();
        } catch (QueueAlreadyExistsException e1) {
          throw new RuntimeException(e);
        }
      }
    }
    return messageQueue;
  }

  /**
   * fetch or create a queue that contains information necessary to update the client user interface.
   *
   * @param messageType identifies which type of messages will be sent to this queue from the server.
   * @return URL of queue.
   * @throws IOException
   */
  @NotNull
  static String createToClientQueue(QueueType messageType) throws IOException {
    String result = toClientQueues.get(messageType);
    if (result == null) {
      // The queue name uses the enum's toString, so each QueueType gets its own queue and cache
      // entry.
      String queueName = "CloudMail_ToClient_" + messageType;
      try {
        result = new GetQueueUrl(Signer.getSignerForRole(), true, queueName).call();
        toClientQueues.put(messageType, result);
      } catch (QueueDoesNotExistException e) {
        try {
          // retain messages for two weeks
          result = new CreateQueue(Signer.getSignerForRole(), true, queueName)
                  .setMessageRetentionPeriodSeconds(1209600)
                  .call();
          toClientQueues.put(messageType, result);
        } catch (QueueAlreadyExistsException e1) {
          throw new RuntimeException(e);
        }
      }
    }
    return result;
  }

  /**
   * retrieve a global setting.
   *
   * @param settingName name of the setting.
   * @return the value. This method will never return null, but if the setting does not exist, a new domain will be created called "CloudMail_Settings" to store it.
   * @throws IOException
   */
  private static String getSetting(String settingName) throws IOException {
    try {
      // if you need caching, watch for when this domain is modified, and it to be cached indefinitely until it is modified.
      // A domain without the settings item is set up like a missing domain, below.
      MultiMap<String, String> settings = new GetAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN,
              "settings", true).call().orElse(null);
      // Any absent setting leads to the steps below, not only the bucket name. The same is true
      // for a missing settings domain.
      if (settings != null) {
        final String result = settings.getFirst(settingName);
        if (result != null) {
          return result;
        }
      }
    } catch (NoSuchDomainException e) {
      log.log(Level.INFO, "Settings domain does not exist; it will be created.");
    }
    new CreateDomainRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN)
            .call();
    // A random UUID keeps the name unique and within S3 naming rules of lower-case letters,
    // digits, dots and hyphens.
    String bucketName = "com.nortetix.cloudmail." + UUID.randomUUID().toString();
    try {
      new PutBucketRequest(Signer.getSignerForRole(), bucketName, true).call();
      // give everybody read access.
      final String anonymousReadOnlyPolicy = "{\n" +
              "  \"Version\":\"2012-10-17\",\n" +
              "  \"Statement\":[\n" +
              "    {\n" +
              "      \"Sid\":\"AddPerm\",\n" +
              "      \"Effect\":\"Allow\",\n" +
              "      \"Principal\": \"*\",\n" +
              "      \"Action\":[\"s3:GetObject\"],\n" +
              "      \"Resource\":[\"arn:aws:s3:::" + bucketName + "/*\"]\n" +
              "    }\n" +
              "  ]\n" +
              "}";
      // When the bucket already exists and is owned by us, this policy call is skipped.
      new PutBucketModifier(Signer.getSignerForRole(), true, bucketName, "policy", anonymousReadOnlyPolicy).call();
    } catch (BucketAlreadyOwnedByYouException e) {
      // no problem if we already own the bucket.
    }
    // Each pass through here stores a fresh bucket name, replacing any earlier value.
    new PutAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings")
            .setAttribute(CLOUDMAIL_BUCKETNAME_KEY, bucketName)
            .call();
    // The lookup is repeated now that the domain and bucket name exist.
    return getSetting(settingName);
  }

  public static void putSetting(String settingName, String value) throws IOException {
    new PutAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings")
            .setAttribute(settingName, value)
            .call();
  }

  static String getEmailCampaignBucket() throws IOException {
    // getSetting returns a non-null value or throws, so this normally runs once per cache clear.
    while (emailCampaignBucket == null) {
      emailCampaignBucket = getSetting(CLOUDMAIL_BUCKETNAME_KEY);
    }
    return emailCampaignBucket;
  }

  /**
   * parse the email address from a full email header.
   * e.g.: "jane example <jane@mail.example>" returns "jane@mail.example".
   * If the address does not have a name, the address is returned (i.e., plain text).
   *
   * @param recipient a full email header.
   * @return the email address (plain text).
   */
  @NotNull
  static String parseAddress(String recipient) {
    String recipientAddress = recipient;
    {
      int mark1 = recipientAddress.indexOf('<');
      if (mark1 != -1) {
        int mark2 = recipientAddress.indexOf('>', mark1);
        if (mark2 == -1) {
          mark2 = recipientAddress.length();
        }
        recipientAddress = recipientAddress.substring(mark1 + 1, mark2);
      }
    }
    return recipientAddress;
  }

  /**
   * Perform replacements.
   * If one of the replacements is null, then the empty string will be the substitution.
   *
   * @param template     document containing the substitution parameters.
   * @param replacements keys are surrounded with square brackets in the template.
   * @return the given template with the substitution parameters replaced.
   */
  static String applyReplacements(String template, @Nullable Map<String, String> replacements) {
    if (replacements != null) {
      for (Map.Entry<String, String> entry : replacements.entrySet()) {
        // Entries are applied in the map's iteration order. A value containing another "[key]" may
        // itself be replaced by a later entry.
        template = template.replace('[' + entry.getKey() + ']', entry.getValue() == null ? "" : entry.getValue());
      }
    }
    return template;
  }

  /**
   * Development function useful for cleaning SimpleDB space.
   *
   * @throws IOException
   */
  public static void deleteSettingsDomain() throws IOException {
    // delete the settings domain.
    new DeleteDomainRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN).call();
  }

  static void setupBlacklistDomain() throws IOException {
    if (!doesDomainExist(BLACKLIST_DOMAIN)) {
      new CreateDomainRequest(Signer.getSignerForRole(), true, BLACKLIST_DOMAIN).call();
    }
  }

  /**
   * blacklist an email address.
   *
   * @param address  the address to blacklist.
   * @param date     if specified, the date when this address will be blacklisted. Otherwise, it is blacklisted "at the beginning of time" :-)
   * @param campaign contains information about the campaign/message.
   */
  static void blackList(String address, Date date, String campaign) throws IOException {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Month and
    // day are not zero-padded.
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");

    new PutAttributesRequest(Signer.getSignerForRole(), true, BLACKLIST_DOMAIN, address)
            .setAttribute("date", date == null ? "" : dateFormat.format(date))
            .setAttribute("campaign", campaign)
            .call();
  }

  /**
   * associate campaign and expiration date with the given hrefs.
   *
   * @param templateId     the template ID
   * @param campaign       the campaign name
   * @param hrefList       a list of all the hyperlinks on the document.
   * @param expirationDate the date in UTC milliseconds when these link references should be purged.
   */
  static void storeHrefList(String templateId, String campaign, List<Link> hrefList, long expirationDate) throws IOException {
    createTemplateDomain();

    final PutAttributesRequest put = new PutAttributesRequest(Signer.getSignerForRole(), true, TEMPLATE_DOMAIN, templateId)
            .setAttribute("campaign", campaign)
            .setAttribute("expiration", padZeros(String.valueOf(expirationDate)));

    int n = 0;
    // Attributes are numbered in list order: href0/dynamic0, href1/dynamic1, and so on. An empty
    // list stores only campaign and expiration.
    for (Link link : hrefList) {
      put.setAttribute("href" + n, link.href);
      put.setAttribute("dynamic" + n, link.dynamic ? "1" : "0");
      ++n;
    }
    put.call();
  }

  static void createTemplateDomain() throws IOException {
    // create the domain if necessary.
    if (!doesDomainExist(TEMPLATE_DOMAIN)) {
      new CreateDomainRequest(Signer.getSignerForRole(), true, TEMPLATE_DOMAIN).call();
    }
  }

  /**
   * Left-pads to 19 characters: "42" becomes seventeen zeros followed by "42". A longer string
   * keeps only its last 19 characters.
   */
  static String padZeros(String s) {
    String result = DATE_PADDING + s;
    result = result.substring(result.length() - DATE_PADDING.length());
    return result;
  }


  public static boolean doesDomainExist(@NotNull String domain) throws IOException {
    // Every domain name is listed and scanned on each call. Calling equals on the argument
    // tolerates a null entry from the list.
    Iterator<String> call = new ListDomains(Signer.getSignerForRole(), true).call();
    while (call.hasNext()) {
      final String domainTemp = call.next();
      if (domain.equals(domainTemp)) {
        return true;
      }
    }
    return false;
  }
}
