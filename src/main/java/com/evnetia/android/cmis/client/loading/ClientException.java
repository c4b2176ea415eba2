package com.evnetia.android.cmis.client.loading;

/**
 * An exception for the use within the cmis client.
 */
public class ClientException extends Exception
{
	/**
	 * Create a client exception with the given string as message.
	 */
	public ClientException(final String message)
	{
		// Only a message is kept; no cause is attached.
		super(message);
	}
}
