// Stand-in for the host server's API: a refusal or failure with its status.
package ischool.dsa.exception;

import ischool.dsa.utility.DSStatus;

public class DSAServerException extends RuntimeException
{
	private final DSStatus status;

	public DSAServerException(DSStatus status)
	{
		this(status, status.getMessage(), null);
	}

	public DSAServerException(DSStatus status, Throwable cause)
	{
		this(status, status.getMessage(), cause);
	}

	public DSAServerException(DSStatus status, String message)
	{
		this(status, message, null);
	}

	private DSAServerException(DSStatus status, String message, Throwable cause)
	{
		super(message, cause);
		this.status = status;
	}

	public DSStatus getStatus()
	{
		return status;
	}
}
