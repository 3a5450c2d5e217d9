/*
 * Turns a numeric status code back into its label, the reverse of the label-to-code converter;
 * null throws DSAServiceException and an unknown code throws RuntimeException.
 */
import ischool.dsa.dbhelper3.converter.IConverter;
import ischool.dsa.exception.DSAServiceException;

import org.w3c.dom.Element;

public class OutputStatusConverter implements IConverter {

	public void initialize(Element converterElement) {
	}

	public String convert(String value) {
		if(value==null)
			throw new DSAServiceException(this, "001","OutputStatusConverter：Data is null。");
		
		// Codes must match exactly, so " 1" or "01" are rejected.
		if(value.equalsIgnoreCase("1"))
			return "一般";
		else if(value.equalsIgnoreCase("2"))
			return "延修";
		else if(value.equalsIgnoreCase("4"))
			return "休學";
		else if(value.equalsIgnoreCase("8"))
			return "輟學";
		else if(value.equalsIgnoreCase("16"))
			return "畢業或離校";
		else if(value.equalsIgnoreCase("32"))
			return "轉出";
		else if(value.equalsIgnoreCase("64"))
			return "退學";
		else if(value.equalsIgnoreCase("256"))
			return "刪除";
		else
			throw new RuntimeException("沒有此種狀態："+value);
	}
}
