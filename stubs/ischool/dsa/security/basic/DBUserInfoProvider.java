// Stand-in for the host server's API: reads the user named in the token (UserName) with the
// config's Query, whose one parameter is that name. Columns UserName, Password and Roles
// (comma-separated) fill those; every other column is a property under its label.
package ischool.dsa.security.basic;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.security.IUserData;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.w3c.dom.Element;

public class DBUserInfoProvider implements UserInfoProvider
{
	private IContract contract;
	private String query;

	public void init(IContract contract, Element config)
	{
		this.contract = contract;
		this.query = XmlUtil.getElementText(config, "Query");
	}

	public IUserData queryUserData(Element securityToken)
	{
		Connection conn = contract.newDefaultConnection();
		try
		{
			PreparedStatement cmd = conn.prepareStatement(query);
			cmd.setString(1, XmlUtil.getElementText(securityToken, "UserName"));
			ResultSet row = cmd.executeQuery();
			boolean exists = row.next();
			Properties properties = new Properties();
			for (int i = 1; exists && i <= row.getMetaData().getColumnCount(); i++)
				if (row.getString(i) != null)
					properties.setProperty(row.getMetaData().getColumnLabel(i), row.getString(i));
			String userName = (String) properties.remove("UserName");
			String password = (String) properties.remove("Password");
			String roles = (String) properties.remove("Roles");
			return new IUserData()
			{
				public boolean exists()
				{
					return exists;
				}

				public String getUserName()
				{
					return userName;
				}

				public String getPassword()
				{
					return password;
				}

				public String[] getRoles()
				{
					return roles == null ? new String[0] : roles.split(",");
				}

				public Properties getProperties()
				{
					return properties;
				}
			};
		}
		catch (SQLException ex)
		{
			throw new DSAServerException(DSStatus.ConnectionError(ex.getMessage()), ex);
		}
		finally
		{
			ConnectionUtil.closeConnection(conn);
		}
	}
}
