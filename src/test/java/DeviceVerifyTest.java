/*
 * Runs DeviceVerify directly on a hand-made user and token, then checks both its decision and what
 * it writes to _license_log. verify() builds the user from the account name, the administrator
 * flag and the client address. It expects the same user object back on success and lets a refusal
 * surface as DSAServerException. logged() lists the log as account:success pairs in time order.
 * Schema and sample data are rebuilt before each test, so registrations and log rows never carry
 * over.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ischool.desktop.DeviceVerify;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.XmlHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeviceVerifyTest
{
	@BeforeEach
	void reset() throws Exception
	{
		Fixture.reset();
	}

	static IUserInfo verify(String account, String administrator, String clientIp, String token)
	{
		UserInfo user = new UserInfo(Fixture.contract);
		user.setUserName(account);
		user.setProperty("IsSchoolAdministrator", administrator);
		user.setProperty("IPAddress", clientIp);
		IUserInfo verified = new DeviceVerify().process(Fixture.contract, user, null, XmlHelper.parseXml(token));
		// DeviceVerify must return the very user it was given, not a new one.
		assertSame(user, verified);
		return verified;
	}

	static String device(String name, String key)
	{
		// The encrypted key is "e" followed by the key, which is what firstLoginRegistersTheKey
		// reads back from _license_device.
		return "<SecurityToken Type='Basic'><DeviceName>" + name + "</DeviceName><DeviceKey>" + key
				+ "</DeviceKey><EncryptedDeviceKey>e" + key + "</EncryptedDeviceKey></SecurityToken>";
	}

	static String logged() throws Exception
	{
		// Ordering by timestamp turns a success followed by a refusal into, for example,
		// "admin:true admin:false"; with no rows the aggregate gives null.
		return Fixture.query("select string_agg(account_name || ':' || success, ' ' order by timestamp) from _license_log");
	}

	@Test
	void applicationsAndAdministratorsPassUnchecked() throws Exception
	{
		// An Application token, and a user whose administrator flag is "1", pass without any
		// device data, yet both are still logged as successes.
		verify("Timetable", "null", "10.0.0.1", "<SecurityToken Type='Application'/>");
		verify("admin", "1", "10.0.0.1", "<SecurityToken Type='Basic'/>");
		assertEquals("Timetable:true admin:true", logged());
		assertTrue(Fixture.query("select memo from _license_log where account_name = 'admin'")
				.contains("<IsAdministrator>true</IsAdministrator>"));
	}

	@Test
	void deviceDataAndLicenceAreRequired() throws Exception
	{
		// A token with no device data, and one naming a device the sample data does not license,
		// are both refused, and each refusal is logged with success false.
		assertThrows(DSAServerException.class, () -> verify("lin", "0", "10.0.0.1", "<SecurityToken Type='Basic'/>"));
		assertThrows(DSAServerException.class, () -> verify("lin", "0", "10.0.0.1", device("PC-99", "k1")));
		assertEquals("lin:false lin:false", logged());
	}

	@Test
	void firstLoginRegistersTheKey() throws Exception
	{
		verify("lin", "0", "10.0.0.1", device("pc-01", "k1"));
		// The first login from a licensed device stores the token's encrypted key against its
		// device key.
		assertEquals("ek1", Fixture.query("select encrypted_device_key from _license_device where device_key = 'k1'"));
		// The key was registered under the lowercase device name and is accepted under the
		// uppercase one, so device names are expected to match regardless of case.
		verify("lin", "0", "10.0.0.1", device("PC-01", "k1"));
		// Once a key is registered for the device, a different key is refused.
		assertThrows(DSAServerException.class, () -> verify("lin", "0", "10.0.0.1", device("PC-01", "k2")));
		assertEquals("lin:true lin:true lin:false", logged());
		// The oldest log row, from the first login, carries IsFirstLogin in its memo.
		assertTrue(Fixture.query("select memo from _license_log order by timestamp limit 1")
				.contains("<IsFirstLogin>true</IsFirstLogin>"));
	}

	@Test
	void restrictions() throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		String today = format.format(new Date());
		// 86400000 ms is one day, so this date makes the ValidTo check fail later in the test.
		String yesterday = format.format(new Date(System.currentTimeMillis() - 86400000L));
		// The restriction allows either a /16 range or one exact address, and two account names;
		// %s is filled with the ValidTo date.
		String restrict = "<Restrict><IP><Mask>10.1.0.0/16</Mask><Mask>192.168.5.7</Mask></IP>"
				+ "<Account><Name>lin</Name><Name>chen</Name></Account><ValidTo>%s</ValidTo></Restrict>";
		Fixture.query("update _license_device set restict = ?", String.format(restrict, today));

		verify("lin", "0", "10.1.2.3", device("PC-01", "k1"));
		// The account name is expected to match the listed name regardless of case. The exact
		// address matches, while the address one past it is refused below.
		verify("CHEN", "0", "192.168.5.7", device("PC-01", "k1"));
		assertThrows(DSAServerException.class, () -> verify("lin", "0", "10.2.0.1", device("PC-01", "k1")));
		assertThrows(DSAServerException.class, () -> verify("lin", "0", "192.168.5.8", device("PC-01", "k1")));
		// An account that is not listed is refused even from an allowed address.
		assertThrows(DSAServerException.class, () -> verify("wang", "0", "10.1.2.3", device("PC-01", "k1")));
		Fixture.query("update _license_device set restict = ?", String.format(restrict, yesterday));
		// A ValidTo of yesterday refuses a login that the same restriction with today's date
		// admitted.
		assertThrows(DSAServerException.class, () -> verify("lin", "0", "10.1.2.3", device("PC-01", "k1")));
		// Each call, admitted or refused, adds exactly one log row, in call order.
		assertEquals("lin:true CHEN:true lin:false lin:false wang:false lin:false", logged());
	}
}
