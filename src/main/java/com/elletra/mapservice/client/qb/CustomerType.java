/*
 * Loads the customer type list once and caches it in a static field. It sends a fixed
 * customer-type query through the processor from QbObjects, then reads the ListID and Name of each
 * CustomerTypeRet element into a CustomerType. getCustomerType searches the cache by list ID, and
 * addLabel renders the cache as a Label/Fix fragment with one Option per type. The first call to
 * any static accessor runs the query, and later calls reuse the cached list without refreshing it.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CustomerType implements Serializable {
	
	public String name;
	public String listid;
	
	public static final String query = "<QBXML>"
		+ "<QBXMLMsgsRq onError='continueOnError'>"
		+ "<CustomerTypeQueryRq requestID='3907'></CustomerTypeQueryRq>"
		+ "</QBXMLMsgsRq>"
		+ "</QBXML>";
	
	/**
	 * Null until the first load succeeds; if the load throws, the field stays null, so the next
	 * call tries the query again.
	 */
	private static ArrayList types;
		
	
	public CustomerType() {
	}
	
	public void print(PrintStream ps) {
		ps.println(name);
		ps.println("\t"+listid);
	}


	public static Iterator getCustomerTypes() throws ClientException {
		if (types == null)
			types = getQuickBooksCustomerTypes();
		return types.iterator();
	}
	
	
	/**
	 * Linear scan of the cached list; returns null when no type has this list ID.
	 */
	public static CustomerType getCustomerType(String listID) throws ClientException {
		Iterator i = getCustomerTypes();
		while(i.hasNext()) {
			CustomerType ct = (CustomerType)i.next();
			if (ct.listid.equals(listID)) {
				return ct;
			}
		}
		return null;
	}
	
	private static ArrayList getQuickBooksCustomerTypes() throws ClientException 
	{
		ArrayList typeList = null;
		
		try {
			if (typeList == null) {	
				typeList = new ArrayList();
				// The query string is parsed into a DOM and only its root element is handed to the
				// processor.
				Document qDoc = XmlLite.pString(query);
				Element reqDoc = qDoc.getDocumentElement();

				Document resDoc = null;
		
				// process the request and get the response	
				QbProcessor qbp = QbObjects.getProcessor();
				resDoc = qbp.process(reqDoc);
		
				// A null response yields an empty list, which the caller still caches, so no retry
				// happens after it.
				if (resDoc != null) {
					NodeList list = XmlLite.getNodeList(resDoc, "//CustomerTypeRet");
					for (int i=0; i<list.getLength(); i++) {
						// make new customer type
						CustomerType x = new CustomerType();
				
						Element type = (Element)list.item(i);
						x.listid = XmlLite.getContent(XmlLite.getElement(type, "ListID"));
						x.name = XmlLite.getContent(XmlLite.getElement(type, "Name"));
												
						// add the customer type to the list
						typeList.add(x);
					}
				}
			}
			return typeList;
		}
		catch (LiteException e) {
			Logger.log("LiteException, QuickBooksTem.getQuickBooksCustomerTypes()", e);
			// Parse or lookup failures are logged with their cause, then rethrown as
			// ClientException carrying the original message.
			throw new ClientException("QuickBooksTem.getQuickBooksCustomerTypes():"+e.getMessage());
		}
	}


	/**
	 * For each cached type this emits an Option whose Value is the type name passed through
	 * XmlLite.convertText; the Pointer tells the consumer the field path the values apply to.
	 */
	public static String addLabel() throws ClientException {
		StringBuffer buffer;
		
		buffer = new StringBuffer();
		buffer.append("<Label>\n");
		buffer.append("\t<Name>CustomerTypes</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='CustomerTypes'>//CustomerTypeRef/FullName</Pointer>\n");
		Iterator i = getCustomerTypes();
		while(i.hasNext()) {
			CustomerType type = (CustomerType)i.next();
			buffer.append("<Option>");

			buffer.append("<Value>"+XmlLite.convertText(type.name)+"</Value>");
			// Without a list ID the Option holds only its Value.
			if(type.listid != null)
				buffer.append("<Add name='ListID'>"+XmlLite.convertText(type.listid)+"</Add>");

			buffer.append("</Option>");
		}
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		
		return buffer.toString();
	}

	
}
