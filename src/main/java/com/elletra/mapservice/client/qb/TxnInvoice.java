package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TxnInvoice extends TxnDocument
{
	private static String invoiceQueryFileID = qdir + "InvoiceRequest.xml";

	private TxnInvoice (Document doc)
	{
		super (doc);
	}

	/**
	 * Queries QuickBooks for unpaid invoices, including line items,
	 * and returns each one in its own document with the referenced customer element added.
	 * @param name full name of the customer to filter on, or null for all customers
	 * @param macro not used
	 * @return array of invoice documents, empty if there was no response.
	 * @throws ClientException on any error condition.
	 */
	public static Document[] getFromQB(String name, String macro) throws ClientException
	{
		Document[] docList = null;
		String docDemarker = "//InvoiceRet";
				
		//read all invoices in a single query
		try {
			StringBuffer query = new StringBuffer();

			query.append("<QBXML><QBXMLMsgsRq onError='continueOnError'>");
			query.append("<InvoiceQueryRq requestID='invoice'>");

			// A null name sends no entity filter; the name is escaped so markup characters cannot
			// break the request.
			if (name != null)
				query.append("<EntityFilter><FullName>" + XmlLite.convertText(name) + "</FullName></EntityFilter>");

			query.append("<PaidStatus>NotPaidOnly</PaidStatus>");
			query.append("<IncludeLineItems>true</IncludeLineItems>");
			query.append("</InvoiceQueryRq></QBXMLMsgsRq></QBXML>");

			Document queryDocument = XmlLite.pString(query.toString());
			
			Element  reqDoc		= queryDocument.getDocumentElement();
			Document resDoc 	= null;

			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process (reqDoc);

			// No response yields an empty array, never null.
			if  ( resDoc == null ) {
				return new Document[0];
			}
			// Put each invoice in its own document
			NodeList docs = XmlLite.getNodeList( resDoc, docDemarker );
			
			int size = docs.getLength();
			docList = new Document[size];
			
			for (int i = 0; i < size; i++) {
				Document temp = XmlLite.newDocument();
				// Nodes from the response belong to its document, so each invoice is
				// deep-imported, line items included, before it can be appended to a fresh
				// document.
				Node n = temp.importNode( docs.item(i), true );
				temp.appendChild (n);
				// A failed customer lookup is only logged; the invoice is still returned, just
				// without the customer element.
				addCustomerNode (temp);
				docList[i] = temp;
			}

			return docList;
		} catch (LiteException e) {
			throw new ClientException("QuickBooksTem.getQuickBooksCustomers():" + e.getMessage()); 
		}		
	}

	// Insert the customer element referenced by the invoice at the top of the invoice
	private static boolean addCustomerNode (Document pdoc)
	{
		String query = "//CustomerRef/ListID";
		
		try {
			// Each document holds one invoice, so the first match is that invoice's customer
			// reference.
			Element idelement = XmlLite.getElement (pdoc, query);
			if (idelement == null)
				return false;
			String custid = XmlLite.getContent (idelement);
			Element custelement = Customer.getCustomerElement(custid);
			if (custelement == null)
				return false;		
			Node n = pdoc.importNode (custelement, true);

			query = "//InvoiceRet";
			Element ie = XmlLite.getElement (pdoc, query);
			if (ie == null)
				return false;
			// When the invoice has no children, insertBefore with a null reference appends the
			// customer element instead.
			ie.insertBefore (n, ie.getFirstChild());
			return true;
		} catch (LiteException e) {
			Logger.log ("LiteException in TxnInvoice.addCustomerNode()," +
				"could not add customer node to invoice");			
			return false;
		} catch (com.elletra.mapservice.client.tools.ClientException e) {
			Logger.log ("ClientException in TxnInvoice.addCustomerNode()," +
				"could not add customer node to invoice");			
			return false;
		}
	}
}
