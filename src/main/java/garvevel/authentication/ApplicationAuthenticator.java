/*
 * Authenticates a client application by an XML key whose signature must match a hash of the key
 * plus a secure code read from the database. init must run first: it stores the contract, the SQL
 * text that yields the secure code, and the role granted on success. authenticate loads the secure
 * code and recomputes the signature, then checks the client IP against the key's LocationLimit
 * entries and finally the expiry date. On success it returns a UserInfo named after the key; every
 * failure leaves authenticate as a DSAServerException with CredentialInvalid status.
 */
package garvevel.authentication;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.IAuthenticator;
import ischool.dsa.security.hash.HashProviderFactory;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * 以應用程式金鑰進行認證的驗證器。
 */
public class ApplicationAuthenticator implements IAuthenticator
{
	/**
	 * Used both to open the database connection for the secure code and to build the returned
	 * UserInfo.
	 */
	private IContract contract;
	/**
	 * Configured SQL text; its first result row must have a SecureCode column.
	 */
	private String secureCodeQuery;
	/**
	 * The single role added to every application that passes authentication.
	 */
	private String app_role;

	/**
	 * 初始化應用程式。
	 */
	@Override
	public void init(IContract contract, Element config)
	{
		// A failure while reading either element is reported as an invalid config file, so a bad
		// config stops init rather than surfacing later.
		try
		{
			this.contract = contract;
			this.secureCodeQuery = XmlUtil.getElementText(config,
					"SecureCodeQuery").trim();
			this.app_role = XmlUtil.getElementText(config, "ApplicationRole")
					.trim();
		}
		catch (Exception ex)
		{
			throw new DSAServerException(
					DSStatus.InvalidConfigFile(ex.getMessage()), ex);
		}
	}

	/**
	 * 應用程式的認證方式。
	 */
	@Override
	public IUserInfo authenticate(Element securityToken, String location)
	{
		try
		{
			String secureCode = this.getSecureCode();

			// The key must be the token's very first child node; anything else fails the cast and
			// ends in the generic failure below.
			Element appKey = (Element) securityToken.getChildNodes().item(0);
			String signature = appKey.getAttribute("Signature");
			// The signature cannot cover itself, so it is removed before serializing; this changes
			// the caller's token element, which keeps no Signature afterwards.
			appKey.removeAttribute("Signature");
			String content = XmlHelper.convertToString(appKey);
			// The expected signature is the hash of the serialized key followed directly by the
			// secure code; both sides must produce byte-identical XML text for the strings to
			// match.
			String currentSign = HashProviderFactory.createInstance().compute(
					content + secureCode);

			if (signature.equals(currentSign) == false)
				throw new DSAServerException(
						DSStatus.CredentialInvalid("應用程式金鑰錯誤。"));

			XmlHelper hlpkey = new XmlHelper(appKey);
			// ExpireDate must use the yyyy/MM/dd form, or parsing throws and the key is rejected.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");

			Date now = new Date();
			Date expire = df.parse(hlpkey.getElementText("ExpireDate"));
			String appName = hlpkey.getElementText("Name");

			// 避免使用時間比較，因此只取日期格式。
			String strNow = df.format(now);
			// Formatting and reparsing drops the time, so now becomes midnight of today; an expire
			// date of today is also midnight, after() is false, and the key stays valid through
			// its whole last day.
			now = df.parse(strNow);

			// location must be a dotted IPv4 address; parseIP throws for any other form.
			long clientIp = parseIP(location);
			// The IP range is checked before expiry, so a key that is both out of range and
			// expired fails with the IP error as the cause.
			this.validIPScope(location, hlpkey, clientIp);

			if (now.after(expire))
			{
				String msg = String.format("應用程式金鑰過期(過期日：%s)。", expire
						.toString());
				throw new DSAServerException(DSStatus.CredentialInvalid(msg));
			}
			return this.createUserInfo(appName, location, securityToken);
		}
		catch (Exception ex)
		{
			// Every exception, including the DSAServerExceptions thrown above, is rewrapped here,
			// so callers always see this generic message with the specific error kept as the
			// cause.
			String msg = "應用程式授權失敗。";
			throw new DSAServerException(DSStatus.CredentialInvalid(msg), ex);
		}
	}

	/**
	 * Accepts the client when any LocationLimit/IP entry matches, stopping at the first match; a
	 * key with no entries rejects every client. ipString gathers the addresses tried so the error
	 * lists them.
	 */
	private void validIPScope(String location, XmlHelper hlpkey, long clientIp)
	{
		boolean allow = false;
		StringBuilder ipString = new StringBuilder();
		for (Element each : hlpkey.getElements("LocationLimit/IP"))
		{
			ipString.append(each.getAttribute("Address") + "\n");

			IPLimitEntry iplimit = new IPLimitEntry(each
					.getAttribute("Address"));

			if (iplimit.Accept(clientIp))
			{
				allow = true;
				break;
			}
		}
		if (allow == false)
		{
			String msg = String.format(
					"應用程式必需在限制範圍內才能啟用(您的IP：%s)。\nIP限制：\n%s", location,
					ipString.toString());
			throw new DSAServerException(DSStatus.CredentialInvalid(msg));
		}
	}

	private UserInfo createUserInfo(String appName, String location,
			Element securityToken)
	{
		UserInfo info = new UserInfo(this.contract);
		info.setUserName(appName);
		info.addRole(this.app_role);
		// Applications always get the Normal level and the single configured role, whatever the
		// key contains.
		info.setAuthenticLevel("Normal");
		info.setProperty("IPAddress", location);
		return info;
	}

	private String getSecureCode()
	{
		// The connection is closed in the finally block on every path, including the empty-result
		// and SQL-error cases.
		Connection conn = this.contract.newDefaultConnection();

		try
		{
			Statement cmd = conn.createStatement();
			ResultSet result = cmd.executeQuery(this.secureCodeQuery);
			// Only the first row is read; an empty result means no secure code is installed.
			if (result.next() == false)
			{
				String msg = "取讀應用程式安裝代碼失敗。";
				throw new DSAServerException(
						DSStatus.ApplicationUnavailable(msg));
			}
			String secureCode = result.getString("SecureCode");
			result.close();
			cmd.close();
			return secureCode;
		}
		catch (SQLException ex)
		{
			throw new DSAServerException(DSStatus
					.ApplicationUnavailable("取讀應用程式代碼失敗, 發生資料庫讀取錯誤."),
					ex);
		}
		finally
		{
			ConnectionUtil.closeConnection(conn);
		}
	}

	public static long parseIP(String ip) throws DSAServerException
	{
		String[] subips = ip.split("\\.");
		if (subips.length != 4)
		{
			throw new DSAServerException(DSStatus.CredentialInvalid("IP 格式不支援。"));
		}

		long rawip = 0;
		long offset = 32;

		for (String each : subips)
		{
			offset -= 8;
			rawip |= (Long.parseLong(each) << (int) offset);
		}
		return rawip;
	}

	// IP 限制項目，格式為「IP」或「IP/遮罩位元數」。
	private class IPLimitEntry
	{
		/**
		 * The entry's address already masked, compared against each masked client address.
		 */
		private long _mask_result;
		private long _submask;

		/**
		 * One part is an exact address; two parts are an address and a prefix length; anything
		 * else is rejected as a bad format.
		 */
		public IPLimitEntry(String iplimitString)
		{
			String[] iplimit = iplimitString.split("/");

			if (iplimit.length == 1)
			{
				// Keeps all bits a parsed address can use, so only an exact address match is
				// accepted.
				this._submask = 0x7FFFFFFFFFFFFFFFL;
				System.out.println(iplimit[0]);
			}
			else if (iplimit.length == 2)
			{
				this._submask = 0x7FFFFFFFFFFFFFFFL << (int) (32L - Long
						.parseLong(iplimit[1]));
				System.out.println("Sub mask:" + this._submask);
				System.out.println(iplimit[0]);
				System.out.println(iplimit[1]);
			}
			else
			{
				throw new DSAServerException(
						DSStatus.CredentialInvalid("IP 限制格式不正確。"));
			}

			this._mask_result = parseIP(iplimit[0]) & this._submask;
			System.out.println("Mask Result:" + this._mask_result);
		}

		public boolean Accept(long ip)
		{
			// Masks the client the same way as the entry's own address, so only the network bits
			// take part in the comparison.
			long client = ip & this._submask;
			System.out.println("Client IP:" + ip);
			System.out.println("Client Result:" + client);
			if (client == this._mask_result)
				return true;
			return false;
		}
	}

	/**
	 * Runs the same date-only truncation and strict after() comparison against a fixed expiry
	 * date, printing which side of it today falls on.
	 */
	public static void main(String[] args) throws Exception
	{
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		
		Date now = new Date();
		Date expire = df.parse("2010/8/3");

		// 避免使用時間比較，因此只取日期格式。
		String strNow = df.format(now);
		now = df.parse(strNow);

		if (now.after(expire))
			System.out.println("Expire");
		else
			System.out.println("Unexpire");
	}
}
