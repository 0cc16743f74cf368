package com.peldarex.sdk;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Provides an interface to communicate with QuickBooks by calling methods on this class.
 */
public class RequestProcessor {

	 /**
     * Use <Code> this </Code> field in beginSession() in order to allow ONLY Single User mode.
     */
    public static final int SINGLE_USER = 1;

    /**
     * Use <Code> this </Code> field in beginSession() in order to allow ONLY Multi User mode.
     */
    public static final int MULTI_USER = 2;

    /**
     * Use <Code> this </Code> field in beginSession() in order to allow EITHER OF Multi User/Single User mode.
     */
    public static final int DONT_CARE = 3;

    static {
        // The native library must be on java.library.path, or loading this class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("qbjava");
    }

    /** Holds a report of the last error encountered by the invoked method. */
    private String errMessage = null;
    /** Used in combination with <Code> this </Code> errMessage field to detect the last error encountered by the invoked method. */
    private int errCode;

    /**
     * Default Constructor.
     */
    public RequestProcessor() {
	    // After construction, no Java code here changes errCode or errMessage. main reads both
	    // after each native call.
	    errCode = 0;
	}

    /**
     * Opens a connection to QuickBooks.
     * @param appID        the unique identifier for your application
     * @param appName      the name as you want it to read in the Application Certificate window
     */
    private native void openConnectionInternal(String appID, String appName);

    /**
     * To call openConnection() method.
     * @param appID        the unique identifier for your application
     * @param appName      the name of your application
     */
    public void openConnection(String appID, String appName){
	openConnectionInternal(appID, appName);
    }

        /**
     * Starts a session with a company file.
     * @param qbwfilename  the path of the company file, or empty string ("") to use the currently open company file
     * @param qbwType      one of the SINGLE_USER / MULTI_USER / DONT_CARE constants
     * @return the session ticket that identifies this session.
     */
    private native String beginSessionInternal(String qbwfilename, int qbwType);

    /**
     * qbwType should be SINGLE_USER, MULTI_USER or DONT_CARE, and an empty file name selects the
     * currently open company file.
     */
    public String beginSession(String qbwfilename, int qbwType){
        return beginSessionInternal(qbwfilename, qbwType);
    }

    /**
     * Process a single qbXML request.
     * @param sessionID The ID of the session with the company file and may be reused for multiple tasks
     * @param qbXMLRequest The qbXML query request.
     * @return a qbXML response string.
     */
    private native String processRequestInternal(String sessionID, String qbXMLRequest);

    /**
     * Process XML query request.
     * @param sessionID is the ID of the session with the company file and may be reused for multiple tasks
     * @param qbXMLRequest is the xml query request for the RequestProcessor.
     * @return XML-based response.
     */
    public String processRequest(String sessionID, String qbXMLRequest){
        return processRequestInternal(sessionID, qbXMLRequest);
    }

    /**
     * Ends a session with a company file after finishing the qbXML processing.
     * @param sessionID The ID of the session with the company file and may be reused for multiple tasks
     */
    private native void endSessionInternal ( String sessionID );

    /**
     * To call endSession() method.
     * @param sessionID is the ID of the session with the company file.
     */
    public void endSession(String sessionID){
	endSessionInternal(sessionID);
    }

    /**
     * Closes a connection to QuickBooks.
     */
    private native void closeConnectionInternal();

    /**
     * To call closeConnection() method.
     */
    public void closeConnection(){
	closeConnectionInternal();
    }

    /**
     * Returns the name of company file that is currently open.
     * @param sessionID The ID of the session with the company file and may be reused for multiple tasks
     * @return company file name in session.
     */
    private native String getCurrentCompanyFileNameInternal(String sessionID);

    public String getCurrentCompanyFileName(String sessionID){
        return getCurrentCompanyFileNameInternal(sessionID);
    }

    public String getLastErrorMessage(){
	return errMessage;
    }

    public int getLastErrorCode(){
	return errCode;
    }

    /**
     * Default request shared by every caller. main overwrites this static when given a request
     * file.
     */
    public static String request = "<?xml version=\"1.0\" ?><!DOCTYPE QBXML PUBLIC '-//INTUIT//DTD QBXML QBD 1.1//EN' "
                                    + "'http://developer.intuit.com'>" + "<QBXML><QBXMLMsgsRq onError='continueOnError'>"
                                    + "<ShipMethodQueryRq requestID='1236'></ShipMethodQueryRq>"
                                    + "</QBXMLMsgsRq></QBXML>";

    /**
     * Demonstrates using the library, implements following sequence flow:
     *  i) openConnection()
     * ii) beginSession()
     * iii) processRequest()
     * iv) endSession()
     * v) closeConnection()
     * @param args optional company file path, followed by an optional path to a file holding the qbXML request.
     */
    public static void main(String[] args){

        String qbXMLRes = null;
	String sessID = null;
	RequestProcessor rp = new RequestProcessor();

	if (rp.getLastErrorCode()!=0){
	    System.out.println(rp.getLastErrorMessage());
        return;
    }

	// Each step below is checked through the last error code, and main returns at the first
	// non-zero code.
	rp.openConnection("ExampleClient", "Example Mailer");
	if (rp.getLastErrorCode()!=0){
	    System.out.println(rp.getLastErrorMessage());
	    return;
	}

	String cf = null;
	// With no first argument, the session uses whatever company file is already open.
	if (args.length < 1 || args[0] == null)
	    sessID = rp.beginSession("", RequestProcessor.DONT_CARE);
	else    
	    sessID = rp.beginSession(args[0], RequestProcessor.DONT_CARE);
	if (rp.getLastErrorCode()!=0){
	    System.out.println(rp.getLastErrorMessage());
	    return;
	}

	// get the name of the currently open company file
	cf = rp.getCurrentCompanyFileName(sessID);
	System.out.println("res:" + cf);

	// Lines are joined with no separator, so text that spans a line break runs together. If
	// reading fails, the default request stays.
	if (args.length > 1 && args[1] != null){
	    try{
		StringBuffer req = new StringBuffer();
		BufferedReader fr = new BufferedReader(new FileReader(args[1]));
		String line = fr.readLine();
		while(line != null){
		    req.append(line);
		    line = fr.readLine();
		}
		request = req.toString();
	    } catch (FileNotFoundException e ){
		e.printStackTrace();
	      } catch (IOException e){
		e.printStackTrace();
	      }
	}

	// The response is printed only after the session and connection have both closed without
	// error.
	qbXMLRes = rp.processRequest(sessID, request);
	if (rp.getLastErrorCode()!=0){
	    System.out.println(rp.getLastErrorMessage());
	    return;
	}

	rp.endSession(sessID);
	if (rp.getLastErrorCode()!=0){
	    System.out.println(rp.getLastErrorMessage());
	    return;
	}

	rp.closeConnection();
	if (rp.getLastErrorCode()!=0){
	    System.out.println(rp.getLastErrorMessage());
	    return;
	}

	System.out.println(qbXMLRes);

    }
}
