/*
 * Returns "存" for t, true, 1, y or yes in any case, "歿" for any other text, and an empty string
 * for null.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class AliveToStringConverter implements ischool.dsa.dbhelper3.converter.IConverter {

	public void initialize(Element converterElement) {		
	}
	
	public String convert(String value) { 
		if(value == null) return "";
		if(value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") ||
		   value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes"))
			return "存";
		else
			return "歿";
	} 

}
