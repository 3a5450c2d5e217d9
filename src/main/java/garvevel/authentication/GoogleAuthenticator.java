/*
 * Authenticates users looked up in a database configured by UserInfoStorage, checking the password
 * either with Google or against a stored hash, depending on the user's LoginType property. init
 * must run before authenticate, which uses the provider and contract it stores. Unknown users get
 * null rather than an exception, wrong credentials raise DSAServerException with
 * CredentialInvalid, and success returns a UserInfo built from the stored record plus the client
 * IP.
 */
package garvevel.authentication;

import com.google.gdata.client.GoogleService;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.IAuthenticator;
import ischool.dsa.security.IUserData;
import ischool.dsa.security.basic.DBUserInfoProvider;
import ischool.dsa.security.basic.UserInfoProvider;
import ischool.dsa.security.hash.HashProviderFactory;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;

import org.w3c.dom.Element;

/**
 * 提供 Google 帳號認證。
 */
public class GoogleAuthenticator implements IAuthenticator
{
	private UserInfoProvider _provider;
	private IContract _contract;

	/**
	 * 加入 Google 認證的驗證方式，使用者資料由 UserInfoStorage 設定的資料庫提供。
	 */
	@Override
	public void init(IContract contract, Element config)
	{
		XmlHelper hlpconf = new XmlHelper(config);
		this._provider = new DBUserInfoProvider();
		this._provider.init(contract, hlpconf.getElement("UserInfoStorage"));
		this._contract = contract;
	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location)
	{
		XmlHelper token = new XmlHelper(securityToken);
		String userName = token.getElementText("UserName");
		String password = token.getElementText("Password");
		// The lookup is given the whole token, not the UserName text read above.
		IUserData user = this._provider.queryUserData(securityToken);

		if (user.exists())
		{
			String loginType = user.getProperties().getProperty("LoginType");
			// The comparison ignores case, so google or GOOGLE also choose Google sign-in.
			if (loginType.toUpperCase().equalsIgnoreCase("Google"))
			{
				try
				{
					GoogleService gmail = new GoogleService("mail",
							"DSA Application Instance ");
					// Returning normally means Google accepted the credentials; any rejection
					// arrives as one of the exceptions caught below.
					gmail.setUserCredentials(userName, password);
					// Auth OK
				}
				catch (GoogleService.CaptchaRequiredException ex)
				{
					// The captcha case gets its own message so the user knows to finish the check
					// in a browser before retrying.
					String msg = "Google 要求使用圖形認證，請使用瀏覽器進行圖形認證後再進行登入系統。";
					throw new DSAServerException(
							DSStatus.CredentialInvalid(msg), ex);
				}
				catch (Exception ex)
				{
					String msg = "此帳號在 Google 認證失敗(" + userName + ")。";
					throw new DSAServerException(
							DSStatus.CredentialInvalid(msg), ex);
				}
			}
			else
			{
				try
				{
					// The stored password must equal, as an exact string, the hash that
					// HashProviderFactory computes from the plain password.
					if (user.getPassword().equals(
							HashProviderFactory.createInstance().compute(
									password)) == false)
					{
						throw new DSAServerException(DSStatus
								.CredentialInvalid());
					}
				}
				catch (DSAServerException ex)
				{
					// Rethrown as is, so a mismatch keeps its own status instead of the
					// comparison-error message below.
					throw ex;
				}
				catch (Exception ex)
				{
					throw new DSAServerException(DSStatus
							.CredentialInvalid("比較密碼時發生錯誤。"), ex);
				}
			}

			// 進行 Token 封裝與處理
			UserInfo info = new UserInfo(this._contract);
			// The name comes from the stored record, not from the token text.
			info.setUserName(user.getUserName());
			info.setAuthenticLevel("Normal");
			info.addRoles(user.getRoles());
			info.setProperties(user.getProperties());
			// Set after the stored properties are copied, so it replaces any IPAddress property of
			// the same name.
			info.setProperty("IPAddress", location);
			return info;
		}
		else
		{
			return null;
		}
	}
}
