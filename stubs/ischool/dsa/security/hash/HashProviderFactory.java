// Stand-in for the host server's API: the installation's hash provider, here always SHA-1.
package ischool.dsa.security.hash;

import ischool.dsa.utility.Converter;

public class HashProviderFactory
{
	public interface IHashProvider
	{
		String compute(String text);
	}

	public static IHashProvider createInstance() throws ClassNotFoundException
	{
		return Converter::toSHA1String;
	}
}
