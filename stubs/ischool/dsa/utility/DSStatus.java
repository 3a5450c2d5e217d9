// Stand-in for the host server's API: a status code with its message.
package ischool.dsa.utility;

/**
 * Factories pair a fixed code string with the given message; no-argument CredentialInvalid
 * supplies a default.
 */
public class DSStatus
{
	private final String code;
	private final String message;

	private DSStatus(String code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public String getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}

	public static DSStatus CredentialInvalid()
	{
		return CredentialInvalid("Credential invalid.");
	}

	public static DSStatus CredentialInvalid(String message)
	{
		return new DSStatus("511", message);
	}

	public static DSStatus InvalidConfigFile(String message)
	{
		return new DSStatus("512", message);
	}

	public static DSStatus ApplicationUnavailable(String message)
	{
		return new DSStatus("513", message);
	}

	public static DSStatus ConnectionError(String message)
	{
		return new DSStatus("514", message);
	}

	public static DSStatus ServerUnavailable(String message)
	{
		return new DSStatus("515", message);
	}

	public static DSStatus UnhandledException(String message)
	{
		return new DSStatus("500", message);
	}
}
