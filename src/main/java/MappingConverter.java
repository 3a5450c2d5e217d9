/*
 * Maps each value through a table of Item elements keyed by their Name attribute; the SkipNotMatch
 * attribute decides whether unmatched values come back unchanged or as null. Null input always
 * gives an empty string.
 */
import ischool.dsa.dbhelper3.converter.IConverter;
import ischool.dsa.utility.XmlHelper;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class MappingConverter implements IConverter {
	private Hashtable<String, String> table;
	private boolean skipNotMatch;
	
	public void initialize(Element config) 
	{
		table = new Hashtable<String, String>();
						
		//處理設定檔。
		XmlHelper mappings = new XmlHelper(config);
		String strSkip = mappings.getAttribute("SkipNotMatch");
		if(strSkip!=null)			
		{
			if(strSkip.equals(""))
			{
				this.skipNotMatch = false;
			}
			else
			{
				// Only "true", in any case, turns skipping on.
				this.skipNotMatch = Boolean.parseBoolean(strSkip);
			}
		}
		else skipNotMatch = false;
		
		for(Element each: mappings.getElements("Item"))
		{
			String name = each.getAttribute("Name");
			String value = each.getTextContent();
			// A repeated Name keeps the last Item's text.
			table.put(name, value);
		}
	}
		
	/**
	 * Converts the input data, returns the output data.
	 */
	public String convert(String value) 
	{
		if(value==null) return ""; 
		if(this.skipNotMatch)
		{
			if(this.table.containsKey(value))
				return this.table.get(value);
			else
				return value; //當找不到的時候，將原值轉回。
		}
		else
			return this.table.get(value);			
	}
}
