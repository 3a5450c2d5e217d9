import ischool.dsa.dbhelper3.converter.IConverter;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class DBLookup implements IConverter {

	private Hashtable<String, String> lookupTable;

	@Override
	public void initialize(Element config) {
	}

	@Override
	public String convert(String value) {
		return this.lookup(value);
	}

	private String lookup(String value) {
		if (lookupTable.containsKey(value)) {
			return lookupTable.get(value);
		} else {
			return "";
		}
	}
}
