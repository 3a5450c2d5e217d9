import garvevel.authentication.Util;
import ischool.dsa.contract.IContract;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

// Joins the plug-ins as the host example does, with its config and sample data in stubs/.
class Fixture
{
	static final Element server = XmlHelper.parseXml(read("stubs/server.xml"));
	static final IContract contract = Host.contract(XmlUtil.selectElement(server, "Database"));

	// The schema and the sample data anew: no device key registered, no log.
	static void reset() throws Exception
	{
		query("drop table if exists _license_device, _license_log");
		query(Util.readStringResource(Util.class, "/license.sql"));
		query(read("stubs/sample.sql"));
	}

	// Runs the statement and gives the first column of its first row, if any.
	static String query(String sql, Object... values) throws Exception
	{
		try (Connection conn = contract.newDefaultConnection())
		{
			PreparedStatement cmd = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				cmd.setObject(i + 1, values[i]);
			if (!cmd.execute())
				return null;
			ResultSet result = cmd.getResultSet();
			return result.next() ? result.getString(1) : null;
		}
	}

	static XmlHelper request(String header, String body, String clientIp)
	{
		String xml = "<Envelope><Header>" + header + "</Header><Body>" + body + "</Body></Envelope>";
		return Host.request(server, new DSRequest(XmlHelper.parseXml(xml)), clientIp);
	}

	// A token of the given type from the licensed device PC-01.
	static String token(String type, String userName, String password)
	{
		return "<SecurityToken Type='" + type + "'><UserName>" + userName + "</UserName><Password>" + password
				+ "</Password><DeviceName>PC-01</DeviceName><DeviceKey>key-1</DeviceKey>"
				+ "<EncryptedDeviceKey>ekey-1</EncryptedDeviceKey></SecurityToken>";
	}

	static String read(String file)
	{
		try
		{
			return Files.readString(Path.of(file));
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
