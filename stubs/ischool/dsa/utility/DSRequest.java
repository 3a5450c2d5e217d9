// Stand-in for the host server's API: a request envelope, Envelope/Header/(TargetService,
// SecurityToken) and Envelope/Body.
package ischool.dsa.utility;

import org.w3c.dom.Element;

public class DSRequest extends XmlHelper
{
	public DSRequest()
	{
		this(parseXml("<Envelope><Header/><Body/></Envelope>"));
	}

	public DSRequest(Element envelope)
	{
		super(envelope);
	}

	public void setTargetService(String name)
	{
		addElement("Header", "TargetService", name);
	}

	public void setSecurityToken(Element token)
	{
		addElement("Header", token);
	}

	public String getXML()
	{
		return toString(false);
	}

	// The Body's first element.
	public Element getContent()
	{
		return (Element) getElement("Body").getFirstChild();
	}
}
