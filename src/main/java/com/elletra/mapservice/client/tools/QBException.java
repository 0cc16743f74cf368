package com.elletra.mapservice.client.tools;

/**
 * An error answered by QuickBooks.
 */
public class QBException extends ClientException
{
	/**
	 * There is no form that takes a cause; only the message is carried.
	 */
	public QBException(String theMessage) {
		super(theMessage);
	}
}
