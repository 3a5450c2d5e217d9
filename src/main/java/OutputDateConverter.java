/*
 * Normalizes a date to yyyy/MM/dd and accepts dashes too; null or empty input gives empty, and a
 * parse failure throws with the input appended.
 */
import ischool.dsa.dbhelper3.converter.IConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class OutputDateConverter implements IConverter {

	public void initialize(Element converterElement) {}
	
	public String convert(String value) 
	{
		if(value==null || value.equals("")) return "";
		try
		{
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			// For example, single-digit months and days gain a leading zero.
			Date output = df.parse(value.replace("-","/"));
			return df.format(output);			
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex.getMessage()+":"+value,ex);
		}
	}
}
