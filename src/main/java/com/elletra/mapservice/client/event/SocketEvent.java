/*
 * Holds one socket message: an integer kind, meant to match one of the five constants from zero to
 * four, and text that can be replaced later.
 */
package com.elletra.mapservice.client.event;

public class SocketEvent {
    public final static int ERROR                = 0;
    public final static int STATUS        = 1;
    public final static int RESPONSE        = 2;
    public final static int COMPLETE        = 3;
     public final static int EXCEPTION         = 4;
    private int messageType;
    private String message;

    
    /**
     * Stores both values as given; the kind is not checked against the constants.
     */
    public SocketEvent(int mtype, String m) {
        messageType = mtype;
        message = m;
    }

    public int getMessageType() {
    	return messageType;
	}

    public void setMessage(String s) {
    	message = s;
	}
    
    public String getMessage() {
    	return message;
	}

}
