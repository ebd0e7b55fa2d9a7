package com.nortetix.emailcampaign;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Signer;
import com.nortetix.aws.ec2.Address;
import com.nortetix.aws.ec2.AllocateAddress;
import com.nortetix.aws.ec2.AssociateAddressVPC;
import com.nortetix.aws.ec2.AttachInternetGateway;
import com.nortetix.aws.ec2.AuthorizeSecurityGroupIngress;
import com.nortetix.aws.ec2.CreateInternetGateway;
import com.nortetix.aws.ec2.CreateRoute;
import com.nortetix.aws.ec2.CreateSecurityGroup;
import com.nortetix.aws.ec2.CreateSubnet;
import com.nortetix.aws.ec2.CreateTags;
import com.nortetix.aws.ec2.CreateVpc;
import com.nortetix.aws.ec2.DescribeAddresses;
import com.nortetix.aws.ec2.DescribeInstances;
import com.nortetix.aws.ec2.DescribeInternetGateways;
import com.nortetix.aws.ec2.DescribeRouteTables;
import com.nortetix.aws.ec2.DescribeSecurityGroups;
import com.nortetix.aws.ec2.DescribeSubnets;
import com.nortetix.aws.ec2.DescribeVpcs;
import com.nortetix.aws.ec2.DisassociateAddress;
import com.nortetix.aws.ec2.Instance;
import com.nortetix.aws.ec2.InternetGateway;
import com.nortetix.aws.ec2.IpProtocol;
import com.nortetix.aws.ec2.ModifyVpcAttribute;
import com.nortetix.aws.ec2.NetworkInterface;
import com.nortetix.aws.ec2.RouteTable;
import com.nortetix.aws.ec2.RunInstances;
import com.nortetix.aws.ec2.SecurityGroup;
import com.nortetix.aws.ec2.StartInstances;
import com.nortetix.aws.ec2.Subnet;
import com.nortetix.aws.ec2.TerminateInstances;
import com.nortetix.aws.ec2.Vpc;
import com.nortetix.aws.ec2.exception.AddressLimitExceededException;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.ConditionalCheckFailedException;
import com.nortetix.aws.exception.EntityAlreadyExistsException;
import com.nortetix.aws.exception.InvalidParameterValueException;
import com.nortetix.aws.iam.AddRoleToInstanceProfile;
import com.nortetix.aws.iam.AttachRolePolicy;
import com.nortetix.aws.iam.CreateInstanceProfile;
import com.nortetix.aws.iam.CreatePolicy;
import com.nortetix.aws.iam.CreateRole;
import com.nortetix.aws.iam.InstanceProfile;
import com.nortetix.aws.iam.Policy;
import com.nortetix.aws.s3.DeleteObjectRequest;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.S3ObjectResult;
import com.nortetix.aws.ses.GetIdentityVerificationAttributes;
import com.nortetix.aws.ses.GetSendQuota;
import com.nortetix.aws.ses.NotificationType;
import com.nortetix.aws.ses.SendQuota;
import com.nortetix.aws.ses.SetIdentityDkimEnabled;
import com.nortetix.aws.ses.SetIdentityNotificationTopic;
import com.nortetix.aws.ses.VerifyEmailIdentity;
import com.nortetix.aws.simpledb.DeleteAttributesRequest;
import com.nortetix.aws.simpledb.PutAttributesRequest;
import com.nortetix.aws.sns.CreateTopic;
import com.nortetix.aws.sns.Subscribe;
import com.nortetix.aws.sqs.DeleteMessageBatch;
import com.nortetix.aws.sqs.GetQueueAttributes;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.SendMessage;
import com.nortetix.aws.sqs.SendMessageResult;
import com.nortetix.aws.sqs.util.MessageCollector;
import com.nortetix.core.FeedbackException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.CallableWithRetry;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.MyThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model behind the CloudMail bulk e-mail functions. It starts or reuses the CloudMail EC2 instance, queues
 * messages for sending, manages the blacklist and reads back notifications (deliveries, bounces, clicks, etc).
 */
public class BulkEmailModel {

    private static final Logger log = Logger.getLogger(BulkEmailModel.class.getName());

    /**
     * Name of the SimpleDB domain that holds the blacklisted addresses.
     */
    static final String BLACKLIST = "EmailBlacklist";

    private static final int PREVIOUS_MESSAGE_CAPACITY = 1024;

    // Access key of the demo account. In demo mode the CloudMail instance is never started or updated.
    private static final String DEMO_ACCOUNT_ACCESS_KEY = "DEMO_ACCESS_KEY_PLACEHOLDER";

    private Signer signer = null;
    /**
     * Insertion-ordered set, so recipients are chunked in the order they were added.
     */
    private Set<String> recipients = new LinkedHashSet<>();
    private String instanceId;
    private String instanceIpAddress;

    /**
     * Created on the first batch delete and shut down when polling stops.
     */
    private ExecutorService deleteThread = null;
    private QueueType lastRequestedType = null;
    private MessageCollector messageCollector = null;

    // One local queue per notification type, filled by the message collector.
    private BlockingQueue<Message>[] queues;
    private Map<String, Object> row;
    /**
     * Read messages awaiting deletion. They are flushed once ten have collected or when polling
     * stops.
     */
    private List<Message> messagesToDelete = new ArrayList<>(10);
    /**
     * Remembers the IDs of recently returned notifications, in insertion order, so that a
     * redelivered message is not returned twice. The eldest entry is dropped as soon as the size
     * reaches 1024 after an insert, so at most 1023 IDs are held at once.
     */
    LinkedHashMap<String, Boolean> previousMessages = new LinkedHashMap<String, Boolean>(PREVIOUS_MESSAGE_CAPACITY) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return (size() >= PREVIOUS_MESSAGE_CAPACITY);
        }
    };
    /**
     * 5000 ms for the first poll after a collector starts and 300 ms afterwards.
     */
    private int queueWaitMilliseconds;


    /**
     * Default constructor
     */
    public BulkEmailModel() {
        // One bounded queue per QueueType, indexed by ordinal. Reordering the enum constants
        // changes which queue each type uses.
        queues = new BlockingQueue[QueueType.values().length];
        for (int n = 0; n < queues.length; n++) {
            queues[n] = new ArrayBlockingQueue<>(10);
        }
    }

    /**
     * False while no signer is set. The access key is compared ignoring case.
     */
    boolean isUsingDemoAccount() {
        return (signer != null && signer.getAccessKey().equalsIgnoreCase(DEMO_ACCOUNT_ACCESS_KEY));
    }

    /**
     * Sets current Amazon credentials and attempts to start or retrieve a Cloud Mail instance. This will also
     * create a new cloud mail instance if the expected instance is not using the currently bundled AMI ID.
     */
    void setAmazonCredentials(String accessKey, String secretKey) throws IOException, FeedbackException {
        if (StringUtils.isEmpty(accessKey)) {
            throw new FeedbackException("No access key was provided.");
        }

        if (StringUtils.isEmpty(secretKey)) {
            throw new FeedbackException("No secret key was provided.");
        }

        // Switch to the new credentials
        CampaignUtils.clearCache();
        // The credentials become JVM-wide system properties before the candidate signer is
        // created, and they stay set even if a later step fails.
        System.setProperty("AWS_ACCESS_KEY", accessKey);
        System.setProperty("AWS_SECRET_ACCESS_KEY", secretKey);
        Signer candidateSigner = Signer.getSignerForRole();
        // Cleared before the lookup. It is set again only after the same-signer check below.
        instanceId = null;
        try {
            List<Instance> servers = new DescribeInstances(candidateSigner)
                .addFilter("iam-instance-profile.arn", "*/CloudMail_Profile")
                .call();
            Instance theInstance = null;
            boolean isRunning = false;
            // Terminated instances are skipped. A running instance wins at once; otherwise the
            // last non-terminated one in the list is used.
            for (Instance server : servers) {
                if ("terminated".equals(server.getInstanceStateName())) {
                    continue;
                }
                theInstance = server;
                if ("running".equals(server.getInstanceStateName())) {
                    isRunning = true;
                    break;
                }
            }
            Address elasticIp = null;
            String foundInstanceId = theInstance == null ? null : theInstance.getInstanceId();

            // In demo mode no instance is launched, replaced or started, and an existing
            // non-terminated instance is required.
            boolean isDemoMode = DEMO_ACCOUNT_ACCESS_KEY.equalsIgnoreCase(accessKey);
            if (isDemoMode) {
                log.info("Running with demo key; we will not attempt to start or update the CloudMail instance in this mode.");
                if (theInstance == null) {
                    throw new FeedbackException("The demo CloudMail Server is not running. Please contact support@acme.example for assistance.");
                }
            } else if (theInstance == null) {
                log.info("There is no CloudMail EC2 instance; starting it");
                theInstance = runInstance(candidateSigner);
            } else if (!theInstance.getImageId().equals("ami-17314a7d")) {
                // Reached when the instance runs a different image than the bundled image ID. It
                // is terminated and replaced even if it is running.
                String oldInstanceId = theInstance.getInstanceId();
                log.warning("EC2 instance '" + oldInstanceId + "' is obsolete. It will be terminated and replaced with a new instance running image ID " +
                    "ami-17314a7d");

                List<Address> elasticIps = new DescribeAddresses(candidateSigner).addFilter("instance-id", oldInstanceId).call();
                if (elasticIps.size() > 0) {
                    elasticIp = elasticIps.get(0);
                    log.info("Will preserve elastic IP address " + elasticIp.getPublicIp());
                } else {
                    log.info("Instance does not have an elastic IP address; will not be preserved");
                }

                // The elastic IP is detached before termination so that the replacement can take
                // it over at the allocation step below, instead of a new one being allocated.
                if (elasticIp != null) {
                    new DisassociateAddress(candidateSigner, true, elasticIp.getAssociationId()).call();
                    log.info("Disassociated elastic IP with old instance");
                }
                new TerminateInstances(candidateSigner, oldInstanceId).call();
                log.info("Terminated old instance");

                log.info("Launching replacement instance");
                theInstance = runInstance(candidateSigner);
                String newInstanceId = theInstance.getInstanceId();
                log.info("Replacement instance '" + newInstanceId + "' has been launched.");
            } else if (!isRunning) {
                log.info("There is a CloudMail EC2 instance, but it's not running. Starting it now.");
                new StartInstances(candidateSigner, theInstance.getInstanceId()).call();
            } else {
                log.info("Found a running instance; no need to start or run one.");
            }

            // With the same credentials as before and the instance found above (none was launched),
            // the collector and the stored IP address are kept as they are.
            if (candidateSigner.equals(signer) && theInstance.getInstanceId().equals(foundInstanceId)) {
                return;
            }

            // The collector reads queues through the old signer, so it is stopped here. Together
            // with the cleared lastRequestedType, this makes the next nextResult call build a new
            // collector for the new signer.
            if (messageCollector != null) {
                messageCollector.shutdown(false, false);
                messageCollector = null;
            }

            // Setting up the new signer
            lastRequestedType = null;
            instanceId = theInstance.getInstanceId();

            // Guarded because the association thread below writes the same field.
            synchronized (this) {
                instanceIpAddress = theInstance.getIpAddress();
            }

            // Looked up again for the chosen instance. After a replacement the preserved address
            // is no longer associated, so this list is empty and the preserved address is reused
            // below.
            List<Address> elasticIps = new DescribeAddresses(candidateSigner)
                .addFilter("instance-id", instanceId).call();
            if (elasticIps.size() == 0) {
                // We'll allocate and assign a new elastic IP address to this instance. Without one, the instance
                // will lose its IP address if it's ever stopped.
                if (isDemoMode) {
                    throw new IllegalStateException("The Acme CloudMail Demo Server does not have an Elastic IP address assigned to it. Please contact support@acme.example for assistance.");
                }

                try {
                    // Requires at least one network interface. The address is associated with the
                    // first one.
                    NetworkInterface networkInterface = theInstance.getNetworkInterfaces().get(0);
                    String networkInterfaceId = networkInterface.getNetworkInterfaceId();

                    // Allocates only when no address was carried over from a replaced instance.
                    if (elasticIp == null) {
                        elasticIp = new AllocateAddress(candidateSigner, true).call();
                    }
                    Instance finalTheInstance = theInstance;
                    Address finalElasticIp = elasticIp;
                    // Association runs on its own thread, so this method returns without waiting
                    // for the instance to reach the running state. Until it finishes,
                    // instanceIpAddress holds the address reported by the earlier describe or
                    // launch call.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Instance waitingInstance = finalTheInstance;
                                // Polls once a second until the instance runs, or stops or
                                // terminates first.
                                while (!waitingInstance.getInstanceStateName().equals("running")) {
                                    log.info("Waiting for instance " + waitingInstance.getInstanceId() + " to reaching running state (current state is " + waitingInstance.getInstanceStateName() + ")");
                                    Thread.sleep(1000);
                                    waitingInstance = new DescribeInstances(candidateSigner)
                                        .addInstanceId(waitingInstance.getInstanceId())
                                        .call()
                                        .get(0);
                                    if (List.of("shutting-down", "terminated", "stopping", "stopped").contains(waitingInstance.getInstanceStateName())) {
                                        throw new IllegalStateException("Instance " + waitingInstance.getInstanceId() + " is " + waitingInstance.getInstanceStateName() + " before running");
                                    }
                                }
                                log.info("Instance state is now running; assigning elastic IP " + finalElasticIp.getPublicIp());
                                new AssociateAddressVPC(candidateSigner, finalElasticIp.getAllocationId())
                                    .setNetworkInterfaceId(networkInterfaceId)
                                    .call();
                                log.info("Elastic IP assigned successfully; instance " +
                                    waitingInstance.getInstanceId() +
                                    " is fully initialized and ready to go.");
                                // Locks the outer instance, the same monitor used by the other
                                // writers and by getInstanceIpAddress.
                                synchronized (BulkEmailModel.this) {
                                    instanceIpAddress = finalElasticIp.getPublicIp();
                                }
                            } catch (Exception e) {
                                log.log(
                                    Level.SEVERE,
                                    "Elastic IP address " +
                                        finalElasticIp.getPublicIp() +
                                        " was allocated, but it could not be assigned to the instance. " +
                                        "The instance will lose its IP address if it is stopped.",
                                    e);
                            }

                            // Report the activated IP address to the activations queue.
                            try {
                                // The activation report is sent after the association attempt,
                                // whether or not that attempt succeeded.
                                String activationQueueUrl = AwsRequest.endpoint("activation", "https://sqs.us-east-1.amazonaws.com/ACCOUNT_ID_PLACEHOLDER/CloudMail_activations");
                                new SendMessage(candidateSigner, true, activationQueueUrl, "CloudMail activation")
                                        .setMessageAttribute("ipAddress", finalElasticIp.getPublicIp())
                                        .setMessageAttribute("registeredToName", "<Unknown>")
                                        .setMessageAttribute("orderId", "<Unknown>")
                                        .call();
                            } catch (IOException e) {
                                log.log(Level.WARNING, "CloudMail_activation message could not be sent", e);
                            }
                        }
                    }.start();
                } catch (AddressLimitExceededException e) {
                    // Running out of elastic IPs is only logged. The signer is still switched
                    // below, and the instance keeps the address it was launched with.
                    log.log(
                        Level.SEVERE,
                        "Could not allocate Elastic IP address because there are already too many in this account. " +
                            "The instance will lose its IP address if is stopped.",
                        e);
                }
            } else {
                synchronized (this) {
                    instanceIpAddress = elasticIps.get(0).getPublicIp();
                }
                log.info("Elastic IP address " + elasticIps.get(0).getPublicIp() + " is already assigned.");
            }

            // The signer is assigned last, so any exception above leaves the previous signer
            // active. The system properties and the cleared instanceId have already changed by
            // then.
            signer = candidateSigner;
            return;
        } catch (AWSRuntimeException e) {
            throw e;
        }
    }

    /**
     * Production mode is read from the account's SES send quota.
     */
    boolean isInProductionMode() throws FeedbackException, IOException {
        checkSigner();
        SendQuota sendQuota = new GetSendQuota(signer).call();
        return sendQuota.isProductionMode();
    }

    /**
     * Launches a new CloudMail EC2 instance in the current account, setting up the VPC, internet gateway, subnet,
     * security group, role, policy and instance profile where needed.
     */
    private Instance runInstance(Signer signer) throws IOException, FeedbackException {
        log.info("Starting a new EC2 instance");
        Vpc whichVpc = null;
        // The default VPC is preferred. If no VPC is marked default, the last one in the list is
        // used.
        List<Vpc> vpcList = new DescribeVpcs(signer).call();
        for (Vpc vpc : vpcList) {
            whichVpc = vpc;
            if (vpc.isDefault()) {
                break;
            }
        }
        // A new VPC gets DNS hostnames and DNS support turned on. An existing VPC is used as it
        // is.
        if (whichVpc == null) {
            whichVpc = new CreateVpc(signer, "10.0.0.0/16").call();
            new ModifyVpcAttribute(signer, whichVpc.getVpcId())
                    .setEnableDnsHostnames(true)
                    .call();
            new ModifyVpcAttribute(signer, whichVpc.getVpcId())
                    .setEnableDnsSupport(true)
                    .call();
        }
        log.info("VPC: " + whichVpc);

        // We set up an internet gateway and connect it to the chosen VPC.
        String internetGatewayId;
        List<InternetGateway> gateways = new DescribeInternetGateways(signer).call();
        // An existing gateway is reused as found. Only a newly created gateway is attached to the
        // chosen VPC here.
        if (gateways.isEmpty()) {
            InternetGateway internetGateway = new CreateInternetGateway(signer).call();
            internetGatewayId = internetGateway.getInternetGatewayId();
            new AttachInternetGateway(signer, internetGatewayId, whichVpc.getVpcId()).call();
        } else {
            internetGatewayId = gateways.get(0).getInternetGatewayId();
        }

        // Get the list of subnets. We'll specifically use the first one in the current VPC
        List<Subnet> subnetList = new DescribeSubnets(signer).call();
        Subnet subnetForInstance = null;
        // A subnet is created only when the account has none at all. If subnets exist but none
        // belongs to the chosen VPC, the launch stops with a message for the user.
        if (!subnetList.isEmpty()) {
            for (Subnet s : subnetList) {
                if (s.getVpcId().equals(whichVpc.getVpcId())) {
                    subnetForInstance = s;
                    break;
                }
            }
            if (subnetForInstance == null) {
                throw new FeedbackException("No subnet was found in the current VPC");
            }
        } else {
            // There is no subnet yet; create one with a ".../24" block taken from the VPC's CIDR block.
            String subnetBlock = whichVpc.getCidrBlock();
            subnetBlock = subnetBlock.substring(0, subnetBlock.lastIndexOf('/')) + "/24";

            subnetForInstance = new CreateSubnet(signer, whichVpc.getVpcId(), subnetBlock).call();

            // We also need a route from that VPC out to the internet. We do this using the internet gateway
            // that we obtained earlier.
            RouteTable routeTable = null;
            for (RouteTable eachTable : new DescribeRouteTables(signer).call()) {
                if (eachTable.getVpcId().equals(whichVpc.getVpcId()) && routeTable == null) {
                    routeTable = eachTable;
                }
            }
            new CreateRoute(signer, "0.0.0.0/0", routeTable.getRouteTableId())
                    .setGateWayId(internetGatewayId)
                    .call();
        }
        log.info("Chosen subnet: " + subnetForInstance);

        // Create the CloudMail security group, or reuse it if it already exists.
        String groupId;
        // When creation reports that the group already exists, the group is looked up by name
        // instead.
        try {
            groupId = new CreateSecurityGroup(signer,
                "CloudMail",
                "Supports incoming traffic on port 80 and 443")
                    .setVpcId(whichVpc.getVpcId())
                    .call();
            log.info("Created new security group: " + groupId);
        } catch (EntityAlreadyExistsException e) {
            groupId = new DescribeSecurityGroups(signer).addFilter("group-name", "CloudMail").call().get(0).getGroupId();
            log.info("Using existing security group: " + groupId);
        }

        // Allow inbound SSH, HTTP, and HTTPS connections
        int[] ports = new int[]{22, 80, 443};
        // Each port is authorized separately so that an existing rule for one port does not skip
        // the others.
        for (int port : ports) {
            try {
                new AuthorizeSecurityGroupIngress(signer, null, groupId)
                        .addPortRange(IpProtocol.tcp, port, port, null)
                        .call();
            } catch (EntityAlreadyExistsException e) {
                log.info("Port " + port + " is already configured for this security group.");
            }
        }

        // For ICMP, -1 as both the from and the to port means all types and codes.
        try {
            // Also allow ICMP-type pings for diagnostic purposes
            new AuthorizeSecurityGroupIngress(signer, null, groupId)
                .addPortRange(IpProtocol.icmp, -1, -1, null)
                .call();
        } catch (EntityAlreadyExistsException ignored) {
            // This is OK; the ICMP rule already exists
        }

        // The instance gets a role with an associated policy that defines which Amazon resources it can
        // access. We set these up where needed, if they aren't already available.
        InstanceProfile instanceProfile;
        // The policy is created and attached only when the role is new. For an existing role this
        // whole block is skipped.
        try {
            new CreateRole(signer, "CloudMail_Role", null).call();
            log.info("Created new role: CloudMail_Role");
            InputStream resource = getClass().getResourceAsStream("CloudMail_Policy.txt");
            String policyDocument = IOUtils.inputStreamAsString(resource);
            resource.close();
            String policyArn;
            try {
                Policy cloudMailPolicy = new CreatePolicy(signer, "CloudMail_Policy", policyDocument)
                        .setDescription("This policy limits what the Acme CloudMail Server can do.")
                        .call();
                log.info("Created new policy: " + cloudMailPolicy);
                policyArn = cloudMailPolicy.getArn();
            } catch (EntityAlreadyExistsException e) {
                log.info("Policy 'CloudMail_Policy' already exists.");
                // The ARN is built from the account ID and the policy name.
                policyArn = Policy.nameToArn(signer.getAwsAccountId(), "CloudMail_Policy");
            }
            new AttachRolePolicy(signer, "CloudMail_Role", policyArn).call();
            log.info("Attached role to policy '" + policyArn + "'. Role: " + "CloudMail_Role");
        } catch (EntityAlreadyExistsException e) {
            log.info("Role CloudMail_Role already exists");
        }

        // The profile is referenced by name at launch, so an existing one serves as well.
        try {
            instanceProfile = new CreateInstanceProfile(signer, "CloudMail_Profile", null).call();
            log.info("Created new instance profile: " + instanceProfile);
        } catch (EntityAlreadyExistsException e) {
            log.info("Instance profile 'CloudMail_Profile' already exists; will use that.");
        }

        try {
            // Any AWS error here is logged and ignored, not only an existing attachment.
            new AddRoleToInstanceProfile(signer, "CloudMail_Role", "CloudMail_Profile").call();
            log.info("Attached role 'CloudMail_Role' to instance profile 'CloudMail_Profile'");
        } catch (AWSRuntimeException e) {
            // The role is probably already attached. Log it and keep running.
            log.log(Level.WARNING, "Ignoring error while attaching role to instance profile", e);
        }

        // Now we can fire up a new CloudMail instance in the chosen subnet and security group.
        try {
            // With terminate-on-shutdown, shutting the instance down from inside terminates it
            // instead of stopping it.
            List<Instance> instances = new RunInstances(signer, "ami-17314a7d", "t2.micro", subnetForInstance.getSubnetId())
                .setTerminateOnShutdown(true)
                .addSecurityGroupId(groupId)
                .setIamInstanceProfileName("CloudMail_Profile")
                .call();
            Instance result = instances.get(0);
            log.info("Launched new instance: " + result);
            final String instanceId = result.getInstanceId();

            // A freshly launched instance may not be known to AWS yet, so retry tagging a few times while
            // the instance ID is reported as not found.
            new Retry<Void, AWSRuntimeException>(3, 1000) {
                @Override
                protected boolean shouldRetry(AWSRuntimeException e) {
                    // Only the not-found code is retried. Any other AWS error ends the tagging and
                    // propagates.
                    return "InvalidInstanceID.NotFound".equals(e.getCode());
                }
            }.doTask(new CallableWithRetry<Void>() {
                @Override
                public Void call(int whichAttempt, int maxAttempts) throws Exception {
                    new CreateTags(signer)
                        .addTag(instanceId, "Name", "Acme_CloudMail")
                        .addTag(instanceId, "Description", "Sends emails and handles clicks, unsubscribes, and other email activity")
                        .call();
                    return null;
                }
            }, AWSRuntimeException.class);

            log.info("Attached tags to new instance " + instanceId);
            return result;
        } catch (AWSRuntimeException e) {
            throw e;
        }
    }

    /**
     * Adds recipients to the current bulk email. Several addresses may be given separated by commas.
     * @param recipient the e-mail address of one or more recipients of this bulk mailing
     */
    void addRecipient(@NotNull String recipient) {
        // Trailing empty pieces are dropped by split, but "a,,b" or "a, " adds an empty string.
        // The set keeps the first-seen order and drops exact, case-sensitive duplicates.
        String[] recipientsSplit = recipient.split(",");
        for (String eachRecipient : recipientsSplit) {
            recipients.add(eachRecipient.trim());
        }
    }

    /**
     * Allows the application to set up custom pages that are used with the 'unsubscribe' handler. The first is
     * presented to the user to confirm that they want to unsubscribe and the second is used after the subscription
     * has been cancelled.
     */
    void setUnsubscribePageTemplate(
            String unsubscribeConfirmTemplate,
            String unsubscribedTemplate) throws IOException {

        // The length passed to the upload is the UTF-8 byte count, not the char count.
        byte bytes[] = unsubscribeConfirmTemplate.getBytes("utf-8");
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // Both templates use fixed keys, so each call overwrites the previous templates.
        new PutObjectRequest(signer,
            true,
            CampaignUtils.getEmailCampaignBucket(),
            "CloudMail/templates/unsubscribeConfirm",
            bais,
            bytes.length)
                .call();
        bais.close();

        bytes = unsubscribedTemplate.getBytes("utf-8");
        bais = new ByteArrayInputStream(bytes);
        new PutObjectRequest(
            signer,
            true,
            CampaignUtils.getEmailCampaignBucket(),
            "CloudMail/templates/unsubscribed",
            bais,
            bytes.length)
                .call();
        bais.close();
    }

    /**
     * Sends the html and plain text data for the current bulk email, together with the added recipients, to the
     * CloudMail server's queue for sending. The recipient list is cleared afterwards.
     * @param htmlMessage the html-formatted body of the e-mail message
     * @param plainTextMessage the text version of the e-mail message. If the email client cannot display html, or if it
     *                         is disabled, the user will see the contents of this field.
     * @param subject a "subject" line that the receiving user will see in their e-mail in-box
     * @param fromAddress the e-mail address that we will set the "from" field to
     * @param campaignName a user-visible friendly name for the campaign. If this is null or blank, the subject is
     *                     used instead.
     * @param sendDate currently not used
     * @param customDnsName the optional domain name for CloudMail to use. If specified, this name must
     *                      resolve to the IP address where CloudMail is running.
     * @throws FeedbackException on configuration errors. The contents of the message explain the problem and are
     * intended to be communicated to the user.
     * @throws IOException on communication errors with the CloudMail Server or AWS services.
     */
    void queueMessage(
        String htmlMessage,
        String plainTextMessage,
        String subject,
        String fromAddress,
        String campaignName,
        @Nullable Date sendDate,
        String customDnsName)
            throws FeedbackException, IOException {

        checkSigner();

        // The DNS name must resolve to the instance's current address. This is compared as a
        // textual IP, and only when that address is known.
        if (customDnsName != null) {
            try {
                String dnsLookup = InetAddress.getByName(customDnsName).getHostAddress();
                if (instanceIpAddress != null && !instanceIpAddress.equalsIgnoreCase(dnsLookup)) {
                    throw new FeedbackException(
                        "The custom DNS name '" +
                            customDnsName +
                            "' points to IP address '" +
                            dnsLookup +
                            "', which does not match the Amazon instance running at public IP address '" +
                            instanceIpAddress +
                            "'. This problem must be fixed before the e-mail can be sent. " +
                            "Once fixed, it may take some time for the change to take effect.");
                }
            } catch (UnknownHostException e) {
                throw new FeedbackException(
                    "'" +
                        customDnsName +
                        "' does not resolve to an IP address. " +
                        "Check your DNS server to make sure that it is correctly configured. " +
                        "It may take some time for the change to take effect.");
            }
        }

        // We need at least one recipient to bother doing anything
        if (recipients.size() == 0) {
            throw new FeedbackException("You must add one or more recipients before queueing a message.");
        }

        if (StringUtils.isEmpty(htmlMessage) && StringUtils.isEmpty(plainTextMessage)) {
            throw new FeedbackException("You must specify an html message, plain text message, or both.");
        }

        if (StringUtils.isEmpty(subject)) {
            throw new FeedbackException("You must specify a message subject.");
        }

        if (StringUtils.isEmpty(fromAddress)) {
            throw new FeedbackException("You must specify a 'from' address");
        }

        // Use the subject if no campaign name is provided.
        if (StringUtils.isEmpty(campaignName)) {
            campaignName = subject;
        }

        if (htmlMessage == null) {
            htmlMessage = "";
        }

        if (plainTextMessage == null) {
            plainTextMessage = "";
        }

        // Reply-to keeps the caller's address even when the from address is replaced below.
        String replyTo = fromAddress;
        if (isUsingDemoAccount()) {
            // The demo account always sends from its own address; the given address is only used as reply-to.
            fromAddress = "cloudmaildemo@acme.example";
        } else {
            validateSendingAddress(fromAddress);
        }

        String toServerQueue = CampaignUtils.createEmailQueue();

        // The campaign, from, reply-to and subject attributes are only sent with the first message; later messages
        // refer to it by its message ID.
        String templateMessageId = null;
        StringBuilder sb = new StringBuilder();
        int maxChunkDefault = 250000;
        int messagePayloadSize = htmlMessage.length() + plainTextMessage.length();
        // The first chunk's budget leaves room for both bodies, because they travel as attributes
        // of the same message. Example: 100,000 chars of html and 30,000 of plain text leave
        // 120,000 chars for recipient addresses. Sizes are counted in chars, not encoded bytes.
        int maxChunk = maxChunkDefault - messagePayloadSize;
        String delimiter = "";
        int sequence = 0;
        // While this stays true, sequence never leaves 0. Every chunk is then sent as a
        // self-contained message with campaign, from, reply-to, subject, both bodies and the
        // finished flag, and templateMessageId is replaced by each new message ID.
        boolean messagesAreAtomic = true;
        // n tracks the position in the set so that the last recipient forces the final chunk to be
        // sent.
        int n = -1;
        for (String recipient : recipients) {
            n++;
            // Recipients are collected into newline-separated chunks; the first chunk leaves room for the message bodies.
            sb.append(delimiter).append(recipient);
            delimiter = "\n";

            boolean lastRecipient = (n == recipients.size() - 1);
            // The size test runs after the address is appended, so a chunk can go over the budget
            // by up to one address plus its newline.
            if (sb.length() > maxChunk || lastRecipient) {
                SendMessage sendMessage = new SendMessage(signer, true, toServerQueue, sb.toString())
                    .setMessageAttribute("sequence", sequence);
                delimiter = "";
                sb.delete(0, sb.length());

                if (sequence == 0) {
                    sendMessage
                        .setMessageAttribute("campaign", campaignName)
                        .setMessageAttribute("from", fromAddress)
                        .setMessageAttribute("replyTo", replyTo)
                        .setMessageAttribute("subject", subject);
                } else {
                    // We don't include the subject/from information for more than the first message
                    sendMessage.setMessageAttribute("templateMessageId", templateMessageId);
                }
                if (customDnsName != null) {
                    sendMessage.setMessageAttribute("customDnsName", customDnsName);
                }
                if (htmlMessage.length() > 0) {
                    sendMessage.setMessageAttribute("html", htmlMessage);
                }
                if (plainTextMessage.length() > 0) {
                    sendMessage.setMessageAttribute("plaintext", plainTextMessage);
                }
                // Always true while messagesAreAtomic is set, so every chunk is marked finished.
                if (lastRecipient || messagesAreAtomic) {
                    sendMessage.setMessageAttribute("finished", 1.0);
                }
                SendMessageResult result = sendMessage.call();

                // Only a message with sequence 0 becomes the template that later chunks refer to.
                if (sequence == 0) {
                    templateMessageId = result.getMessageId();
                }

                if (!messagesAreAtomic) {
                    sequence++;
                }
                // The budget is reset for the next chunk. It is reduced by the bodies again while
                // sequence is still 0.
                maxChunk = maxChunkDefault;
                if (sequence == 0) {
                    maxChunk -= messagePayloadSize;
                }
            }
        }
        // Cleared only after every chunk was sent. If a send throws, the recipients stay in the
        // set although earlier chunks were already queued, so calling again queues those addresses
        // a second time.
        recipients.clear();
    }

    /**
     * Stores the address as an item in the blacklist domain, with the date as month/day/year text
     * and the campaign name.
     */
    void addToBlacklist(String address, Date date, String campaignName) throws IOException, FeedbackException {
        checkSigner();
        // A new formatter per call, since SimpleDateFormat must not be shared between threads.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        CampaignUtils.setupBlacklistDomain();
        try {
            new PutAttributesRequest(
                signer,
                false,
                BLACKLIST,
                address)
                    .setAttribute("date", dateFormat.format(date))
                    .setAttribute("campaign", campaignName)
                        .call();
        } catch (ConditionalCheckFailedException e) {
            // Rethrown unchecked, so callers see only IOException and FeedbackException in the
            // signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the address's item from the blacklist domain.
     */
    void removeFromBlacklist(String emailAddress) throws IOException, FeedbackException {
        checkSigner();
        try {
            new DeleteAttributesRequest(
                signer,
                false,
                BLACKLIST,
                emailAddress)
                    .call();
        } catch (ConditionalCheckFailedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the next notification of the specified queue type and makes its fields available through
     * {@link #getResultInfo(String)}. Messages that have been read are deleted from the queue in batches.
     * @param type the kind of notification to read
     * @return true, if there is another message in the specified queue, or false if there are no pending messages
     * right now.
     * @throws IOException
     * @throws InterruptedException if this thread is interrupted while waiting for queue messages.
     */
    boolean nextResult(QueueType type) throws IOException, InterruptedException {
        // Local queues are indexed by enum ordinal, so each type has its own queue of capacity 10.
        BlockingQueue<Message> queue = queues[type.ordinal()];
        // The collector is rebuilt only when the requested type changes, or after
        // lastRequestedType was cleared.
        if (type != lastRequestedType) {
            if (messageCollector != null) {
                messageCollector.shutdown(false, false);
            }

            String toClientQueue = CampaignUtils.createToClientQueue(type);

            // Get the total number of messages in the queue and "in flight" state. We only start the message collector
            // if there are messages to be read.
            Integer messageCount = Integer.valueOf(new GetQueueAttributes(signer, true, toClientQueue)
                    .call()
                    .get("ApproximateNumberOfMessages"));
            Integer inFlightCount = Integer.valueOf(new GetQueueAttributes(signer, true, toClientQueue)
                    .call()
                    .get("ApproximateNumberOfMessagesNotVisible"));
            // The counts are approximate and come from two separate calls. When both are zero,
            // false is returned without starting a collector, and lastRequestedType is cleared so
            // the next call checks again.
            if (messageCount + inFlightCount == 0) {
                lastRequestedType = null;
                return false;
            }

            // Wait up to 5 seconds for the first message; later polls wait a much shorter time.
            queueWaitMilliseconds = 5000;

            // Leave some room for messages that arrive while reading.
            int dupeCheckSize = messageCount + inFlightCount + 100;

            // Start up the message collector, which refills the local queue with messages from SQS.
            messageCollector = new MessageCollector(queue, 8, dupeCheckSize, signer, true, toClientQueue);
            // dupeCheckSize allows for 100 messages beyond the current count. For example, 40
            // visible and 5 in-flight messages give 145.
            messageCollector.start();

            // Pending deletes belong to the queue of the type read before.
            if (messagesToDelete.size() > 0) {
                deleteBatch(CampaignUtils.createToClientQueue(lastRequestedType != null ? lastRequestedType : type));
            }

            lastRequestedType = type;
        }

        boolean keepPolling = false;
        try {
            // Waits 5 seconds on the first poll after setup and 300 ms afterwards. A null result
            // means nothing arrived in that time.
            Message queuedMessage = queue.poll(queueWaitMilliseconds, TimeUnit.MILLISECONDS);
            if (log.isLoggable(Level.FINE)) {
                log.fine("result of queue.poll: " + queuedMessage);
            }

            // After we get the first message, we significantly reduce the waiting period in order to process the
            // rest of batch.
            queueWaitMilliseconds = 300;

            if (queuedMessage != null) {
                // put returns the earlier value only for an ID already in the map, so a non-null
                // result marks a repeat. keepPolling is set before the recursive call so the
                // finally block leaves the collector running. Each repeat in a row adds one more
                // stack frame.
                if (previousMessages.put(queuedMessage.getMessageId(), Boolean.TRUE) != null) {
                    // This message was already returned; delete it and move on to the next one.
                    messagesToDelete.add(queuedMessage);
                    if (messagesToDelete.size() >= 10) {
                        deleteBatch(CampaignUtils.createToClientQueue(type));
                    }
                    keepPolling = true;
                    return nextResult(type);
                }

                // Keys are lowercase so that getResultInfo, which lowercases the column name,
                // finds them. Unsubscribe notifications carry their time in the "date" attribute;
                // all other types use "timestamp".
                switch (type) {
                    case unsubscribe:
                        row = new HashMap<>(3);
                        row.put("email", queuedMessage.getMessageAttributeStringData("email"));
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("date").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        row.put("messageid", queuedMessage.getMessageAttributeStringData("messageId"));
                        row.put("reason", queuedMessage.getMessageAttributeStringData("reason"));
                        break;
                    case view:
                        row = new HashMap<>(3);
                        row.put("email", queuedMessage.getMessageAttributeStringData("email"));
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        row.put("messageid", queuedMessage.getMessageAttributeStringData("messageId"));
                        row.put("ipaddress", queuedMessage.getMessageAttributeStringData("ipAddress"));
                        row.put("browserinfo", queuedMessage.getMessageAttributeStringData("browserInfo"));
                        break;
                    case click:
                        row = new HashMap<>(3);
                        row.put("email", queuedMessage.getMessageAttributeStringData("email"));
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        row.put("messageid", queuedMessage.getMessageAttributeStringData("messageId"));
                        row.put("ipaddress", queuedMessage.getMessageAttributeStringData("ipAddress"));
                        row.put("browserinfo", queuedMessage.getMessageAttributeStringData("browserInfo"));
                        row.put("url", queuedMessage.getMessageAttributeStringData("url"));
                        break;
                    default:
                        row = new HashMap<>(7);
                        row.put("source", queuedMessage.getMessageAttributes().get("source").getStringData());
                        row.put("destination", queuedMessage.getMessageAttributes().get("destination").getStringData());
                        row.put("messageid", queuedMessage.getMessageAttributes().get("messageId").getStringData());
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        switch (type) {
                            case delivery:
                                row.put("processingtimemillis", queuedMessage.getMessageAttributeStringData("processingTimeMillis"));
                                row.put("smtpresponse", queuedMessage.getMessageAttributeStringData("smtpResponse"));
                                row.put("reportingmta", queuedMessage.getMessageAttributeStringData("reportingMTA"));
                                break;
                            case complaint:
                                row.put("complaintfeedbacktype", queuedMessage.getMessageAttributeStringData("complaintFeedbackType"));
                                row.put("useragent", queuedMessage.getMessageAttributeStringData("userAgent"));
                                row.put("feedbackid", queuedMessage.getMessageAttributeStringData("feedbackId"));
                                break;
                            case bounce:
                                row.put("feedbackid", queuedMessage.getMessageAttributeStringData("feedbackId"));
                                row.put("bouncetype", queuedMessage.getMessageAttributeStringData("bounceType"));
                                row.put("bouncesubtype", queuedMessage.getMessageAttributeStringData("bounceSubType"));
                                break;
                            default:
                                log.warning("Unexpected notification type: " + type);
                                break;
                        }
                        break;
                }
                // A message is marked for deletion only after its row was built, so an exception
                // while reading it leaves it in the queue.
                messagesToDelete.add(queuedMessage);
                // SQS accepts at most ten entries in one delete batch.
                if (messagesToDelete.size() >= 10) {
                    // Delete read messages in batches of ten.
                    String toClientQueue = CampaignUtils.createToClientQueue(type);
                    deleteBatch(toClientQueue);
                }
                keepPolling = true;
                return true;
            }
            return false;
        } catch (IOException | RuntimeException | InterruptedException | Error e) {
            throw e;
        } finally {
            // Cleanup runs only when no result is handed back, that is, on an empty poll or an
            // exception. Pending deletes are flushed, and the collector and delete thread are
            // stopped.
            if (!keepPolling) {
                if (messagesToDelete.size() > 0) {
                    String toClientQueue = CampaignUtils.createToClientQueue(type);
                    deleteBatch(toClientQueue);
                }

                if (messageCollector != null) {
                    messageCollector.shutdown(false, false);
                    messageCollector = null;
                }

                if (deleteThread != null) {
                    // shutdown stops new submissions but lets already submitted deletes finish.
                    deleteThread.shutdown();
                    deleteThread = null;
                }

                // The collector is gone, so the next call for this type must set it up again.
                lastRequestedType = null;
            }
        }
    }

    /**
     * Hands the pending read messages to a single background thread for deletion from the given
     * queue. Batches are deleted in submission order, off the caller's thread.
     */
    private void deleteBatch(final String whichQueue) throws IOException {
        if (messagesToDelete.size() > 0) {
            // The task gets its own copy because messagesToDelete is reused at once for the next
            // messages.
            final ArrayList<Message> messagesCopy = new ArrayList<>(messagesToDelete);
            messagesToDelete.clear();
            if (deleteThread == null) {
                deleteThread = Executors.newSingleThreadExecutor(new MyThreadFactory("Delete received messages"));
            }
            deleteThread.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed batch is only logged. Those messages stay in SQS, and if they
                        // are received again, previousMessages filters any IDs it still remembers.
                        new DeleteMessageBatch(signer, true, whichQueue, messagesCopy).call();
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Could not delete message batch: " + messagesCopy, e);
                    }
                }
            });
        }
    }

    /**
     * Returns the value for the specified field of the current result, or null if there is no such column.
     * @param column name of the column to fetch; case is ignored
     */
    Object getResultInfo(String column) {
        // Valid only after nextResult has returned true. The name is lowercased to match the
        // stored keys.
        return row.get(column.toLowerCase());
    }

    private void checkSigner() throws FeedbackException {
        if (signer == null) {
            throw new FeedbackException("You must set Amazon credentials before using this function");
        }
    }

    /**
     * Uploads the specified binary resource to the email campaign S3 bucket, under the "CloudMail/" prefix.
     * @param stream The data to upload
     * @param length The length of the binary data in bytes
     * @param filename Name of the uploaded file being used by the client
     * @param uploadName The name that this resource should receive in the bucket. If this does not
     *                   end with the suffix of the filename, that suffix is appended.
     * @param contentType The MIME-Type of the uploaded content
     * @return The URL at which the binary data may be accessed.
     */
    public String uploadResource(InputStream stream, long length, String filename, String uploadName, String contentType)
            throws IOException, FeedbackException {

        checkSigner();

        // Example: filename "logo.PNG" turns uploadName "header" into "header.PNG", while
        // "header.png" stays unchanged because the comparison ignores case. A filename without a
        // dot adds nothing.
        int mark1 = filename.lastIndexOf('.');
        String suffix = (mark1 == -1 ? null : filename.substring(mark1));

        // Add the client file's suffix if the upload name doesn't already end with it
        if (suffix != null && !uploadName.toLowerCase().endsWith(suffix.toLowerCase())) {
            uploadName = uploadName + suffix;
        }

        String bucket = CampaignUtils.getEmailCampaignBucket();
        S3ObjectResult result = new PutObjectRequest(signer, true, bucket, "CloudMail/" + uploadName, stream, length)
                .setContentType(contentType)
                .call();

        return result.getURL().toExternalForm();
    }

    /**
     * Removes a previously uploaded resource from S3.
     * @param url the full URL to the resource on S3
     */
    public void removeResource(String url) throws IOException {
        // Expects the bucket name in the URL path. For example, the path
        // "/bucket/CloudMail/a%20b.png" gives the key "CloudMail/a b.png".
        String key = new URL(url).getFile();
        String bucket = CampaignUtils.getEmailCampaignBucket();
        key = key.substring(key.indexOf(bucket) + bucket.length() + 1);
        // URLDecoder also turns '+' into a space.
        key = URLDecoder.decode(key, "utf-8");
        new DeleteObjectRequest(signer, true, bucket, key).call();
    }

    /**
     * Addresses verified during this model's lifetime. Only addresses that passed are added, so a
     * failed address is checked again on its next use.
     */
    private final Set<String> validatedAddresses = new HashSet<>();

    /**
     * Checks once per address that the sending address is verified, and routes its bounce,
     * complaint and delivery notifications to the notification topic.
     */
    void validateSendingAddress(String sendingAddress) throws IOException, FeedbackException {
        // Extract the email address from a friendly name display address (if that's what we've been given)
        if (sendingAddress.substring(sendingAddress.length() - 1, sendingAddress.length()).equals(">")) {
            int indexOfFirstBracket = sendingAddress.indexOf("<");
            sendingAddress = sendingAddress.substring(indexOfFirstBracket + 1, sendingAddress.length() - 1);
        }


        if (!validatedAddresses.contains(sendingAddress)) {
            // Check the verification state of the address and its domain. Each address is checked once per session.
            VerifyEmailIdentity vei;
            // Everything after the first '@'. An address without '@' is used whole as the domain.
            String domain = sendingAddress.substring(sendingAddress.indexOf('@') + 1);
            Map<String, String> call = new GetIdentityVerificationAttributes(signer,
                    sendingAddress,
                    domain).call();
            log.info(call.toString());
            boolean domainIsVerified = false;
            boolean addressIsVerified = false;
            if (call.size() > 0) {
                for (Map.Entry<String, String> entry : call.entrySet()) {
                    if ("Success".equals(entry.getValue())) {
                        if (entry.getKey().equals(domain)) {
                            domainIsVerified = true;
                        } else if (entry.getKey().equals(sendingAddress)) {
                            addressIsVerified = true;
                        }
                    }
                }
            }

            String sqsUrl = CampaignUtils.createToServerQueue();

            String snsArn = null;
            // For other accounts, the topic is created and the to-server queue is subscribed to
            // it; SNS returns the existing ARN when a topic of that name already exists. For the
            // demo account snsArn stays null.
            if (!isUsingDemoAccount()) {
                String toServerArn = new GetQueueAttributes(
                    signer,
                    true,
                    sqsUrl)
                        .call()
                        .get("QueueArn");

                snsArn = new CreateTopic(signer, true, "CloudMail_notifications").call();
                new Subscribe(signer, true, snsArn, "sqs", toServerArn).call();
            }
            // Only the exact address counts here. An unverified address triggers a verification
            // mail and ends the send with a message for the user.
            if (!addressIsVerified) {
                vei = new VerifyEmailIdentity(signer, sendingAddress);
                vei.call();
                throw new FeedbackException("The e-mail address '" +
                    sendingAddress +
                    "' is not in the verified list of senders. You will receive a confirmation email soon at that address; click the link to verify the address and then try this function again.");
            }
            // Bounce, complaint and delivery notifications for the address go to the topic, which
            // forwards them to the subscribed queue.
            new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Bounce, snsArn).call();
            new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Complaint, snsArn).call();
            new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Delivery, snsArn).call();

            try {
                // A DKIM failure does not stop validation, and the address is still remembered
                // below.
                new SetIdentityDkimEnabled(signer, sendingAddress, true).call();
            } catch (InvalidParameterValueException e) {
                // The domain is probably not verified yet
                log.log(Level.WARNING, "Could not enable DKIM signing. This domain is probably not verified yet. " + e.toString());
            }

            // Remember the address for the rest of the session
            validatedAddresses.add(sendingAddress);
        }
    }

    public void clearRecipients() {
        recipients.clear();
    }

    public String getInstanceIpAddress() {
        // Same monitor as the writers in setAmazonCredentials and the association thread.
        synchronized (this) {
            return instanceIpAddress;
        }
    }

    /**
     * The delete thread stops taking new work first, then the collector is stopped, then up to 30
     * seconds are allowed for submitted deletes to finish.
     */
    public void shutdown() {
        if (deleteThread != null) {
            deleteThread.shutdown();
        }
        if (messageCollector != null) {
            messageCollector.shutdown(true, true);
        }
        if (deleteThread != null) {
            try {
                deleteThread.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Ok-- we're just trying to be thorough
                log.log(Level.WARNING, "Interrupted while waiting for delete thread to shutdown; this " +
                        "may leave the current thread active and prevent auto-update from working.", e);
            }
        }
    }
}
