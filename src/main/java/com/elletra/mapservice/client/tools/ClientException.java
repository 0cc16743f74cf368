package com.elletra.mapservice.client.tools;

/**
 * The checked exception of the client: its message travels to the desktop
 * as it is, and the exception that caused it, if any, is kept.
 */
public class ClientException extends Exception
{
	/**
	 * Set only by the two-argument constructor, so it is null when the exception was built from a
	 * message alone.
	 */
	protected Exception exception;

	public ClientException(String theMessage) {
		super(theMessage);
	}

	public ClientException(String theMessage, Exception e) {
		super(theMessage, e);
		exception = e;
	}
}
