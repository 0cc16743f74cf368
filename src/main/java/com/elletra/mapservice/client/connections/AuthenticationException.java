/*
 * A ClientException subtype for rejected credentials or an unreachable host; the two-argument form
 * also keeps the underlying exception in the inherited exception field.
 */
package com.elletra.mapservice.client.connections;

import com.elletra.mapservice.client.tools.ClientException;

public class AuthenticationException extends ClientException
{

	public AuthenticationException(String theMessage) {
		super(theMessage);
	}
	
	public AuthenticationException(String theMessage, Exception e) {
		super(theMessage);
		exception = e;
	}
}
