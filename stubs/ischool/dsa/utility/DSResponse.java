// Stand-in for the host server's API: a response envelope, Envelope/Header/Status/Code and
// Envelope/Body.
package ischool.dsa.utility;

import java.io.InputStream;

import org.w3c.dom.Element;

public class DSResponse extends XmlHelper
{
	public DSResponse()
	{
		super(parseXml("<Envelope><Header><Status/></Header><Body/></Envelope>"));
	}

	public DSResponse(InputStream input)
	{
		super(input);
	}

	public Element getHeader()
	{
		return getElement("Header");
	}

	public void setContent(Element content)
	{
		addElement("Body", content);
	}
}
