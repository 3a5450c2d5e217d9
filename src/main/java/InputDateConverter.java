/*
 * Returns every value unchanged, null included; initialize ignores its configuration.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class InputDateConverter implements IConverter {
	
	public void initialize(Element converterElement) {		
	}
	
	public String convert(String value) { 
			return value;			
	}

}
