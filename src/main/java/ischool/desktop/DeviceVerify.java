/*
 * Checks at sign-in that a desktop client uses a licensed device, and logs each attempt once a
 * connection exists. Application tokens and administrators pass at once; anyone else must send a
 * device name and keys matching an enabled row. A row with no stored key is filled from the token
 * on first login; otherwise the plain keys must match. verifyDeviceLicense then applies the row's
 * IP, account and expiry rules. The LicenseLog built along the way is written by InsertLog in
 * process's finally block.
 */
package ischool.desktop;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.processor.IUserInfoProcessor;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class DeviceVerify implements IUserInfoProcessor {
	
	/**
	 * Name matches ignore case and disabled rows are never found, so a disabled device reads as
	 * unlicensed.
	 */
	private static String sql_query_device_lic=
			"select * from _license_device where lower(name)=lower(?) and enabled='1'";	
	
	/**
	 * Registers the client's keys on the row found by case-insensitive name.
	 */
	private static String sql_set_device_lic=
			"update _license_device set device_key=?,encrypted_device_key=?,reg_timestamp=now() where lower(name)=lower(?)";
	
	private static String sql_query_timestmp=
			"select now() as timestamp";

	private static String sql_insert_log=
			 "insert into _license_log(account_name,device_name,timestamp,success,memo)" +
			 " values(?,?,now(),?,?)";
	
	
	
	
	
	@Override
	public IUserInfo process(IContract contract, IUserInfo userInfo,
			Element config, Element securityToken) {
		Connection connection = contract.newDefaultConnection();		
		
		LicenseLog log = new LicenseLog();
		
		// Thrown before the try, so no log row is written for this case.
		if(connection == null)
			throw new DSAServerException(DSStatus.ConnectionError("取得 DefaultConnection 錯誤(是 Null @@'')。"));
		
		// Below, concatenating with "" turns a missing property into the text "null", which never
		// equals "1" and is logged as the IP.
		try {
			// 使用者的帳號。
			String account = userInfo.getUserName();
			// 若 UserInfo 中的 IsSchoolAdministrator 為 1 就是系統管理員。
			String sysadmin = "" + userInfo.getProperties().get("IsSchoolAdministrator");	
			// 客戶端的 IP 位址。 可能為 null。
		    String clientip = "" + userInfo.getProperties().get("IPAddress");

			// 客戶端傳過來的 SecurityToken element
			Element token = securityToken;
			// Token type，為 "Application" 時不驗證。
			String tokentype = token.getAttribute("Type");
			// Missing elements come back null and are checked later; a token with no Type
			// attribute gives an empty type.
			Element xmldn = XmlUtil.selectElement(token,"DeviceName");
			Element xmldk = XmlUtil.selectElement(token,"DeviceKey");
			Element xmledk = XmlUtil.selectElement(token,"EncryptedDeviceKey");
			Element xmlenvir = XmlUtil.selectElement(token,"Environment");

			String deviceName = "";
			String environment = "";
			
			if(xmldn!=null)
			{
				deviceName = xmldn.getTextContent();
			}			
			if(xmlenvir!=null)
			{
				environment = XmlHelper.convertToString(xmlenvir);	
			}
			
			log.setAccountName(account);
			log.setDeviceName(deviceName);
			log.setClientEnvironment(environment);
			log.setClientIP(clientip);
			log.setIsAdministrator(false);
			log.setIsApplicationLogin(false);
			// Success starts false and is set only by the two bypasses or a completed
			// verifyDeviceLicense, so every exception is logged as a failure.
			log.setSuccess(false);
			//若為 Application 則不驗證。
			if(tokentype.equalsIgnoreCase("Application")) {
				log.setIsApplicationLogin(true);
				log.setSuccess(true);
				return userInfo;
			} else if(sysadmin.equalsIgnoreCase("1")) {
				// 如果是系統管理員也不作驗證。
				log.setIsAdministrator(true);
				log.setSuccess(true);
				return userInfo;
			} else
				log.setIsAdministrator(false);
			
			// From here the token must carry DeviceName, DeviceKey and EncryptedDeviceKey.
			try {	
				//需要驗證的非系統管理員操作。必須要提供硬體裝置資料。否則不予連線。
				if(xmldn==null ||
				   xmldk==null ||				   
				   xmledk==null) {					
					throw new DSAServerException(DSStatus.CredentialInvalid("您並非系統管理員，必須提供硬體裝置驗證資訊。"));
				}
				
				Date now = queryDBServerTimestamp(connection);
				String deviceKey = xmldk.getTextContent();
				String deviceEKey = xmledk.getTextContent();				
				ResultSet result =  queryDeviceLicense(deviceName,connection);

				// 授權 table 中無此 device
				if(!result.next()) {
					String msg = String.format("本電腦「%s」未被授權使用 ischool desktop，請連絡系統管理員。",deviceName);
					throw new DSAServerException(DSStatus.CredentialInvalid(msg));
				}
				
				//新裝置應該寫入一筆空的授權。
				//所以當登入硬體金鑰看到是 Null 的時候，就可以認定這是第一次登入。
				String correctDeviceKey=result.getString("device_key");
				
				// A null stored key marks a never-used device: the client's keys are saved and the
				// row is re-read so verification sees the stored values.
				if(correctDeviceKey==null) // 是否為一個新的 Device？如果是就寫入 db，並且重新查詢一次。也算是動態授權的功能。
				{
					log.setIsFirstLogin(true);
					setDeviceLicense(deviceName,deviceKey,deviceEKey,connection);
					
					//再重新查一次。
					result =  queryDeviceLicense(deviceName,connection);	
					
					if(result.next()) //這個應該是一定會有才對。
						verifyDeviceLicense(result, deviceName, clientip, account,now,log);
					else
						throw new DSAServerException(DSStatus.CredentialInvalid("電腦授權資訊寫入失敗。"));
				}
				else
				{
					// Only the plain key is compared, case-sensitively; the encrypted key is only
					// stored.
					if(!deviceKey.equals(correctDeviceKey)) //看看硬體是不是對的。只看 key，不看加密的 key。
						throw new DSAServerException(DSStatus.CredentialInvalid("您使用了不正確的裝置金鑰，無法登入 ischool。"));
					else
						verifyDeviceLicense(result, deviceName, clientip, account,now,log);
				}				
			} catch(SQLException ex) {
				throw new RuntimeException(ex);
			} catch(DSAServerException ex) {
				throw ex;
			}

			return userInfo;
		}
		finally
		{		
			// Runs after every return or exception past the null-connection check; an exception
			// from InsertLog replaces the try block's outcome.
			InsertLog(log,connection);
			
			try	{ if(connection!=null){connection.close();} }
			catch(Exception ex){}
		}
	}

	//比較限制規則包括：IP、「包含帳號」與有效期限的比較。
	private void verifyDeviceLicense(ResultSet lic, String deviceName, String clientIP, String account,Date dbnow,LicenseLog log) 
	throws SQLException
	{							
		// A null or empty restriction means no rules apply.
		String restict = lic.getString("restict");
		
		if(restict!=null && !(restict.equals("")))
		{
			//限制條件中的 IP 檢查
			Element xmlrestict = XmlHelper.parseXml(restict);					
			// Without an IP element, or with no Mask under it, addresses are not limited.
			verifyClientIP(clientIP, XmlUtil.selectElement(xmlrestict,"IP"), DeviceVerify.parseIpToLong(clientIP), deviceName);									

			//== 限制條件中的 Account 檢查  == //
			boolean validAccount = false;
			Element accounts = XmlUtil.selectElement(xmlrestict,"Account");
			// At least one Name turns on an allow-list: the account must equal a trimmed Name,
			// ignoring case.
			if(accounts!=null && XmlUtil.selectElements(accounts, "Name").size()>0) //表示由名單下限制。
			{
				for(Element each: XmlUtil.selectElements(accounts,"Name"))
				{
					if(each.getTextContent().trim().equalsIgnoreCase(account)) 
					{
						validAccount = true;
						break;
					}
				}
				
				if(!validAccount)
				{
					String msg = String.format("使用者「%s」在電腦「%s」未被授權登入 ischool。",account,deviceName);
					throw new DSAServerException(DSStatus.CredentialInvalid(msg));
				} 
			}

			//== 限制條件中的 ValidTo 檢查 == // 
			Element validTo = XmlUtil.selectElement(xmlrestict,"ValidTo");
			if(validTo!=null)
			{
				String valid = validTo.getTextContent();
				// ValidTo is parsed as the start of that day in the host time zone; the device is
				// refused once the database time is after it.
				final DateFormat formater = new SimpleDateFormat("yyyy/MM/dd");
				try 
				{
					Date validTime = formater.parse(valid);
					if(dbnow.after(validTime))
					{
						String msg = String.format("電腦「%s」的授權已經過期，到期日：%s。", deviceName,formater.format(validTime));
						throw new DSAServerException(DSStatus.CredentialInvalid(msg));
					}
				}
				catch (ParseException ex) 
				{
					// A malformed ValidTo fails every login on that device.
					throw new RuntimeException(String.format("授權限制條件中的日期格式錯誤：%s" , valid), ex);
				}
			}
		}
		 
		log.setSuccess(true);
	}
	
	//查詢授權清單中是否有這個電腦。
	private ResultSet queryDeviceLicense(String deviceName, Connection connection)
	throws SQLException
	{
		// Callers must call next() before reading the returned rows.
		PreparedStatement cmd = connection.prepareStatement(sql_query_device_lic);
		cmd.setString(1, deviceName);	
		ResultSet result = cmd.executeQuery();
		return result;				
	}
	
	//寫入裝置註冊資訊。
	private void setDeviceLicense(String deviceName,String deviceKey,String deviceKeyEncrypted,Connection connection)
	throws SQLException
	{
		PreparedStatement cmd = connection.prepareStatement(sql_set_device_lic);
		cmd.setString(1, deviceKey);
		cmd.setString(2, deviceKeyEncrypted);
		cmd.setString(3, deviceName);
		
		cmd.executeUpdate();
	}
	
	//寫入 Log。
	public static void InsertLog(LicenseLog log, Connection connection)
	{				
		// A failed log write becomes a connection error, so it fails the login even after
		// verification passed.
		try
		{
			// The memo XML carries the flags and environment that have no column of their own.
			XmlHelper memo = new XmlHelper("Memo");			
			memo.addElement(".", "ClientIP", log.getClientIP());			
			memo.addElement(".", "IsAdministrator", log.getIsAdministrator() + "");
			memo.addElement(".", "IsApplicationLogin", log.getIsApplicationLogin() + "");
			memo.addElement(".", "IsFirstLogin", log.getIsFirstLogin() + "");			
			// Environment holds the token's serialized Environment element, which is re-parsed and
			// appended whole when present.
			if(!log.getClientEnvironment().equals("")) //Client post 過來的資料，應該要是 Xml 才對。
				memo.addElement(".", XmlHelper.parseXml(log.getClientEnvironment()));			
		
			PreparedStatement cmd = connection.prepareStatement(sql_insert_log);
			cmd.setString(1, log.getAccountName());
			cmd.setString(2, log.getDeviceName());
			cmd.setBoolean(3, log.getSuccess());		
			cmd.setString(4, XmlHelper.convertToString(memo.getBaseXml()));		
			cmd.executeUpdate();
		}
		catch(java.sql.SQLException ex)
		{
			//當寫入 Log 錯誤時，也應該讓它產生錯誤。
			throw new DSAServerException(DSStatus.ConnectionError(ex.getMessage()));
		}
	}
	
	/**
	 * Mutable record of one attempt, filled by process and read by InsertLog.
	 */
	public class LicenseLog 
	{
		private String _account_name;
		private String _device_name;
		private boolean _success;	
		private String _client_ip;
		private boolean _is_application_login;
		private boolean _is_administrator;	
		private boolean _is_first_login;
		private String _client_environment;
		
		/**
		 * Empty strings and false by default, so an early failure still logs no null fields.
		 */
		public LicenseLog()
		{
			_account_name="";
			_device_name="";
			_success = false;
			_client_ip = "";
			_is_application_login=false;
			_is_administrator=false;
			_is_first_login=false;
			_client_environment="";
		}
		
		public String getAccountName()
		{
			return _account_name;
		}
		public void setAccountName(String name)
		{
			_account_name=name;
		}
		
		public String getDeviceName()
		{
			return _device_name;
		}
		public void setDeviceName(String name)
		{
			_device_name=name;
		}
		
		public boolean getSuccess()
		{
			return _success;
		}
		public void setSuccess(boolean success)
		{
			_success=success;
		}
		
		public String getClientIP()
		{
			return _client_ip;
		}
		public void setClientIP(String ip)
		{
			_client_ip=ip;
		}

		public boolean getIsAdministrator()
		{
			return _is_administrator;
		}
		public void setIsAdministrator(boolean isAdmin)
		{
			_is_administrator=isAdmin;
		}
		
		public boolean getIsFirstLogin()
		{
			return _is_first_login;
		}
		public void setIsFirstLogin(boolean firstLogin)
		{
			_is_first_login=firstLogin;
		}
		
		public boolean getIsApplicationLogin()
		{
			return _is_application_login;
		}
		public void setIsApplicationLogin(boolean isApp)
		{
			_is_application_login=isApp;
		}
		
		public String getClientEnvironment()
		{
			return _client_environment;
		}
		public void setClientEnvironment(String environment)
		{
			_client_environment=environment;
		}
	}
	
	//驗證 IP。
	private void verifyClientIP(String rawIPString,Element masks,long clientIp,String deviceName) {
		if(masks == null) return;

		boolean allow = false;
		boolean empty=true;
		StringBuilder ipString = new StringBuilder();

		for(Element each : XmlUtil.selectElements(masks,"Mask"))
		{
			empty = false;
			// Every mask tried is listed in the error message; the first accepting mask ends the
			// loop, and no Mask at all leaves the client allowed.
			ipString.append(each.getTextContent()+"\n");

			IPMask mask = new IPMask(each.getTextContent());
			
			if(mask.Accept(clientIp)) {
				allow = true;
				break;
			}
		}
		
		if(empty) return;
		
		if (!allow) {
			String msg = String.format("ischool desktop 必需在限制範圍內才能使用(電腦名稱：%s,您的IP：%s)。\nIP限制：\n%s",deviceName,rawIPString,ipString.toString());
			throw new DSAServerException(DSStatus.CredentialInvalid(msg));
		}
	}
	
	
	/**
	 * Both the configured base and the client address are ANDed with one bit mask and compared.
	 */
	public class IPMask
	{
		private long _mask_result;
		private long _submask;
		public IPMask(String ipMaskString)
		{
			String[] iplimit = ipMaskString.split("/");
			// No prefix gives Long.MAX_VALUE, so only the exact address matches; /n shifts it left
			// by 32-n, so /24 clears the low 8 bits and matches any address sharing the first
			// three octets.
			if(iplimit.length==1)
				_submask=Long.MAX_VALUE; //確認好變數的範圍。
			else if(iplimit.length==2)			
				_submask=Long.MAX_VALUE<<(32-Long.parseLong(iplimit[1]));			
			else 
			{
				String msg = String.format("IP 限制格式不正確(%s)。",ipMaskString);
				throw new DSAServerException(DSStatus.UnhandledException(msg));
			}			
			// The base is masked once so Accept masks only the client.
			_mask_result= DeviceVerify.parseIpToLong(iplimit[0]) & _submask;
		}
		
		public boolean Accept(long ip)
		{
			long client = ip & _submask;
			if(client==_mask_result)
				return true;
			else
				return false;		
		}		
	}
	
	//解析 IP 字串轉換成成數字的形式做比較。
	public static long parseIpToLong(String ip) throws DSAServerException {
		// Anything but four dot-separated parts, such as an IPv6 address or the text "null", is
		// rejected as an invalid credential.
		String subips[] = ip.split("\\.");
		
		if(subips.length!=4) {
			String msg = String.format("IP 格式不支援(%s)。",ip);
			throw new DSAServerException(DSStatus.CredentialInvalid(msg));
		}
		
		long rawip = 0;
		long offset = 32;
		// offset steps 24, 16, 8, 0, giving a<<24 | b<<16 | c<<8 | d; non-numeric parts throw
		// NumberFormatException.
		for(String part : subips) {
			offset -= 8;
			rawip = rawip | (Long.parseLong(part) << (int)offset);
		}
		
		return rawip;
	}
	
		
	/**
	 * 取得資料庫現在時間。
	 */
	public static Date queryDBServerTimestamp(Connection connection)
	throws SQLException 
	{
		// The database clock, not the host's, decides expiry; no row is reported as server
		// unavailable.
		Statement cmd = connection.createStatement();
		ResultSet result = cmd.executeQuery(sql_query_timestmp);
		if(result.next())
		{
			Date now = result.getDate("timestamp");
			return now;
		} else	throw new DSAServerException(DSStatus.ServerUnavailable("讀取資料庫主機時間錯誤。"));
	}
}
