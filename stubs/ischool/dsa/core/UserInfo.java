// Stand-in for the host server's API: the user info that an authenticator gives the host.
package ischool.dsa.core;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UserInfo implements IUserInfo
{
	private String userName;
	private String authenticLevel;
	private final List<String> roles = new ArrayList<String>();
	private final Properties properties = new Properties();

	public UserInfo(IContract contract)
	{
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setAuthenticLevel(String authenticLevel)
	{
		this.authenticLevel = authenticLevel;
	}

	public List<String> getRoles()
	{
		return roles;
	}

	public void addRole(String role)
	{
		roles.add(role);
	}

	public void addRoles(String[] roles)
	{
		for (String role : roles)
			addRole(role);
	}

	public Properties getProperties()
	{
		return properties;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void setProperties(Properties properties)
	{
		this.properties.putAll(properties);
	}
}
