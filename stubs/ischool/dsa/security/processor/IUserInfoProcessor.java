// Stand-in for the host server's API: runs after an authenticator, on the user info it gave.
package ischool.dsa.security.processor;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IUserInfoProcessor
{
	IUserInfo process(IContract contract, IUserInfo userInfo, Element config, Element securityToken);
}
