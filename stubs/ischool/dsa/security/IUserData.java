// Stand-in for the host server's API: a user as the user storage holds it.
package ischool.dsa.security;

import java.util.Properties;

public interface IUserData
{
	boolean exists();

	String getUserName();

	String getPassword();

	String[] getRoles();

	Properties getProperties();
}
