package com.elletra.mapservice.client.tools;

/**
 * An error in parsing or transforming an Xml document in XmlLite and XmlPrinter.
 */
public class LiteException extends Exception
{
	public LiteException(String theMessage) {
		super(theMessage);
	}

	/**
	 * Keeps the parse or transform failure as the cause.
	 */
	public LiteException(String theMessage, Exception e) {
		super(theMessage, e);
	}
}
