// Stand-in for the host server's API: a service that the host runs for a request's TargetService,
// after handing it the contract, the service's resources, the request and the response.
package ischool.dsa.interfaces;

import ischool.dsa.contract.IContract;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class DocumentService
{
	public IContract contract;
	public Map<String, Element> resources = new HashMap<String, Element>();
	public DSRequest request;
	public DSResponse response;

	public abstract void execute();

	public Connection newDefaultConnection()
	{
		return contract.newDefaultConnection();
	}
}
