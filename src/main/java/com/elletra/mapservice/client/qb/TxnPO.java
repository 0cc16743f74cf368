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
 * CLass for purchase order form entries.
 */
public class TxnPO extends TxnDocument
{
	private static String poQueryFileID = qdir + "PurchaseOrderRequest.xml";

	private TxnPO (Document doc)
	{
		super (doc);
	}

	/**
	 * Queries QuickBooks for purchase orders, including line items,
	 * and returns each one in its own document.
	 * @param vendor full name of the vendor to filter on, or null for all vendors
	 * @param dateMacro QuickBooks date macro for the transaction date, or null for no date filter
	 * @return array of purchase order documents, empty if there was no response.
	 * @throws ClientException on any error condition.
	 */
	public static Document[] getFromQB(String vendor, String dateMacro) throws ClientException
	{
		Document[] docList = null;
		String docDemarker = "//PurchaseOrderRet";

		//read all purchase orders in a single query
		try {
			StringBuffer query = new StringBuffer();

			query.append("<QBXML><QBXMLMsgsRq onError='continueOnError'>");
			query.append("<PurchaseOrderQueryRq requestID='poreq'>");

			// A null date macro or vendor leaves that filter out; both values are escaped before
			// going into the request.
			if (dateMacro != null)
				query.append("<TxnDateRangeFilter><DateMacro>" + XmlLite.convertText(dateMacro) +
					"</DateMacro></TxnDateRangeFilter>");
	
			if (vendor != null)
				query.append("<EntityFilter><FullName>" + XmlLite.convertText(vendor) + "</FullName></EntityFilter>");

			query.append("<IncludeLineItems>true</IncludeLineItems>");

			query.append("</PurchaseOrderQueryRq></QBXMLMsgsRq></QBXML>");

			// The whole request, vendor name included, goes to the log.
			Logger.log (query.toString());

			Document queryDocument = XmlLite.pString(query.toString());
			Element reqDoc = queryDocument.getDocumentElement();
			Document resDoc = null;

			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process (reqDoc);

			// No response yields an empty array, never null.
			if  ( resDoc == null ) {
				return new Document[0];
			}

			// Put each purchase order in its own document
			NodeList docs = XmlLite.getNodeList( resDoc, docDemarker );
			
			int size = docs.getLength();
		
			docList = new Document[size];
			
			for (int i = 0; i < size; i++) {
				Document temp = XmlLite.newDocument();
				// As with invoices, the response node is deep-imported so it can live in its own
				// document with its line items.
				Node n = temp.importNode( docs.item(i), true );
				temp.appendChild (n);
				docList[i] = temp;
			}
			
			// This pass only logs the ship-to name and ListID; the documents are not changed, and
			// a missing ship-to, name or ListID is skipped.
			for (int i = 0; i < docList.length; i++) {
				Document doc = docList[i];
	
				// Each document holds one purchase order, so this path finds that order's own
				// ship-to reference.
				Element shipto = XmlLite.getElement (doc, "//PurchaseOrderRet/ShipToEntityRef");
				if (shipto != null) {
					Element nel = XmlLite.getElement (shipto,"FullName");
					if (nel != null) {
						String name = XmlLite.getContent(nel);
						Logger.log("po shipto name:"+name);
					}
					Element rel = XmlLite.getElement(shipto,"ListID");
					if (rel != null) {
						String listid = XmlLite.getContent(rel);
						Logger.log("po shipto listid:"+listid);
					}
				}
			}

			return docList;
		} catch  (LiteException e) {
			throw new ClientException("XmlLite exception in TrxPO.getFromQB()");
		}
	}
}
