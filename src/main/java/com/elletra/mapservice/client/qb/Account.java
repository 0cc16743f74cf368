/*
 * Loads the account list from the processor in name-ordered pages, caches it in a static field,
 * and turns it into label markup for mapping; it also sends requests that add new accounts.
 * getAccounts fills the cache through getAccountBlock, which calls getQuickBooksAccountBlock once
 * per page. That method fills the AccountRequest.xml template with a MaxReturned cap and a
 * FromName start, sends it, and copies each AccountRet into an Account. Once a getAccounts call
 * succeeds, every later call iterates that same list. addLabel reads both this cache and the
 * customer list, so its first use runs both queries.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Account extends QbConstants {

	public String listid;
	public String name;
	public String fullname;
	public String accounttype;

	/**
	 * Page size sent as MaxReturned; a page shorter than this ends the paging loop.
	 */
	private static final int BLOCK_SIZE = 250;

	private static String accountQueryFileID = qdir + "AccountRequest.xml";

	private static Hashtable startsWithTable = new Hashtable();
	/**
	 * Stays null until a getAccounts call completes, so a query that throws is retried on the next
	 * call.
	 */
	private static ArrayList accounts;
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\tname:" + name + "\n");
		buffer.append("\tfullname:" + fullname + "\n");
		buffer.append("\tlistid:" + listid + "\n");
		buffer.append("\taccountType:" + accounttype + "\n");
		return buffer.toString();
	}

	public static Iterator getAccounts() throws ClientException {
		if (accounts == null) {
			accounts = getAccountBlock();
		}
		return accounts.iterator();
	}	

	/**
	 * Builds the full list page by page. The first page starts at the name "0", and each later
	 * page starts at the previous page's last full name, so that account comes back again at index
	 * 0 and is dropped. Example with 250: pages of 250, 250 and 40 give 250 + 249 + 39 = 538
	 * accounts.
	 */
	private static ArrayList getAccountBlock() throws ClientException {
		String initName = "0";
		String startName = null;
		ArrayList accounts = null;

		if (accounts == null) {
			while (true) {
				// get a block
				ArrayList list = null;
				if (startName == null) {
					list = getQuickBooksAccountBlock(initName, BLOCK_SIZE);
				} else {
					list = getQuickBooksAccountBlock(startName, BLOCK_SIZE);
				}
				int size = list.size();
				// if first time thru...
				if (startName == null) {
					if (size == 0) {
						// no accounts
						accounts = new ArrayList();
						return accounts;
					} else {
						accounts = list;
					}
				} else {
					// A page holding one entry has only the account it started from, so no new
					// accounts remain.
					if (size == 1) {
						// no more accounts
						return accounts;
					}
					for (int i = 1; i < size; i++) {
						accounts.add(list.get(i));
					}
				}
				// If there are fewer than BLOCK_SIZE elements in the list, we
				// know that
				// we won't get any more.
				if (size < BLOCK_SIZE) {
					return accounts;
				}
				// The next page starts from this page's last full name.
				startName = ((Account) list.get(size - 1)).fullname;
			}
		} else {
			return accounts;
		}
	}

	/**
	 * Returns one page of at most n accounts beginning at from. Passing -1 for n leaves out
	 * MaxReturned, so the request carries no cap. A child element that is missing leaves its field
	 * null. Template or XPath errors are rethrown as ClientException.
	 */
	private static ArrayList getQuickBooksAccountBlock(String from, int n) throws ClientException {
		long start = -System.currentTimeMillis();
		ArrayList accountList = null;
		try {
			accountList = new ArrayList();
			// load the query template
			Document reqDocument = XmlLite.pFilename(accountQueryFileID);

			Element accountElement = XmlLite.getElement(reqDocument,
					"//AccountQueryRq");
			// add new element labeled 'MaxReturned'
			if(n!=-1){
				Element maxReturnedElement = reqDocument.createElement("MaxReturned");
				Text maxText = reqDocument.createTextNode(String.valueOf(n));
				maxReturnedElement.appendChild(maxText);
				accountElement.appendChild(maxReturnedElement);						
			}
			Element rangeElement = reqDocument
			.createElement("NameRangeFilter");
			Element nameElement = reqDocument.createElement("FromName");
			Text nameText = reqDocument.createTextNode(from);
			rangeElement.appendChild(nameElement);
			nameElement.appendChild(nameText);
			accountElement.appendChild(rangeElement);

			// process this
			Element reqDoc = reqDocument.getDocumentElement();
			Document resDoc = null;
			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process(reqDoc);
			// and parse it into a list
			NodeList list = XmlLite.getNodeList(resDoc, "//AccountRet");
			for (int i = 0; i < list.getLength(); i++) {
				Account x = new Account();
				Element account = (Element) list.item(i);
				Element listID = XmlLite.getElement(account, "ListID");
				if (listID != null) {
					x.listid = XmlLite.getContent(listID);
				}
				Element accountType = XmlLite.getElement(account,
						"AccountType");
				if (accountType != null) {
					x.accounttype = XmlLite.getContent(accountType);
				}
				Element name = XmlLite.getElement(account, "Name");
				if (name != null) {
					x.name = XmlLite.getContent(name);
				}
				Element fname = XmlLite.getElement(account, "FullName");
				if (fname != null) {
					x.fullname = XmlLite.getContent(fname);
				}
				accountList.add(x);
			}
			return accountList;
		} catch (LiteException e) {
			Logger.log("LiteException, getQuickBooksVendorBlock()");
			throw new ClientException("getQuickBooksVendorBlock()");
		} 
	}	

	/**
	 * Sends one AccountAdd request built as a string, with name and type escaped by convertText.
	 * The processor's reply is not read, and the cached account list is left as it is.
	 */
	public static void addQBAccount(String acctName,String acctType) throws ClientException{
		
		String add = "<QBXML><QBXMLMsgsRq onError='continueOnError'><AccountAddRq requestID='9439393'><AccountAdd>"+
		"<Name>"+XmlLite.convertText(acctName)+"</Name>"+
		"<AccountType>"+XmlLite.convertText(acctType)+"</AccountType>"+
		"</AccountAdd>"+
		"</AccountAddRq>"+
		"</QBXMLMsgsRq>"+
		"</QBXML>";
		
		QbProcessor qbp = QbObjects.getProcessor();
		qbp.processRequest(add);
	}

	/**
	 * Returns two Label blocks: expense-account options that show each full name, then customer
	 * options that show each name. In each Option the escaped display value is paired with an Add
	 * holding the record's ListId.
	 */
	public static String addLabel() throws ClientException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Label>\n");
		buffer.append("\t<Name>Expense Account</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='Expense Account'>//Expense/Account/Name</Pointer>\n");
		buffer.append("\t\t<Ref name='Line #'>../../LineNumber</Ref>\n");
		for (Iterator i = getAccounts(); i.hasNext();) {
			Account account = (Account) i.next();
			buffer.append("<Option>");
			buffer.append("<Value>"+XmlLite.convertText(account.fullname)+"</Value>");
			buffer.append("<Add name='ListId'>"+XmlLite.convertText(account.listid)+"</Add>");
			buffer.append("</Option>");
		}
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		
		buffer.append("<Label>\n");
		buffer.append("\t<Name>Customer</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='Customer Account' nullValueOk='true'>//Expense/Customer/Name</Pointer>\n");
		buffer.append("\t\t<Ref name='Line #'>../../LineNumber</Ref>\n");
		for (Iterator i = Customer.getCustomers(); i.hasNext();) {
			Customer cust = (Customer) i.next();
			buffer.append("<Option>");
			buffer.append("<Value>"+XmlLite.convertText(cust.name)+"</Value>");
			buffer.append("<Add name='ListId'>"+XmlLite.convertText(cust.listid)+"</Add>");
			buffer.append("</Option>");
			
		}	
		// This empty option matches the nullValueOk customer pointer, so a line can map to no
		// customer.
		buffer.append("\t\t<Option><Value/></Option>\n");
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		
		return buffer.toString();
	}
	

}
