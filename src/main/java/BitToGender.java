/*
 * Converts a trimmed 1 or 0 to "男" or "女", throwing a RuntimeException for any other non-empty
 * value.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class BitToGender implements IConverter {

	public void initialize(Element converterElement) {
		
	}

	public String convert(String value) {
		String tvalue ;
		if(value==null)
			tvalue="" ;
		else
			tvalue = value.trim();
		
		// Null and whitespace-only input both reach here as empty and give an empty string.
		if(!tvalue.equals(""))
		{			
			if(tvalue.equalsIgnoreCase("1"))
			{
				return "男" ;
			}
			else if(tvalue.equalsIgnoreCase("0"))
				return "女";
			else 
				throw new RuntimeException("此 converter 只處理「1」與「0」的資料。");
		}
		else
			return "";
	}

}
