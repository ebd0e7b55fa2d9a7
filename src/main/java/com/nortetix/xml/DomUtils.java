package com.nortetix.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading DOM trees.
 */
public class DomUtils {

    /** The text of the first direct child element of that name, or null when there is none. */
    public static String getChildText(Element parent, String childName) {
        for (Element child : getChildElements(parent, childName)) {
            return child.getTextContent();
        }
        return null;
    }

    /** The direct child elements of that name, in order; none for a null parent. */
    public static Iterable<Element> getChildElements(Node parent, String childName) {
        List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && childName.equals(nameOf(child))) result.add((Element) child);
        }
        return result;
    }

    /** The text of the first element of that name anywhere below the parent, or null. */
    public static String getRecursiveChildText(Element parent, String childName) {
        NodeList found = parent.getElementsByTagName(childName);
        if (found.getLength() == 0) found = parent.getElementsByTagNameNS("*", childName);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    private static String nameOf(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
