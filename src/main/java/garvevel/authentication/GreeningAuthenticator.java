/*
 * Authenticates users from a database configured by UserInfoStorage, checking the password in one
 * of three ways chosen by the user's LoginType: a remote Greening server, Google sign-in, or a
 * hash compared with the stored password. For Greening, queryDomainName first resolves the server
 * through a name service. A DS.Base.Connect request with a Basic token from generateSecurityToken
 * is then posted there and its status code checked. init must run before authenticate. Unknown
 * users yield null, failed checks raise DSAServerException with CredentialInvalid, and success
 * returns a UserInfo built from the stored record.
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
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * 自製 Greening 認證元件。依使用者的 LoginType 使用 Greening、Google 或本機資料庫
 * 進行認證。
 */
public class GreeningAuthenticator implements IAuthenticator
{
	private UserInfoProvider _provider;
	private IContract _contract;
	/**
	 * Domain name of the Greening server; init does not change it, and it is resolved again on
	 * every Greening login.
	 */
	private String _greeningDomainName = "greening@production";

	/**
	 * 加入 Greening 認證的驗證方式，使用者資料由 UserInfoStorage 設定的資料庫提供。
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
		IUserData user = this._provider.queryUserData(securityToken);

		if (user.exists())
		{
			String loginType = user.getProperties().getProperty("LoginType");
			// Matching ignores case; any LoginType other than Greening or Google falls through to
			// the local password check.
			if (loginType.toUpperCase().equalsIgnoreCase("Greening"))
			{
				try
				{
					System.out.println(userName + " -> Greening Server："
							+ this._greeningDomainName);
					DSRequest request = new DSRequest();
					// Each Greening login costs an extra round trip to the name service before the
					// real request.
					URL ap = queryDomainName(this._greeningDomainName);
					HttpURLConnection httpConnection = (HttpURLConnection) ap
							.openConnection();
					httpConnection.setRequestMethod("POST");
					httpConnection.setDoOutput(true);

					// The remote server receives the user's plain password inside a Basic token
					// and performs the check itself.
					request.setTargetService("DS.Base.Connect");
					request.setSecurityToken(generateSecurityToken(userName,
							password));

					OutputStreamWriter outStream = new OutputStreamWriter(
							httpConnection.getOutputStream(), "UTF-8");

					outStream.write(request.getXML());
					outStream.flush();
					// The request must be fully written and the stream closed before
					// getInputStream reads the reply.
					outStream.close();

					DSResponse response = new DSResponse(httpConnection
							.getInputStream());

					XmlHelper rspcontent = new XmlHelper(response.getHeader());
					// Status code 0 is the only success; any other code rejects the user, with the
					// server's response header text as the status detail.
					if (rspcontent.getElementText("Status/Code").equals("0") == false)
					{
						String msg = "此帳號在 Greening 認證失敗(" + userName + ")。";
						throw new DSAServerException(DSStatus
								.CredentialInvalid(rspcontent.toString(true)),
								msg);
					}
				}
				catch (DSAServerException ex)
				{
					// Rethrown unchanged, so the Greening rejection and name-service errors keep
					// their own messages instead of the generic one below.
					throw ex;
				}
				catch (Exception ex)
				{
					String msg = "驗證帳號過程發生未預期錯誤(" + userName + ")。";
					throw new DSAServerException(
							DSStatus.CredentialInvalid(msg), ex);
				}
			}
			else if (loginType.toUpperCase().equalsIgnoreCase("Google"))
			{
				try
				{
					System.out.println(userName + " -> Google");
					GoogleService gmail = new GoogleService("mail",
							"DSA Application Instance ");
					// Returning normally means Google accepted the credentials; failures arrive as
					// the exceptions caught below.
					gmail.setUserCredentials(userName, password);
					// Auth OK
				}
				catch (GoogleService.CaptchaRequiredException ex)
				{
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
					// The stored password must equal, as an exact string, the value
					// Converter.toSHA1String returns for the plain password.
					if (user.getPassword().equals(
							Converter.toSHA1String(password)) == false)
					{
						throw new DSAServerException(DSStatus
								.CredentialInvalid());
					}
				}
				catch (DSAServerException ex)
				{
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

	/**
	 * Builds a SecurityToken element with Type="Basic" and UserName and Password children; the "."
	 * path addresses the root element itself.
	 */
	public static Element generateSecurityToken(String userName, String password)
	{
		XmlHelper securityToken = new XmlHelper("SecurityToken");
		securityToken.setAttribute(".", "Type", "Basic");
		securityToken.addElement(".", "UserName", userName);
		securityToken.addElement(".", "Password", password);
		return securityToken.getBaseXml();
	}

	/**
	 * 根據 DomainName 取得真實伺服器位址。
	 */
	public static URL queryDomainName(String name)
	{
		try
		{
			// The name-service call sends an Envelope with an anonymous Basic token and an empty
			// password.
			XmlHelper request = new XmlHelper("Envelope");
			request.addElement("Header");
			request.addElement("Header", "TargetService",
					"DS.NameService.GetDoorwayURL");
			request.addElement("Header", "SecurityToken");
			request.setAttribute("Header/SecurityToken", "Type", "Basic");
			request.addElement("Header/SecurityToken", "UserName", "anonymous");
			request.addElement("Header/SecurityToken", "Password", "");

			request.addElement("Body");
			request.addElement("Body", "DomainName", name);

			URL dsns = new URL("https://nameservice.example/dsns/dsns");
			HttpURLConnection httpConnection = (HttpURLConnection) dsns
					.openConnection();
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);

			OutputStreamWriter outStream = new OutputStreamWriter(
					httpConnection.getOutputStream(), "UTF-8");

			outStream.write(request.toString(true));
			outStream.flush();
			outStream.close();

			XmlHelper response = new XmlHelper(httpConnection.getInputStream());
			// The DoorwayURL text is trimmed so surrounding whitespace does not end up in the
			// parsed URL.
			return new URL(response.getElementText("Body/DoorwayURL").trim());
		}
		catch (Exception e)
		{
			// Any failure here, such as a network error, a missing DoorwayURL or a malformed
			// address, surfaces as a CredentialInvalid error.
			throw new DSAServerException(DSStatus
					.CredentialInvalid("解析 Domain Name 錯誤。"), e);
		}
	}
}
