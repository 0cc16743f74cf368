/*
 * Writes socket messages to the logger: errors, exceptions and status messages get a label prefix,
 * responses are logged bare, and completion logs only the word COMPLETE.
 */
package com.elletra.mapservice.client.event;

import com.elletra.mapservice.common.Logger;

public class SocketEventListener {
	
	public SocketEventListener() {
		
	}
	
	public void fireErrorMessage(SocketEvent event) {
		Logger.log("ERROR:"+event.getMessage());
	}

	public void fireExceptionMessage(SocketEvent event) {
		Logger.log("EXCEPTION:"+event.getMessage());
	}

	public void fireStatusMessage(SocketEvent event) {
		Logger.log("STATUS:"+event.getMessage());
	}

	public void fireResponseMessage(SocketEvent event) {
		Logger.log(event.getMessage());
	}

	/**
	 * The event's message text is not logged here.
	 */
	public void fireComplete(SocketEvent event) {
		Logger.log("COMPLETE");
	}
}
