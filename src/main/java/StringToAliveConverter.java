/*
 * "歿" gives "f" and any other non-empty text gives "t".
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class StringToAliveConverter implements ischool.dsa.dbhelper3.converter.IConverter {
	
	public void initialize(Element converterElement) {	
	}
	
	@Override
	public String convert(String value) {		
		// Empty input gives the text NULL; null input throws NullPointerException.
		if(value.equals(""))
			return "NULL";			
		else if(value.equals("歿")) // 歿
			return "f";
		else // 存
			return "t";
	}
}
