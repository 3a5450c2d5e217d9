/*
 * Exactly "男" gives "true" and "女" gives "false"; null and any other value give an empty string.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class StringToSexConverter implements ischool.dsa.dbhelper3.converter.IConverter {

	public void initialize(Element converterElement) {		
	}
	
	public String convert(String value) { 
		if(value != null) {
			if(value.equals("男"))
				return "true" ;
			else if(value.equals("女"))
				return "false";
			else
				return "";
		}
		
		return "";
	} 

}
