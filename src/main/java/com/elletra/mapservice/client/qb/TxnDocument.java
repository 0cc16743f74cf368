/*
 * Sends order, change, invoice and payment XML documents to QB through a QbProcessor, and first
 * creates or modifies the customers, vendors and items those documents refer to. putDocument
 * drives the flow. readTransactionData detaches and records the TransactionData section.
 * readTxnBlock detaches each TxnBlock and hands its QBXML child to processCustomer or
 * processVendor. Each line element goes through processItem, which asks QB about the name with the
 * isQb* queries and builds add or mod requests. The item builders read the static qbp that
 * putDocument sets, so they assume putDocument has already run; getDocuments and addDateFilter
 * cover fetching documents and narrowing query dates.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.ItemCache;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.Transactions;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;
import com.elletra.mapservice.common.Logger;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Instances only wrap one DOM Document, while all exchange with QB happens in static methods;
 * doPOSend, doSalesOrders, doItemMods, doCustomerMods, stripCustModAddrFields and TXN_DATE are
 * inherited from QbConstants.
 */
public class TxnDocument extends QbConstants {

	/**
	 * The DOM tree this wrapper holds, set by the constructor and returned unchanged by
	 * getDocument.
	 */
	protected Document document;

	/**
	 * Replaced at the start of every putDocument call and then read by the item builders for
	 * isVersionSupported; the isQb* query methods fetch their own local processor instead.
	 */
	private static QbProcessor qbp;

	/** main method is for testing */
	public static void main(String[] args) {

		// Opens a session, prints the company file, writes every document from getDocuments to
		// disk and closes the session in finally, so the session is closed even when fetching
		// fails.
		try {
			String companyFile = QbObjects.openSession(null);
			System.out.println("companyFile:" + companyFile);

			Document[] list = TxnDocument.getDocuments();
			System.out.println("found " + list.length + " docs");

			for (int i = 0; i < list.length; i++) {
				// Files are named by array position, so the third document is written to
				// file2.xml.
				XmlPrinter.printDocument("file" + i + ".xml", list[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failure while closing is swallowed so it does not replace the exception already
			// printed above.
			try {
				QbObjects.closeSession();
			} catch (Exception e2) {
				// ok
			}
		}

	} // end main method

	/**
	 * Protected, so wrappers are created by subclasses or package code rather than by outside
	 * callers.
	 */
	protected TxnDocument(Document doc) {
		this.document = doc;
	}

	public Document getDocument() {
		return this.document;
	}

	public String toString() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		return new String(os.toByteArray());
	}

	/**
	 * This is a static initialization method. It is used to produce initial
	 * invoice, credit and purchase order documents for the current QB file
	 */
	public static Document[] getDocuments() throws ClientException {

		// Both lookups receive null for both arguments; invoices come first in the combined result
		// and credits follow them.
		Document[] invlist = TxnInvoice.getFromQB(null, null);
		Document[] credlist = TxnCredit.getFromQB(null, null);

		// The array is sized for both lists, so 3 invoices and 2 credits give length 5, with the
		// credits at indexes 3 and 4.
		Document[] inv_cred = new Document[invlist.length + credlist.length];

		for (int i = 0; i < invlist.length; i++) {
			inv_cred[i] = invlist[i];
		}
		// Offsets by invlist.length so credlist[0] lands at inv_cred[invlist.length] right after
		// the last invoice.
		for (int i = invlist.length; i < (invlist.length + credlist.length); i++) {
			inv_cred[i] = credlist[i - invlist.length];
		}

		// With doPOSend set, purchase orders are appended after invoices and credits in a fresh
		// array; otherwise the invoice and credit array is returned as it is.
		if (doPOSend == true) {
			Document[] polist = TxnPO.getFromQB(null, null);
			Document[] all = new Document[inv_cred.length + polist.length];

			for (int i = 0; i < inv_cred.length; i++) {
				all[i] = inv_cred[i];
			}
			// Same offset rule: polist[0] goes to all[inv_cred.length].
			for (int i = inv_cred.length; i < (inv_cred.length + polist.length); i++) {
				all[i] = polist[i - inv_cred.length];
			}
			return all;
		} else {
			return inv_cred;
		}
	} // end getDocuments

	/**
	 * Type is matched case-insensitively: order and change prepare customers and InvoiceLineAdd
	 * lines, invoice prepares vendors and ItemLineAdd lines, payment prepares customers and
	 * SalesReceiptLineAdd lines, and any other type sends the document with no preparation. The
	 * account names are used only when a new item is built, and itemhandling picks
	 * insertNonInvItem or insertInvItem. The result is the RefNumber text for order and change,
	 * TxnNumber otherwise, or null.
	 */
	public static String putDocument(String type, Node document,
			String itemhandling, String asset, String cogs, String expense,
			String income, String non_income, String customer_terms,
			String vendor_terms) throws ClientException {

		// Set only when the final request comes back with a failing status.
		String msg = null;

		// Nothing assigns e before the send step, so the root element of the document is always
		// what gets sent.
		Element e = null;

		// Refreshed on every call; buildInventoryItemAdd and the other builders read this static
		// field later in the same call.
		qbp = QbObjects.getProcessor();

		// A missing document fails before any request reaches QB.
		if (document == null) {
			Logger.log("document is null");
			throw new ClientException("document could not be found");
		} else if ("order".equalsIgnoreCase(type)
				|| "change".equalsIgnoreCase(type)) {

			// TransactionData and the TxnBlocks are both removed from the document here, so the
			// final transaction request carries neither section.
			readTransactionData(document);
			// Entries may be null for TxnBlocks that had no usable element; a null array means no
			// TxnBlock list came back.
			Node[] txnblock = readTxnBlock(document);
			if (txnblock != null) {
				for (int i = 0; i < txnblock.length; i++) {
					// check for name block
					Node custadd = null;
					try {
						// A lookup failure is only logged, which leaves custadd null so the block
						// falls to the logging branch below.
						custadd = XmlLite.getNode(txnblock[i],
								"//CustomerAdd");
					} catch (LiteException ex) {
						Logger.log("could not get customer add block from txnblock", ex);
					}
					if (custadd != null) {
						// process the customer document
						Node customer = processCustomer(txnblock[i],
								customer_terms);
						if (customer != null) {
							// process the customer add to QB
							Document response = qbp.process(customer);
							// check return code
							int customerStatus = getStatusCode(response);
							// Any nonzero status aborts the whole put with QB's own message,
							// before any item or transaction request goes out.
							if (customerStatus != 0) {
								String customerMsg = getStatusMessage(response);
								throw new ClientException(customerMsg);
							}
						}
					} else {
						Logger.log("can't find name element:"
								+ XmlPrinter.toString(txnblock[i]));
					}
				}
			} // end if (txnblock != null)

			// then the document
			NodeList items = null;
			try {
				// Collects every InvoiceLineAdd in the document; each one is checked against QB's
				// item lists by name.
				items = XmlLite.getNodeList(document,
						"//InvoiceLineAdd");
			} catch (LiteException ex) {
				Logger.log("LiteException in TxnDocument.putDocument()", ex);
			}
			if (items != null) {
				// processItem returns an add request, a mod request or null, and it also strips
				// the Extra child from the line, so the document is changed in place before the
				// final send.
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					Element doItem = processItem(item, itemhandling, asset,
							cogs, expense, income, non_income);
					if (doItem != null) {
						// Item requests go out one at a time, and the first failing status stops
						// the loop with that status message.
						Document itemAddResponse = qbp.process(doItem);

						// check return code
						int itemAddStatus = getStatusCode(itemAddResponse);
						if (itemAddStatus != 0) {
							String itemAddMsg = getStatusMessage(itemAddResponse);
							throw new ClientException(itemAddMsg);
						}
					}
				}
			} else {
				Logger.log("no items in order:"
						+ XmlPrinter.toString(document));
			}

			// The conversion runs after the item pass, so the item lookup above still finds the
			// InvoiceLineAdd elements; the re-parsed Document then replaces the one to be sent.
			if (doSalesOrders == true) {
				document = convertToSalesOrderAdd(document);
			}

		} else if ("invoice".equalsIgnoreCase(type)) {

			// Mirrors the order path, but the TxnBlocks carry VendorAdd sections and blocks
			// without one are skipped without logging.
			readTransactionData(document);
			Node[] txnblock = readTxnBlock(document);
			if (txnblock != null) {
				for (int i = 0; i < txnblock.length; i++) {
					// check for name block
					Element vendname = null;
					try {
						vendname = XmlLite.getElement(txnblock[i],
								"//VendorAdd");
					} catch (LiteException ex) {
						Logger.log(
								"LiteException in TxnDocument.putDocument(),could not get vendor name from txnblock",
								ex);
					}
					if (vendname != null) {
						// process the vendor document
						Node vendor = processVendor(txnblock[i], vendor_terms);
						if (vendor != null) {
							// process the vendor add to QB
							Document response = qbp.process(vendor);
							// check return code
							int vendorStatus = getStatusCode(response);
							// A failing vendor add or mod stops the put before any item is
							// touched.
							if (vendorStatus != 0) {
								String vendorMsg = getStatusMessage(response);
								throw new ClientException(vendorMsg);
							}
						}
					} // end if != null
				}
			} // end if (txnblock != null)

			// then the document
			NodeList items = null;
			try {
				// A LiteException here leaves items null, so the lines are skipped without a log
				// entry.
				items = XmlLite.getNodeList(document,
						"//ItemLineAdd");
			} catch (LiteException ex) {

			}
			if (items != null) {
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					Element doItem = processItem(item, itemhandling, asset,
							cogs, expense, income, non_income);
					if (doItem != null) {
						Document itemAddResponse = qbp.process(doItem);

						// check return code
						int itemAddStatus = getStatusCode(itemAddResponse);
						// Same rule as for orders: the first failing item request ends the put
						// with its message.
						if (itemAddStatus != 0) {
							String itemAddMsg = getStatusMessage(itemAddResponse);
							throw new ClientException(itemAddMsg);
						}
					}
				}
			}

		} else if ("payment".equalsIgnoreCase(type)) {

			// No readTransactionData call on this path, so a TransactionData element is neither
			// recorded nor removed.
			Logger.log("TxnDocument put " + type);
			Node[] txnblock = readTxnBlock(document);
			if (txnblock != null) {
				for (int i = 0; i < txnblock.length; i++) {
					// check for name block
					Element custname = null;
					try {
						// Payment TxnBlocks are checked for CustomerAdd just as orders are.
						custname = XmlLite.getElement(txnblock[i],
								"//CustomerAdd");
					} catch (LiteException ex) {
						Logger.log(
								"LiteException in TxnDocument(),could not get Custname from txnblock",
								ex);
					}
					if (custname != null) {
						// process the customer document
						Node customer = processCustomer(txnblock[i],
								customer_terms);
						if (customer != null) {
							// process the customer add to QB
							Document response = qbp.process(customer);
							// check return code
							int customerStatus = getStatusCode(response);
							// A failing customer request stops the payment before its lines are
							// processed.
							if (customerStatus != 0) {
								String customerMsg = getStatusMessage(response);
								throw new ClientException(customerMsg);
							}
						}
					}
				}
			} // end if (txnblock != null)

			// then the document
			NodeList items = null;
			try {
				// Payment lines are SalesReceiptLineAdd elements, and each one passes through
				// processItem like an order line.
				items = XmlLite.getNodeList(document,
						"//SalesReceiptLineAdd");
			} catch (LiteException ex) {

			}
			if (items != null) {
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					Element doItem = processItem(item, itemhandling, asset,
							cogs, expense, income, non_income);
					if (doItem != null) {
						Document itemAddResponse = qbp.process(doItem);
						// check return code
						int itemAddStatus = getStatusCode(itemAddResponse);
						if (itemAddStatus != 0) {
							String itemAddMsg = getStatusMessage(itemAddResponse);
							throw new ClientException(itemAddMsg);
						}
					}
				}
			}

		} // end if/else on types

		// send the document create request
		if (e == null) {
			// The cast requires the node passed in, or the one made by convertToSalesOrderAdd, to
			// be a Document.
			e = ((Document) document)
					.getDocumentElement();
		}

		Document resDoc = qbp.process(e);

		// check the return code
		int status = getStatusCode(resDoc);
		// Status 0 or 1 lets the put go on; any other status throws with the statusMessage from
		// the response.
		if (status == 0 || status == 1) {
			// looks good...
		} else {
			msg = getStatusMessage(resDoc);
			throw new ClientException(msg);
		}

		// try to get the invoice number
		try {
			String q = null;
			// Order and change responses are read for RefNumber and all other types for TxnNumber.
			if ("order".equalsIgnoreCase(type)
					|| "change".equalsIgnoreCase(type)) {
				q = "//RefNumber";
			} else {
				q = "//TxnNumber";
			}
			Element ref = XmlLite.getElement(resDoc, q);
			if (ref == null) {
				// A response without that element gives null, and a lookup failure also ends at
				// the final return null.
				return null;
			} else {
				return XmlLite.getContent(ref);
			}
		} catch (LiteException ex2) {
			// don't worry about it. not good form to ignore, but...
		}

		return null;
	} // end putDocument method

	/**
	 * Reads the statusCode attribute anywhere in the response; a lookup failure becomes a
	 * ClientException, while text that is not a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private static int getStatusCode(Document response) throws ClientException {
		String status = null;

		try {
			Node sNode = XmlLite.getNode(response,
					"//@statusCode");
			status = XmlLite.getContent(sNode);
		} catch (LiteException e) {
			throw new ClientException(
					"could not parse the status code from the QB return");
		}

		return Integer.parseInt(status);
	}

	/**
	 * Reads the statusMessage attribute the same way; it is only called after a status has already
	 * been found to be failing.
	 */
	private static String getStatusMessage(Document response)
			throws ClientException {
		String status = null;

		try {
			Node sNode = XmlLite.getNode(response,
					"//@statusMessage");
			status = XmlLite.getContent(sNode);
		} catch (LiteException e) {
			throw new ClientException(
					"could not parse the status code from the QB return");
		}

		return status;
	}

	/**
	 * Each TxnBlock is detached from its parent, and its QBXML child is stored in the same slot,
	 * so blocks[i] matches the i-th TxnBlock found. A LiteException leaves the array partly
	 * filled, or null if it came before allocation.
	 */
	private static Element[] readTxnBlock(Node node) {

		Element[] blocks = null;

		try {
			NodeList txnlist = XmlLite.getNodeList(node,
					"//TxnBlock");
			if (txnlist == null) {

				return null;

			}
			// One slot per TxnBlock, so two blocks give a two-element array even if some slots
			// stay null.
			blocks = new Element[txnlist.getLength()];

			for (int i = 0; i < txnlist.getLength(); i++) {

				Element elm = (Element) txnlist.item(i);
				if (elm != null) {
					// Detaching happens before the QBXML lookup, so a block is removed from the
					// transaction even when it has no QBXML child.
					elm.getParentNode().removeChild(elm);
					blocks[i] = (Element) XmlLite.getNode(elm,
							"QBXML");
				}
			}
		} catch (LiteException e) {
			Logger.log("LiteException in TxnDocument.readTxnBlock()");
		}

		return blocks;
	}

	/**
	 * Reads ManufacturerID, the item name, Desc and Rate from one line, caches the Distribution
	 * XML, then looks for the name in QB's item lists. Existing non-inventory or inventory items
	 * get a mod request when doItemMods is set; unknown names get an add request chosen by
	 * itemhandling; every other case returns null. The line's Extra child is always removed.
	 */
	private static Element processItem(Element item, String itemhandling,
			String asset, String cogs, String expense, String income,
			String non_income) throws ClientException {

		String[] response;
		Element itemAdd = null;
		String name = null;
		String desc = null;
		String rate = null;
		String mfgpart = null;

		try {
			// The manufacturer ID lives under the line's Extra element, which is removed at the
			// end of this method.
			Element elm = XmlLite.getElement(item,
					"./Extra/ManufacturerID");
			if (elm != null) {
				mfgpart = XmlLite.getContent(elm);
				mfgpart = XmlLite.convertTextClean(mfgpart);
			}

			// extract name - may be empty
			elm = XmlLite.getElement(item, "ItemRef/FullName");
			// check the namelist
			if (elm != null) {
				// The name stays null when there is no ItemRef/FullName; every isQb* check and
				// builder then returns null, so no item request is made.
				name = XmlLite.getContent(elm);
				// convert special characters
				name = XmlLite.convertTextClean(name);
			}

			// get the distribution info
			elm = XmlLite
					.getElement(item, "Extra/Distribution");
			// The whole Distribution element is stored as printed XML in ItemCache, keyed by the
			// cleaned item name.
			if (elm != null) {
				// extract distribution string
				String distString = XmlPrinter.toString(elm);
				// insert into map
				ItemCache.updateItemCache(name, distString);
			}

			// get desc
			elm = XmlLite.getElement(item, "Desc");
			if (elm != null) {
				desc = XmlLite.getContent(elm);
				// convert special characters
				desc = XmlLite.convertTextClean(desc);
			}

			// get rate
			elm = XmlLite.getElement(item, "Rate");
			// Rate is kept as raw text and goes into SalesPrice or Price without cleaning.
			if (elm != null) {
				rate = XmlLite.getContent(elm);
			}

		} catch (LiteException e) {
			Logger.log("LiteException in TxnDocument.processItem()", e);
		}

		// is item in non-inventory list
		response = isQbNonInvItem(name, "StartsWith");
		if (response != null) {
			Logger.log("item is already Non-inventory in QB:" + name);
			// if option set to modify items, update with mfgpartno
			if (doItemMods == true) {
				itemAdd = null;
				// response holds ListID, EditSequence and the sales type, which decides the mod
				// block to use.
				itemAdd = buildNonInventoryItemMod(name, response[0],
						response[1], response[2], desc, rate, mfgpart);
			}

		} else if ((response = isQbInvItem(name, "StartsWith")) != null) {
			Logger.log("item is already inventory in QB:" + name);
			if (doItemMods == true) {
				// Inventory lookups return only ListID and EditSequence.
				itemAdd = buildInventoryItemMod(name, response[0],
						response[1], desc, rate, mfgpart);
			}

		} else if ((response = isQbServiceItem(name, "StartsWith")) != null) {
			// Items found in this list or any later one are only logged, and processItem returns
			// null for them.
			Logger.log("item is already a service item in QB:" + name);

		} else if ((response = isQbItem("Discount", name, "StartsWith")) != null) {
			Logger.log("item is already a Discount item in QB:" + name);

		} else if ((response = isQbItem("FixedAsset", name, "StartsWith")) != null) {
			Logger.log("item is already a FixedAsset item in QB:" + name);

		} else if ((response = isQbItem("OtherCharge", name, "StartsWith")) != null) {
			Logger.log("item is already an OtherCharge item in QB:" + name);

		} else if ((response = isQbItem("Payment", name, "StartsWith")) != null) {
			Logger.log("item is already an Payment item in QB:" + name);

		} else if ((response = isQbItem("SalesTax", name, "StartsWith")) != null) {
			Logger.log("item is already an SalesTax item in QB:" + name);

		} else if ((response = isQbItem("SalesTax", name, "StartsWith")) != null) {
			Logger.log("item is already an SalesTax item in QB:" + name);

		} else if ((response = isQbItem("Subtotal", name, "StartsWith")) != null) {
			Logger.log("item is already an Subtotal item in QB:" + name);

			// if option set to add items is on
		} else {

			// Compared case-insensitively; any other value, including null, is only logged, and no
			// item is added.
			if ("insertNonInvItem".equalsIgnoreCase(itemhandling)) {
				Logger.log("add non-inventory item:" + name);
				QBSocketService.postStatus("item:" + name);
				// Non-inventory adds use the expense and non_income accounts.
				itemAdd = buildNonInventoryItemAdd(name, expense, non_income,
						desc, rate, mfgpart);

			} else if ("insertInvItem".equalsIgnoreCase(itemhandling)) {
				Logger.log("add inventory item:" + name);
				QBSocketService.postStatus("item:" + name);
				// Inventory adds use the income, asset and cogs accounts.
				itemAdd = buildInventoryItemAdd(name, income, asset, cogs,
						desc, rate, mfgpart);

			} else {
				// some warning condition

				Logger.log("item handling:" + itemhandling);
			}
		}

		// remove the extra field (does not build as extra)
		try {
			// Runs on every path, so the line that goes out with the transaction never carries its
			// Extra element.
			Element extra = XmlLite.getElement(item, "Extra");
			if (extra != null) {
				extra.getParentNode().removeChild(extra);
			}
		} catch (LiteException e) {
			Logger.log("LiteException caught removing the extra node");
		}

		return itemAdd;

	} // end processItem method

	/**
	 * this method checks to see if an item is already in the QB file as a
	 * noninventory item. If so, it returns the Listid and EditSequence
	 */
	private static String[] isQbNonInvItem(String name, String match)
			throws ClientException {

		// Empty or null names skip the query and count as not found.
		if (name == null || name.length() == 0) {
			return null;
		}
		StringBuffer itemQuery = new StringBuffer();
		itemQuery.append("<QBXML>");
		itemQuery.append("<QBXMLMsgsRq onError='continueOnError'>");
		itemQuery.append("<ItemNonInventoryQueryRq requestID='53994'>");

		itemQuery.append("<NameFilter>");
		itemQuery.append("<MatchCriterion>" + match + "</MatchCriterion>");
		// The name goes into the XML text as given; processItem has already passed it through
		// convertTextClean.
		itemQuery.append("<Name>" + name + "</Name>");
		itemQuery.append("</NameFilter>");

		itemQuery.append("</ItemNonInventoryQueryRq>");
		itemQuery.append("</QBXMLMsgsRq>");
		itemQuery.append("</QBXML>");

		try {
			Element q = XmlLite.pString(itemQuery.toString())
					.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document response = qbp.process(q);

			// Every failure below (no response, nonzero status, missing ListID or EditSequence, or
			// a LiteException) is reported as not found.
			if (response == null) {
				return null;
			}

			// get the error status
			Node n = XmlLite.getNode(response, "//@statusCode");
			String statusCode = XmlLite.getContent(n);

			// parse the string to get the return status
			if (Integer.parseInt(statusCode) != 0) {
				// bad status - don't bother parsing the return data
				return null;
			}

			Element listid = XmlLite.getElement(response, "//ListID");
			if (listid == null) {
				return null;
			}
			String id = XmlLite.getContent(listid);

			Element editsequence = XmlLite.getElement(response,
					"//EditSequence");
			if (editsequence == null) {
				return null;
			}
			String seq = XmlLite.getContent(editsequence);

			// buildNonInventoryItemMod uses this value to choose between SalesAndPurchaseMod and
			// SalesOrPurchaseMod.
			String salesType = "SalesOrPurchase";
			Element salesandpurchase = XmlLite.getElement(response,
					"//SalesAndPurchase");
			if (salesandpurchase != null) {
				salesType = "SalesAndPurchase";
			}

			return new String[] { id, seq, salesType };

		} catch (LiteException e) {
			// don't handle exceptions - assume not found
		}

		return null;
	}

	/**
	 * Same query shape as isQbNonInvItem, but for ItemInventoryQueryRq, and it returns only ListID
	 * and EditSequence.
	 */
	private static String[] isQbInvItem(String name, String match)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer itemQuery = new StringBuffer();
		itemQuery.append("<QBXML>");
		itemQuery.append("<QBXMLMsgsRq onError='continueOnError'>");
		itemQuery.append("<ItemInventoryQueryRq requestID='5324'>");

		itemQuery.append("<NameFilter>");
		itemQuery.append("<MatchCriterion>" + match + "</MatchCriterion>");
		itemQuery.append("<Name>" + name + "</Name>");
		itemQuery.append("</NameFilter>");

		itemQuery.append("</ItemInventoryQueryRq>");
		itemQuery.append("</QBXMLMsgsRq>");
		itemQuery.append("</QBXML>");

		try {
			Element q = XmlLite.pString(itemQuery.toString())
					.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document response = qbp.process(q);

			if (response == null) {
				return null;
			}

			// get the error status
			Node n = XmlLite.getNode(response, "//@statusCode");
			String statusCode = XmlLite.getContent(n);

			// parse the string to get the return status
			if (Integer.parseInt(statusCode) != 0) {
				// bad status - don't bother parsing the return data
				return null;
			}

			Element listid = XmlLite.getElement(response, "//ListID");
			if (listid == null) {
				return null;
			}
			String id = XmlLite.getContent(listid);

			Element editsequence = XmlLite.getElement(response,
					"//EditSequence");
			if (editsequence == null) {
				return null;
			}
			String seq = XmlLite.getContent(editsequence);

			// Two entries here, which matches what buildInventoryItemMod expects.
			return new String[] { id, seq };

		} catch (LiteException e) {
			// don't handle exceptions - assume not found
		}

		return null;
	} // end isQbInvItem method

	/**
	 * Queries the service item list; the sales type is worked out as for non-inventory items,
	 * although processItem only uses the result to log.
	 */
	private static String[] isQbServiceItem(String name, String match)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer itemQuery = new StringBuffer();
		itemQuery.append("<QBXML>");
		itemQuery.append("<QBXMLMsgsRq onError='continueOnError'>");
		itemQuery.append("<ItemServiceQueryRq requestID='53994'>");

		itemQuery.append("<NameFilter>");
		itemQuery.append("<MatchCriterion>" + match + "</MatchCriterion>");
		itemQuery.append("<Name>" + name + "</Name>");
		itemQuery.append("</NameFilter>");

		itemQuery.append("</ItemServiceQueryRq>");
		itemQuery.append("</QBXMLMsgsRq>");
		itemQuery.append("</QBXML>");

		try {
			Element q = XmlLite.pString(itemQuery.toString())
					.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document response = qbp.process(q);

			if (response == null) {
				return null;
			}

			// get the error status
			Node n = XmlLite.getNode(response, "//@statusCode");
			String statusCode = XmlLite.getContent(n);

			// parse the string to get the return status
			if (Integer.parseInt(statusCode) != 0) {
				// bad status - don't bother parsing the return data
				return null;
			}

			Element listid = XmlLite.getElement(response, "//ListID");
			if (listid == null) {
				return null;
			}
			String id = XmlLite.getContent(listid);

			Element editsequence = XmlLite.getElement(response,
					"//EditSequence");
			if (editsequence == null) {
				return null;
			}
			String seq = XmlLite.getContent(editsequence);

			String salesType = "SalesOrPurchase";
			Element salesandpurchase = XmlLite.getElement(response,
					"//SalesAndPurchase");
			if (salesandpurchase != null) {
				salesType = "SalesAndPurchase";
			}

			return new String[] { id, seq, salesType };

		} catch (LiteException e1) {
			// don't handle exceptions - assume not found
		}

		return null;
	}

	/**
	 * The request element is built from qbtype, so Discount gives ItemDiscountQueryRq with a
	 * matching closing tag.
	 */
	private static String[] isQbItem(String qbtype, String name, String match)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer itemQuery = new StringBuffer();
		itemQuery.append("<QBXML>");
		itemQuery.append("<QBXMLMsgsRq onError='continueOnError'>");
		// qbtype is placed in the tag name as given, so it has to be a valid element name
		// fragment.
		itemQuery.append("<Item" + qbtype + "QueryRq requestID='53994'>");

		itemQuery.append("<NameFilter>");
		itemQuery.append("<MatchCriterion>" + match + "</MatchCriterion>");
		itemQuery.append("<Name>" + name + "</Name>");
		itemQuery.append("</NameFilter>");

		itemQuery.append("</Item" + qbtype + "QueryRq>");
		itemQuery.append("</QBXMLMsgsRq>");
		itemQuery.append("</QBXML>");

		try {

			Element q = XmlLite.pString(itemQuery.toString())
					.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document response = qbp.process(q);

			if (response == null) {
				return null;
			}

			// get the error status
			Node n = XmlLite.getNode(response, "//@statusCode");
			String statusCode = XmlLite.getContent(n);

			// parse the string to get the return status
			if (Integer.parseInt(statusCode) != 0) {
				// bad status - don't bother parsing the return data
				return null;
			}

			Element listid = XmlLite.getElement(response, "//ListID");
			if (listid == null) {
				return null;
			}
			String id = XmlLite.getContent(listid);

			Element editsequence = XmlLite.getElement(response,
					"//EditSequence");
			if (editsequence == null) {
				return null;
			}
			String seq = XmlLite.getContent(editsequence);

			String salesType = "SalesOrPurchase";
			Element salesandpurchase = XmlLite.getElement(response,
					"//SalesAndPurchase");
			if (salesandpurchase != null) {
				salesType = "SalesAndPurchase";
			}

			// Same three-entry result as isQbNonInvItem; processItem only tests it for null.
			return new String[] { id, seq, salesType };

		} catch (LiteException e1) {
			// don't handle exceptions - assume not found
		}

		return null;
	}

	/**
	 * Builds an ItemInventoryAddRq from plain string concatenation, using iAcct, aAcct and cAcct
	 * as full account names for income, asset and cost of goods.
	 */
	private static Element buildInventoryItemAdd(String name, String iAcct,
			String aAcct, String cAcct, String desc, String rate, String mfgpart)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer addItem = new StringBuffer();
		addItem.append("<QBXML>");
		addItem.append("<QBXMLMsgsRq onError='continueOnError'>");
		addItem.append("<ItemInventoryAddRq requestID='1231231'>");

		addItem.append("<ItemInventoryAdd><Name>");
		if (name == null || name.length() == 0) {
			addItem.append("no name");
		} else {
			addItem.append(name);
		}
		addItem.append("</Name>");

		// ManufacturerPartNumber is added only when the processor reports version 7 support; this
		// relies on the static qbp set by putDocument.
		if (mfgpart != null && qbp.isVersionSupported("7")) {
			addItem.append("<ManufacturerPartNumber>" + mfgpart
					+ "</ManufacturerPartNumber>");
		}

		if (desc != null) {
			addItem.append("<SalesDesc>" + desc + "</SalesDesc>");
		}
		if (rate != null) {
			addItem.append("<SalesPrice>" + rate + "</SalesPrice>");
		}

		addItem.append("<IncomeAccountRef>");
		addItem.append("<FullName>" + iAcct + "</FullName>");
		addItem.append("</IncomeAccountRef>");

		// PurchaseDesc prefers the manufacturer part number and falls back to the description.
		if (mfgpart != null) {
			addItem.append("<PurchaseDesc>" + mfgpart + "</PurchaseDesc>");
		} else if (desc != null) {
			addItem.append("<PurchaseDesc>" + desc + "</PurchaseDesc>");
		}

		addItem.append("<COGSAccountRef>");
		addItem.append("<FullName>" + cAcct + "</FullName>");
		addItem.append("</COGSAccountRef>");

		addItem.append("<AssetAccountRef>");
		addItem.append("<FullName>" + aAcct + "</FullName>");
		addItem.append("</AssetAccountRef>");

		addItem.append("</ItemInventoryAdd>");

		addItem.append("</ItemInventoryAddRq>");
		addItem.append("</QBXMLMsgsRq>");
		addItem.append("</QBXML>");

		try {
			// Parsing the built text turns it into the element that processItem hands back to
			// putDocument.
			Document d = XmlLite.pString(addItem.toString());
			if (d == null) {
				return null;
			}
			return d.getDocumentElement();
		} catch (LiteException ex) {
			Logger.log("LiteException in TxnDocument.buildInventoryItemAdd()");
		}

		return null;
	} // end buildInventoryItemAdd method

	/**
	 * The modify form carries the ListID and EditSequence returned by isQbInvItem; unlike the add
	 * form, PurchaseDesc here always comes from desc.
	 */
	private static Element buildInventoryItemMod(String name, String id,
			String seq, String desc, String rate, String mfgpart)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer addItem = new StringBuffer();
		addItem.append("<QBXML>");
		addItem.append("<QBXMLMsgsRq onError='continueOnError'>");
		addItem.append("<ItemInventoryModRq requestID='1441231'>");

		addItem.append("<ItemInventoryMod>");

		addItem.append("<ListID>" + id + "</ListID>");
		addItem.append("<EditSequence>" + seq + "</EditSequence>");

		addItem.append("<Name>");
		if (name == null || name.length() == 0) {
			addItem.append("no name");
		} else {
			addItem.append(name);
		}
		addItem.append("</Name>");

		// mfg_partno is not required to change - checked in calling program
		if (mfgpart != null && qbp.isVersionSupported("7")) {
			addItem.append("<ManufacturerPartNumber>" + mfgpart
					+ "</ManufacturerPartNumber>");
		}

		if (desc != null) {
			addItem.append("<SalesDesc>" + desc + "</SalesDesc>");
		}
		if (rate != null) {
			addItem.append("<SalesPrice>" + rate + "</SalesPrice>");
		}

		if (desc != null) {
			addItem.append("<PurchaseDesc>" + desc + "</PurchaseDesc>");
		}

		addItem.append("</ItemInventoryMod>");
		addItem.append("</ItemInventoryModRq>");
		addItem.append("</QBXMLMsgsRq>");
		addItem.append("</QBXML>");

		try {
			Document d = XmlLite.pString(addItem.toString());
			if (d == null) {
				return null;
			}
			return d.getDocumentElement();
		} catch (LiteException ex) {
			Logger.log("LiteException in TxnDocument.buildNonInventoryItemMod()");
		}

		return null;
	}// end buildInventoryItemMod method

	/**
	 * eAcct goes into ExpenseAccountRef and iAcct into IncomeAccountRef; processItem passes the
	 * expense and non_income accounts.
	 */
	private static Element buildNonInventoryItemAdd(String name, String eAcct,
			String iAcct, String desc, String rate, String mfgpart)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer addItem = new StringBuffer();
		addItem.append("<QBXML>");
		addItem.append("<QBXMLMsgsRq onError='continueOnError'>");
		addItem.append("<ItemNonInventoryAddRq requestID='1231231'>");

		addItem.append("<ItemNonInventoryAdd><Name>");
		if (name == null || name.length() == 0) {
			addItem.append("no name");
		} else {
			addItem.append(name);
		}
		addItem.append("</Name>");

		// Manufacturer part number is sent only when the processor supports version 7.
		if (mfgpart != null && qbp.isVersionSupported("7")) {
			addItem.append("<ManufacturerPartNumber>" + mfgpart
					+ "</ManufacturerPartNumber>");
		}

		// All sales and purchase fields sit inside one SalesAndPurchase block.
		addItem.append("<SalesAndPurchase>");

		if (desc != null) {
			addItem.append("<SalesDesc>" + desc + "</SalesDesc>");
		}
		if (rate != null) {
			addItem.append("<SalesPrice>" + rate + "</SalesPrice>");
		}

		addItem.append("<IncomeAccountRef>");
		addItem.append("<FullName>" + iAcct + "</FullName>");
		addItem.append("</IncomeAccountRef>");

		// purchase description is the mfgpartno if present, else the desc
		if (mfgpart != null) {
			addItem.append("<PurchaseDesc>" + mfgpart + "</PurchaseDesc>");
		} else if (desc != null) {
			addItem.append("<PurchaseDesc>" + desc + "</PurchaseDesc>");
		}

		// Purchase cost is fixed at 0.01 for every item added this way.
		addItem.append("<PurchaseCost>0.01</PurchaseCost>");

		addItem.append("<ExpenseAccountRef>");
		addItem.append("<FullName>" + eAcct + "</FullName>");
		addItem.append("</ExpenseAccountRef>");
		addItem.append("</SalesAndPurchase>");

		addItem.append("</ItemNonInventoryAdd>");

		addItem.append("</ItemNonInventoryAddRq>");
		addItem.append("</QBXMLMsgsRq>");
		addItem.append("</QBXML>");

		try {
			Document d = XmlLite.pString(addItem.toString());
			if (d == null) {
				return null;
			}
			return d.getDocumentElement();
		} catch (LiteException ex) {
			Logger.log("LiteException in TxnDocument.buildNonInventoryItemAdd()");
		}

		return null;
	}

	/**
	 * salesType must be non-null because of the equals call below; it comes from isQbNonInvItem,
	 * which always sets one of two values.
	 */
	private static Element buildNonInventoryItemMod(String name, String id,
			String seq, String salesType, String desc, String rate,
			String mfgpart) throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer addItem = new StringBuffer();
		addItem.append("<QBXML>");
		addItem.append("<QBXMLMsgsRq onError='continueOnError'>");
		addItem.append("<ItemNonInventoryModRq requestID='1441231'>");

		addItem.append("<ItemNonInventoryMod>");

		addItem.append("<ListID>" + id + "</ListID>");
		addItem.append("<EditSequence>" + seq + "</EditSequence>");

		addItem.append("<Name>");
		if (name == null || name.length() == 0) {
			addItem.append("no name");
		} else {
			addItem.append(name);
		}
		addItem.append("</Name>");

		// mfg_partno is not required to change - checked in calling program
		if (mfgpart != null) {
			// When version 7 is not supported, the part number is logged instead of sent.
			if (qbp.isVersionSupported("7")) {
				addItem.append("<ManufacturerPartNumber>" + mfgpart
						+ "</ManufacturerPartNumber>");
			} else {
				Logger.log("mfgpart mod version not supported");
			}
		}

		// SalesAndPurchase items take SalesDesc, SalesPrice and PurchaseDesc, while the other
		// block uses the single Desc and Price fields.
		if (salesType.equals("SalesAndPurchase")) {
			addItem.append("<SalesAndPurchaseMod>");
			if (desc != null) {
				addItem.append("<SalesDesc>" + desc + "</SalesDesc>");
			}
			if (rate != null) {
				addItem.append("<SalesPrice>" + rate + "</SalesPrice>");
			}
			if (desc != null) {
				addItem.append("<PurchaseDesc>" + desc + "</PurchaseDesc>");
			}
			addItem.append("</SalesAndPurchaseMod>");

		} else {
			addItem.append("<SalesOrPurchaseMod>");
			if (desc != null) {
				addItem.append("<Desc>" + desc + "</Desc>");
			}
			if (rate != null) {
				addItem.append("<Price>" + rate + "</Price>");
			}
			addItem.append("</SalesOrPurchaseMod>");
		}

		addItem.append("</ItemNonInventoryMod>");
		addItem.append("</ItemNonInventoryModRq>");
		addItem.append("</QBXMLMsgsRq>");
		addItem.append("</QBXML>");

		try {
			Document d = XmlLite.pString(addItem.toString());
			if (d == null) {
				return null;
			}
			return d.getDocumentElement();
		} catch (LiteException ex) {
			Logger.log("LiteException in TxnDocument.buildNonInventoryItemMod()");
		}

		return null;
	} // end buildNonInventoryItemMod

	/**
	 * Builds an ItemServiceAddRq whose SaleOrPurchase block always posts to the account named
	 * Sales; it returns null for an empty name.
	 */
	@SuppressWarnings("unused")
	private static Element buildServiceItemAdd(String name, String desc)
			throws ClientException {

		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuffer addItem = new StringBuffer();
		addItem.append("<QBXML>");
		addItem.append("<QBXMLMsgsRq onError='continueOnError'>");
		addItem.append("<ItemServiceAddRq requestID='1234566'>");

		addItem.append("<ItemServiceAdd><Name>");
		addItem.append(name);
		addItem.append("</Name>");

		addItem.append("<SaleOrPurchase>");

		if (desc != null) {
			addItem.append("<Desc>" + desc + "</Desc>");
		}
		addItem.append("<AccountRef>");
		addItem.append("<FullName>Sales</FullName>");
		addItem.append("</AccountRef>");

		addItem.append("</SaleOrPurchase>");

		addItem.append("</ItemServiceAdd>");

		addItem.append("</ItemServiceAddRq>");
		addItem.append("</QBXMLMsgsRq>");
		addItem.append("</QBXML>");

		try {
			Document d = XmlLite.pString(addItem.toString());
			if (d == null) {
				return null;
			}
			return d.getDocumentElement();
		} catch (LiteException ex) {
			Logger.log("LiteException in TxnDocument.buildServiceItemAdd()");
		}

		return null;
	} // end buildServiceItemAdd

	// informational
	private static Element readTransactionData(Node node) {

		// Finds TransactionData, detaches it from the document and records its PONumber, FromAN,
		// ToAN, Secret and PayloadID through Transactions.add. It returns the detached element, or
		// null when there is none.
		Element elm = null;

		try {
			elm = (Element) XmlLite.getNode(node, "//TransactionData");

			if (elm == null) {
				return null;
			}

			// Detached before its fields are read, so even if a read fails the section is no
			// longer part of the document.
			elm.getParentNode().removeChild(elm);

			String ponum;
			String fan;
			String tan;
			String sec;
			String id;

			Element data = XmlLite.getElement(elm, "PONumber");
			ponum = XmlLite.getContent(data);

			data = XmlLite.getElement(elm, "FromAN");
			fan = XmlLite.getContent(data);

			data = XmlLite.getElement(elm, "ToAN");
			tan = XmlLite.getContent(data);

			data = XmlLite.getElement(elm, "Secret");
			sec = XmlLite.getContent(data);

			data = XmlLite.getElement(elm, "PayloadID");
			id = XmlLite.getContent(data);

			// Recorded only after all five values were read without a LiteException.
			Transactions.add(ponum, fan, tan, sec, id);

		} catch (LiteException e) {
			Logger.log("LiteException in TxnDocument.readTransactionData()");
		}

		return elm;

	} // end readTransactionData method

	/**
	 * Builds the customer name from Name, falling back to FullName, and prefixes it with
	 * ParentRef/FullName. An existing customer yields a mod request when doCustomerMods is set,
	 * otherwise null. A new customer returns the input node itself, possibly with a TermsRef
	 * inserted.
	 */
	private static Node processCustomer(Node customer, String terms)
			throws ClientException {

		String[] response;
		String name = null;
		Node custAdd = null;

		try {
			// look for the name block
			Element nameEl = XmlLite.getElement(customer,
					"//CustomerAdd");
			if (nameEl == null) {
				return null;
			}

			// extract name
			Element nl = XmlLite.getElement(nameEl, "Name");
			name = XmlLite.getContent(nl);

			if (name == null) {
				// if name was empty, check fullname
				nl = XmlLite.getElement(nameEl, "FullName");
				name = XmlLite.getContent(nl);
			}

			Element pref = XmlLite.getElement(nameEl,
					"ParentRef/FullName");
			if (pref != null) {
				String parentname = XmlLite.getContent(pref);
				// A parent "Parent" and name "Child" give "Parent:Child", which is the full name
				// used for the QB lookup.
				name = parentname + ":" + name;

			}

		} catch (LiteException e) {
			Logger.log("LiteException in TxnDocument.processCustomer():"
					+ e.getMessage());
		}

		// drop out if no name is found
		if (name == null) {
			// Also reached when a LiteException stopped the reads before a name was found.
			throw new ClientException("could not find customer name");
		}

		// at this point, name has multiple sub-elements
		// example: mom:granny:joe:bob:etc - note the colon separator
		response = isQbCustomer(name, null);

		// check the response for the customer
		if (response != null) {
			// if the client is setting the option to modify records
			if (doCustomerMods == true) {
				// add the modify request to the collection
				QBSocketService.postStatus("customer:" + name);
				// The mod request reuses the whole incoming customer block, rewritten by
				// buildCustomerMod.
				Logger.log("Modify customer:" + name);
				custAdd = buildCustomerMod(customer, response[0], response[1]);
			}

		} else {

			QBSocketService.postStatus("customer:" + name);
			Logger.log("Create customer:" + name);

			// Terms are skipped when null, empty or the literal none.
			if (terms != null && !terms.equals("") && !terms.equals("none")) {
				Element sibElement;
				try {
					// TermsRef is placed just before SalesTaxCodeRef or, if that is missing,
					// before CreditCardInfo; with neither present, no terms are added.
					sibElement = XmlLite.getElement(customer,
							"//SalesTaxCodeRef");
					if (sibElement != null) {
						// add just before
						Element termElement = sibElement.getOwnerDocument()
								.createElement("TermsRef");
						Element nameElement = sibElement.getOwnerDocument()
								.createElement("FullName");
						XmlLite.setContent(nameElement, terms);
						termElement.appendChild(nameElement);
						sibElement.getParentNode().insertBefore(termElement,
								sibElement);
					} else {
						sibElement = XmlLite.getElement(customer,
								"//CreditCardInfo");
						if (sibElement != null) {
							// add just before
							Element termElement = sibElement.getOwnerDocument()
									.createElement("TermsRef");
							Element nameElement = sibElement.getOwnerDocument()
									.createElement("FullName");
							XmlLite.setContent(nameElement, terms);
							termElement.appendChild(nameElement);
							sibElement.getParentNode().insertBefore(
									termElement, sibElement);
						}
					}
				} catch (LiteException e) {
					Logger
							.log("LiteException caught building the terms element");
					e.printStackTrace();
				}
			}

			// The returned node is the input block itself, now possibly holding the new TermsRef.
			custAdd = customer;
		}

		return custAdd;
	} // end processCustomer

	/**
	 * Reads FullName first and falls back to Name, the reverse of processCustomer. Vendor
	 * modifications are also controlled by doCustomerMods, and a new vendor returns the input node
	 * unchanged.
	 */
	private static Node processVendor(Node vendor, String terms)
			throws ClientException {

		String[] response;
		String name = null;
		Node vendAdd = null;

		try {
			Element nameEl = XmlLite.getElement(vendor,
					"//VendorAdd");

			if (nameEl == null) {
				return null;
			}

			Element nl = XmlLite.getElement(nameEl, "FullName");
			name = XmlLite.getContent(nl);

			if (name == null) {
				nl = XmlLite.getElement(nameEl, "Name");
				name = XmlLite.getContent(nl);
			}

		} catch (LiteException e) {
			Logger.log("LiteException in TxnDocument.processVendor()", e);
		}

		// drop out if no name is found
		if (name == null) {
			throw new ClientException(
					"could not find vendor name in the add vendor block");
		}

		// isQbVendor reports any failure as not found, so a failed lookup leads to an add.
		response = isQbVendor(name);

		if (response != null) {

			if (doCustomerMods == true) {
				vendAdd = buildVendorMod(vendor, response[0], response[1]);
			}
		} else {
			QBSocketService.postStatus("vendor:" + name);
			vendAdd = vendor;
		}

		return vendAdd;
	}

	@SuppressWarnings("unused")
	private static Node processJournalEntry(Node entry) throws ClientException {
		return entry;
	}

	/**
	 * A null criterion looks up by exact FullName; otherwise a NameFilter with that criterion is
	 * used. The name is cleaned in both forms. Unlike the item queries, a query error or a
	 * LiteException throws ClientException instead of counting as not found.
	 */
	private static String[] isQbCustomer(String name, String criterion)
			throws ClientException {

		StringBuffer custQuery = new StringBuffer();
		custQuery.append("<QBXML>");
		custQuery.append("<QBXMLMsgsRq onError='continueOnError'>");
		custQuery.append("<CustomerQueryRq requestID='6543'>");

		if (criterion != null) {
			custQuery.append("<NameFilter>");
			custQuery.append("<MatchCriterion>" + criterion
					+ "</MatchCriterion>");
			custQuery.append("<Name>" + XmlLite.convertTextClean(name)
					+ "</Name>");
			custQuery.append("</NameFilter>");
		} else {
			custQuery.append("<FullName>" + XmlLite.convertTextClean(name)
					+ "</FullName>");
		}

		custQuery.append("</CustomerQueryRq>");
		custQuery.append("</QBXMLMsgsRq>");
		custQuery.append("</QBXML>");

		try {
			Element q = XmlLite.pString(custQuery.toString())
					.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document response = qbp.process(q);

			// anything back at all?
			if (response == null) {
				return null;
			}

			// get the error status
			Node n = XmlLite.getNode(response, "//@statusCode");
			String statusCode = XmlLite.getContent(n);
			int status = Integer.parseInt(statusCode);

			// Only status 0 continues to read ListID and EditSequence from the response.
			if (status == 0) {
				// found at least one customer
			} else if (status == 1 || status == 500) {
				// normal end. nothing found.
				return null;
			} else {
				// not good... some kind of query error
				Node errMsg = XmlLite.getNode(response, "//@statusMessage");
				String msg = XmlLite.getContent(errMsg);

				Logger.log("isQbCustomer error:" + msg);
				Logger.log("on request:\n" + custQuery);
				Logger
						.log("repsonse:\n" + XmlPrinter.toString(response));

				// The request and the full response are logged before throwing so the failing
				// query can be inspected.
				throw new ClientException("QBXML Exception:" + msg
						+ " in TxnDocument.isQbCustomer()");
			}

			// pick the first id and edit seq (note, there can be multiple by
			// the same name)
			// get the list id
			Element listid = XmlLite.getElement(response, "//ListID");
			if (listid == null) {
				return null;
			}
			String id = XmlLite.getContent(listid);

			// get the edit sequence
			Element editsequence = XmlLite.getElement(response,
					"//EditSequence");
			if (editsequence == null) {
				return null;
			}
			String seq = XmlLite.getContent(editsequence);

			return new String[] { id, seq };

		} catch (LiteException e) {
			// bad return from the query string... should never happen, means
			// the build method has some invalid syntax
			throw new ClientException("LiteException in TxnDocument."
					+ "isQbCustomer(" + name + ")", e);
		}

	} // end isQbCustomer method

	/**
	 * Looks up a vendor by exact cleaned FullName and returns ListID and EditSequence; any nonzero
	 * status, missing field or LiteException gives null.
	 */
	private static String[] isQbVendor(String name) throws ClientException {

		// check QB for the name...

		StringBuffer vendorQuery = new StringBuffer();
		vendorQuery.append("<QBXML>");
		vendorQuery.append("<QBXMLMsgsRq onError='continueOnError'>");
		vendorQuery.append("<VendorQueryRq requestID='6543'>");

		vendorQuery.append("<FullName>" + XmlLite.convertTextClean(name)
				+ "</FullName>");

		vendorQuery.append("</VendorQueryRq>");
		vendorQuery.append("</QBXMLMsgsRq>");
		vendorQuery.append("</QBXML>");

		try {
			Element q = XmlLite.pString(vendorQuery.toString())
					.getDocumentElement();
			QbProcessor qbp = QbObjects.getProcessor();
			Document response = qbp.process(q);

			// anything back at all?
			if (response == null) {
				return null;
			}

			// get the error status
			Node n = XmlLite.getNode(response, "//@statusCode");
			String statusCode = XmlLite.getContent(n);

			// parse the string
			if (Integer.parseInt(statusCode) != 0) {
				// bad status - don't bother parsing the return data
				return null;
			}

			// pick the first id and edit seq
			// get the list id
			Element listid = XmlLite.getElement(response, "//ListID");
			if (listid == null) {
				return null;
			}
			String id = XmlLite.getContent(listid);

			// get the edit sequence
			Element editsequence = XmlLite.getElement(response,
					"//EditSequence");
			if (editsequence == null) {
				return null;
			}
			String seq = XmlLite.getContent(editsequence);

			return new String[] { id, seq };

		} catch (LiteException e) {
			// bad string - don't care
		}

		return null;
	} // end isQbVendor method

	/*
	 * replaces customeradd with customermod and inserts the necessary fields
	 */
	private static Element buildCustomerMod(Node custAdd, String id, String seq)
			throws ClientException {

		// Works on the serialized text: the request tag becomes CustomerModRq, the opening
		// CustomerAdd tag becomes CustomerMod followed by ListID and EditSequence, and the text is
		// parsed again. Only an opening tag written exactly as <CustomerAdd> with no attributes is
		// matched.
		try {
			// print the customer add and get as a string
			String dstring = XmlPrinter.toString(custAdd);

			// replace certain top-level elements
			dstring = replaceText(dstring, "CustomerAddRq", "CustomerModRq");
			dstring = replaceText(dstring, "<CustomerAdd>", "<CustomerMod>"
					+ "<ListID>" + id + "</ListID>" + "<EditSequence>" + seq
					+ "</EditSequence>");
			dstring = replaceText(dstring, "</CustomerAdd>", "</CustomerMod>");

			Document d = XmlLite.pString(dstring);

			// will complete modify request, except for address
			if (stripCustModAddrFields == true) {
				String query = "//CustomerMod";
				Element cmode = XmlLite.getElement(d,
						query);

				NodeList children = cmode.getChildNodes();
				for (int i = children.getLength() - 1; i >= 0; i--) {
					Node n = children.item(i);
					String nodeName = n.getNodeName();

					if ("BillAddress".equals(nodeName)) {
						cmode.removeChild(n);
					}
					if ("ShipAddress".equals(nodeName)) {
						cmode.removeChild(n);
					}
				}
			}

			return d.getDocumentElement();

		} catch (LiteException e) {
			// failure to parse the constructed doc
			Logger.log("LiteException in TxnDocument.buildCustomerMod(),"
					+ "can not parse sales order document", e);
		}

		return null;
	} // end buildCustomerMod

	private static Element buildVendorMod(Node vendAdd, String id, String seq)
			throws ClientException {

		// Same text rewrite as buildCustomerMod, using VendorAddRq, VendorAdd and VendorMod.
		try {
			// print the vendor add and get as a string
			String dstring = XmlPrinter.toString(vendAdd);

			// replace certain top-level elements
			dstring = replaceText(dstring, "VendorAddRq", "VendorModRq");
			dstring = replaceText(dstring, "<VendorAdd>", "<VendorMod>"
					+ "<ListID>" + id + "</ListID>" + "<EditSequence>" + seq
					+ "</EditSequence>");
			dstring = replaceText(dstring, "</VendorAdd>", "</VendorMod>");

			Document d = XmlLite.pString(dstring);

			// will complete modify request, except for address
			if (stripCustModAddrFields == true) {
				String query = "//VendorMod";
				Element cmode = XmlLite.getElement(d,
						query);

				NodeList children = cmode.getChildNodes();
				for (int i = children.getLength() - 1; i >= 0; i--) {
					Node n = children.item(i);
					String nodeName = n.getNodeName();

					if ("BillAddress".equals(nodeName)) {
						cmode.removeChild(n);
					}
					if ("ShipAddress".equals(nodeName)) {
						cmode.removeChild(n);
					}
				}
			}

			return d.getDocumentElement();

		} catch (LiteException e) {
			// failure to parse the constructed doc
			Logger.log("LiteException in TxnDocument.buildVendorMod(),"
					+ "can not parse invoice document", e);
		}

		return null;
	}

	/*
	 * replaces InvoiceAddRq with SalesOrderAdd, etc etc
	 */
	private static Document convertToSalesOrderAdd(Node n) {

		// print the document and get as a string
		String dstring = XmlPrinter.toString(n);

		// replace certain top-level elements
		dstring = replaceText(dstring, "InvoiceAddRq", "SalesOrderAddRq");
		// Plain substring swaps across the whole printed text, content included:
		// <InvoiceAddRq><InvoiceAdd>...<InvoiceLineAdd> becomes
		// <SalesOrderAddRq><SalesOrderAdd>...<SalesOrderLineAdd>. InvoiceLineAdd does not contain
		// InvoiceAdd, so line tags are changed only by the third swap.
		dstring = replaceText(dstring, "InvoiceAdd", "SalesOrderAdd");
		dstring = replaceText(dstring, "InvoiceLineAdd", "SalesOrderLineAdd");

		try {
			// make a new document out of the doctored string
			return XmlLite.pString(dstring);

		} catch (LiteException e) {
			// failure to parse the constructed doc
			Logger.log("LiteException in TxnDocument.convertToSalesOrderAdd(),"
					+ "can not parse sales order document", e);
		}

		return null;
	}

	/**
	 * replaces every occurrence of t in s with r. s is the input string, t
	 * the text to replace and r the replacement string; returns the string
	 * with replaced text, or s if any argument is null
	 */
	public static String replaceText(String s, String t, String r) {
		// Scans left to right and does not rescan inserted text. For s "aXbXc", t "X" and r "YY",
		// the parts are a, YY, b, YY, then the tail c, giving "aYYbYYc".
		if (s == null || t == null || r == null) {
			return s;
		}

		String rest = s;
		int tlength = t.length();

		// find the first occurrence if t in the string and get the offet in the
		// string
		int i = rest.indexOf(t);

		// initialize a string buf to build the return from
		StringBuffer buf = new StringBuffer();

		// loop through the string looking for matches
		while (i != -1) {

			// the length for this loop
			int length = rest.length();

			// append the next substring from the start of s to the start offset
			// of
			// the match
			buf.append(rest.substring(0, i));

			// append the substitution string
			buf.append(r);

			// make sure there is something left after using this match
			if (length <= (i + tlength)) {
				// A match that ends the string returns early, so "aX" gives "aYY" with no tail
				// appended.
				return buf.toString();
			}

			// reset rest to the string starting from the end of the match
			rest = rest.substring(i + tlength, length);

			// find the index of the next match and loop if it's not -1
			i = rest.indexOf(t);
		}

		// append what is left after the last match
		buf.append(rest);

		// Input with no match passes through unchanged because the loop never runs.
		return buf.toString();
	}

	/** this version handles date ranges */
	public static Document[] getFromQB(int filter, String from, String to)
			throws ClientException {
		// Always returns an empty array here, whatever the filter and dates.
		return new Document[0];
	}

	/**
	 * The query document must hold both TxnDateRangeFilter and ModifiedDateRangeFilter, because
	 * one is filled and the other is removed. Dates are inserted as text exactly as given.
	 */
	protected static Document addDateFilter(Document document, int type,
			String fromDate, String toDate) throws LiteException {

		Element filter = null;

		Element nonfilter = null;

		Element from = null;

		Element to = null;

		// type 2 filters by transaction date, anything else by modified date
		if (type == TXN_DATE) {
			filter = XmlLite.getElement(document, "//TxnDateRangeFilter");
			nonfilter = XmlLite.getElement(document,
					"//ModifiedDateRangeFilter");
			from = document.createElement("FromTxnDate");
			to = document.createElement("ToTxnDate");
		} else {
			filter = XmlLite.getElement(document,
					"//ModifiedDateRangeFilter");
			nonfilter = XmlLite.getElement(document, "//TxnDateRangeFilter");
			from = document.createElement("FromModifiedDate");
			to = document.createElement("ToModifiedDate");
		}

		// remove the unused filter
		Node parent = nonfilter.getParentNode();
		// Removing the other filter leaves only one date range in the query.
		parent.removeChild(nonfilter);

		NodeList children = filter.getChildNodes();
		// Clears the old children backwards so removals do not shift indexes still to be visited.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			filter.removeChild(child);
		}

		Text fromContent = document.createTextNode(fromDate);
		Text toContent = document.createTextNode(toDate);

		// From is appended before To, so the filter ends up with FromX followed by ToX.
		filter.appendChild(from);
		from.appendChild(fromContent);

		filter.appendChild(to);
		to.appendChild(toContent);

		return document;

	} // end addDateFilter method

}//end class
