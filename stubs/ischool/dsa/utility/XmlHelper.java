// Stand-in for the host server's API: reads and builds XML through the JDK's DOM. Paths are as in
// XmlUtil. Parsing drops the whitespace-only text between elements.
package ischool.dsa.utility;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Wraps one base element; every path is resolved by XmlUtil from that base, and added elements are
 * deep copies imported into the base's document, so later changes to the argument do not reach
 * this tree. Missing paths give null from getElement and getElementText, but setAttribute and
 * addElement then throw NullPointerException.
 */
public class XmlHelper
{
	private final Element base;

	public XmlHelper(Element base)
	{
		this.base = base;
	}

	public XmlHelper(String rootName)
	{
		this(parseXml("<" + rootName + "/>"));
	}

	public XmlHelper(InputStream input)
	{
		this(parse(new InputSource(input)));
	}

	public String getElementText(String path)
	{
		return XmlUtil.getElementText(base, path);
	}

	public boolean hasElement(String path)
	{
		return getElement(path) != null;
	}

	public Element getElement(String path)
	{
		return XmlUtil.selectElement(base, path);
	}

	public List<Element> getElements(String path)
	{
		return XmlUtil.selectElements(base, path);
	}

	public String getAttribute(String name)
	{
		return base.hasAttribute(name) ? base.getAttribute(name) : null;
	}

	public void setAttribute(String path, String name, String value)
	{
		getElement(path).setAttribute(name, value);
	}

	public Element addElement(String name)
	{
		return addElement(".", name);
	}

	public Element addElement(String path, String name)
	{
		return addElement(path, base.getOwnerDocument().createElement(name));
	}

	public Element addElement(String path, String name, String text)
	{
		Element added = addElement(path, name);
		added.setTextContent(text);
		return added;
	}

	public Element addElement(String path, Element element)
	{
		Node copy = base.getOwnerDocument().importNode(element, true);
		return (Element) getElement(path).appendChild(copy);
	}

	public Element getBaseXml()
	{
		return base;
	}

	public String toString(boolean indent)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter output = new StringWriter();
			transformer.transform(new DOMSource(base), new StreamResult(output));
			return output.toString();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static Element parseXml(String xml)
	{
		return parse(new InputSource(new StringReader(xml)));
	}

	public static String convertToString(Element element)
	{
		return new XmlHelper(element).toString(false);
	}

	private static Element parse(InputSource source)
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
			dropBlankText(root);
			return root;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private static void dropBlankText(Node node)
	{
		for (Node child = node.getFirstChild(), next; child != null; child = next)
		{
			next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank())
				node.removeChild(child);
			else
				dropBlankText(child);
		}
	}
}
