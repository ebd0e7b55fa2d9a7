/*
 * Holds one EC2 instance parsed from an XML element. The package-private constructor reads child
 * text, nested instanceState and placement elements, a tagSet turned into an ordered map, and a
 * networkInterfaceSet turned into NetworkInterface objects. All parsing happens once there, and no
 * field is reassigned afterwards. Getters return the stored values themselves, including the tag
 * map and interface list, and toString prints every field.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Instance {

    private final String instanceId;
    private final String imageId;
    private final Integer instanceStateCode;
    private final String instanceStateName;
    private final String dnsName;
    private final String reason;
    private final String keyName;
    private final Integer amiLaunchIndex;
    private final String productCodes;
    private final String instanceType;
    private final Date launchTime;
    private final Placement placement;
    private final String subnetId;
    private final String vpcId;
    private final String privateIpAddress;
    private final boolean sourceDestCheck;
    private final String architecture;
    private final String platform;
    private final String rootDeviceType;
    private final String rootDeviceName;
    private final Map<String, String> tags;
    private final String virtualizationType;
    private final boolean ebsOptimized;
    private final String ipAddress;
    private final List<NetworkInterface> networkInterfaces;

    Instance(Element xml) {

        instanceId = DomUtils.getChildText(xml, "instanceId");
        imageId = DomUtils.getChildText(xml, "imageId");
        // getElementsByTagName searches all descendants, not only direct children, so this takes
        // the first instanceState anywhere under the element in document order.
        Element instanceState = (Element) xml.getElementsByTagName("instanceState").item(0);
        // Integer.valueOf throws NumberFormatException when the code text is missing or not
        // numeric, aborting the constructor; amiLaunchIndex follows the same rule.
        instanceStateCode = Integer.valueOf(DomUtils.getChildText(instanceState, "code"));
        instanceStateName = DomUtils.getChildText(instanceState, "name");
        dnsName = DomUtils.getChildText(xml, "dnsName");
        reason = DomUtils.getChildText(xml, "reason");
        keyName = DomUtils.getChildText(xml, "keyName");
        amiLaunchIndex = Integer.valueOf(DomUtils.getChildText(xml, "amiLaunchIndex"));
        productCodes = DomUtils.getChildText(xml, "productCodes");
        instanceType = DomUtils.getChildText(xml, "instanceType");
        // The text is parsed as an xsd:dateTime, including its time zone, and converted to a Date
        // through the returned Calendar; malformed text makes parseDateTime throw
        // IllegalArgumentException.
        launchTime = DatatypeConverter.parseDateTime(DomUtils.getChildText(xml, "launchTime")).getTime();
        // Like instanceState, placement is the first match at any depth, and Placement receives
        // null if there is none.
        placement = new Placement((Element) xml.getElementsByTagName("placement").item(0));
        subnetId = DomUtils.getChildText(xml, "subnetId");
        vpcId = DomUtils.getChildText(xml, "vpcId");
        privateIpAddress = DomUtils.getChildText(xml, "privateIpAddress");
        ipAddress = DomUtils.getChildText(xml, "ipAddress");
        // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
        // element reads as false; ebsOptimized follows the same rule.
        sourceDestCheck = Boolean.valueOf(DomUtils.getChildText(xml, "sourceDestCheck"));
        architecture = DomUtils.getChildText(xml, "architecture");
        platform = DomUtils.getChildText(xml, "platform");
        rootDeviceType = DomUtils.getChildText(xml, "rootDeviceType");
        rootDeviceName = DomUtils.getChildText(xml, "rootDeviceName");
        virtualizationType = DomUtils.getChildText(xml, "virtualizationType");

        // Without a tagSet the tags are an immutable empty map; otherwise every item element below
        // tagSet, at any depth, becomes one entry.
        Element tagSetElement = (Element) xml.getElementsByTagName("tagSet").item(0);
        if (tagSetElement == null) {
            tags = Collections.emptyMap();
        } else {
            NodeList instanceElements = tagSetElement.getElementsByTagName("item");
            // LinkedHashMap keeps response order; a repeated key keeps its first position but
            // takes the later value, e.g. items k=a then k=b give {k=b}.
            tags = new LinkedHashMap<String, String>(instanceElements.getLength());
            for (int n = 0; n < instanceElements.getLength(); n++) {
                Element instanceElement = (Element) instanceElements.item(n);
                tags.put(DomUtils.getChildText(instanceElement, "key"), DomUtils.getChildText(instanceElement, "value"));
            }
        }

        // With no networkInterfaceSet, as for a classic instance, the list is empty.
        Element networkInterfaceSetElement = (Element) xml.getElementsByTagName("networkInterfaceSet").item(0);
        // Unlike the tags, this is always a fresh ArrayList, even when no interfaces exist.
        networkInterfaces = new ArrayList<NetworkInterface>();
        if (networkInterfaceSetElement != null) {
            NodeList networkInterfaceElements = networkInterfaceSetElement.getChildNodes();
            for (int n = 0; n < networkInterfaceElements.getLength(); n++) {
                Node node = networkInterfaceElements.item(n);
                // Only element children become interfaces; text nodes such as whitespace between
                // items are skipped.
                if (node instanceof Element)
                    networkInterfaces.add(new NetworkInterface((Element) node));
            }
        }

        ebsOptimized = Boolean.valueOf(DomUtils.getChildText(xml, "ebsOptimized"));
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getImageId() {
        return imageId;
    }

    public Integer getInstanceStateCode() {
        return instanceStateCode;
    }

    public String getInstanceStateName() {
        return instanceStateName;
    }

    public String getDnsName() {
        return dnsName;
    }

    public String getReason() {
        return reason;
    }

    public String getKeyName() {
        return keyName;
    }

    public Integer getAmiLaunchIndex() {
        return amiLaunchIndex;
    }

    public String getProductCodes() {
        return productCodes;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public Date getLaunchTime() {
        return launchTime;
    }

    public Placement getPlacement() {
        return placement;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public String getVpcId() {
        return vpcId;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public boolean isSourceDestCheck() {
        return sourceDestCheck;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getPlatform() {
        return platform;
    }

    public String getRootDeviceType() {
        return rootDeviceType;
    }

    public String getRootDeviceName() {
        return rootDeviceName;
    }

    /**
     * Returns the stored map itself: mutable when built from a tagSet, otherwise the immutable
     * empty map.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    public String getVirtualizationType() {
        return virtualizationType;
    }

    public boolean isEbsOptimized() {
        return ebsOptimized;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this instance.
     */
    public List<NetworkInterface> getNetworkInterfaces() {
        return networkInterfaces;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and null fields print as null.
        return "Instance{" +
                "instanceId='" + instanceId + '\'' +
                ", imageId='" + imageId + '\'' +
                ", instanceStateCode=" + instanceStateCode +
                ", instanceStateName='" + instanceStateName + '\'' +
                ", dnsName='" + dnsName + '\'' +
                ", reason='" + reason + '\'' +
                ", keyName='" + keyName + '\'' +
                ", amiLaunchIndex=" + amiLaunchIndex +
                ", productCodes='" + productCodes + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", launchTime=" + launchTime +
                ", placement=" + placement +
                ", subnetId='" + subnetId + '\'' +
                ", vpcId='" + vpcId + '\'' +
                ", privateIpAddress='" + privateIpAddress + '\'' +
                ", sourceDestCheck=" + sourceDestCheck +
                ", architecture='" + architecture + '\'' +
                ", platform='" + platform + '\'' +
                ", rootDeviceType='" + rootDeviceType + '\'' +
                ", rootDeviceName='" + rootDeviceName + '\'' +
                ", tags=" + tags +
                ", virtualizationType='" + virtualizationType + '\'' +
                ", ebsOptimized=" + ebsOptimized +
                ", ipAddress='" + ipAddress + '\'' +
                ", networkInterfaces=" + networkInterfaces +
                '}';
    }

}
