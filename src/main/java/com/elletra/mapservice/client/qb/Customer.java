/*
 * Handles customer records against the processor: lookups, listing, single-record queries, label
 * markup and add-or-modify requests. Lookups and listing go to static Entity helpers, passing the
 * CUSTOMER type and the static customers list. getQuickBooksBlock fetches one name-ordered page
 * through a request built as a string and turns each CustomerRet into a Customer with
 * createEntityFromQBReturn. modCustomer looks up the incoming Name, then CompanyName, to choose
 * between add and modify. It then transforms the input with the matching stylesheet before sending
 * it.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Customer extends Entity {

	/**
	 * Filled from BillAddress; the shipping address goes into the inherited address fields.
	 */
	public String billaddr1;
	public String billaddr2;
	public String billaddr3;
	public String billcity;
	public String billstate;
	public String billcountry;
	public String billpostalcode;

	/**
	 * The list passed to every Entity helper call in this class.
	 */
	private static ArrayList customers;

	/**
	 * Built from the programroot system property once, when the class loads.
	 */
	private static String customerQueryFileID = System.getProperty("programroot") + File.separator
	+ "qb" + File.separator + "queries" + File.separator + "CustomerQueryRequest.xml";

	private static Hashtable startsWithTable = new Hashtable();

	public static Customer getCustomerByName(String name) throws ClientException{
		return (Customer) Entity.getByName(CUSTOMER,customers, name);
	}

	public static Customer getCustomerByCompanyName(String cname) throws ClientException{
		return (Customer) Entity.getByCompanyName(CUSTOMER,customers, cname);
	}

	public static Customer getCustomer(String listID) throws ClientException{
		return (Customer)Entity.getByListID(CUSTOMER,customers, listID);
	}

	/**
	 * Queries one customer by ListID on every call and returns the first CustomerRet in the reply,
	 * or null when the processor returns no document. XPath errors become ClientException.
	 */
	public static Element getCustomerElement(String listID) throws ClientException{
		Element custelement=null;
		QbProcessor qbp = QbObjects.getProcessor();
		Element reqDoc = getSingleEntityQuery(listID);
		Document resDoc=qbp.process(reqDoc);
		if(resDoc!=null) {
			String query="//CustomerRet";
			try {
				custelement= XmlLite.getElement(resDoc, query);
			} catch (LiteException e) {
				Logger.log("LiteException in Customer.getCustomerElement(),could not find Customer Ret element", e);
				throw new ClientException("LiteException in Customer.getCustomerElement(),could not find Customer Ret element");
			}
		}
		return custelement;
	}

	public static boolean reconcileCustomerName(String name) throws ClientException{
		return reconcileName(CUSTOMER,customers, name);
	}

	public static boolean reconcileCustomerCompanyName(String name) throws ClientException{
		return reconcileCompanyName(CUSTOMER,customers, name);
	}


	public static Iterator getCustomers() throws ClientException {
		return Entity.getEntities(CUSTOMER,customers);
	}

	/**
	 * XPath that selects each customer record in a query reply.
	 */
	protected static String  getEntityRetString() {
		return "//CustomerRet";
	}


	/**
	 * XPath of the query element inside the request template.
	 */
	protected static String getQueryElementLabel(){
		return "//CustomerQueryRq";
	}

	protected static String getQueryFileName(){
		return customerQueryFileID;
	}

	/**
	 * Loads the template again on each call and appends a ListID child to CustomerQueryRq, which
	 * narrows the request to that one customer. Returns the root element, which now holds the
	 * filter.
	 */
	protected static Element  getSingleEntityQuery(String listID) throws ClientException {
		Element reqDoc = null;
		try{
			Document custDoc = XmlLite.pFilename(customerQueryFileID);
			reqDoc= custDoc.getDocumentElement();
			// append a <ListID> filter to the query
			Element custElement = XmlLite.getElement(custDoc,"//CustomerQueryRq");
			Element listIDElement = custDoc.createElement("ListID");
			Text listIDText = custDoc.createTextNode(listID);
			listIDElement.appendChild(listIDText);
			custElement.appendChild(listIDElement);
			return reqDoc;
		}catch(LiteException e){
			throw new ClientException("getSingleCustomer()");
		}
	}

	/**
	 * Copies one CustomerRet node into a new Customer. Top-level optional elements are checked and
	 * left null when absent. ShipAddress fills the inherited address fields and BillAddress fills
	 * the bill fields, each only when that element is present. Any XmlLite error is rethrown as
	 * ClientException.
	 */
	public static Entity createEntityFromQBReturn(org.w3c.dom.Node qbCustomer) throws ClientException {

		Customer customer = new Customer();
		try{

			Element subLevel = XmlLite.getElement(qbCustomer, "Sublevel");
			if(subLevel !=null) {
				customer.sublevel = XmlLite.getContent(subLevel);
			}

			Element listID = XmlLite.getElement(qbCustomer, "ListID");
			if(listID!=null) {
				customer.listid = XmlLite.getContent(listID);
			}

			Element editSeqElm = XmlLite.getElement(qbCustomer, "EditSequence");
			if(editSeqElm!=null) {
				customer.editsequence = XmlLite.getContent(editSeqElm);
			}

			Element companyName = XmlLite.getElement(qbCustomer, "CompanyName");
			if(companyName !=null) {
				customer.companyname = XmlLite.getContent(companyName);
			}

			Element name = XmlLite.getElement(qbCustomer, "Name");
			if(name!=null) {
				customer.name = XmlLite.getContent(name);
			}

			Element fname = XmlLite.getElement(qbCustomer, "FullName");
			if(fname !=null) {
				customer.fullname = XmlLite.getContent(fname);
			}

			Element email = XmlLite.getElement(qbCustomer, "Email");
			if(email!=null){
				customer.email = XmlLite.getContent(email);
			}

			Element shipAddr = XmlLite.getElement(qbCustomer, "ShipAddress");
			Element ae;
			if(shipAddr!=null){
				ae = XmlLite.getElement(shipAddr, "Addr1");
				customer.addr1 = XmlLite.getContent(ae);
				ae = XmlLite.getElement(shipAddr, "Addr2");
				customer.addr2 = XmlLite.getContent(ae);
				ae = XmlLite.getElement(shipAddr, "Addr3");
				customer.addr3 = XmlLite.getContent(ae);
				ae = XmlLite.getElement(shipAddr, "City");
				customer.city = XmlLite.getContent(ae);
				ae = XmlLite.getElement(shipAddr, "State");
				customer.state = XmlLite.getContent(ae);
				ae = XmlLite.getElement(shipAddr, "Country");
				customer.country = XmlLite.getContent(ae);
				ae = XmlLite.getElement(shipAddr, "PostalCode");
				customer.postalcode = XmlLite.getContent(ae);
			} 	
			Element billAddr = XmlLite.getElement(qbCustomer, "BillAddress");
			if(billAddr!=null){
				ae = XmlLite.getElement(billAddr, "Addr1");
				customer.billaddr1 = XmlLite.getContent(ae);
				ae = XmlLite.getElement(billAddr, "Addr2");
				customer.billaddr2 = XmlLite.getContent(ae);
				ae = XmlLite.getElement(billAddr, "Addr3");
				customer.billaddr3 = XmlLite.getContent(ae);
				ae = XmlLite.getElement(billAddr, "City");
				customer.billcity = XmlLite.getContent(ae);
				ae = XmlLite.getElement(billAddr, "State");
				customer.billstate = XmlLite.getContent(ae);
				ae = XmlLite.getElement(billAddr, "Country");
				customer.billcountry = XmlLite.getContent(ae);
				ae = XmlLite.getElement(billAddr, "PostalCode");
				customer.billpostalcode = XmlLite.getContent(ae);
			} 

			return customer;
		}catch(LiteException e){
			throw new ClientException("createEntityFromQBReturn()");
		}

	}


	/**
	 * Wrapped around the MaxReturned and NameRangeFilter fragments in getQuickBooksBlock to form a
	 * complete CustomerQueryRq message.
	 */
	private static String prequery = "<QBXML><QBXMLMsgsRq onError='continueOnError'><CustomerQueryRq requestID='964446'>"; 
	private static String postquery = "</CustomerQueryRq></QBXMLMsgsRq></QBXML>";

	/**
	 * Returns one page of at most n customers starting at the name from, which is escaped before
	 * it goes into FromName. Returns null when XmlLite.pString yields no document; otherwise an
	 * empty list means no match. MaxReturned is always written, whatever n is.
	 */
	protected static ArrayList getQuickBooksBlock(String from, int n) throws ClientException {

		ArrayList clist = null;
		try{	
			clist = new ArrayList();
			String maxReturn ="<MaxReturned>"+n+"</MaxReturned>";
			String nameRange = "<NameRangeFilter><FromName>"+XmlLite.convertText(from)+"</FromName></NameRangeFilter>";
			Document req = XmlLite.pString(prequery + maxReturn + nameRange + postquery);
			if(req==null){
				return null;
			}
			Element reqDoc = req.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document resDoc = qbp.process(reqDoc);
			NodeList list = XmlLite.getNodeList(resDoc, "//CustomerRet");
			// loop thru the list
			for (int i = 0; i < list.getLength(); i++) {
				Element customerE = (Element)list.item(i);
				Customer customer = (Customer) createEntityFromQBReturn(customerE);
				clist.add(customer);
			}

			return clist;	
		}catch(LiteException e){
			Logger.log("LiteException, getQuickBooksCustomerBlock()");
			throw new ClientException("getQuickBooksCustomerBlock()");
		}
	}	



	/**
	 * Builds a Customer Label whose pointer targets CustomerRef/FullName; with options false it
	 * holds no Option entries. A sub-level customer (sublevel other than "0") gives one option,
	 * "companyname:name". A top-level customer gives a company-name option when that field is set,
	 * plus a name option when the name differs. For example, company "Acme" with name "Acme" gives
	 * one option, and company null with name "Ann" gives only "Ann". Every option of one customer
	 * carries its ListID.
	 */
	public static String addLabel(boolean options) throws ClientException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Label>\n");
		buffer.append("\t<Name>Customer</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='Customer'>//CustomerRef/FullName</Pointer>");
		if(options) {
			for (Iterator i = getCustomers(); i.hasNext();) {
				Customer customer = (Customer) i.next();
				if (!customer.sublevel.equals("0")) {
					// For the sub-levels, we use the companyname 
					buffer.append("\n<Option>");
					buffer.append("\n<Value>" + XmlLite.convertText(customer.companyname)+ ":"	+ XmlLite.convertText(customer.name)+ "</Value>");
					buffer.append("\n<Add name='ListID'>"+ customer.listid + "</Add>");
					buffer.append("\n</Option>");
				} else{
					if(customer.companyname!=null){
						buffer.append("\n<Option>");
						buffer.append("\n<Value>" + XmlLite.convertText(customer.companyname) + "</Value>");
						buffer.append("\n<Add name='ListID'>"+ customer.listid + "</Add>");
						buffer.append("\n</Option>");
					}
					// A name equal to the company name is skipped, so the same value is not listed
					// twice.
					if (customer.name!=null && !customer.name.equals(customer.companyname)) {
						buffer.append("\n<Option>");
						buffer.append("\n<Value>" + XmlLite.convertText(customer.name) + "</Value>");
						buffer.append("\n<Add name='ListID'>"+ customer.listid + "</Add>");
						buffer.append("\n</Option>");
					}
				}
			}
		}
		
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		return buffer.toString();
	}


	/**
	 * Adds the customer to QuickBooks, or modifies the existing one with the
	 * same name or company name.
	 * @param customer
	 * @return always null
	 * @throws ClientException
	 */
	public static Document modCustomer(Document customer) throws ClientException{

		Customer existingCustomer = null;
		Node qbNode = null;
		try{
			// The match is looked up by Name first and by CompanyName only when the name finds
			// nothing or is absent.
			Element elm = XmlLite.getElement(customer,"//Name");
			String paramName = XmlLite.getContent(elm);
			if(paramName!=null){
				existingCustomer = Customer.getCustomerByName(paramName);
			}
			if(existingCustomer==null) {
				elm = XmlLite.getElement(customer,"//CompanyName");
				String paramCompany = XmlLite.getContent(elm);
				if(paramCompany!=null){
					existingCustomer = Customer.getCustomerByCompanyName(paramCompany);
				}
			}
			
			// No match: the add stylesheet turns the input into an add request, with no
			// parameters.
			if(existingCustomer==null) {
				Document xsl = XmlLite.pFilename(System.getProperty("programroot") + File.separator + "qb" + File.separator +"stylesheets"+File.separator
				+"txqb_customerAdd.xsl");
				Document transform = 
					(Document)XmlLite.transform(xsl, customer, null);
				qbNode = transform.getDocumentElement();
			}else {
				// customer exists, need to mod
				String listID = existingCustomer.listid;
				String editSequence = existingCustomer.editsequence;	
				// The modify stylesheet receives the existing record's ListID and EditSequence
				// under the keys listid and editSequence.
				Hashtable table = new Hashtable();
				table.put("listid", listID);
				table.put("editSequence", editSequence);

				// build the modify request
				Document xsl = XmlLite.pFilename(System.getProperty("programroot")+ File.separator
				+"qb"+ File.separator+"stylesheets" +File.separator+"txqb_customerMod.xsl");
				qbNode  = ((Document)XmlLite.transform(xsl, customer, table)).getDocumentElement();
			}
			
			QbProcessor qbp = QbObjects.getProcessor();
			// The reply document is not read.
			qbp.process(qbNode);

			return null;
		} catch (LiteException e){
			throw new ClientException("couldn't parse the name or companyname from the customer element");
		}
	}

}
