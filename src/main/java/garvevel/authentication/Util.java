/*
 * Reads a classpath resource, found relative to the given class, fully into one String.
 */
package garvevel.authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Util
{
	public static String readStringResource(Class<?> cls, String resourceName)
	{
		// No charset is given, so the platform default decodes the bytes; try-with-resources
		// closes both readers.
		try (InputStreamReader reader = new InputStreamReader(cls
				.getResourceAsStream(resourceName));
				BufferedReader bufferedReader = new BufferedReader(reader))
		{
			StringBuilder buf = new StringBuilder();
			char[] chars = new char[4096];
			int count;
			while ((count = bufferedReader.read(chars)) != -1)
			{
				buf.append(chars, 0, count);
			}
			return buf.toString();
		}
		catch (IOException ex)
		{
			// I/O errors are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
}
