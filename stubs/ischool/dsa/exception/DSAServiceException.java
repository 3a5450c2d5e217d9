// Stand-in for the host server's API: a failure of a service or converter, with its code.
package ischool.dsa.exception;

public class DSAServiceException extends RuntimeException
{
	private final String code;

	public DSAServiceException(Object source, String code, String message)
	{
		this(source.getClass().getName(), code, message, null);
	}

	public DSAServiceException(String source, String code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
