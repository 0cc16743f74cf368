/*
 * Holds vendor records returned by the QbProcessor and turns them into reconciliation labels.
 * Lookups by name, company name and list ID pass the shared vendors list to helpers inherited from
 * Entity, together with VENDOR. getQuickBooksBlock fills in the VendorQueryRequest template, sends
 * it through the processor, and turns each VendorRet into a Vendor with createEntityFromQBReturn.
 * addLabel walks getVendors and writes a Label/Fix/Option XML string in the shape that the recon
 * Label, Fix and Option constructors parse.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Vendor extends Entity implements Serializable
{
	/**
	 * Vendor list handed, together with VENDOR, to each inherited Entity helper below.
	 */
	private static ArrayList vendors;
	/**
	 * Built once at class load from the programroot system property plus
	 * qb/queries/VendorQueryRequest.xml, so programroot must be set before Vendor is first
	 * touched.
	 */
	private static String vendorQueryFileID = 
		new StringBuffer().append(System.getProperty("programroot")).
		append(File.separator).append("qb").append(File.separator).
		append("queries").append(File.separator).append("VendorQueryRequest.xml").toString();
	private static Hashtable startsWithTable = new Hashtable();
		
	public static Vendor getVendorByName(String name) throws ClientException
	{
		return (Vendor) getByName(VENDOR,vendors,name);
	}

	public static Vendor getVendorByCompanyName(String cname) throws ClientException
	{
		return (Vendor) getByCompanyName(VENDOR,vendors,cname);
	}
	
	public static Iterator getVendors() throws ClientException
	{
		return getEntities(VENDOR,vendors);
	}	

	public static Vendor getVendor(String listID) throws ClientException
	{
		return (Vendor) getByListID(VENDOR,vendors,listID);
	}

	public static boolean reconcileVendorName(String name) throws ClientException
	{
		return reconcileName(VENDOR,vendors,name);
	}

	public static boolean reconcileVendorCompanyName(String name) throws ClientException
	{
		return reconcileCompanyName(VENDOR,vendors,name);
	}
	
	/**
	 * Copies the optional child elements into a new Vendor and leaves a field null when its
	 * element is absent; a LiteException becomes a ClientException.
	 */
	public static Entity createEntityFromQBReturn(Element vendor) throws ClientException
	{
		Vendor x = new Vendor();
		
		try
		{
			Element listIDElm = XmlLite.getElement(vendor,"ListID");
			if (listIDElm != null)
				x.listid = XmlLite.getContent(listIDElm);

			Element editSeqElm = XmlLite.getElement(vendor,"EditSequence");
			if (editSeqElm != null)
				x.editsequence = XmlLite.getContent(editSeqElm);
			
			Element companyName = XmlLite.getElement(vendor,"CompanyName");
			if (companyName != null)
				x.companyname = XmlLite.getContent(companyName);
			
			Element name = XmlLite.getElement(vendor,"Name");
			if (name != null)
				x.name = XmlLite.getContent(name);
				
			Element fname = XmlLite.getElement(vendor,"FullName");
			if (fname != null)
				x.fullname = XmlLite.getContent(fname);

			Element email = XmlLite.getElement(vendor,"Email");
			if (email != null)
				x.email = XmlLite.getContent(email);

			Element phone = XmlLite.getElement(vendor,"Phone");
			if (phone != null)
				x.phone = XmlLite.getContent(phone);						
			
			// The seven address fields are filled only when a VendorAddress block exists.
			Element shipAddr = XmlLite.getElement(vendor,"VendorAddress");
			if (shipAddr != null)
			{
				Element n = XmlLite.getElement(shipAddr,"Addr1");
				x.addr1 = XmlLite.getContent(n);
				n = XmlLite.getElement(shipAddr,"Addr2");
				x.addr2 = XmlLite.getContent(n);
				n = XmlLite.getElement(shipAddr,"Addr3");
				x.addr3 = XmlLite.getContent(n);
				n = XmlLite.getElement(shipAddr,"City");
				x.city = XmlLite.getContent(n);
				n = XmlLite.getElement(shipAddr,"State");
				x.state = XmlLite.getContent(n);
				n = XmlLite.getElement(shipAddr,"Country");
				x.country = XmlLite.getContent(n);
				n = XmlLite.getElement(shipAddr,"PostalCode");
				x.postalcode = XmlLite.getContent(n);		
			}
			return x;
		}
		catch (LiteException e)
		{
			throw new ClientException("getQuickBooksVendorBlock()");
		}
	}	
	
	/**
	 * Requests vendors from a name range that starts at from, capped at n entries unless n is -1,
	 * and returns them in the order of the VendorRet elements in the response.
	 */
	protected static ArrayList getQuickBooksBlock(String from,int n) throws ClientException
	{
		ArrayList vendorList = new ArrayList();
		try
		{
			Document reqDocument = XmlLite.pFilename(vendorQueryFileID);
			Element vendorElement = XmlLite.getElement(reqDocument,"//VendorQueryRq");

			// -1 means no limit on the number of returned vendors
			if (n != -1)
			{
				// Children are appended in call order, so MaxReturned comes before
				// NameRangeFilter. For example, n = 50 adds <MaxReturned>50</MaxReturned>.
				Element maxReturnedElement = reqDocument.createElement("MaxReturned");
				Text maxText = reqDocument.createTextNode(String.valueOf(n));
				maxReturnedElement.appendChild(maxText);
				vendorElement.appendChild(maxReturnedElement);
			}
						
			// For example, from = "M" gives
			// <NameRangeFilter><FromName>M</FromName></NameRangeFilter> inside VendorQueryRq.
			Element rangeElement = reqDocument.createElement("NameRangeFilter");
			Element nameElement = reqDocument.createElement("FromName");
			Text nameText = reqDocument.createTextNode(from);
			rangeElement.appendChild(nameElement);		
			nameElement.appendChild(nameText);
			vendorElement.appendChild(rangeElement);		
			Element reqDoc = reqDocument.getDocumentElement();
						
			Document resDoc = null;
			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process(reqDoc);						

			// A response with no VendorRet yields an empty list, not null.
			NodeList list = XmlLite.getNodeList(resDoc,"//VendorRet");
			for (int i=0;i<list.getLength();i++)
			{
				Element vendor = (Element) list.item(i);
				vendorList.add(createEntityFromQBReturn(vendor));
			}
			return vendorList;
		}
		catch (LiteException e)
		{
			Logger.log("LiteException, getQuickBooksVendorBlock()");
			throw new ClientException("getQuickBooksVendorBlock()");
		}
	}	
	
	protected static String getEntityRetString()
	{
        return "//VendorRet";
	}
	
	/**
	 * Appends a ListID element holding listID to VendorQueryRq and returns the request's root
	 * element for the caller to send.
	 */
	protected static Element getSingleEntityQuery(String listID) throws ClientException
	{
		Document vendDoc = null;
		Element reqDoc = null;
		try
		{
			vendDoc = XmlLite.pFilename(vendorQueryFileID);
			reqDoc = vendDoc.getDocumentElement();
			Element vendElement = XmlLite.getElement(vendDoc,"//VendorQueryRq");
			
			Element listIDElement = vendDoc.createElement("ListID");
			Text listIDText = vendDoc.createTextNode(listID);
			listIDElement.appendChild(listIDText);
			vendElement.appendChild(listIDElement);		
		}
		catch (LiteException e)
		{
			throw new ClientException("getSingleEntityQuery()");
		}
		return reqDoc;
	}

	/**
	 * Emits one Label named Vendor with a single Fix whose Pointer selects
	 * //Vendor/Contact/CompanyName. Each vendor with a company name gives an Option with that
	 * Value. For example, company "Acme", list ID "80-1" and name "Acme Supply" yield an Option
	 * for Acme with an Add named ListId holding 80-1, plus a bare Option for Acme Supply.
	 */
	public static String addLabel() throws ClientException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Label>\n");
		buffer.append("\t<Name>Vendor</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='Vendor'>//Vendor/Contact/CompanyName</Pointer>\n");

		Iterator vendors = getVendors();
		while (vendors.hasNext())
		{
			Vendor vendor = (Vendor) vendors.next();
			if (vendor.companyname != null)
			{
				buffer.append("\t\t<Option>");
				buffer.append(new StringBuffer().append("<Value>").append(XmlLite.convertText(vendor.companyname)).append("</Value>").toString());
				// This Add has no at attribute, so FixNode.add falls back to ".." and creates or
				// updates ListId under the reconciled node's parent.
				if (vendor.listid != null)
					buffer.append(new StringBuffer().append("<Add name='ListId'>").append(XmlLite.convertText(vendor.listid)).append("</Add>").toString());
				buffer.append("</Option>\n");
			}
			// A name equal to the company name is skipped so the value isn't offered twice.
			if (vendor.name != null && !vendor.name.equals(vendor.companyname))
			{
				buffer.append(new StringBuffer().append("\t\t<Option><Value>").append(XmlLite.convertText(vendor.name)).append("</Value></Option>\n").toString());
			}
		}
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		return buffer.toString();
	}
}
