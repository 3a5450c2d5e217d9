// Stand-in for the host server's API: a value converter that the host creates by class name.
package ischool.dsa.dbhelper3.converter;

import org.w3c.dom.Element;

public interface IConverter
{
	void initialize(Element config);

	String convert(String value);
}
