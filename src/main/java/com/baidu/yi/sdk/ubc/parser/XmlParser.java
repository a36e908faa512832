/*
 * Wraps a DOM Document parsed from a stream or byte array, with lookups that search the whole tree
 * by tag name, plus static helpers that build a new Document element by element and write it to a
 * file. Readers construct an instance and query it; writers call createDocument, createElement and
 * the appendChild overloads, then transformToFile.
 */
package com.baidu.yi.sdk.ubc.parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM reading and writing of the profile and the server's answers.
 */
public class XmlParser {
	private Document mDoc;

	/**
	 * Parsing happens here, so malformed input fails with SAXException before any instance exists.
	 */
	public XmlParser(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	public XmlParser(byte[] data) throws ParserConfigurationException, SAXException, IOException {
		this(new ByteArrayInputStream(data));
	}

	/**
	 * @return the first element named tag, or null
	 */
	public Node getNodeByTagName(String tag) {
		// item(0) gives null on an empty list, so no match returns null instead of throwing.
		return mDoc.getElementsByTagName(tag).item(0);
	}

	public NodeList getNodeListByTagName(String tag) {
		return mDoc.getElementsByTagName(tag);
	}

	/**
	 * @return the text of the first element named tag under node, or null
	 */
	public String getTextContentsByTagName(Node node, String tag) {
		// node must be an Element or the cast throws ClassCastException; the search covers all
		// descendants, not only direct children.
		Node item = ((Element) node).getElementsByTagName(tag).item(0);
		return null == item ? null : item.getTextContent();
	}

	public static Document createDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Element createElement(Document doc, String name) {
		return doc.createElement(name);
	}

	/**
	 * Appends &lt;name&gt;value&lt;/name&gt; to parent.
	 */
	public static void appendChild(Element parent, String name, String value, Document doc) {
		Element child = doc.createElement(name);
		child.appendChild(doc.createTextNode(value));
		parent.appendChild(child);
	}

	public static void appendChild(Element parent, Element child) {
		parent.appendChild(child);
	}

	public static void appendChild(Document doc, Element root) {
		doc.appendChild(root);
	}

	public static void transformToFile(File file, Document doc) throws TransformerException {
		// The transformer from newTransformer() copies the tree unchanged into the file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}
}
