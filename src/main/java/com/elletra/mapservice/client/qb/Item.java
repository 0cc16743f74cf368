/*
 * Loads every item of five kinds into one static list and renders it as a Label/Fix fragment. For
 * each kind, getQBItemsBlock reads a request template from programroot/qb/queries and appends
 * MaxReturned and a NameRangeFilter/FromName. It sends the request through the processor, and
 * addItems turns that kind's Ret elements into Items appended to the shared list. Paging resumes
 * from the full name of the last item added and skips the first returned element, which repeats
 * it. The list must exist before any block is fetched, because addItems appends to it and
 * getItemsBlock reads its last element. getItems is the entry point that triggers the load once.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Item extends QbConstants {

	public String name;
	public String fullname;
	public String listid;
	public String description;
	public String sublevel;

	/**
	 * Kind codes; the switch helpers map each one to a template file, a Ret element, a description
	 * path and a request element name.
	 */
	private static final int INVENTORY = 1;
	private static final int NON_INVENTORY = 2;
	private static final int SERVICE_ITEM = 3;
	private static final int OTHER_CHARGE = 4;
	private static final int INVENTORY_ASSEMBLY = 5;
	
	private static final int BLOCK_SIZE = 250;	
	
	/**
	 * Resolved once at class load; if the programroot property is unset, the concatenation starts
	 * with the text "null".
	 */
	private static String qdir = System.getProperty("programroot") + File.separator
		+ "qb" + File.separator + "queries" + File.separator;
	
	private static String itemInventoryQueryFileID = qdir + "ItemInventoryQueryRequest.xml";
	private static String itemNonInventoryQueryFileID = qdir + "ItemNonInventoryQueryRequest.xml";
	private static String itemServiceQueryFileID = qdir + "ItemServiceQueryRequest.xml";
	private static String itemOtherChargeQueryFileID = qdir + "ItemOtherChargeQueryRequest.xml";
	private static String itemInventoryAssemblyQueryFileID = qdir + "ItemInventoryAssemblyQueryRequest.xml";
	
	
	private static Hashtable startsWithTable = new Hashtable();
	/**
	 * Shared accumulator filled by addItems; null until the first load.
	 */
	private static ArrayList items;
	
	
	public Item() {
	}
	
	public void print(PrintStream ps) {
		ps.println(fullname);
		ps.println("\t"+name);
		ps.println("\t"+description);
		ps.println("\t"+listid);
		ps.println("\t"+sublevel);
	}
	
	public String toString() {
		StringBuffer buffer;
		
		buffer = new StringBuffer();
		buffer.append("\tname:"+name+"\n");
		buffer.append("\tfullname:"+fullname+"\n");
		buffer.append("\tlistid:"+listid+"\n");
		buffer.append("\tdescription:"+description+"\n");
		buffer.append("\tsublevel:"+sublevel+"\n");
		
		return buffer.toString();
	}
	

			
	public static Iterator getItems() throws ClientException {
		if (items == null)
			try {
				// getAllItemBlocks assigns this field itself before fetching, so a failure partway
				// leaves a partly filled list that the catch must discard.
				items = getAllItemBlocks();
			} catch (ClientException e) {
				items = null;	// a failed query leaves no partial list behind
				throw e;
			}
		
		return items.iterator();
	}
	
	
	private static ArrayList getAllItemBlocks() throws ClientException {
		if (items == null) {
			// Created before any fetch because every block appends directly into this list.
			items = new ArrayList();			
			
			// Kinds load in this order, so the list is grouped by kind.
			getItemsBlock(INVENTORY);
			getItemsBlock(NON_INVENTORY);
			getItemsBlock(SERVICE_ITEM);
			getItemsBlock(OTHER_CHARGE);

			// assembly items are not queried for QuickBooks Pro
			if (!"pro".equals(QbObjects.getProductName()))
				getItemsBlock(INVENTORY_ASSEMBLY);
		}
		return items;	
	}
	
	
	/**
	 * Returns the shared list, not just this kind. Example with 300 inventory items: the first
	 * call returns 250, so paging continues from the last full name. The next call returns 51
	 * elements (the repeat plus 50), adds 50, and 51 < 250 stops.
	 */
	private static ArrayList getItemsBlock(int type) throws ClientException {
		String initName = "0";
		String startName = null;
		
		while (true) {
			int size = 0;
			
			if (startName == null) 
				size = getQBItemsBlock(type, initName, BLOCK_SIZE, false);
			else
				size = getQBItemsBlock(type, startName, BLOCK_SIZE, true);
			
			// there were no items retrieved
			if (startName == null) {
				if (size == 0)
					break;
			}
			else {
				// even if this size is 1, then we have reached the end
				if (size == 1)
					break;
			}
			
			// no more items
			if (size < BLOCK_SIZE)
				break;
			
			// keep trying
			startName = ((Item)items.get(items.size()-1)).fullname;
		}	
		
		return items;
	}
	
	/**
	 * Returns null for a code outside the five kinds.
	 */
	private static String getQueryDoc(int type) {
		String queryDocID = null;
		
		switch (type) {			
			case INVENTORY:
				queryDocID = itemInventoryQueryFileID;
				break;
			case NON_INVENTORY:
				queryDocID = itemNonInventoryQueryFileID;
				break;			
			case SERVICE_ITEM:
				queryDocID = itemServiceQueryFileID;
				break;
			case OTHER_CHARGE:
				queryDocID = itemOtherChargeQueryFileID;
				break;
			case INVENTORY_ASSEMBLY:
				queryDocID = itemInventoryAssemblyQueryFileID;
				break;
				
		}
		return queryDocID;
	}
			
	private static String getQuery(int type) {
		String query = null;
		
		switch (type) {			
			case INVENTORY:
				query = "//ItemInventoryRet";
				break;
			case NON_INVENTORY:
				query = "//ItemNonInventoryRet";
				break;			
			case SERVICE_ITEM:
				query = "//ItemServiceRet";
				break;
			case OTHER_CHARGE:
				query = "//ItemOtherChargeRet";
				break;
			case INVENTORY_ASSEMBLY:
				query = "//ItemInventoryAssemblyRet";
				break;
				
		}
		return query;
	}		
		
	private static String getDescQuery(int type) {
		String query = null;
		
		switch (type) {
			
			case INVENTORY:
				query = "SalesDesc";
				break;
			case NON_INVENTORY:
				// XPath union: matches whichever of the two description elements the item carries.
				query = "SalesOrPurchase/Desc | SalesAndPurchase/SalesDesc";
				break;			
			case SERVICE_ITEM:
				query = "SalesOrPurchase/Desc | SalesAndPurchase/SalesDesc";
				break;
			case OTHER_CHARGE:
				query = "SalesOrPurchase/Desc | SalesAndPurchase/SalesDesc";
				break;
			case INVENTORY_ASSEMBLY:
				query = "SalesDesc";
				break;
				
		}
		return query;	
	}		
					
	/**
	 * No case for INVENTORY_ASSEMBLY, so that kind maps to null.
	 */
	private static String getLogFile(int type) {
		String file = null;
		
		switch (type) {
			
			case INVENTORY:
				file = "qbItems.xml";
				break;
			case NON_INVENTORY:
				file = "qbNonItems.xml";
				break;			
			case SERVICE_ITEM:
				file = "qbServiceItems.xml";
				break;
			case OTHER_CHARGE:
				file = "qbOtherChargeItems.xml";
				break;						
		}
		return file;		
	}			
		
	private static String getItemElementName(int type) {
		String elementName = null;
		
		switch (type) {
			case INVENTORY:
				elementName = "ItemInventoryQueryRq";
				break;
			case NON_INVENTORY:
				elementName = "ItemNonInventoryQueryRq";
				break;			
			case SERVICE_ITEM:
				elementName = "ItemServiceQueryRq";
				break;
			case OTHER_CHARGE:
				elementName = "ItemOtherChargeQueryRq";
				break;				
			case INVENTORY_ASSEMBLY:
				elementName = "ItemInventoryAssemblyQueryRq";
				break;
				
		}
		return elementName;
	}
		

	/**
	 * Passing -1 for n leaves out MaxReturned, so the request sets no limit; the FromName filter
	 * is always added.
	 */
	private static int getQBItemsBlock(int type, String from, int n, boolean blocking) throws ClientException {
		Element child; 
		Element parent; 
		Element reqDoc;
		Document reqDocument;
		
		String theQueryDocID = getQueryDoc(type);
		String itemElementName = getItemElementName(type);
		
		QbProcessor qbp = QbObjects.getProcessor();
		
		try {
			reqDocument = XmlLite.pFilename(theQueryDocID);
			
			// MaxReturned and NameRangeFilter are appended as the last children of the kind's
			// request element.
			parent = XmlLite.getElement(reqDocument, "//"+itemElementName);
			
			if (n != -1) {
				child = reqDocument.createElement("MaxReturned");
				Text text = reqDocument.createTextNode(String.valueOf(n));
				child.appendChild(text); 
				parent.appendChild(child);
			}
			
			// name range filter starting at the given name
			Element range = reqDocument.createElement("NameRangeFilter");
			child = reqDocument.createElement("FromName");
			Text text = reqDocument.createTextNode(from);
			range.appendChild(child);
			child.appendChild(text); 
			parent.appendChild(range);
						
			reqDoc = reqDocument.getDocumentElement();
			
			Document resDoc = null;
		
			resDoc = qbp.process(reqDoc);
				
			// take the response and start making items			
			
			return addItems(type, resDoc, blocking);
		}
		catch (LiteException e) {
			// The stack trace is printed, but the ClientException carries only the method name.
			e.printStackTrace();
			Logger.log("LiteException, getQBItemsBlock()");
			throw new ClientException("getQBItemsBlock()");
		}
	}
	
	
	/**
	 * Returns the raw count of Ret elements, including the skipped first one, so the caller's size
	 * checks see the full block size.
	 */
	private static int addItems(int type, Document doc, boolean blocking) throws ClientException {
		
		try {
			int first = 0;
			Element child;
			String value;
			Item itm;
			
			if (blocking)
				first = 1;
						
			String query = getQuery(type);
			String descQuery = getDescQuery(type);
									
			NodeList inventoryList = XmlLite.getNodeList(doc, query);
			
			int size = inventoryList.getLength();
			for (int i = first; i < size; i++) { 
				itm = new Item();
				Element item = (Element)inventoryList.item(i);
			
				value = null;
				
				// A missing element leaves the field null; an element with null content leaves
				// listid null, but the fields below get an empty string.
				child = XmlLite.getElement(item, "ListID");
				if (child != null) {
					value = XmlLite.getContent(child);
					if (value != null)					
						itm.listid = value.trim();
					else
						value = "";
				}
				child = XmlLite.getElement(item, "FullName");
				if (child != null) {
					value = XmlLite.getContent(child);
					itm.fullname = (value != null ? value.trim() : "");
				}
				child = XmlLite.getElement(item, "Name");
				if (child != null) {
					value = XmlLite.getContent(child);
					itm.name = (value != null ? value.trim() : "");
				}
				// descQuery is evaluated relative to this item's element, so the union picks its
				// own description.
				child = XmlLite.getElement(item, descQuery);
				if (child != null) {
					value = XmlLite.getContent(child);
					itm.description = (value != null ? value.trim() : "");
				}
				
				child = XmlLite.getElement(item, "Sublevel");
				if (child != null) {
					value = XmlLite.getContent(child);
					itm.sublevel = (value != null ? value.trim() : "");
				}
				
				items.add(itm);
			}
			
			return size;
		}
		catch (Exception e) {
			Logger.log("LiteException, QbObjects.addItem()");
			throw new ClientException("addItem()");
		}		
	}


	private static boolean miscAcctAdded = false;
	


	/**
	 * The type argument picks the Pointer: "order" and "invoice" point at InvoiceLineAdd,
	 * "payment" at SalesReceiptLineAdd, and anything else, including null, at //Item/Name.
	 */
	public static String addLabel(String type) throws ClientException {
		 StringBuffer buffer = new StringBuffer();
		
		buffer.append("<Label>\n");
		buffer.append("\t<Name>Item</Name>\n");
		buffer.append("\t<Fix>\n");
		if ("order".equalsIgnoreCase(type)) {
			if (doSalesOrders) {
				buffer.append("\t\t<Pointer name='Item FullName'>//InvoiceLineAdd/ItemRef/FullName</Pointer>\n");
				buffer.append("\t\t<AltMatch>../../Desc</AltMatch>\n");
			}
			else {
				buffer.append("\t\t<Pointer name='Item FullName'>//InvoiceLineAdd/ItemRef/FullName</Pointer>\n");
				buffer.append("\t\t<AltMatch>../../Desc</AltMatch>\n");
			}
		}
		else if ("invoice".equalsIgnoreCase(type)) {
			buffer.append("\t\t<Pointer name='Item FullName'>//InvoiceLineAdd/ItemRef/FullName</Pointer>\n");
			buffer.append("\t\t<AltMatch>../../Desc</AltMatch>\n");
		}
		else if ("payment".equalsIgnoreCase(type)) {
			buffer.append("\t\t<Pointer name='Item FullName'>//SalesReceiptLineAdd/ItemRef/FullName</Pointer>\n");
			buffer.append("\t\t<AltMatch>../../Desc</AltMatch>\n");
		}
		else {
			buffer.append("\t\t<Pointer name='Item Name'>//Item/Name</Pointer>\n");
		}
		buffer.append("\t\t<Ref name='Item Description'>../../Desc</Ref>\n");
		// On the first call this triggers the full item load, which may throw ClientException.
		Iterator items = Item.getItems();
		while(items.hasNext()) {
			Item item = (Item)items.next();
			buffer.append("\t\t<Option>\n");
			// Alternatives avoid repeats. Example: full name "Parts:Bolt", name "Bolt",
			// description "Bolt" gives Value Parts:Bolt and one Alt Bolt, because the name equals
			// the description.
			if(item.fullname != null) {
				buffer.append("\t\t\t<Value>"+XmlLite.convertText(item.fullname)+"</Value>\n");
				if(item.description != null && !item.fullname.equals(item.description))
					buffer.append("\t\t\t<Alt>"+XmlLite.convertText(item.description)+"</Alt>\n");
				if(item.name != null && !item.name.equals(item.fullname) && !item.name.equals(item.description))
					buffer.append("\t\t\t<Alt>"+XmlLite.convertText(item.name)+"</Alt>\n");
			}
			// Emitted outside the full-name check, so an item with no full name still gets an
			// Option holding only this Add.
			if(item.listid != null)
				buffer.append("<Add name='ListID' at='..'>"+XmlLite.convertText(item.listid)+"</Add>");
			buffer.append("\t\t</Option>\n");			
		}
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");			
		
		return buffer.toString();
	}


}
