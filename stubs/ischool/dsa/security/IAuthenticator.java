// Stand-in for the host server's API: admits a request by its SecurityToken.
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IAuthenticator
{
	void init(IContract contract, Element config);

	IUserInfo authenticate(Element securityToken, String location);
}
