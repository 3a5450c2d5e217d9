// Stand-in for the host server's API: selects elements by a path of child names joined by "/"
// ("." is the element itself).
package ischool.dsa.utility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each step gathers same-named direct children of all current matches; none gives an empty list or
 * null.
 */
public class XmlUtil
{
	public static List<Element> selectElements(Element base, String path)
	{
		List<Element> found = List.of(base);
		for (String name : path.split("/"))
		{
			if (name.equals("."))
				continue;
			List<Element> children = new ArrayList<Element>();
			for (Element each : found)
				for (Node child = each.getFirstChild(); child != null; child = child.getNextSibling())
					if (child instanceof Element && child.getNodeName().equals(name))
						children.add((Element) child);
			found = children;
		}
		return found;
	}

	public static Element selectElement(Element base, String path)
	{
		List<Element> found = selectElements(base, path);
		return found.isEmpty() ? null : found.get(0);
	}

	public static String getElementText(Element base, String path)
	{
		Element found = selectElement(base, path);
		return found == null ? null : found.getTextContent();
	}
}
