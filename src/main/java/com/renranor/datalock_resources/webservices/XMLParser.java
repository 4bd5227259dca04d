package com.renranor.datalock_resources.webservices;

import com.renranor.datalock_resources.utils.AppLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM helpers for the web service replies.
 */
public class XMLParser {

    private static final String TAG = "XMLParser";

    public XMLParser() {
    }

    /**
     * Parses the reply. Never returns null: text that is null or not well-formed XML (an HTML
     * error page, for instance) gives an empty Document, whose child list is empty and in which no
     * tag is found.
     */
    public Document getDomElement(String xml) {
        DocumentBuilder builder;
        try {
            builder = newBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML parser available", e);
        }
        if (xml != null) {
            try {
                InputSource source = new InputSource(new StringReader(xml.trim()));
                return builder.parse(source);
            } catch (Exception e) {
                AppLog.e(TAG, "Reply is not XML: " + e.getMessage());
            }
        }
        return builder.newDocument();
    }

    /**
     * Returns the text of the first element named tag below item, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        if (item == null || tag == null) {
            return "";
        }
        NodeList nodes = item.getElementsByTagName(tag);
        if (nodes == null || nodes.getLength() == 0 || nodes.item(0) == null) {
            return "";
        }
        String text = nodes.item(0).getTextContent();
        return text == null ? "" : text;
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Replies never carry a DTD or external entities; refuse them.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // Not every parser knows this feature; the settings below still apply.
        }
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Report parse errors only through the exception, without printing them.
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }
}
