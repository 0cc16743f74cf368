/*
 * Wraps the SDK's qbXML request processor in one shared, static session. initProcessor opens a
 * connection, begins a session that yields a ticket, reads the open company file name and queries
 * the host for its supported qbXML versions and product data. process then serializes a request
 * node, prefixes an XML declaration and a DOCTYPE chosen from the newest supported version, sends
 * it with the ticket and parses the reply. closeProcessor ends the session before closing the
 * connection. Because rp, ticket, version and companyFile are static, every instance shares one
 * session.
 */
package com.elletra.mapservice.client.qb;

import com.peldarex.sdk.RequestProcessor;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.QBException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;
import com.elletra.mapservice.common.Logger;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps the QuickBooks qbXML request processor.
 *
 */
public class QbProcessor extends QbConstants
{

	/**
	 * Fixed host query sent with the version 1.0 DOCTYPE, so it can run before the supported
	 * versions are known; getVersion reads the version list and product fields from its reply.
	 */
	private static String versionReqXml =
		"<?xml version=\"1.0\" ?>" +
		"<!DOCTYPE QBXML PUBLIC '-//INTUIT//DTD QBXML QBD 1.0//EN' " +
		"'http://developer.intuit.com'>" +
		"<QBXML>" +
		"\t<QBXMLMsgsRq onError='continueOnError'>" +
		"\t\t<HostQueryRq requestID='3342'/>" +
		"\t</QBXMLMsgsRq>" +
		"</QBXML>";

	/**
	 * Shared by all instances: rp is the SDK processor, ticket the session handle from
	 * beginSession, and version the parsed host query reply. A null rp means no connection and a
	 * null ticket means no session.
	 */
	private static RequestProcessor rp = null;
	private static String ticket = null;
	private static VersionRecord version = null;
	private static String productName = null;
	private static String majorVersion = null;
	private static String minorVersion = null;
    /**
     * Holds the path given to initProcessor until it is replaced by the name the session reports;
     * process reuses it to reopen a session.
     */
    private static String companyFile = null;

	/**
	 * Parsed host query reply: version lists each supported qbXML version string in reply order,
	 * and the other fields stay null when the reply lacks them.
	 */
	static class VersionRecord
	{
		public String[] version;
		public String productName;
		public String minorVersion;
		public String majorVersion;


		/**
		 * Compares as floats, so "2" matches "2.0"; a null argument gives false, and a non-numeric
		 * string throws NumberFormatException.
		 */
		public boolean isVersionSupported(String versionString){
			if(versionString != null){
				float tver = Float.parseFloat(versionString);
				for(int i = 0; i < version.length; i++){
					float cver = Float.parseFloat(version[i]);
					if(cver == tver){
						return true;
					}
				}
			}
			return false;
		}
		public void out()
		{
			if(version != null){
				System.out.print("versions:");
				for(int i = 0; i < version.length; i++){
					System.out.print(version[i] + ",");
				}
				System.out.println();
			}
			System.out.println("product:" + productName);
			System.out.println("minor version:" + minorVersion);
			System.out.println("major version:" + majorVersion);
		}

		public void log()
		{
			if(version != null){
				Logger.log("versions:");
				for(int i = 0; i < version.length; i++){
					Logger.log("\t" + version[i]);
				}
			}
			Logger.log("product:" + productName);
			Logger.log("minor version:" + minorVersion);
			Logger.log("major version:" + majorVersion);
		}

        /**
         * True when the product name contains "pro" in any case, e.g. "QuickBooks Pro"; a null
         * name gives false.
         */
        public boolean supportsSalesOrders()
        {
            if (productName != null)
            {
                int i = productName.toLowerCase().indexOf("pro");
                if (i != -1)
                {
                    return true;
                }
            }
            return false;
        }
	}

	/**
	 * Queries the host on first use; getVersion returns null when there is no ticket, so this
	 * relies on an open session.
	 */
	public boolean isVersionSupported(String versionString){
		if(version == null){
			version = getVersion();
		}
		return version.isVersionSupported(versionString);
	}

    /**
     * Unlike isVersionSupported, this never queries the host: it returns false while no version
     * record is stored.
     */
    public boolean supportsSalesOrders()
    {
        if (version != null)
        {
            return version.supportsSalesOrders();
        }
        return false;
    }

    /**
     * The steps must run in this order: SDK object, connection, then session ticket, because
     * getCompanyFile and getVersion both need the ticket.
     */
    public String initProcessor(String companyFile) throws ClientException
	{
	    QbProcessor.companyFile = companyFile;
		//Init RP
        if (rp == null)
        {
            rp = new RequestProcessor();
        }

		//open the connection
		openConnection();

        try
        {
            buildSessionTicket(companyFile);
        }
        catch (ClientException ex)
        {
            // A failed session start would otherwise leave the connection open, so it is closed
            // here before the error propagates.
            Logger.log("close processor");
            closeProcessor();
            throw ex;
        }

		//get the intuit file name
		companyFile = getCompanyFile();

		// A null record, which getVersion returns when there is no ticket or no reply, aborts
		// initialization with a ClientException.
		version = getVersion();
		if(version != null){
			version.log();
		}
		else
		{
		    throw new ClientException("QbProcessor.initProcessor(), could not get QB version");
		}

		// Returns the name the session reported, not necessarily the path passed in; both the
		// parameter and the static field now hold it.
		return companyFile;
	}

	/**
	 * Ends the session before closing the connection and nulls each handle, so a second call finds
	 * nothing to do.
	 */
	public void closeProcessor() throws ClientException
	{
		if (ticket != null)
		{
			endSession();
			ticket = null; //null out the ticket
		}
		if (rp != null)
		{
			closeConnection();
			rp = null;
		}
	}

	/**
	 * Reopens with the stored company file if either handle was cleared, then sends the serialized
	 * node and parses the reply into a DOM.
	 */
	public Document process(Node request) throws ClientException
	{
		Document doc = null;
		String reqString = null;
        String resString = null;

		if(rp == null){
			initProcessor(companyFile);
		}
		if(ticket == null){
			initProcessor(companyFile);
		}

		reqString = XmlPrinter.toString(request);

		resString = processRequest(reqString);

		try {
			return XmlLite.pString(resString);
		} catch (LiteException e) {
			Logger.log("Could not convert the node to a string in QbProcessor.process()");
			throw new ClientException("could not parse the response in QbProcessor.process()");
		}


	}

	/**
	 * Exceptions from the SDK call are only logged; the outcome is decided by the last error code
	 * that processErrors reads.
	 */
	private static int openConnection() throws ClientException
	{

        try
        {
            rp.openConnection("ExampleClient", "Example Desktop");
        }catch(Throwable t){
            Logger.log("Throwable exception in openConnection:" +t.getMessage());
        }
		return processErrors("openConnection");

	}

	private static int buildSessionTicket(String cFile) throws ClientException
	{

		// The path is passed only when it names an existing regular file; otherwise an empty
		// string is sent. The mode is the SDK's DONT_CARE constant.
		ticket = rp.beginSession(cFile != null && new File(cFile).isFile() ? cFile : "", RequestProcessor.DONT_CARE);
		int err = rp.getLastErrorCode();

		if(err == 0)
		{
			return 0;
		}

        Logger.log("error launching QB:" + Integer.toHexString(err));

        String hexi = Integer.toHexString(err);

		// Each listed code maps to its own message; two listed codes and any unlisted code raise a
		// plain ClientException, and the rest raise a QBException.
		switch(err)
		{
			case -2147220480:
				throw new ClientException("QuickBooks found an error when parsing the provided XML text stream.");
			case -2147220479:
				throw new QBException("QB:QB:Could not access QuickBooks.");
			case -2147220478:
				throw new QBException("QB:Unexpected error. Check the qbsdklog.txt file for possible, additional information.");
			case -2147220477:
				throw new QBException("QB:Could not open the specified QuickBooks company data file.");
			case -2147220476:
				throw new QBException("QB:The version of QuickBooks currently running does not support qbXML.");
			case -2147220475:
				throw new QBException("QB:qbXML components have not been installed.");
			case -2147220474:
				throw new QBException("QB:Could not determine the version of the QuickBooks company data file, or the data file has been modified and requires a newer version of QuickBooks.");
			case -2147220473:
				throw new QBException("QB:The installation of QuickBooks appears to be incomplete. Please reinstall QuickBooks.");
			case -2147220472:
				throw new QBException("QB:Could not start QuickBooks.");
			case -2147220471:
				throw new QBException("QB:The current version of QuickBooks cannot work with the specified company data file.");
			case -2147220470:
				throw new QBException("QB:QuickBooks company data file is already open and it is different from the one requested.");
			case -2147220469:
				throw new QBException("QB:Could not get the name of the current QuickBooks company data file.");
			case -2147220468:
				throw new QBException("QB:BeginSession method has not been called or it did not succeed.");
			case -2147220467:
				throw new QBException("QB:The ticket parameter is invalid.");
			case -2147220466:
				throw new QBException("QB:There is not enough memory to complete the request.");
			case -2147220465:
				throw new QBException("QB:The OpenConnection method has not been called.");
			case -2147220464:
				throw new QBException("QB:The QuickBooks company data file is currently open in a mode other than the one specified by your application.");
			case -2147220463:
				throw new QBException("QB:Before calling the BeginSession method, you must call the EndSession method to terminate the current session.");
			case -2147220462:
				throw new QBException("QB:You cannot make multiple successive calls to the OpenConnection method. Call CloseConnection before calling OpenConnection again.");
			case -2147220461:
				throw new QBException("QB:QuickBooks does not support the rollbackOnError value of the onError attribute.");
			case -2147220460:
				throw new QBException("QB:A modal dialog box is showing in the QuickBooks user interface. Your application cannot access QuickBooks until the user dismisses the dialog box.");
			case -2147220459:
				throw new QBException("QB:A call to the OpenConnection method must include the name of your application.");
			case -2147220458:
				throw new QBException("QB:If QuickBooks is not running, a call to the BeginSession method must include the name of the QuickBooks company data file.");
			case -2147220457:
				throw new QBException("QB:If the QuickBooks company data file is not open, a call to the BeginSession method must include the name of the data file.");
			case -2147220456:
				throw new QBException("QB:This application has not accessed this QuickBooks company data file before. Only the QuickBooks administrator can grant an application permission to access a QuickBooks company data file for the first time.");
			case -2147220455:
				throw new QBException("QB:This application's certificate is invalid. An application must have a valid certificate to access QuickBooks company data files.");
			case -2147220454:
				throw new QBException("QB:This application does not have permission to access this QuickBooks company data file. The QuickBooks administrator can grant access permission through the Integrated Application preferences.");
			case -2147220453:
				throw new QBException("QB:Unable to lock the necessary information to allow this application to access this company data file. Try again later.");
			case -2147220452:
				throw new QBException("QB:An internal QuickBooks error occurred while trying to access the QuickBooks company data file.");
			case -2147220451:
				throw new QBException("QB:This application is not allowed to log into this QuickBooks company data file automatically. The QuickBooks administrator can grant permission for automatic login through the Integrated Application preferences.");
			case -2147220450:
				throw new QBException("QB:This application's certificate is expired. If you want to allow the application to log into QuickBooks automatically, log into QuickBooks and try again. Then click Allow Always when you are notified that the certificate has expired.");
			case -2147220449:
				throw new QBException("QB:QuickBooks Basic cannot accept XML requests. Another product in the QuickBooks line, such as QuickBooks Pro or Premiere, 2002 or later, is required.");
			case -2147220448:
				throw new QBException("QB:The QuickBooks user has denied access.");
			case -2147220447:
				throw new QBException("QB:The returned text is passed via the qbXML COM Request Processor directly from QuickBooks to your application and is not issued by the qbXML COM Request Processor itself. You may find it useful to copy the text verbatim to your message window.");
			case -2147220446:
					throw new QBException("QB:This application requires Single User file access mode and there is already another application sharing data with this QuickBooks company data file.");
			case -2147220445:
					throw new QBException("QB:The version of qbXML that was requested is not supported or is unknown.");
			case -2147220444:
					throw new QBException("QB:QuickBooks did not finish its initialization. Please try again later.");
			case -2147220443:
					throw new ClientException("Invalid parameter.");
			case -2147220442:
					throw new QBException("QB:Scripts are not allowed to call QBXMLRP."	);
			case -2147220441:
					throw new QBException("QB:Unregistered QuickBooks.");
			case -2147220440:
					throw new QBException("QB:The current request processor does not support the request.");
			case -2147220439:
					throw new QBException("QB:The current messageset is not supported.");
			case -2147220438:
					throw new QBException("QB:Remote access is not allowed.");
			case -2147220437:
					throw new QBException("QB:Unsupported interface.");
			case -2147220436:
					throw new QBException("QB:Certificate has been revoked.");
			case -2147211892:
					throw new QBException("QB:SimpleStart not supported"); //Quickbooks Simple Start

			// Unlisted codes are reported in hex; for example, an error of -1 appears as
			// "ffffffff".
			default:
				Logger.log("err in buildSessionTicket:" + Integer.toHexString(err));
				throw new ClientException("Error launching QuickBooks:" +hexi);
		}

	}

	/**
	 * Without a ticket, this keeps and returns the path last given to initProcessor.
	 */
	private static String getCompanyFile()
	{

		if(ticket != null){
			companyFile = rp.getCurrentCompanyFileName(ticket);
		}

		return companyFile;

	}

	/** Queries QuickBooks for the supported qbXML versions and the product information.
	 *
	 */
	static VersionRecord getVersion()
	{
		if(ticket == null){
			Logger.log("QbProcessor.getVersion(), ticket is null");
			return null; //no open session to query
		}
		VersionRecord record = new VersionRecord();
		String responseString = rp.processRequest(ticket, versionReqXml);
		if(responseString == null){
			Logger.log("QbProcessor.getVersion(), responseString is null");
			return null;
		}

		// Parse errors are logged and the record is still returned, holding whatever fields were
		// filled before the failure.
		try {
			Document response = XmlLite.pString(responseString);
			String query = "//SupportedQBXMLVersion";
			Element versionElement = null;
			NodeList versionList = XmlLite.getNodeList(response, query);
			// The array is sized to the number of SupportedQBXMLVersion elements, so a reply
			// without any yields an empty array.
			record.version = new String[versionList.getLength()];
			for(int i = 0; i < versionList.getLength(); i++){
				versionElement = (Element)versionList.item(i);
				String ver = XmlLite.getContent(versionElement);
				record.version[i] = ver;
			}
			Element qbProductElement = null;
			query = "//ProductName";
			qbProductElement = XmlLite.getElement(response,query);
			if(qbProductElement != null){
				record.productName = XmlLite.getContent(qbProductElement);
			}
			Element qbMajorElement = null;
			query = "//MajorVersion";

			qbMajorElement = XmlLite.getElement(response,query);
			if(qbMajorElement != null){
				record.majorVersion = XmlLite.getContent(qbMajorElement);

			}
			Element qbMinorElement = null;
			query = "//MinorVersion";
			qbMinorElement = XmlLite.getElement(response,query);
			if(qbMinorElement != null){
				record.minorVersion = XmlLite.getContent(qbMinorElement);
				}

		} catch (LiteException e) {
			Logger.log("LiteException in QbProcessor.getVersion()",e);
		} catch (Exception e) {
			Logger.log("error in getVersion()",e);
		}
		return record;
	}

	/**
	 * These getters return null until a version record has been stored.
	 */
	public String[] getQbVersion()
	{
		if(version != null)
		{
			return version.version;
		}
		return null;
	}

	public String getProductName()
	{
		if(version != null){
			return version.productName;
		}
		return null;
	}

	public String getMajorVersion()
	{
		if(version != null){
			return version.majorVersion;
		}
		return null;
	}
	public String getMinorVersion(){
		if(version != null){
			return version.minorVersion;
		}
		return null;
	}

	/**
	 * Sends an XML request to QuickBooks
	 * This method adds the <?xml version="1.0" ?>
	 * and the <!DOCTYPE element
	 * @param request A complete XML request string beginning with a <qbxml>
	 * and a single child request
	 *
	 * @throw ClientException
	 */
	static String processRequest(String request)
	throws ClientException
	{
		String inXML = null;
		String responseString = null;
		int err = 0;

		// Without a version record the 1.0 DOCTYPE is used. Otherwise the highest number in the
		// list is used: {"1.0","2.1","2.0"} gives 2.1 and a public id ending in "QBD 2.1//EN", and
		// "2" would print as 2.0.
		if(version == null){
			inXML =
				"<?xml version=\"1.0\" ?>" +
				"<!DOCTYPE QBXML PUBLIC '-//INTUIT//DTD QBXML QBD 1.0//EN' " +
				"'http://developer.intuit.com'>" +
				request;
		}
		else{
			//Use the newest supported version
			float ver = Float.parseFloat(version.version[0]);
			// The scan starts from the first entry, so the list must hold at least one version.
			for(int i = 1; i < version.version.length; i++){
				float x = Float.parseFloat(version.version[i]);
				if(x > ver) ver = x;
			}
			inXML =
				"<?xml version" +
				"=" +
				"\"1.0\" ?>" +
				"<!DOCTYPE QBXML" +
				" PUBLIC" +
				" '-//INTUIT//DTD QBXML QBD " + ver + "//EN' " +
				"'http://developer.intuit.com'>" +
				request;

		}

		// Sends with the shared ticket. A non-zero last error code afterwards is logged with the
		// full request and becomes a ClientException carrying the SDK's message.
		responseString = rp.processRequest(ticket, inXML);

		err = rp.getLastErrorCode();

		if(err != 0)
		{
			final String errMsg = rp.getLastErrorMessage();  // Get the error message too.
			Logger.log("request:\n" + inXML);
			Logger.log("errorCode:" + Integer.toHexString(err));
			Logger.log("errorMsg:" + errMsg);
			throw new ClientException(errMsg);
		}


		return responseString;
	}

	/**
	 * Ends the session named by the shared ticket; closeProcessor clears the ticket afterwards.
	 */
	private static int endSession() throws ClientException
	{

		if(rp != null){
			rp.endSession(ticket);
		}

		return processErrors("endSession");

	}

	private static int closeConnection() throws ClientException
	{

		if(rp != null){
			rp.closeConnection();
		}

		return processErrors("closeConnection");
	}

	/**
	 * Reads the first statusCode attribute anywhere in the response and returns it as an int. A
	 * LiteException from parsing or from the lookup becomes a ClientException, and a non-numeric
	 * status throws NumberFormatException.
	 */
	private int checkQuickBooksStatus(String response) throws ClientException{
		String status = null;
		Document doc = null;

		try
		{
			doc = XmlLite.pString(response);
		} catch (LiteException e1) {
			throw new ClientException("Could not parse the response document");
		}

		try
		{
			Node sNode = XmlLite.getNode(doc,"//@statusCode");
			status = XmlLite.getContent(sNode);
		} catch (LiteException e) {
			throw new ClientException("could not parse the status code from the QB return");
		}
		return Integer.parseInt(status);
	}

	/**
	 * Checks the last error of the request processor after a call
	 * and throws if the call failed.
	 */
	private static int processErrors(String request) throws ClientException
	{
		// Returns 0 on success. A non-zero code throws, naming the call when the SDK gives a
		// message and giving the hex code when it gives none.
		int err = rp.getLastErrorCode();

		if(err != 0)
		{
			Logger.log("request:" + request);
			final String errMsg = rp.getLastErrorMessage();  // Get the error message too.
			Logger.log("errorCode:" + Integer.toHexString(err));
			if(errMsg != null){
				Logger.log("errorMsg:");
				throw new ClientException("QB:" + request + " failed");
			}else{
				Logger.log("throw new ClientException");
				throw new ClientException("unknown QB error:" + Integer.toHexString(err));
			}
		}

		return err;

	}


	/**
	 * Opens the company file given as the first argument, or a default one,
	 * processes each argument as a qbXML request file and prints the responses.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// The first argument is the company file, or a fixed default path when there are no
		// arguments; every later argument is a request file whose root element is sent and whose
		// reply is printed.
		QbProcessor qbp = null;
		try {

			String file = null;

			if(args.length > 0){
				file = args[0];   //company file
			}
			else{
				file = "C:\\Documents and Settings\\All Users\\Documents\\Intuit\\QuickBooks\\Company Files\\Example Test.QBW";
			}
			qbp = new QbProcessor();
			String opened = qbp.initProcessor(file);

			if(version != null){
				qbp.version.out();
			}
			Document resDoc = null;
			if(opened != null){

				for(int i=1; i < args.length; i++){

					Document request = XmlLite.pFilename(args[i]);
					Element root = request.getDocumentElement();
					resDoc = qbp.process(root);
					if(resDoc != null){
						XmlPrinter.printDocument(resDoc);
					}
				}
			}
			else{
				System.out.println("couldn't initprocessor");
			}

			// closeProcessor also runs in finally; after a successful first call, the second one
			// finds both handles null and does nothing.
			qbp.closeProcessor();
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("exception in main:" + ex.getMessage());
		}
		finally{
			try{
				qbp.closeProcessor();
			}catch(Exception ex1){
				ex1.printStackTrace();
				System.out.println("exception closing qb:" + ex1.getMessage());
			}
		}
	}


}
