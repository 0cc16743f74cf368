/*
 * Loads the ship method list from QuickBooks once, caches it in a static list, and serves lookups
 * by list ID and a label block built from it. getShipMethods fills the cache on its first call,
 * and both getShipMethod and addLabel go through it, so either one can trigger the query. The
 * request is read from an XML file, sent through the shared QbProcessor, and each ShipMethodRet
 * element in the response becomes one instance holding its ListID and Name text.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShipMethod implements Serializable
{
	/**
	 * Resolved once at class load from the programroot system property; a root of /opt/app on Unix
	 * gives /opt/app/qb/queries/ShipMethodQueryRequest.xml.
	 */
	private static String shipMethodQueryFileID = System.getProperty("programroot") +
		File.separator  + "qb" + File.separator + "queries" + File.separator + "ShipMethodQueryRequest.xml";

	public String name;
	public String listid;
	
	public ShipMethod()
	{
	}

	public void print (PrintStream ps)
	{
		ps.println (this.name );
		ps.println ("\t" + this.listid );
	}	



	/**
	 * Stays null until the first successful load, then is reused without reloading; an empty
	 * result is cached too, while a failed load leaves it null so the next call queries again.
	 */
	private static ArrayList shipMethods = null;

	public static Iterator getShipMethods() throws ClientException
	{
		if (shipMethods == null)
			shipMethods = getQuickBooksShipMethods();
		return shipMethods.iterator();
	}	


	/**
	 * Linear scan of the cached list that returns the first entry whose listid equals the
	 * argument, or null when none does.
	 */
	public static ShipMethod getShipMethod (String listID) throws ClientException
	{
		Iterator i = getShipMethods();
		while (i.hasNext()) {
			ShipMethod shipMethod = (ShipMethod)i.next();
			if (shipMethod.listid.equals(listID))
				return shipMethod;
		}
		return null;
	}
	
	// Return a collection of ship methods from the QuickBooks ship method list
	private static ArrayList getQuickBooksShipMethods() throws ClientException
	{
		ArrayList shipMethodList = null;
		
		try {
			if (shipMethodList == null) {
				shipMethodList = new ArrayList();
				Document shipDoc 	= XmlLite.pFilename( shipMethodQueryFileID );		
				Element  reqDoc 	= shipDoc.getDocumentElement();
				Document resDoc 	= null;
		
				QbProcessor qbp = QbObjects.getProcessor();
				resDoc = qbp.process (reqDoc);
		
				// A null response yields an empty list rather than an error.
				if  ( resDoc != null ) {
					NodeList list = XmlLite.getNodeList( resDoc, "//ShipMethodRet" );
		
					for ( int i = 0; i < list.getLength(); i++ ) {
						ShipMethod x = new ShipMethod();
						Element method = (Element) list.item(i);
						x.listid = XmlLite.getContent( XmlLite.getElement( method, "ListID") );
						x.name = XmlLite.getContent( XmlLite.getElement( method, "Name") );	
						shipMethodList.add (x);
					}
				}
			}				
			return shipMethodList; 
		} catch (LiteException e) {
			// Parse and lookup failures are logged here and rethrown as ClientException, so
			// callers see one exception type.
			Logger.log ("LiteException, QuickBooksTem.getQuickBooksShipMethods()", e);
			throw new ClientException("QuickBooksTem.getQuickBooksShipMethods():" + e.getMessage());
		}
	}

	/**
	 * Returns a Label fragment whose Pointer targets //ShipMethodRef/FullName, followed by one
	 * Option per cached method with its escaped name and, when present, its ListID; with no
	 * methods the Fix holds only the Pointer.
	 */
	public static String addLabel() throws ClientException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Label>\n");  				 
		buffer.append("\t<Name>Ship Method</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='Ship Method'>//ShipMethodRef/FullName</Pointer>\n");
		
		Iterator i = getShipMethods();
		while (i.hasNext()) {
			ShipMethod method = (ShipMethod)i.next();
			buffer.append("<Option>");
			buffer.append("<Value>" + XmlLite.convertText(method.name) + "</Value>");
			if (method.listid != null)
				buffer.append("<Add name='ListID'>" + XmlLite.convertText(method.listid) + "</Add>");
			buffer.append("</Option>");						
		}	
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		return buffer.toString();
	}	
}
