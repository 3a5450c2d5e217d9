import static org.junit.jupiter.api.Assertions.assertEquals;

import ischool.dsa.utility.XmlHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// GoogleAuthenticator (token type Google) and GreeningAuthenticator (Basic) on the sample users,
// with the stand-in servers; DeviceVerify runs after each login.
class BasicLoginTest
{
	@BeforeAll
	static void start() throws Exception
	{
		Fixture.reset();
		StandIns.start();
	}

	static String login(String type, String userName, String password)
	{
		XmlHelper response = Fixture.request(Fixture.token(type, userName, password), "", "127.0.0.1");
		String code = response.getElementText("Header/Status/Code");
		// The host joins the messages of an exception and its causes with newlines. A refusal with
		// a cause therefore shows both texts, as in the failed Google login.
		return code.equals("0") ? response.getElementText("Header/UserName") : code + " " + response.getElementText("Header/Status/Message");
	}

	@Test
	void google()
	{
		assertEquals("wang@gmail.com", login("Google", "wang@gmail.com", "google-pass"));
		assertEquals("511 此帳號在 Google 認證失敗(wang@gmail.com)。\nInvalid credentials", login("Google", "wang@gmail.com", "x"));
		assertEquals("lin", login("Google", "lin", "lin-pass"));
		// A wrong password for an account stored locally gives the generic "Credential invalid."
		// message, which is the same one an unknown account gets.
		assertEquals("511 Credential invalid.", login("Google", "lin", "x"));
		assertEquals("511 Credential invalid.", login("Google", "nobody", "x"));
	}

	@Test
	void greening()
	{
		assertEquals("chen", login("Basic", "chen", "greening-pass"));
		assertEquals("511 此帳號在 Greening 認證失敗(chen)。", login("Basic", "chen", "x"));
		// A Basic token is also expected to admit the account from the Google test when it carries
		// that account's Google password.
		assertEquals("wang@gmail.com", login("Basic", "wang@gmail.com", "google-pass"));
		assertEquals("lin", login("Basic", "lin", "lin-pass"));
		assertEquals("511 Credential invalid.", login("Basic", "lin", "x"));
	}
}
