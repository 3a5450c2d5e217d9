// Stand-in for the host server's API.
package ischool.dsa.utility;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionUtil
{
	public static void closeConnection(Connection connection)
	{
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (SQLException ex)
		{
		}
	}
}
