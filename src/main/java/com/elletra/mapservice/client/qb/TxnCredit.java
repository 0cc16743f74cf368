package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CLass for credit memo entries.
 */
public class TxnCredit extends TxnDocument
{
	private static String creditQueryFileID = qdir + "CreditRequest.xml";

	private TxnCredit (Document doc)
	{
		super (doc);
	}

	/**
	 * Queries QuickBooks for credit memos, including line items and linked transactions,
	 * and returns each one in its own document with the referenced customer element added.
	 * @param customer full name of the customer to filter on, or null for all customers
	 * @param macro not used
	 * @return array of credit memo documents, empty if there was no response.
	 * @throws ClientException on any error condition.
	 */
	public static Document[] getFromQB (String customer, String macro) throws ClientException
	{
		Document[] docList = null;
		String docDemarker = "//CreditMemoRet";
		
		//read all credit memos in a single query
		try {
			StringBuffer query = new StringBuffer();

			query.append("<QBXML><QBXMLMsgsRq onError='continueOnError'>");
			query.append("<CreditMemoQueryRq requestID='invoice'>");

			// Without a customer no EntityFilter is sent, so credit memos for all customers come
			// back. The name is escaped so markup characters stay text.
			if (customer != null)
				query.append("<EntityFilter><FullName>" + XmlLite.convertText(customer) + "</FullName></EntityFilter>");

			query.append("<IncludeLineItems>true</IncludeLineItems>");
			query.append("<IncludeLinkedTxns>true</IncludeLinkedTxns>");

			query.append("</CreditMemoQueryRq></QBXMLMsgsRq></QBXML>");

			Document queryDocument = XmlLite.pString(query.toString());
			
			Element  reqDoc		= queryDocument.getDocumentElement();
			Document resDoc 	= null;

			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process (reqDoc);

			if  ( resDoc == null ) {
				return new Document[0];
			}
			// Put each credit memo in its own document
			NodeList docs = XmlLite.getNodeList( resDoc, docDemarker );
			
			// One document per CreditMemoRet, in response order.
			int size = docs.getLength();
			docList = new Document[size];
			
			for (int i = 0; i < size; i++) {
				Document temp = XmlLite.newDocument();
				// A deep import is needed because the node belongs to resDoc. DOM refuses to
				// append a node owned by another document.
				Node n = temp.importNode( docs.item(i), true );
				temp.appendChild (n);
				// The result is ignored, so a memo whose customer cannot be found is still
				// returned without the customer element.
				addCustomerNode (temp);
				docList[i] = temp;
			}

			return docList;
		} catch (LiteException e) {
			throw new ClientException("QuickBooksTem.getQuickBooksCustomers():" + e.getMessage()); 
		}		
	}

	// Insert the customer element referenced by the credit memo at the top of the credit memo
	private static boolean addCustomerNode (Document pdoc)
	{
		// Uses the first CustomerRef ListID in the document, which holds a single credit memo.
		String query = "//CustomerRef/ListID";
		
		try {
			Element idelement = XmlLite.getElement (pdoc, query);
			if (idelement == null)
				return false;
			String custid = XmlLite.getContent (idelement);
			Element custelement = Customer.getCustomerElement(custid);
			if (custelement == null)
				return false;		
			Node n = pdoc.importNode (custelement, true);

			query = "//CreditMemoRet";
			Element memoElement = XmlLite.getElement (pdoc, query);
			if (memoElement == null)
				return false;
			// The customer element becomes the first child of CreditMemoRet. With no existing
			// children it is simply appended.
			memoElement.insertBefore (n, memoElement.getFirstChild());
			return true;
		} catch (LiteException e) {
			// Errors return false instead of throwing, so one unresolved customer does not fail
			// the whole query.
			Logger.log ("LiteException in TxnCredit.addCustomerNode()," +
				"could not add customer node to credit memo");			
			return false;
		} catch (com.elletra.mapservice.client.tools.ClientException e) {
			Logger.log ("ClientException in TxnCredit.addCustomerNode()," +
				"could not add customer node to credit memo");			
			return false;
		}
	}


}
