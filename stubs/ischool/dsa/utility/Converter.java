// Stand-in for the host server's API: the hash that stored passwords and key signatures use.
package ischool.dsa.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Converter
{
	// SHA-1 of the text's UTF-8 bytes, in lower-case hex.
	public static String toSHA1String(String text)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(hash);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
