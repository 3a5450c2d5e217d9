// Stand-in for the host server's API: who a request was admitted as.
package ischool.dsa.interfaces;

import java.util.Properties;

public interface IUserInfo
{
	String getUserName();

	Properties getProperties();
}
