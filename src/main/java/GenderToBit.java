/*
 * "男" gives "1" and "女" gives "0"; null or empty gives empty and anything else throws. Input is
 * not trimmed, so " 男" is rejected.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import org.w3c.dom.Element;

public class GenderToBit implements IConverter {

	public void initialize(Element converterElement) {

	}
	
	public String convert(String value) { 
		if(value ==null || value.equals(""))
		{
			return "";
		}
		else
		{
			if(value.equalsIgnoreCase("男"))
				return "1";
			else if(value.equalsIgnoreCase("女"))
				return "0";
			else
				throw new RuntimeException("此 converter 只處理「男」與「女」的資料。");			
		}
	} 
}
