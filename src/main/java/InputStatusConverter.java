/*
 * Maps each known status label to a numeric code, each a distinct power of two from 1 to 64 plus
 * 256, and throws for any other label.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class InputStatusConverter implements IConverter {

	public void initialize(Element converterElement) {		
	}
	
	public String convert(String value) 	{
	// Null input throws NullPointerException on this first comparison.
	if(value.equalsIgnoreCase("一般"))
		return "1";
	else if(value.equalsIgnoreCase("延修"))
		return "2";
	else if(value.equalsIgnoreCase("休學"))
		return "4";
	else if(value.equalsIgnoreCase("輟學"))
		return "8";
	else if(value.equalsIgnoreCase("畢業或離校"))
		return "16";
	else if(value.equalsIgnoreCase("轉出"))
		return "32";
	else if(value.equalsIgnoreCase("退學"))
		return "64";
	else if(value.equalsIgnoreCase("刪除"))
		return "256";
	else
		throw new RuntimeException("沒有此種狀態：" + value);	
	} 

}
