package com.peldarex.sdk;

/*
 * This the Java class that wraps the native methods in the qbjava
 * library
 */
public class RequestProcessor {
	// the following are the constants to indicate the flag values for
	// beginSession
	public static final int SINGLE_USER = 1;

	public static final int MULTI_USER = 2;

	public static final int DONT_CARE = 3;

	private int errCode;

	private String errMessage = null;

	// load the native library
	static {
		System.loadLibrary("qbjava");
	}

	// native implementation of openConnection()
	private native void openConnectionInternal(String appID, String appName);

	// native implementation of beginSession()
	private native String beginSessionInternal(String companyName, int flag);

	// native implementation of processRequest()
	private native String processRequestInternal(String ticket, String request);

	// native implementation of endSession()
	private native void endSessionInternal(String ticket);

	// native implementation of closeConnection()
	private native void closeConnectionInternal();

	// native implementation of getCurrentCompanyFileName()
	private native String getCurrentCompanyFileNameInternal(String ticket);
	
	public static String request =
		// this is one request that can be tried here
		"<?xml version=\"1.0\" ?>"
			+ "<!DOCTYPE QBXML PUBLIC '-//INTUIT//DTD QBXML QBD 1.1//EN' 'http://developer.intuit.com'>"
			+ "<QBXML><QBXMLMsgsRq onError='continueOnError'>"
			+ "<ShipMethodQueryRq requestID='1236'></ShipMethodQueryRq>"
			+ "</QBXMLMsgsRq></QBXML>";

    public RequestProcessor() {
        // reset the error code
        errCode = 0;
        
    }

    // public method that exposes the native method
    public void openConnection(String appID, String appName) 
    {
        openConnectionInternal(appID, appName);        
    }

    // public method that exposes the native method
    public String beginSession(String companyName, int flag)
    {
    	String ticket = null;
        
        ticket = beginSessionInternal(companyName, flag);        
    
    	return(ticket);
    }

    // public method that exposes the native method
    public String processRequest(String ticket, String request)
    {
    	String res = null;
        
        res = processRequestInternal(ticket, request);        
        
    	return(res);
    }

    // public method that exposes the native method
    public void endSession(String ticket)
    {
        endSessionInternal(ticket);        
    }

    // public method that exposes the native method
    public void closeConnection()
    {
        closeConnectionInternal();
    }

    // public method that exposes the native method
    public String getCurrentCompanyFileName(String ticket)
    {
    	return (getCurrentCompanyFileNameInternal(ticket));        
    }

    // public method to be called to get the last error message
    public String getLastErrorMessage()
    {
    	return(errMessage);
    }

    // public method to be called to get the last error code
    public int getLastErrorCode()
    {
    	return(errCode);
    }

public static void main(String[] args) {
	int errCode = 0;
	String errMessage = null;
	// the ticket string as returned by beginSession
	String ticket = null;
	String res = null;
	// an instance of the RequestProcessor class
	RequestProcessor RP = null;

	try {
		// create an instance of the RequestProcessor class
		RP = new RequestProcessor();
		if (RP.getLastErrorCode() != 0) {
			System.out.println(RP.getLastErrorMessage());
			return;
		}

		// open a connection to QuickBooks
		RP.openConnection("YOUR_APP_ID", "Sample Client App");
		if (RP.getLastErrorCode() != 0) {
			System.out.println(RP.getLastErrorMessage());
			return;
		}

		// Begin a session, flag DONT_CARE
		ticket = RP.beginSession("", RequestProcessor.DONT_CARE);
		if (RP.getLastErrorCode() != 0) {
			System.out.println(RP.getLastErrorMessage());
			return;
		}

		// get the name of the currently open company file
		if(args == null)
			return;

		res = RP.getCurrentCompanyFileName(ticket);

	}
	finally
	{
		// endSession. This has to be done!!!
		RP.endSession(ticket);
		if (RP.getLastErrorCode() != 0)
		{
			System.out.println(RP.getLastErrorMessage());
			return;
		}
		
		// closeConnection
		RP.closeConnection();
		if (RP.getLastErrorCode() != 0)
		{
			System.out.println(RP.getLastErrorMessage());
			return;
		}
	}
	System.out.println("res:" + res);
}
}
