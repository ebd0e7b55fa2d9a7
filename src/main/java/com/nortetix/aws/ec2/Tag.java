package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/** A key and value tagged on an EC2 resource. */
public class Tag {
    private final String key;
    private final String value;

    Tag(Element item) {
        key = DomUtils.getChildText(item, "key");
        value = DomUtils.getChildText(item, "value");
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
