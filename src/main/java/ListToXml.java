/*
 * Turns a separated list into XML text, with each item as a child element of a configured root.
 * initialize sets the root and item names and the separator, which defaults to a comma.
 */
import ischool.dsa.dbhelper3.converter.IConverter;
import ischool.dsa.utility.XmlHelper;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ListToXml implements IConverter {
	
	private String rootName;
	private String itemName;
	private String separator;
	
	public void initialize(Element config) {
		XmlHelper conf = new XmlHelper(config);
		
		this.rootName = conf.getElementText("RootName");
		this.itemName = conf.getElementText("ItemName");
		
		if(conf.hasElement("Separator"))
			this.separator = conf.getElementText("Separator");
		else
			this.separator = ",";		
	}
	
	public String convert(String value) {
		if(value != null) {
			// Pattern.quote treats the separator literally; trailing empty items are dropped, so
			// "a,b," gives two items.
			String[] items = value.split(Pattern.quote(this.separator));
			Element result = XmlHelper.parseXml("<" + this.rootName + "/>");  
			
			for(int i = 0; i < items.length; i++) {
				Element item = result.getOwnerDocument().createElement(this.itemName);
				item.setTextContent(items[i]);
				result.appendChild(item);
			}
			
			return XmlHelper.convertToString(result);
		} else {
			return "";
		}
	}
}
