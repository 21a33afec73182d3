/*
 * Parses a file as XML with a DOM parser and works on its p elements: loading joins the text of
 * every p with blank lines, and saving swaps all p elements for new ones built from the given
 * strings, then writes the whole document back to the same file. Both public methods catch any
 * exception and log it; loading then returns "", saving just returns.
 */
package pl.norralor.ipipan.zil.core.textSelector;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the paragraphs (the p elements) of a text file.
 */
public class XmlIO {
	private static final String PARAGRAPH = "p";

	private static final String SEPARATOR = "\n\n";

	private final static Logger logger = Logger.getLogger(XmlIO.class);


	/**
	 * The separator goes only between paragraphs, so p elements "a one" and "a two" give "a
	 * one\n\na two". A document with no p gives "".
	 */
	public static String loadText(File f) {
		StringBuilder text = new StringBuilder();
		try {
			NodeList paragraphs = parse(f).getElementsByTagName(PARAGRAPH);
			for (int i = 0; i < paragraphs.getLength(); i++) {
				if (i > 0)
					text.append(SEPARATOR);
				text.append(paragraphs.item(i).getTextContent());
			}
		} catch (Exception e) {
			logger.error("Error loading text " + f + ": " + e.getLocalizedMessage());
			return "";
		}
		return text.toString();
	}


	// the new paragraphs stand where the old ones stood, in the element that held the first of them
	public static void saveText(File f, String[] paragraphs) {
		try {
			Document doc = parse(f);
			NodeList list = doc.getElementsByTagName(PARAGRAPH);
			// The list from getElementsByTagName is live and would grow as new p elements are
			// inserted, so the old nodes are copied out first.
			Node[] old = new Node[list.getLength()];
			for (int i = 0; i < old.length; i++)
				old[i] = list.item(i);
			// Inserting each new p before the first old one keeps the new ones in order ahead of
			// it. With no old p, before is null and they are appended to the root element.
			Node before = old.length > 0 ? old[0] : null;
			Node parent = before != null ? before.getParentNode() : doc.getDocumentElement();
			for (String paragraph : paragraphs) {
				Element p = doc.createElement(PARAGRAPH);
				p.setTextContent(paragraph);
				parent.insertBefore(p, before);
			}
			// Each old p is removed through its own parent, since the old paragraphs may sit in
			// different elements.
			for (Node p : old)
				p.getParentNode().removeChild(p);
			// The default transformer serialises the whole modified document over f.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
			logger.info("Saved text " + f);
		} catch (Exception e) {
			logger.error("Error saving text " + f + ": " + e.getLocalizedMessage());
		}
	}


	private static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}
}
