/*
 * Turns an XML string into nested Maps, Lists and Strings. parse2 builds a DOM with external
 * entities and external DTD loading switched off. parseDocument then stores the root's converted
 * value under the root's tag name. parseNode recurses through the elements: a leaf with only text
 * becomes a String, and an element with child elements or attributes becomes a Map. Any exception
 * makes parse2 return null.
 */
package com.garsadex.vpn.client.service.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {
	/**
	 * For example, <a>hi</a> gives hi, <a x="1">hi</a> gives {x=1, text=hi}, and a parent holding
	 * <b>1</b><b>2</b> gives b=[1, 2].
	 */
	private Object parseNode(Node node) {
	    Map map = new HashMap();
        StringBuffer sb = null;
        NodeList nodeList = node.getChildNodes();
        int j = nodeList.getLength();
        // An element with no children counts as empty text, so <a/> gives the empty string.
        if (j == 0) {
            sb = new StringBuffer();
            sb.append("");
        }
        for (int i = 0; i < j; i++) {
            Node subNode = nodeList.item(i);
            int k = subNode.getNodeType();
            if (k == Node.ELEMENT_NODE) {
                String tagName = ((Element) subNode).getTagName();
                Object obj = parseNode(subNode);
                // The first child with a given tag is stored as it is. A second one turns the
                // entry into a List holding both, and any further ones are appended to that List.
                Object value = map.get(tagName);
                if(value != null)
                {
                    List objList = null;
                    if(value instanceof List)
                    {
                        objList = (List)value;
                    }
                    else
                    {
                        objList = new ArrayList();
                        objList.add(value);
                        map.put(tagName, objList);
                    }
                    objList.add(obj);
                }
                else
                {
                    map.put(tagName, obj);
                }
            } else if (k == Node.TEXT_NODE) {
                // Text is kept only when it is the only child, so whitespace between child
                // elements and text mixed with elements are dropped.
                if (j > 1)
                    continue;
                String text = subNode.getNodeValue();
                if (sb == null)
                    sb = new StringBuffer();
                sb.setLength(0);
                sb.append(text);
            } else if (k == Node.CDATA_SECTION_NODE) {
                String cdata = ((CDATASection) subNode).getData();
                if (sb == null)
                    sb = new StringBuffer();
                sb.setLength(0);
                sb.append(cdata);
            }
        }

        NamedNodeMap attrMap = node.getAttributes();
        boolean hasAttribute = false;
        for (int i = 0; i < attrMap.getLength(); i++) {
            hasAttribute = true;
            Attr attr = (Attr) attrMap.item(i);
            String attrName = attr.getName();
            String value = attr.getValue();
            // Attributes are added after the children, so an attribute replaces a child element
            // with the same name.
            map.put(attrName, value);
        }

        if (sb != null) {
            if (!hasAttribute) {
                return sb.toString();
            }
            // With attributes present, the text goes under the key text and replaces any attribute
            // or child with that name.
            map.put("text", sb.toString());
        }
        // Reached when there was no kept text, no child element and no attribute, for example for
        // an element that holds only a comment.
        if (map.values().size() == 0) {
            return "";
        }

        return map;

	}

    public static Map parse2(String data) {
        try {
            XmlParser xmlParser = new XmlParser();
            return xmlParser.parseDocument(data);
        } catch (Exception e) {
            return null;
        }
    }

	private Map parseDocument(String data) throws IOException,
			ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		setFeatureIfSupported(factory,
				"http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(factory,
				"http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(factory,
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The string is turned into bytes with the platform default charset.
		Document document = builder.parse(new ByteArrayInputStream(data
				.getBytes()));
		Element element = document.getDocumentElement();
		Object obj = parseNode(element);
		Map map = new HashMap();
		map.put(element.getTagName(), obj);
		return map;
	}

	/**
	 * Each feature is set on its own, so one that this parser rejects keeps the factory's default
	 * and parsing still goes ahead.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory factory,
			String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// feature not recognised by this parser implementation
		}
	}
}
