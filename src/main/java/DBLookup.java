/*
 * Loads a key/value table once in initialize, taking the first and second columns of every row of
 * the configured query, then answers each convert from memory and returns empty for unknown keys.
 */
import ischool.dsa.dbhelper3.converter.IConverter;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class DBLookup implements IConverter {

	private Hashtable<String, String> lookupTable;

	@Override
	public void initialize(Element config) {
		XmlHelper conf = new XmlHelper(config);
		lookupTable = new Hashtable<String, String>();

		// Query 的第一欄為鍵，第二欄為值。
		try (Connection conn = DriverManager.getConnection(conf.getElementText("ConnectionString"))) {
			// Later rows overwrite earlier ones with the same key; a null in either column makes
			// Hashtable.put throw.
			ResultSet rows = conn.createStatement().executeQuery(conf.getElementText("Query"));
			while (rows.next())
				lookupTable.put(rows.getString(1), rows.getString(2));
		} catch (SQLException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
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
