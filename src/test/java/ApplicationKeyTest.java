/*
 * Tests the application-key path end to end. sign() asks the SignLicense service, logged in over
 * Basic as the administrator, to sign an AppKey with a name, an expiry date and a list of allowed
 * addresses. admit() sends that signed key back as an Application security token and reports the
 * status code and user name that the host answers with. The tests expect a current key to be
 * admitted only from a listed address or range, and an expired key or a key edited after signing
 * to be refused with 511. The schema and sample data are rebuilt once, before all tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garvevel.authentication.ApplicationAuthenticator;
import garvevel.authentication.Util;
import ischool.dsa.core.UserInfo;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// SignLicense signs a key as the administrator asks; ApplicationAuthenticator admits it.
class ApplicationKeyTest
{
	/**
	 * Uses the yyyy/MM/dd shape of the keys' ExpireDate, so a key that expires today is expected
	 * to still be admitted.
	 */
	static final String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

	@BeforeAll
	static void reset() throws Exception
	{
		Fixture.reset();
	}

	static String sign(String expireDate, String... addresses)
	{
		StringBuilder key = new StringBuilder("<AppKey><Name>Timetable</Name><ExpireDate>" + expireDate
				+ "</ExpireDate><LocationLimit>");
		// Each address becomes one IP element inside LocationLimit, and a single address and a
		// CIDR range are both accepted.
		for (String address : addresses)
			key.append("<IP Address='" + address + "'/>");
		XmlHelper response = Fixture.request("<TargetService>SignLicense</TargetService>"
				+ Fixture.token("Basic", "admin", "admin-pass"), key + "</LocationLimit></AppKey>", "127.0.0.1");
		// Fails early if signing is refused, since every key the tests use comes from here.
		assertEquals("0", response.getElementText("Header/Status/Code"));
		// Only the AppKey element of the response body is returned, serialized as text, so it can
		// be put into a token or edited as a string.
		return XmlHelper.convertToString(response.getElement("Body/AppKey"));
	}

	static String admit(String key, String clientIp)
	{
		XmlHelper response = Fixture.request("<SecurityToken Type='Application'>" + key + "</SecurityToken>", "", clientIp);
		// On a refusal the host adds no UserName, so this reads null and the result is "511 null",
		// which the tests compare against.
		return response.getElementText("Header/Status/Code") + " " + response.getElementText("Header/UserName");
	}

	@Test
	void signedKeyIsAdmitted()
	{
		String key = sign(today, "10.8.0.0/16");
		assertEquals("0 Timetable", admit(key, "10.8.200.1"));

		ApplicationAuthenticator authenticator = new ApplicationAuthenticator();
		// Called directly with the first Authenticator element of the shared server config, which
		// bypasses the host's matching on the token type.
		authenticator.init(Fixture.contract, XmlUtil.selectElement(Fixture.server, "Authenticator"));
		UserInfo user = (UserInfo) authenticator.authenticate(
				XmlHelper.parseXml("<SecurityToken>" + key + "</SecurityToken>"), "10.8.200.1");
		assertEquals(List.of("Application"), user.getRoles());
		assertEquals("10.8.200.1", user.getProperties().getProperty("IPAddress"));
	}

	@Test
	void changedOrExpiredKeysAreRefused()
	{
		String key = sign("2010/08/03", "127.0.0.1");
		assertEquals("511 null", admit(key, "127.0.0.1"));
		// Putting today's date into the signed text in place of the old one must break the
		// signature, so the edited key is refused just like the expired one.
		assertEquals("511 null", admit(key.replace("2010/08/03", today), "127.0.0.1"));
	}

	@Test
	void ipLimits()
	{
		String key = sign(today, "127.0.0.1", "10.8.0.0/16");
		assertEquals("0 Timetable", admit(key, "127.0.0.1"));
		// The single address admits only itself, so the next address is refused. The /16 range
		// admits a client that shares its first two octets but not one that differs in the second.
		assertEquals("511 null", admit(key, "127.0.0.2"));
		assertEquals("0 Timetable", admit(key, "10.8.0.1"));
		assertEquals("511 null", admit(key, "10.9.0.1"));
	}

	@Test
	void mainAndUtil() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			// System.out is captured around the call, and main with no arguments is expected to
			// print only "Expire".
			ApplicationAuthenticator.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("Expire", printed.toString().trim());
		// Checks that the schema script Fixture.reset runs is packaged as a classpath resource
		// that Util can read.
		assertTrue(Util.readStringResource(Util.class, "/license.sql").startsWith("create table if not exists _license_device"));
	}
}
