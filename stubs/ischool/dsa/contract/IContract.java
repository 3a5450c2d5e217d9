// Stand-in for the host server's API: the contract that hands its plug-ins their database.
package ischool.dsa.contract;

import java.sql.Connection;

public interface IContract
{
	Connection newDefaultConnection();
}
