/*
 * Only lowercase "t" gives "男" and "f" gives "女"; any other value, null and "true" included, gives
 * an empty string.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class SexToStringConverter implements ischool.dsa.dbhelper3.converter.IConverter {

	public void initialize(Element converterElement) {		
	}
	
	public String convert(String value) { 
		if(value != null) {
			if(value.equals("t"))
				return "男" ;
			else if(value.equals("f"))
				return "女";
			else
				return "";
		}
		
		return "";
	} 

}
