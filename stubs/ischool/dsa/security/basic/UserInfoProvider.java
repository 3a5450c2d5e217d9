// Stand-in for the host server's API: reads the user that a token names from the user storage.
package ischool.dsa.security.basic;

import ischool.dsa.contract.IContract;
import ischool.dsa.security.IUserData;

import org.w3c.dom.Element;

public interface UserInfoProvider
{
	void init(IContract contract, Element config);

	IUserData queryUserData(Element securityToken);
}
