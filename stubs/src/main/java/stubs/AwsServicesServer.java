/*
 * Answers EC2, IAM, SES, SNS, SimpleDB and S3 requests from in-memory maps behind one local HTTP
 * server. Each path hands its exchange to the synchronized handle, which merges query and form
 * parameters (except for S3), picks the service's method by the Action parameter, and wraps any
 * AwsError in that service's error document. One counter feeds both resource ids and request ids.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the AWS services that the project's AWS client calls, other than SQS (which
 * ElasticMQ serves): EC2, IAM, SES, SNS, SimpleDB and S3, one path each on one local HTTP server,
 * keeping in memory what it is told. It checks no signatures.
 * <ul>
 * <li>/ec2/: VPCs, gateways, subnets, route tables, security groups, Elastic IPs and instances.
 * EC2 commands other machines, so here an instance is only a record: launched "pending", it is
 * "running" once it has been described.</li>
 * <li>/iam/: roles, policies, instance profiles; GetUser names account 123456789012.</li>
 * <li>/ses/: sender identities (VerifyEmailIdentity makes one "Pending"; GET
 * /ses/confirm?identity=... is the link in the confirmation mail and makes it "Success"), the
 * send quota (200 a day, the sandbox's), notification topics and DKIM.</li>
 * <li>/sns: topics and subscriptions.</li>
 * <li>/sdb: SimpleDB domains and items, with Select for {@code select * from domain} (a domain
 * name with characters other than letters, digits, _ and $ in backticks) and simple where
 * conditions (=, !=, &lt;, &gt;, &lt;=, &gt;=, like, joined by and / or).</li>
 * <li>/s3/: buckets, bucket policies and objects (path style).</li>
 * </ul>
 * Usage: AwsServicesServer [port] [verified identity ...]; it prints the endpoint settings
 * (-Dcom.nortetix.aws.endpoint.SERVICE=URL) for the plug-in process.
 */
public class AwsServicesServer {
    static final String ACCOUNT = "123456789012";
    private final HttpServer server;

    // EC2
    private final Map<String, Map<String, String>> vpcs = new LinkedHashMap<>();
    private final Map<String, String> gatewayVpcs = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> subnets = new LinkedHashMap<>();
    private final Map<String, String> routeTables = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> securityGroups = new LinkedHashMap<>();
    private final Set<String> permissions = new LinkedHashSet<>();
    private final Map<String, Map<String, String>> addresses = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> instances = new LinkedHashMap<>();
    // IAM, SES, SNS
    private final Set<String> iamEntities = new LinkedHashSet<>();
    private final Map<String, String> identities = new TreeMap<>();
    private final Map<String, String> identitySettings = new TreeMap<>();
    private final Map<String, Set<String>> topics = new LinkedHashMap<>();
    // SimpleDB: domain -> item -> attribute -> values
    private final Map<String, Map<String, Map<String, List<String>>>> domains = new TreeMap<>();
    // S3: bucket -> key -> content; and policies
    private final Map<String, Map<String, byte[]>> buckets = new TreeMap<>();
    private final Map<String, String> bucketPolicies = new TreeMap<>();
    private int counter;

    public AwsServicesServer(int port, String... verifiedIdentities) throws IOException {
        for (String identity : verifiedIdentities) identities.put(identity, "Success");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ec2", exchange -> handle(exchange, "ec2"));
        server.createContext("/iam", exchange -> handle(exchange, "iam"));
        server.createContext("/ses", exchange -> handle(exchange, "ses"));
        server.createContext("/sns", exchange -> handle(exchange, "sns"));
        server.createContext("/sdb", exchange -> handle(exchange, "sdb"));
        server.createContext("/s3", exchange -> handle(exchange, "s3"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint setting of each service, for the plug-in process. */
    public Map<String, String> getEndpointSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        String base = "http://127.0.0.1:" + getPort();
        settings.put("com.nortetix.aws.endpoint.ec2", base + "/ec2/");
        settings.put("com.nortetix.aws.endpoint.iam", base + "/iam/");
        settings.put("com.nortetix.aws.endpoint.email", base + "/ses/");
        settings.put("com.nortetix.aws.endpoint.sns", base + "/sns");
        settings.put("com.nortetix.aws.endpoint.sdb", base + "/sdb/");
        settings.put("com.nortetix.aws.endpoint.s3", base + "/s3");
        return settings;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] verified = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
        AwsServicesServer server = new AwsServicesServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, verified);
        System.out.println("AWS stand-in (EC2, IAM, SES, SNS, SimpleDB, S3) on port " + server.getPort() + "; settings:");
        server.getEndpointSettings().forEach((name, value) -> System.out.println("  -D" + name + "=" + value));
    }

    /** An AWS error: its HTTP status, code and message. */
    private static final class AwsError extends Exception {
        final int status;
        final String code;

        AwsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange, String service) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!service.equals("s3")) {
            parseForm(query, params);
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        try {
            String answer;
            switch (service) {
                case "ec2": answer = ec2(params); break;
                case "iam": answer = iam(params); break;
                case "ses": answer = ses(exchange.getRequestURI().getPath(), params); break;
                case "sns": answer = sns(params); break;
                case "sdb": answer = sdb(params); break;
                default:
                    s3(exchange, query, body);
                    return;
            }
            respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (AwsError e) {
            String error = "<Error><Code>" + e.code + "</Code><Message>" + escape(e.getMessage()) + "</Message></Error>";
            String document = service.equals("ec2") ? "<Response><Errors>" + error + "</Errors><RequestID>" + ++counter + "</RequestID></Response>"
                    : service.equals("s3") ? error : "<ErrorResponse>" + error + "<RequestId>" + ++counter + "</RequestId></ErrorResponse>";
            respond(exchange, e.status, document.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Ids come in order from the counter that request ids also use (vpc-00000001, then
     * subnet-00000002 and so on). AWS ids are not sequential, and its newer resource ids have 17
     * hex digits.
     */
    private String id(String prefix) {
        return prefix + "-" + String.format("%08x", ++counter);
    }

    private static String required(Map<String, String> params, String name) throws AwsError {
        String value = params.get(name);
        if (value == null) throw new AwsError(400, "MissingParameter", "The request must contain the parameter " + name);
        return value;
    }

    /** The values of numbered parameters: prefix.1+suffix, prefix.2+suffix, ... */
    private static List<String> numbered(Map<String, String> params, String prefix, String suffix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(prefix + "." + i + suffix); i++) values.add(params.get(prefix + "." + i + suffix));
        return values;
    }

    private static String items(String set, List<String> items) {
        StringBuilder result = new StringBuilder("<" + set + ">");
        for (String item : items) result.append("<item>").append(item).append("</item>");
        return result.append("</").append(set).append(">").toString();
    }

    private static String fields(Map<String, String> record) {
        StringBuilder result = new StringBuilder();
        record.forEach((name, value) -> {
            if (!name.startsWith("_")) result.append("<").append(name).append(">").append(escape(value)).append("</").append(name).append(">");
        });
        return result.toString();
    }

    /** The fields of each record whose field has the value; of every record when the value is null. */
    private static List<String> fieldsWhere(Map<String, Map<String, String>> records, String field, String value) {
        List<String> list = new ArrayList<>();
        for (Map<String, String> record : records.values()) {
            if (value == null || value.equals(record.get(field))) list.add(fields(record));
        }
        return list;
    }

    // ---- EC2 --------------------------------------------------------------------------------

    private String ec2(Map<String, String> p) throws AwsError {
        String action = required(p, "Action");
        String inner;
        switch (action) {
            case "DescribeVpcs":
                // Any VpcId or Filter parameters are ignored and every VPC is listed, unlike EC2,
                // which narrows the list by them.
                inner = items("vpcSet", fieldsWhere(vpcs, null, null));
                break;
            case "CreateVpc": {
                Map<String, String> vpc = record("vpcId", id("vpc"), "state", "available", "cidrBlock", required(p, "CidrBlock"), "isDefault", "false");
                vpcs.put(vpc.get("vpcId"), vpc);
                inner = "<vpc>" + fields(vpc) + "</vpc>";
                break;
            }
            case "CreateInternetGateway": {
                String gateway = id("igw");
                gatewayVpcs.put(gateway, null);
                inner = "<internetGateway><internetGatewayId>" + gateway + "</internetGatewayId></internetGateway>";
                break;
            }
            case "AttachInternetGateway":
                gatewayVpcs.put(known(gatewayVpcs.keySet(), required(p, "InternetGatewayId"), "InvalidInternetGatewayID.NotFound"), required(p, "VpcId"));
                inner = "<return>true</return>";
                break;
            case "DescribeInternetGateways": {
                List<String> list = new ArrayList<>();
                gatewayVpcs.keySet().forEach(g -> list.add("<internetGatewayId>" + g + "</internetGatewayId>"));
                inner = items("internetGatewaySet", list);
                break;
            }
            case "CreateSubnet": {
                String vpcId = known(vpcs.keySet(), required(p, "VpcId"), "InvalidVpcID.NotFound");
                Map<String, String> subnet = record("subnetId", id("subnet"), "state", "available", "vpcId", vpcId,
                        "cidrBlock", required(p, "CidrBlock"), "availableIpAddressCount", "251", "availabilityZone", "us-east-1a");
                subnets.put(subnet.get("subnetId"), subnet);
                // The route table appears with the first subnet of a VPC, whereas EC2 gives each
                // VPC its main route table when the VPC is created.
                routeTables.putIfAbsent(vpcId, id("rtb"));
                inner = "<subnet>" + fields(subnet) + "</subnet>";
                break;
            }
            case "DescribeSubnets":
                // Like DescribeVpcs, this ignores ids and filters and lists every subnet.
                inner = items("subnetSet", fieldsWhere(subnets, null, null));
                break;
            case "DescribeRouteTables": {
                List<String> list = new ArrayList<>();
                routeTables.forEach((vpc, table) -> list.add("<routeTableId>" + table + "</routeTableId><vpcId>" + vpc + "</vpcId>"));
                inner = items("routeTableSet", list);
                break;
            }
            // ModifyVpcAttribute and CreateRoute change nothing here, and CreateTags stores no
            // tags; it only fails for an unknown i- id. EC2 keeps the attributes, routes and tags.
            case "ModifyVpcAttribute":
            case "CreateRoute":
            case "CreateTags":
                if (action.equals("CreateTags")) {
                    for (String resource : numbered(p, "ResourceId", "")) {
                        if (resource.startsWith("i-") && !instances.containsKey(resource)) {
                            throw new AwsError(400, "InvalidInstanceID.NotFound", "The instance ID '" + resource + "' does not exist");
                        }
                    }
                }
                inner = "<return>true</return>";
                break;
            case "CreateSecurityGroup": {
                String name = required(p, "GroupName");
                for (Map<String, String> group : securityGroups.values()) {
                    // Names must be unique across all VPCs here, whereas EC2 allows the same group
                    // name in different VPCs.
                    if (group.get("groupName").equals(name)) throw new AwsError(400, "InvalidGroup.Duplicate", "The security group '" + name + "' already exists");
                }
                Map<String, String> group = record("ownerId", ACCOUNT, "groupId", id("sg"), "groupName", name,
                        "groupDescription", p.getOrDefault("GroupDescription", ""), "vpcId", p.getOrDefault("VpcId", ""));
                securityGroups.put(group.get("groupId"), group);
                inner = "<return>true</return><groupId>" + group.get("groupId") + "</groupId>";
                break;
            }
            case "DescribeSecurityGroups":
                inner = items("securityGroupInfo", fieldsWhere(securityGroups, "groupName", filter(p, "group-name")));
                break;
            case "AuthorizeSecurityGroupIngress": {
                String group = known(securityGroups.keySet(), required(p, "GroupId"), "InvalidGroup.NotFound");
                // A duplicate is judged by the first permission's protocol and ports alone. Source
                // ranges and further permissions are ignored, where EC2 compares whole rules.
                String permission = group + " " + p.get("IpPermissions.1.IpProtocol") + " " + p.get("IpPermissions.1.FromPort") + "-" + p.get("IpPermissions.1.ToPort");
                if (!permissions.add(permission)) throw new AwsError(400, "InvalidPermission.Duplicate", "The permission '" + permission + "' already exists");
                inner = "<return>true</return>";
                break;
            }
            case "RunInstances": {
                String subnetId = known(subnets.keySet(), required(p, "SubnetId"), "InvalidSubnetID.NotFound");
                String profile = p.get("IamInstanceProfile.Name");
                Map<String, String> instance = record("instanceId", id("i"), "imageId", required(p, "ImageId"),
                        "_state", "pending", "instanceType", p.getOrDefault("InstanceType", "t2.micro"),
                        "subnetId", subnetId, "vpcId", subnets.get(subnetId).get("vpcId"), "privateIpAddress", "10.0.0." + (10 + counter % 200),
                        "_profileArn", profile == null ? "" : "arn:aws:iam::" + ACCOUNT + ":instance-profile/" + profile,
                        "_interface", id("eni"), "_launchTime", Instant.now().toString());
                instances.put(instance.get("instanceId"), instance);
                inner = "<reservationId>" + id("r") + "</reservationId><ownerId>" + ACCOUNT + "</ownerId>" + items("instancesSet", List.of(instanceXml(instance)));
                break;
            }
            case "DescribeInstances": {
                List<String> ids = numbered(p, "InstanceId", "");
                String profileArn = filter(p, "iam-instance-profile.arn");
                List<String> list = new ArrayList<>();
                for (Map<String, String> instance : instances.values()) {
                    if (!ids.isEmpty() && !ids.contains(instance.get("instanceId"))) continue;
                    if (profileArn != null && !instance.get("_profileArn").matches(profileArn.replace(".", "\\.").replace("*", ".*"))) continue;
                    list.add("<reservationId>r-" + instance.get("instanceId") + "</reservationId>" + items("instancesSet", List.of(instanceXml(instance))));
                    // An instance that has been seen once has booted.
                    if (instance.get("_state").equals("pending")) instance.put("_state", "running");
                }
                for (String id : ids) {
                    if (!instances.containsKey(id)) throw new AwsError(400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
                }
                inner = items("reservationSet", list);
                break;
            }
            case "StartInstances":
            case "TerminateInstances": {
                List<String> list = new ArrayList<>();
                for (String id : numbered(p, "InstanceId", "")) {
                    Map<String, String> instance = instances.get(known(instances.keySet(), id, "InvalidInstanceID.NotFound"));
                    // StartInstances makes any instance pending, even a terminated one, and
                    // TerminateInstances goes straight to terminated. EC2 refuses to start a
                    // terminated instance, passes through stopping states, and answers with each
                    // instance's current and previous state, which this list leaves out.
                    instance.put("_state", action.equals("StartInstances") ? "pending" : "terminated");
                    list.add("<instanceId>" + id + "</instanceId>");
                }
                inner = items("instancesSet", list);
                break;
            }
            case "AllocateAddress": {
                Map<String, String> address = record("publicIp", "198.51.100." + (addresses.size() + 10), "allocationId", id("eipalloc"), "domain", "vpc");
                addresses.put(address.get("allocationId"), address);
                inner = fields(address);
                break;
            }
            case "AssociateAddress": {
                Map<String, String> address = addresses.get(known(addresses.keySet(), required(p, "AllocationId"), "InvalidAllocationID.NotFound"));
                Map<String, String> instance = null;
                for (Map<String, String> each : instances.values()) {
                    if (each.get("_interface").equals(p.get("NetworkInterfaceId")) || each.get("instanceId").equals(p.get("InstanceId"))) instance = each;
                }
                if (instance == null) throw new AwsError(400, "InvalidNetworkInterfaceID.NotFound", "No such network interface or instance");
                address.put("instanceId", instance.get("instanceId"));
                address.put("associationId", id("eipassoc"));
                address.put("networkInterfaceId", instance.get("_interface"));
                instance.put("ipAddress", address.get("publicIp"));
                inner = "<return>true</return><associationId>" + address.get("associationId") + "</associationId>";
                break;
            }
            // An AssociationId that matches no address changes nothing and still returns true,
            // whereas EC2 reports an error.
            case "DisassociateAddress": {
                for (Map<String, String> address : addresses.values()) {
                    if (required(p, "AssociationId").equals(address.get("associationId"))) {
                        Map<String, String> instance = instances.get(address.remove("instanceId"));
                        if (instance != null) instance.remove("ipAddress");
                        address.remove("associationId");
                        address.remove("networkInterfaceId");
                    }
                }
                inner = "<return>true</return>";
                break;
            }
            case "DescribeAddresses":
                inner = items("addressesSet", fieldsWhere(addresses, "instanceId", filter(p, "instance-id")));
                break;
            default:
                throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        return "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2014-10-01/\"><requestId>" + ++counter + "</requestId>"
                + inner + "</" + action + "Response>";
    }

    private static Map<String, String> record(String... namesAndValues) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) record.put(namesAndValues[i], namesAndValues[i + 1]);
        return record;
    }

    private static String known(Set<String> ids, String id, String errorCode) throws AwsError {
        if (!ids.contains(id)) throw new AwsError(400, errorCode, "'" + id + "' does not exist");
        return id;
    }

    /** The first value of the filter of that name, if the request has one. */
    private static String filter(Map<String, String> p, String name) {
        for (int i = 1; p.containsKey("Filter." + i + ".Name"); i++) {
            if (p.get("Filter." + i + ".Name").equals(name)) return p.get("Filter." + i + ".Value.1");
        }
        return null;
    }

    private static String instanceXml(Map<String, String> instance) {
        String state = instance.get("_state");
        int code = state.equals("pending") ? 0 : state.equals("running") ? 16 : state.equals("terminated") ? 48 : 80;
        return fields(instance) + "<instanceState><code>" + code + "</code><name>" + state + "</name></instanceState>"
                + "<amiLaunchIndex>0</amiLaunchIndex><launchTime>" + instance.get("_launchTime") + "</launchTime>"
                + "<placement><availabilityZone>us-east-1a</availabilityZone><tenancy>default</tenancy></placement>"
                + "<iamInstanceProfile><arn>" + instance.get("_profileArn") + "</arn></iamInstanceProfile>"
                + "<networkInterfaceSet><item><networkInterfaceId>" + instance.get("_interface") + "</networkInterfaceId>"
                + "<subnetId>" + instance.get("subnetId") + "</subnetId><vpcId>" + instance.get("vpcId") + "</vpcId>"
                + "<privateIpAddress>" + instance.get("privateIpAddress") + "</privateIpAddress><privateIpAddressesSet><item>"
                + "<privateIpAddress>" + instance.get("privateIpAddress") + "</privateIpAddress><primary>true</primary></item>"
                + "</privateIpAddressesSet></item></networkInterfaceSet>";
    }

    // ---- IAM, SES, SNS ----------------------------------------------------------------------

    private String iam(Map<String, String> p) throws AwsError {
        String action = required(p, "Action");
        String result;
        switch (action) {
            case "CreateRole":
                create("role/" + required(p, "RoleName"));
                result = "<Role><RoleName>" + p.get("RoleName") + "</RoleName><Arn>arn:aws:iam::" + ACCOUNT + ":role/" + p.get("RoleName") + "</Arn></Role>";
                break;
            case "CreatePolicy":
                create("policy/" + required(p, "PolicyName"));
                result = "<Policy><PolicyName>" + p.get("PolicyName") + "</PolicyName><Arn>arn:aws:iam::" + ACCOUNT + ":policy/" + p.get("PolicyName") + "</Arn></Policy>";
                break;
            case "CreateInstanceProfile":
                create("instance-profile/" + required(p, "InstanceProfileName"));
                result = "<InstanceProfile><InstanceProfileName>" + p.get("InstanceProfileName") + "</InstanceProfileName><Arn>arn:aws:iam::"
                        + ACCOUNT + ":instance-profile/" + p.get("InstanceProfileName") + "</Arn></InstanceProfile>";
                break;
            case "AttachRolePolicy":
                exists("role/" + required(p, "RoleName"));
                // Only the text after the last slash of the ARN is checked, so a policy ARN of any
                // account or path that ends in a created policy's name passes.
                exists("policy/" + required(p, "PolicyArn").substring(p.get("PolicyArn").lastIndexOf('/') + 1));
                result = "";
                break;
            case "AddRoleToInstanceProfile":
                exists("role/" + required(p, "RoleName"));
                exists("instance-profile/" + required(p, "InstanceProfileName"));
                if (!iamEntities.add("profile-role/" + p.get("InstanceProfileName"))) {
                    throw new AwsError(409, "LimitExceeded", "Cannot exceed quota for InstanceSessionsPerInstanceProfile: 1");
                }
                result = "";
                break;
            case "GetUser":
                result = "<User><UserName>stand-in</UserName><Arn>arn:aws:iam::" + ACCOUNT + ":user/stand-in</Arn></User>";
                break;
            case "GetRole":
                exists("role/" + required(p, "RoleName"));
                // Only the role name comes back, while IAM also returns the role's Arn, id and
                // trust policy.
                result = "<Role><RoleName>" + p.get("RoleName") + "</RoleName></Role>";
                break;
            default:
                throw new AwsError(400, "InvalidAction", "Could not find operation " + action);
        }
        return answer(action, "https://iam.amazonaws.com/doc/2010-05-08/", result);
    }

    private void create(String entity) throws AwsError {
        if (!iamEntities.add(entity)) throw new AwsError(409, "EntityAlreadyExists", entity + " already exists.");
    }

    private void exists(String entity) throws AwsError {
        if (!iamEntities.contains(entity)) throw new AwsError(404, "NoSuchEntity", "The " + entity + " cannot be found.");
    }

    private static String answer(String action, String namespace, String result) {
        return "<" + action + "Response xmlns=\"" + namespace + "\"><" + action + "Result>" + result + "</" + action + "Result>"
                + "<ResponseMetadata><RequestId>" + System.nanoTime() + "</RequestId></ResponseMetadata></" + action + "Response>";
    }

    private String ses(String path, Map<String, String> p) throws AwsError {
        if (path.endsWith("/confirm")) {
            identities.put(known(identities.keySet(), required(p, "identity"), "NotFound"), "Success");
            return "<html><body>" + escape(p.get("identity")) + " is verified.</body></html>";
        }
        String action = required(p, "Action");
        String result = "";
        switch (action) {
            case "VerifyEmailIdentity":
                // Nothing is mailed, unlike SES. An identity already known keeps its status, so
                // verifying again never turns Success back into Pending.
                identities.putIfAbsent(required(p, "EmailAddress"), "Pending");
                break;
            case "GetIdentityVerificationAttributes": {
                StringBuilder entries = new StringBuilder();
                for (String identity : numbered(p, "Identities.member", "")) {
                    if (identities.containsKey(identity)) {
                        entries.append("<entry><key>").append(escape(identity)).append("</key><value><VerificationStatus>")
                                .append(identities.get(identity)).append("</VerificationStatus></value></entry>");
                    }
                }
                result = "<VerificationAttributes>" + entries + "</VerificationAttributes>";
                break;
            }
            case "GetSendQuota":
                // Fixed figures: SentLast24Hours stays 0 because no send is counted.
                result = "<SentLast24Hours>0.0</SentLast24Hours><Max24HourSend>200.0</Max24HourSend><MaxSendRate>1.0</MaxSendRate>";
                break;
            case "SetIdentityNotificationTopic":
                identitySettings.put(required(p, "Identity") + " " + required(p, "NotificationType"), p.get("SnsTopic"));
                break;
            case "SetIdentityDkimEnabled": {
                String identity = required(p, "Identity");
                if (!"Success".equals(identities.get(identity.substring(identity.indexOf('@') + 1)))) {
                    throw new AwsError(400, "InvalidParameterValue", "Domain " + identity.substring(identity.indexOf('@') + 1) + " is not verified for DKIM signing.");
                }
                identitySettings.put(identity + " dkim", required(p, "DkimEnabled"));
                break;
            }
            default:
                throw new AwsError(400, "InvalidAction", "Unrecognized action " + action);
        }
        return answer(action, "http://ses.amazonaws.com/doc/2010-12-01/", result);
    }

    private String sns(Map<String, String> p) throws AwsError {
        String action = required(p, "Action");
        String result;
        switch (action) {
            case "CreateTopic": {
                String arn = "arn:aws:sns:us-east-1:" + ACCOUNT + ":" + required(p, "Name");
                topics.putIfAbsent(arn, new LinkedHashSet<>());
                result = "<TopicArn>" + arn + "</TopicArn>";
                break;
            }
            case "Subscribe": {
                String arn = known(topics.keySet(), required(p, "TopicArn"), "NotFound");
                topics.get(arn).add(required(p, "Protocol") + ":" + required(p, "Endpoint"));
                // Every Subscribe gets a subscription ARN at once. SNS instead answers "pending
                // confirmation" for email and HTTP endpoints until the endpoint confirms.
                result = "<SubscriptionArn>" + arn + ":" + id("sub") + "</SubscriptionArn>";
                break;
            }
            default:
                throw new AwsError(400, "InvalidAction", "Unrecognized action " + action);
        }
        return answer(action, "http://sns.amazonaws.com/doc/2010-03-31/", result);
    }

    // ---- SimpleDB ---------------------------------------------------------------------------

    private String sdb(Map<String, String> p) throws AwsError {
        String action = required(p, "Action");
        String result = "";
        switch (action) {
            case "CreateDomain":
                domains.putIfAbsent(required(p, "DomainName"), new TreeMap<>());
                break;
            case "DeleteDomain":
                domains.remove(required(p, "DomainName"));
                break;
            case "ListDomains": {
                StringBuilder names = new StringBuilder();
                domains.keySet().forEach(name -> names.append("<DomainName>").append(escape(name)).append("</DomainName>"));
                result = names.toString();
                break;
            }
            case "GetAttributes": {
                Map<String, List<String>> item = domain(p).get(required(p, "ItemName"));
                List<String> wanted = new ArrayList<>();
                for (int i = 0; p.containsKey("AttributeName." + i); i++) wanted.add(p.get("AttributeName." + i));
                result = item == null ? "" : attributes(item, wanted);
                break;
            }
            case "PutAttributes": {
                Map<String, Map<String, List<String>>> domain = domain(p);
                String itemName = required(p, "ItemName");
                checkExpected(p, domain.get(itemName));
                Map<String, List<String>> item = domain.computeIfAbsent(itemName, k -> new LinkedHashMap<>());
                for (int i = 1; p.containsKey("Attribute." + i + ".Name") || p.containsKey("Attribute." + i + ".Replace"); i++) {
                    String name = p.get("Attribute." + i + ".Name");
                    if (name == null) continue;
                    if ("true".equals(p.get("Attribute." + i + ".Replace"))) item.remove(name);
                    List<String> values = item.computeIfAbsent(name, k -> new ArrayList<>());
                    String value = p.getOrDefault("Attribute." + i + ".Value", "");
                    if (!values.contains(value)) values.add(value);
                }
                break;
            }
            case "DeleteAttributes": {
                Map<String, Map<String, List<String>>> domain = domain(p);
                String itemName = required(p, "ItemName");
                Map<String, List<String>> item = domain.get(itemName);
                checkExpected(p, item);
                if (item != null) {
                    boolean any = false;
                    for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
                        any = true;
                        String name = p.get("Attribute." + i + ".Name");
                        String value = p.get("Attribute." + i + ".Value");
                        if (value == null) item.remove(name);
                        else if (item.containsKey(name)) item.get(name).remove(value);
                        if (item.containsKey(name) && item.get(name).isEmpty()) item.remove(name);
                    }
                    if (!any || item.isEmpty()) domain.remove(itemName);
                }
                break;
            }
            case "Select":
                result = select(required(p, "SelectExpression"));
                break;
            default:
                throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        return answer(action, "http://sdb.amazonaws.com/doc/2009-04-15/", result);
    }

    private Map<String, Map<String, List<String>>> domain(Map<String, String> p) throws AwsError {
        String name = required(p, "DomainName");
        Map<String, Map<String, List<String>>> domain = domains.get(name);
        if (domain == null) throw new AwsError(400, "NoSuchDomain", "The specified domain does not exist.");
        return domain;
    }

    private static void checkExpected(Map<String, String> p, Map<String, List<String>> item) throws AwsError {
        String name = p.get("Expected.Name");
        if (name == null) return;
        List<String> values = item == null ? null : item.get(name);
        boolean ok = "false".equals(p.get("Expected.Exists")) ? values == null
                : values != null && (p.get("Expected.Value") == null || values.contains(p.get("Expected.Value")));
        if (!ok) throw new AwsError(409, "ConditionalCheckFailed", "Conditional check failed. Attribute (" + name + ") value exists");
    }

    private static String attributes(Map<String, List<String>> item, List<String> wanted) {
        StringBuilder result = new StringBuilder();
        item.forEach((name, values) -> {
            if (wanted.isEmpty() || wanted.contains(name)) {
                for (String value : values) {
                    result.append("<Attribute><Name>").append(escape(name)).append("</Name><Value>").append(escape(value)).append("</Value></Attribute>");
                }
            }
        });
        return result.toString();
    }

    private static final Pattern SELECT = Pattern.compile("(?i)\\s*select\\s+\\*\\s+from\\s+(`[^`]+`|[A-Za-z_$][\\w$]*)(?:\\s+where\\s+(.+?))?\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?i)\\s*(`[^`]+`|itemName\\(\\)|[\\w.-]+)\\s*(=|!=|<=|>=|<|>|like)\\s*'((?:[^']|'')*)'\\s*");

    private String select(String expression) throws AwsError {
        Matcher select = SELECT.matcher(expression);
        if (!select.matches()) throw new AwsError(400, "InvalidQueryExpression", "The specified query expression syntax is not valid.");
        Map<String, Map<String, List<String>>> domain = domains.get(select.group(1).replace("`", ""));
        if (domain == null) throw new AwsError(400, "NoSuchDomain", "The specified domain does not exist.");
        // Conditions joined by "or", each of conditions joined by "and".
        List<List<String[]>> anyOf = new ArrayList<>();
        if (select.group(2) != null) {
            for (String alternative : select.group(2).split("(?i)\\s+or\\s+")) {
                List<String[]> allOf = new ArrayList<>();
                for (String condition : alternative.split("(?i)\\s+and\\s+")) {
                    Matcher c = CONDITION.matcher(condition);
                    if (!c.matches()) throw new AwsError(400, "InvalidQueryExpression", "The specified query expression syntax is not valid.");
                    allOf.add(new String[] {c.group(1).replace("`", ""), c.group(2).toLowerCase(), c.group(3).replace("''", "'")});
                }
                anyOf.add(allOf);
            }
        }
        // All matching items come back in one answer, ordered by item name. There is no NextToken,
        // limit, order by or count(*), while SimpleDB pages its results.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Map<String, List<String>>> item : domain.entrySet()) {
            boolean matches = anyOf.isEmpty();
            for (List<String[]> allOf : anyOf) {
                boolean all = true;
                for (String[] condition : allOf) all &= holds(item.getKey(), item.getValue(), condition);
                matches |= all;
            }
            if (matches) {
                result.append("<Item><Name>").append(escape(item.getKey())).append("</Name>")
                        .append(attributes(item.getValue(), List.of())).append("</Item>");
            }
        }
        return result.toString();
    }

    /** An attribute condition holds when one of the attribute's values satisfies it. */
    private static boolean holds(String itemName, Map<String, List<String>> item, String[] condition) {
        List<String> values = condition[0].equalsIgnoreCase("itemName()") ? List.of(itemName) : item.getOrDefault(condition[0], List.of());
        for (String value : values) {
            int compared = value.compareTo(condition[2]);
            boolean ok;
            switch (condition[1]) {
                case "=": ok = compared == 0; break;
                case "!=": ok = compared != 0; break;
                case "<": ok = compared < 0; break;
                case ">": ok = compared > 0; break;
                case "<=": ok = compared <= 0; break;
                case ">=": ok = compared >= 0; break;
                default: ok = value.matches(Pattern.quote(condition[2]).replace("%", "\\E.*\\Q"));
            }
            if (ok) return true;
        }
        return false;
    }

    // ---- S3 ---------------------------------------------------------------------------------

    private void s3(HttpExchange exchange, String query, byte[] body) throws IOException, AwsError {
        String path = exchange.getRequestURI().getPath().substring("/s3/".length());
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? null : path.substring(slash + 1);
        String method = exchange.getRequestMethod();
        if (key == null && method.equals("PUT") && "policy".equals(query)) {
            known(buckets.keySet(), bucket, "NoSuchBucket");
            // The policy is stored but never read or enforced here, unlike S3.
            bucketPolicies.put(bucket, new String(body, StandardCharsets.UTF_8));
            respond(exchange, 204, new byte[0]);
        } else if (key == null && method.equals("PUT")) {
            if (buckets.containsKey(bucket)) throw new AwsError(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
            buckets.put(bucket, new TreeMap<>());
            respond(exchange, 200, new byte[0]);
        } else if (key != null && method.equals("PUT")) {
            buckets.get(known(buckets.keySet(), bucket, "NoSuchBucket")).put(key, body);
            respond(exchange, 200, new byte[0]);
        } else if (key != null && method.equals("GET")) {
            // A missing bucket gives NoSuchKey here, where S3 reports NoSuchBucket. The object is
            // sent as text/xml whatever was stored, and with no ETag.
            byte[] object = buckets.getOrDefault(bucket, Map.of()).get(key);
            if (object == null) throw new AwsError(404, "NoSuchKey", "The specified key does not exist.");
            respond(exchange, 200, object);
        } else if (key != null && method.equals("DELETE")) {
            buckets.get(known(buckets.keySet(), bucket, "NoSuchBucket")).remove(key);
            respond(exchange, 204, new byte[0]);
        } else {
            // A GET or DELETE on the bucket itself ends here with 405, so listing objects, reading
            // ?policy and deleting buckets, which S3 supports, all fail.
            throw new AwsError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }
}
