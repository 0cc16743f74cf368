/*
 * Connects client requests to an accounting session through QbObjects and the Txn helper classes,
 * and keeps its working files under the directory named by the configroot system property. Most
 * public entry points first reload settings with readPrefsFile, which refreshes account names,
 * date macros and flags from TxnProps, then do their work, then save a few settings back with
 * writePrefsFile. recon and accts write reference data into the recon directory, and putdoc posts
 * one transaction pack from the tpacks directory and returns a status string. getAllPacks and its
 * per-customer and per-vendor variants fetch documents, add the company element, save each
 * document encrypted to outdir and write a .tp descriptor beside it. The company file path and the
 * session flag are static, so every instance shares them.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QBService extends QbConstants {
	/**
	 * Resolves to "<configroot>/tpacks/" with a trailing separator, so a bare file name can be
	 * appended to it directly, as putdoc does.
	 */
	private static final String TPACK_DIR = new StringBuffer().append(System.getProperty("configroot")).append(File.separator).append("tpacks").append(File.separator).toString();
	
	/**
	 * Values compared with menuType; accts exports the vendor and customer lists only when
	 * menuType equals INBOUND_OUTBOUND.
	 */
	public static final int	INBOUND = 0;
	public static final int	INBOUND_OUTBOUND = 1;
	
    /**
     * Shared instance created on the first getQuickBooks call; because the constructor reads the
     * preferences, that first call also loads settings, and later calls return the same object.
     */
    private static QBService quickbooks;
    public static QBService getQuickBooks(){
    	if (quickbooks == null){
    		quickbooks = new QBService();
    	}
    	return quickbooks;
    }
    
	/**
	 * Static, so every instance sees it. It is loaded from preferences when no session is open,
	 * replaced by the name openSession returns, and saved back by writePrefsFile.
	 */
	private static String defaultCompanyFile;

	/**
	 * Recon output directory "<configroot>/recon/"; accts, vendors and customers append file names
	 * to it directly.
	 */
	private static String	recondir = new StringBuffer().append(System.getProperty("configroot")).append(File.separator).append("recon").append(File.separator).toString();
	
	static {
		// Created when the class loads, so the FileWriter calls that later target this directory
		// have a parent to write into.
		File rdir = new File(recondir);
		if (!rdir.exists()){
			rdir.mkdirs();
		}
	}

	/**
	 * Stays "norecon" until readPrefsFile replaces it; it is passed unchanged to
	 * TxnDocument.putDocument, and the value "recon" turns on item reconciliation.
	 */
	private String 	itemhandling = "norecon";
	private String	itemType;
	private String  cogsAcct;
	private String  incomeAcct;
	private String  assetAcct;
	private String  expenseAcct;
	private String  non_incomeAcct;
	/**
	 * Compared with INBOUND and INBOUND_OUTBOUND to decide whether accts also exports vendors and
	 * customers.
	 */
	private int     menuType;
	
	private boolean doVendorOutbound;
	private boolean doCustomerOutbound;
	
	/**
	 * Passed to the fetch calls as-is: cDateMacro to TxnInvoice and TxnCredit, vDateMacro to
	 * TxnPO.
	 */
	private String  cDateMacro;
	private String  vDateMacro;
	
	/**
	 * Kept equal to the test itemhandling equals "recon" each time readPrefsFile runs.
	 */
	private boolean doItemRecon = false;
	
	private static String eFile;
	
	//////////////////////the constructor/////////////////////////
	
	public QBService()
	  {
	    // Loads the preferences at construction, so account names and flags are set before any
	    // entry point runs.
	    super();
	    readPrefsFile();
	  }
	
	/**
	 * Static, so it is shared across instances; true only between initSession and closeSession,
	 * and while true readPrefsFile keeps the current company file instead of reloading it.
	 */
	private static boolean	initialized = false;
	
	/**
	 * Opens a session on the default company file and adopts the file name the session reports. It
	 * then sets initialized, so later preference reloads do not overwrite that name.
	 */
	public String initSession() throws ClientException {
		Logger.log("QBService calling openSession()");
		String companyFile = QbObjects.openSession(defaultCompanyFile);
		if (companyFile != defaultCompanyFile){
			defaultCompanyFile = companyFile;
		}
		initialized = true;
		return companyFile;
	}
	
	/**
	 * Clears the flag after the session closes, so the next readPrefsFile takes the company file
	 * from preferences again.
	 */
	public void closeSession() throws ClientException {
		QbObjects.closeSession();
		initialized = false;
	}
	
	private void readPrefsFile(){
		// Must run before the getters below, because they return whatever TxnProps loaded in this
		// call.
		TxnProps.readPrefsFile();
		
		itemhandling = TxnProps.getItemhandling();
		doItemRecon = "recon".equals(itemhandling);
		
		cogsAcct = TxnProps.getCogsacct();
		incomeAcct = TxnProps.getIncomeacct();
		assetAcct = TxnProps.getAssetacct();
		expenseAcct = TxnProps.getExpenseacct();
		non_incomeAcct = TxnProps.getNonIncomeacct();
		
		cDateMacro  = TxnProps.getCDateMacro();
		vDateMacro  = TxnProps.getVDateMacro();
		
		menuType    = TxnProps.getMenuType();
		doVendorOutbound   = TxnProps.doOutboundVendorDocs();
		doCustomerOutbound = TxnProps.doOutboundCustomerDocs();
		
		doSalesOrders = TxnProps.doSalesOrders();
		doCustomerMods = TxnProps.doCustomerMods();
		// customer_terms and vendor_terms are passed on later to TxnDocument.putDocument along
		// with the account names.
		customer_terms = TxnProps.getCustomerTerms();
		vendor_terms = TxnProps.getVendorTerms();
		doItemMods = TxnProps.doItemMods();
		
		if (!initialized) // the open company file's path is kept; qbFile reads back as its name only
			defaultCompanyFile = TxnProps.getQbFile();
		
		// path of the encrypted password file
		String configroot = System.getProperty("configroot");
		eFile = new String(new StringBuffer().append(configroot).append(File.separator).append("config").append(File.separator).append("password.enc").toString());
	}
	
	private void writePrefsFile(){
		// Only three settings are pushed back (item handling, the sales-order flag and the company
		// file). Every other preference is saved as TxnProps last read it.
		TxnProps.setItemhandling(itemhandling);
		TxnProps.setSalesOrders(doSalesOrders);
		TxnProps.setQbFile(defaultCompanyFile);
		TxnProps.writePrefsFile();
	}
	
	///////////////////////file writers (recon)//////////////////////
	
	private void write(Document d, String type)
	  throws ClientException
	{
		// Builds "<configroot>/recon/<type>Recon.xml", so type "order" gives orderRecon.xml, and
		// prints the DOM into it. Both IOException and LiteException are turned into
		// ClientException, so callers handle a single failure type.
		String configroot = System.getProperty("configroot");
		String reconfile = new String(new StringBuffer().append(configroot).append(File.separator).append("recon").append(File.separator).append(type).append("Recon.xml").toString());
			try{
			XmlPrinter.printDocument(new FileOutputStream(reconfile), d);
			}
			catch(IOException e)
			{ 
				Logger.log("IOException in QuickBooks.write(), could not write recon doc to file:" + type);
				throw new ClientException("could not read recon file:" + type);
			}
			catch(LiteException e)
			{
				Logger.log("LiteException in QuickBooks.write(), could not write recon doc to file:" + type);
				throw new ClientException("could not read recon file:" + type);
			}
	}
	
	/**
	 * Fetches three reconciliation documents (order, invoice, payment) and writes each one that is
	 * non-null to its own file. A null document writes nothing and leaves any earlier file in
	 * place.
	 */
	public void recon() throws ClientException{
		
		readPrefsFile();
		  
		Document doc = null;
		try
		  {
			// reconItems ends up equal to doItemRecon and tells QbObjects whether item data is
			// reconciled too.
			boolean reconItems = false;
			
			if ("recon".equals(itemhandling)){
				reconItems = true;
			}
			  
			doc = QbObjects.getReconDocument("order", reconItems);
			if (doc != null) {
				// The order document is written twice, as orderRecon.xml and as changeRecon.xml,
				// so both files hold the same content.
				write(doc, "order");
				write(doc, "change");
			}
			doc = QbObjects.getReconDocument("invoice", reconItems);
			if (doc != null) {
				write(doc, "invoice");
			}
			doc = QbObjects.getReconDocument("payment", reconItems);
			if (doc != null) {
				write(doc, "payment");
			}
		  }
		  catch(ClientException e){
		      // failures during recon are ignored
		  }
		
		// Runs even when the try block swallowed a ClientException, because that failure does not
		// leave the method.
		writePrefsFile();
	}
	
	/**
	 * Exports accounts and terms every time. Vendors and customers are exported only in
	 * INBOUND_OUTBOUND mode with the matching flag set. Each file holds one name per line even
	 * though it is named .xml. An IOException is logged and the preferences are still written, but
	 * a ClientException from QbObjects propagates and skips writePrefsFile.
	 */
	public void accts() throws ClientException {
		
		FileWriter afw = null;
		FileWriter tfw = null;
		FileWriter vendorFile = null;
		FileWriter customerFile = null;
		
		readPrefsFile();

		try
		  {
			QBSocketService.postStatus("Synchronize accounts");
			
			// Each element is cast to String when written. Because the FileWriter is opened before
			// the null check, a null list still leaves an empty, truncated accts.xml.
			ArrayList list = QbObjects.getAccts();
			
			afw = new FileWriter(new StringBuffer(recondir).append("accts.xml").toString());
			try{	
				if (list != null) {
					Iterator iter = list.iterator();
					if (iter != null) {
						while (iter.hasNext()) {
							String name = (String) iter.next();
							afw.write(new StringBuffer().append(name).append("\n").toString());
						}
					}
				}
			}
			finally {
				// Closing happens in finally so the file handle is released even if a write
				// throws; an error during close is dropped so it cannot hide an earlier one.
				if (afw != null) {
					try {
						afw.close();
					} catch (IOException e) {/* ignore */}
				}
				
			}
			
			QBSocketService.postStatus("Synchronize terms");
			
			// The list variable is reused for each export, and the terms file follows the same
			// create-then-check pattern as accts.xml.
			list = QbObjects.getTerms();
			
			tfw = new FileWriter(new StringBuffer(recondir).append("terms.xml").toString());
			try{	
				if (list != null) {
					Iterator iter = list.iterator();
					if (iter != null) {
						while (iter.hasNext()) {
							String name = (String) iter.next();
							tfw.write(new StringBuffer().append(name).append("\n").toString());
						}
					}
				}
			}
			finally {
				if (tfw != null) {
					try {
						tfw.close();
					} catch (IOException e) {/* ignore */}
				}
				
			}
			
			// Both conditions must hold: in INBOUND mode no vendor or customer file is touched,
			// whatever the two flags say.
			if (menuType == QBService.INBOUND_OUTBOUND) {
				if (doVendorOutbound) {
					
					QBSocketService.postStatus("Synchronize vendors");
			
					list = QbObjects.getVendors();
					vendorFile = new FileWriter(new StringBuffer(recondir).append("vendors.xml").toString());
					try{
						if (list != null) {
                            Iterator iter = list.iterator();
                            if (iter != null) {
                                while (iter.hasNext()) {
                                    String name = (String) iter.next();
                                    vendorFile.write(new StringBuffer().append(name).append("\n").toString());
                                }
                            }
                        }
					}
					finally {
						if (vendorFile != null) {
							try {
								vendorFile.close();
							} catch (IOException e) {/* ignore */}
						}
					}
				}
				if (doCustomerOutbound) {
					
					QBSocketService.postStatus("Synchronize customers");
			
					list = QbObjects.getCustomers();
					customerFile = new FileWriter(new StringBuffer(recondir).append("customers.xml").toString());
					try{
						if (list != null) {
                            Iterator iter = list.iterator();
                            if (iter != null) {
                                while (iter.hasNext()) {
                                    String name = (String) iter.next();
                                    customerFile.write(new StringBuffer().append(name).append("\n").toString());
                                }
                            }
                        }
					}
					finally {
						if (customerFile != null) {
							try {
								customerFile.close();
							} catch (IOException e) {/* ignore */}
						}
					}
				}
			}

		  }
		  catch(IOException ioe){
		      Logger.log("IOException in QBService.accts()", ioe);
		  }
		writePrefsFile();
	}
	
	/**
	 * Unlike accts, this neither reloads nor saves preferences, and it writes vendors.xml only
	 * when the list is non-null, overwriting the previous file. An IOException is logged rather
	 * than thrown.
	 */
	public void vendors() throws ClientException {
		
		try
		{
			QBSocketService.postStatus("build vendors list");
			
			ArrayList list = QbObjects.getVendors();
			if (list != null) {
				FileWriter vendorFile = new FileWriter(new StringBuffer(recondir).append("vendors.xml").toString());
				Iterator iter = list.iterator();
				if (iter != null) {
					while (iter.hasNext()) {
						String name = (String) iter.next();
						vendorFile.write(new StringBuffer().append(name).append("\n").toString());
					}
				}
				vendorFile.close();
			}
		}
		catch(IOException e){
			Logger.log("IOException in QBService.vendors()", e);
		}
	}
	
	/**
	 * Same pattern as vendors: customers.xml is overwritten only for a non-null list, and an
	 * IOException is logged rather than thrown.
	 */
	public void customers() throws ClientException {
		
		try {
			QBSocketService.postStatus("build cusotmer list");
			
			ArrayList list = QbObjects.getCustomers();
			if (list != null) {
				FileWriter customerFile = new FileWriter(new StringBuffer(recondir).append("customers.xml").toString());
				Iterator iter = list.iterator();
				if (iter != null) {
					while (iter.hasNext()) {
						String name = (String) iter.next();
						customerFile.write(new StringBuffer().append(name).append("\n").toString());
					}
				}
				customerFile.close();
			}
		}
		catch(IOException e){
			Logger.log("IOException in QBService.customers()", e);
		}
	}
		
	/**
	 * f is a name relative to the tpacks directory. Only names ending in ".tp" are processed; any
	 * other name returns an empty string after the preferences are saved. The result has the form
	 * "code:yyyy-MM-dd:detail", where code is 1 with the new id, -1 with an error message, or 0
	 * with a blank detail.
	 */
	public String putdoc(String f) throws Exception {
		
		readPrefsFile();
		
		String qbID = null;
		StringBuffer buf = new StringBuffer();
		
		String file = new StringBuffer(TPACK_DIR).append(f).toString();
		Logger.log("putdoc:" + file);
		
		// Rejects any name whose canonical path falls outside tpacks, such as one with ".."
		// segments. An IOException from resolving the path propagates to the caller.
		if (!isInTpackDir(file)) {
			Logger.log("putdoc: document outside tpacks directory:" + f);
			throw new ClientException("invalid document:" + f);
		}
		

		if (file.endsWith(".tp")) {
			File tpfile = new File(file);
			if (tpfile.exists()){
				Logger.log("found " + tpfile.getAbsolutePath());
			}
			try {
				QBSocketService.postStatus("put document:" + file);

				TransPac tp = TransPac.fromFile(file);
				// TPACK_DIR is passed as the base directory for the pack's files.
				ReconPac rp = new ReconPac(tp, TPACK_DIR);
				Logger.log("build reconpac for " + file);
				
				String num = rp.getNumber();
				if (num != null) {
					QBSocketService.postStatus("put " + rp.getType() + " " + rp.getNumber());
				} else {
					QBSocketService.postStatus("put " + rp.getType());
				}

				if (rp == null) {
					Logger.log("no recon processor for:" + file);
					throw new ClientException("no rp for:" + file);
				}

				String errorMsg = null;
				try {
					// putDocument always throws with a non-null message, because it substitutes
					// one when needed, so startsWith needs no null check. A "QB:" prefix means
					// abort: "QB:bad ref" is rethrown as "bad ref". Other messages are posted and
					// returned in a -1 status instead.
					qbID = putDocument(rp);
				} catch (ClientException e) {
					Logger.log("Exception in QBService.putRpacks()", e);
					errorMsg = e.getMessage();
					if (errorMsg.startsWith("QB:")) {
						throw new ClientException(errorMsg.substring("QB:".length()));
					}
					QBSocketService.postError(errorMsg);
				}

				// return the status to the client
				if (qbID != null) {
					buf.append("1:" + buildDateString() + ":" + qbID);
				} else if (errorMsg != null) {
					buf.append("-1:" + buildDateString() + ":" + errorMsg);
				} else {
					buf.append("0:" + buildDateString() + ": ");
				}
			} catch (ClientException e) {
				Logger.log("ClientException caught in QBService.putRpacks():" + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				Logger.log("Exception caught in QuickBooks.putRpacks()", e);
				Logger.log(e.getMessage());
				throw e;
			}
		}
		
		writePrefsFile();
		
		Logger.log("QBService.putdoc() return:" + buf.toString());
		return buf.toString();
		
	}

	/**
	 * Canonical paths resolve "." and ".." segments before the comparison. The separator added to
	 * the prefix stops sibling directories from matching: base "/cfg/tpacks" gives the prefix
	 * "/cfg/tpacks/", so "/cfg/tpacks2/a.tp" fails.
	 */
	private static boolean isInTpackDir(String path) throws IOException {
		String base = new File(TPACK_DIR).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Reads the pack's DOM and posts it with the current item handling, account names and terms. A
	 * non-null id is recorded on the pack as its success message and returned. On failure the
	 * message is rewritten, posted as an error and rethrown.
	 */
	public String putDocument(ReconPac rpack)	throws ClientException {
		String errMsg = null;
		Document doc = null;
		String qbID = null;
		
		try {
			doc = rpack.getDocument();
		} catch (com.elletra.mapservice.client.tools.LiteException e) {
			QBSocketService.postError("could not read document");
			throw new ClientException("could not read document");
		}

		String type = rpack.getType();

		rpack.getFrom();

		try {
			
			Logger.log("calling putDocument, itemhandling is " + itemhandling);

			qbID = TxnDocument.putDocument(type, doc, itemhandling, assetAcct, cogsAcct, expenseAcct, incomeAcct, non_incomeAcct, customer_terms, vendor_terms);

			if (qbID != null) {
				rpack.setSuccessMsg(qbID);
			}
			return qbID;
			
		}
		catch (ClientException e) {
			errMsg = e.getMessage();
			// Item-reference errors are replaced with guidance text, and a null message is
			// replaced with one naming the pack's data file, so the rethrown exception always
			// carries text.
			if (errMsg != null && errMsg.indexOf("invalid reference to QuickBooks Item") != -1) {
				errMsg = "Item not found in QuickBooks. See Elletra Desktop Item Preferences for assistance";
			}
			if (errMsg == null) {
				errMsg = new StringBuffer("Error caught processing:").append(rpack.getDatafile()).toString();
			}
			QBSocketService.postError(errMsg);
			throw new ClientException(errMsg);
		}
	}
	
	/**
	 * Reloads the preferences, runs getAllPacks for its side effects on outdir, and returns how
	 * many packs were saved.
	 */
	public int get() 	throws ClientException {
		readPrefsFile();
		TransPac[] packs = null;
		packs = getAllPacks();
		return packs != null ? packs.length : 0;
	}
	
	/**
	 * The three transaction element types are checked in order: invoice, then purchase order, then
	 * credit memo; the first match wins. A document with none of them throws, so this never
	 * returns null.
	 */
	private String getType(Document doc)
    throws ClientException
	{
		try{
			
			String query = "//InvoiceRet";
			Element elm = XmlLite.getElement(doc,query);
			if (elm != null) {
				return "invoice";
			} 
			
			query = "//PurchaseOrderRet";
			elm = XmlLite.getElement(doc,query);
			if (elm != null) {
				return "order";
			} 
			
			query = "//CreditMemoRet";
			elm = XmlLite.getElement(doc,query);
			if (elm != null) {
				return "credit";
			}
			
		}
		catch (LiteException e){
			Logger.log("LiteException in QuickBooks.getTpack()");
			throw new ClientException("LiteException in QuickBooks.getTpack()");
		}
		Logger.log("unidentified type returned by QB");
		throw new ClientException("Unidentified type returned by QB");
		
	
	}
	
	/**
	 * Reads five values (number, company name, counterparty, date and reference) from paths that
	 * depend on the type; a missing element leaves its value null. Invoices take the reference
	 * from PONumber, while orders and credits use TxnNumber. The data file name is to_type_id.xml,
	 * so "Shop", "invoice" and "1001" give "Shop_invoice_1001.xml", and any null part is written
	 * as "null".
	 */
	private TransPac getTpack(Document doc)
      throws ClientException
	{
		String type = getType(doc);
		String id = null;
		String from = null;
		String to = null;
		String date = null;
		String ref = null;
		
		if (type == null){
			return null;
		}
				try{
					if ("invoice".equals(type)){
						// <InvoiceRet><RefNumber>
						String query = "//InvoiceRet/RefNumber";
						Element elm = XmlLite.getElement(doc,query);
						if (elm != null) { id = XmlLite.getContent(elm); }
						// <CompanyName>
						query = "//InvoiceRet/CompanyRet/CompanyName";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { from = XmlLite.getContent(elm); }
						// <CustomerRef><FullName>
						query = "//InvoiceRet/CustomerRef/FullName";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { to = XmlLite.getContent(elm); }
						// <TxnDate>
						query = "//InvoiceRet/TxnDate";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { date = XmlLite.getContent(elm); }
						// <PONumber>
						query = "//InvoiceRet/PONumber";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { ref = XmlLite.getContent(elm); }
					}
					else if ("order".equals(type)){
						// <PurchaseOrderRet><RefNumber>
						String query = "//PurchaseOrderRet/RefNumber";
						Element elm = XmlLite.getElement(doc,query);
						if (elm != null) { id = XmlLite.getContent(elm); }
						
						// <PurchaseOrderRet><CompanyRet><CompanyName>
						query = "//PurchaseOrderRet/CompanyRet/CompanyName";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { from = XmlLite.getContent(elm); }
						
						// <PurchaseOrderRet><VendorRef><FullName>
						query = "//PurchaseOrderRet/VendorRef/FullName";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { to = XmlLite.getContent(elm); }
						
						// <TxnDate>
						query = "//PurchaseOrderRet/TxnDate";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { date = XmlLite.getContent(elm); }
						
						// <TxnNumber></TxnNumber>
						query = "//PurchaseOrderRet/TxnNumber";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { ref = XmlLite.getContent(elm); }
						
					}
					else if ("credit".equals(type)){
				
						// <CreditMemoRet><RefNumber>
						String query = "//CreditMemoRet/RefNumber";
						Element elm = XmlLite.getElement(doc,query);
						if (elm != null) { id = XmlLite.getContent(elm); }
						
						// <CreditMemoRet><CompanyRet><CompanyName>
						query = "//CreditMemoRet/CompanyRet/CompanyName";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { from = XmlLite.getContent(elm); }
						
						// <CreditMemoRet><CustomerRef><FullName>
						query = "//CreditMemoRet/CustomerRef/FullName";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { to = XmlLite.getContent(elm); }
						
						// <TxnDate>
						query = "//CreditMemoRet/TxnDate";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { date = XmlLite.getContent(elm); }
						
						// <TxnNumber></TxnNumber>
						query = "//CreditMemoRet/TxnNumber";
						elm = XmlLite.getElement(doc,query);
						if (elm != null) { ref = XmlLite.getContent(elm); }
						
					}
					
					TransPac tp = new TransPac();
					tp.setDate(date);
					tp.setTo(to);
					tp.setFrom(from);
					tp.setNumber(id);
					tp.setRefNumber(ref);
					tp.setType(type);
					tp.setDatafile(to + "_" + type + "_" + id + ".xml");
					return tp;
					  
				}
				catch (LiteException e){
					Logger.log("LiteException in QuickBooks.getTpack()");
					throw new ClientException("LiteException in QuickBooks.getTpack()");
				}
	}
	
	public TransPac[] getAllPacks()
	throws ClientException
	{
		Element company = Company.getCompanyElement();
		ArrayList docs = new ArrayList();
		
		// The outbound data file must be read before the customer and vendor lists are requested
		// from TxnProps.
		TxnProps.readOutboundDatFile();
		
		ArrayList clist = TxnProps.getTxnCustomers();
		if (clist != null){
			
			Document[] idocs = null;
			Document[] cdocs = null;
			
			QBSocketService.postStatus("fetch customer documents");
			
			for (Iterator iter = clist.iterator(); iter.hasNext();){
				String customer = (String) iter.next();
				QBSocketService.postStatus("customer:" + customer);
				// A failure for any customer is posted and rethrown. Nothing has been written to
				// outdir at this point, so the whole batch is abandoned.
				try{
					idocs = TxnInvoice.getFromQB(customer, cDateMacro);
					cdocs = TxnCredit.getFromQB(customer, cDateMacro);
				}
				catch (ClientException e){
					QBSocketService.postError(e.getMessage());
					throw e;
				}
				if (idocs != null) {
					for (int i = 0; i < idocs.length; i++){
						docs.add(idocs[i]);
					}
				}
				if (cdocs != null) {
					for (int i = 0; i < cdocs.length; i++){
						docs.add(cdocs[i]);
					}
				}
			}
		} else {
            QBSocketService.postStatus("No customer documents");
        }
		
		ArrayList vlist = TxnProps.getTxnVendors();
		if (vlist != null){
			
			Document[] vdocs = null;
			
			QBSocketService.postStatus("fetch vendor documents");
			
			for (Iterator iter = vlist.iterator(); iter.hasNext();){
				String vendor = (String) iter.next();
				QBSocketService.postStatus("vendor documents:" + vendor);
				try{
					// Vendor documents are purchase orders fetched with the vendor date macro;
					// failures are handled the same way as for customers.
					vdocs = TxnPO.getFromQB(vendor, vDateMacro);
				}
				catch (ClientException e){
					QBSocketService.postError(e.getMessage());
					throw e;
				}
				if (vdocs != null) {
					for (int i = 0; i < vdocs.length; i++){
						docs.add(vdocs[i]);
					}
				}
			}	
		} else
        {
            QBSocketService.postStatus("No vendor documents");
        }
		
		TransPac[] packs = new TransPac[docs.size()];
		int i = 0;
		
		for (Iterator iter = docs.iterator();iter.hasNext();){
			Document doc = (Document) iter.next();
			// The company element is inserted before getTpack reads the document and before it is
			// serialized, so both the extracted values and the saved file include it.
			addCompany(doc,company);
			
			TransPac tp = null;
			
			tp = getTpack(doc); // pull it out of the existing docs
			
			String name = new StringBuffer().append(tp.getTo()).append("_").append(tp.getType()).append("_").append(tp.getNumber()).toString();
			// Colons are replaced so the name can serve as a file name: "Parent:Sub_invoice_7"
			// becomes "Parent_Sub_invoice_7". The datafile is reset only in this case, because
			// otherwise getTpack's name already matches.
			if (name.indexOf(":") != -1){
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < name.length(); j++){
					char c = name.charAt(j);
					if (c == ':'){
						buf.append('_');
					} else{
						buf.append(c);
					}
				}
				name = buf.toString();
				tp.setDatafile(new StringBuffer().append(name).append(".xml").toString());
			}
			
			String fname = new StringBuffer().append(outdir).append(name).append(".xml").toString();
			String dstring = XmlPrinter.toString(doc);
			
			// Encrypted document text is written to outdir/name.xml, replacing any earlier copy
			// with the same name.
			CipherFile.writeEncryptedFile(fname, dstring);
			
			File tpf = new File(new StringBuffer().append(outdir).append(name).append(".tp").toString());
			// When a descriptor already exists, its stored value is carried over, so fetching the
			// same document again does not reset it.
			if (tpf.exists()){
				Logger.log(new StringBuffer().append(outdir).append(name).append(".tp file already exists").toString());
				TransPac pack = TransPac.fromFile(tpf.getAbsolutePath());
				int saved = pack.getStored();
				tp.setStored(saved);
			}
			// A failed descriptor save aborts the loop; files already written for earlier
			// documents stay on disk.
			if (tp.toFile(new StringBuffer().append(outdir).append(name).append(".tp").toString()) == null)
				throw new ClientException(new StringBuffer().append("could not save ").append(name).append(".tp").toString());
			
			packs[i++] = tp;
			
		}
		
		// Preferences are saved only after every document has been processed.
		writePrefsFile();
		 
		return packs;
	}
	
/**
 * Same processing as getAllPacks, but only for this customer's invoices and credits. It does not
 * read the outbound data file or touch preferences.
 */
public TransPac[] getCustomerPacks(String customer)
throws ClientException
	{
		Document[] idocs = null;
		Document[] cdocs = null;
		Element company = Company.getCompanyElement();
		ArrayList docs = new ArrayList();	
			
	
			QBSocketService.postStatus("customer:" + customer);
			try{
				idocs = TxnInvoice.getFromQB(customer, cDateMacro);
				cdocs = TxnCredit.getFromQB(customer, cDateMacro);
			}
			catch (ClientException e){
				QBSocketService.postError(e.getMessage());
				throw e;
			}
			if (idocs != null) {
				for (int i = 0; i < idocs.length; i++){
					docs.add(idocs[i]);
				}
			}
			if (cdocs != null) {
				for (int i = 0; i < cdocs.length; i++){
					docs.add(cdocs[i]);
				}
			}
		
		
		TransPac[] packs = new TransPac[docs.size()];
		int i = 0;
		
		for (Iterator iter = docs.iterator();iter.hasNext();){
			Document doc = (Document) iter.next();
			addCompany(doc,company);
			
			TransPac tp = null;
			
			tp = getTpack(doc); // pull it out of the existing docs
			
			String name = new StringBuffer().append(tp.getTo()).append("_").append(tp.getType()).append("_").append(tp.getNumber()).toString();
			if (name.indexOf(":") != -1){
				name = name.replace(':', '_');
				tp.setDatafile(new StringBuffer().append(name).append(".xml").toString());
			}
			String fname = new StringBuffer().append(outdir).append(name).append(".xml").toString();
			String dstring = XmlPrinter.toString(doc);
			CipherFile.writeEncryptedFile(fname, dstring);
			
			File tpf = new File(new StringBuffer().append(outdir).append(name).append(".tp").toString());
			if (tpf.exists()){
				Logger.log(new StringBuffer().append(outdir).append(name).append(".tp file already exists").toString());
				TransPac pack = TransPac.fromFile(tpf.getAbsolutePath());
				int saved = pack.getStored();
				tp.setStored(saved);
			}
			if (tp.toFile(new StringBuffer().append(outdir).append(name).append(".tp").toString()) == null)
				throw new ClientException(new StringBuffer().append("could not save ").append(name).append(".tp").toString());
			
			packs[i++] = tp;
			
		}
		 
		return packs;
	}

/**
 * Purchase orders for one vendor only, processed with the same naming, encryption and descriptor
 * steps as getAllPacks; the result array has one slot per fetched document.
 */
public TransPac[] getVendorPacks(String vendor)
throws ClientException
	{
		Element company = Company.getCompanyElement();
		Document[] vdocs = null;
			
		
			QBSocketService.postStatus("vendor documents:" + vendor);
			try{
				vdocs = TxnPO.getFromQB(vendor, vDateMacro);
			}
			catch (ClientException e){
				QBSocketService.postError(e.getMessage());
				throw e;
			}
	
		TransPac[] packs = new TransPac[vdocs.length];
		
		for (int i = 0; i < vdocs.length; i++){

			addCompany(vdocs[i],company);
			
			TransPac tp = null;
			
			tp = getTpack(vdocs[i]); // pull it out of the existing docs
			
			String name = new StringBuffer().append(tp.getTo()).append("_").append(tp.getType()).append("_").append(tp.getNumber()).toString();
			if (name.indexOf(":") != -1){
				name = name.replace(':', '_');
				tp.setDatafile(new StringBuffer().append(name).append(".xml").toString());
			}
			String fname = new StringBuffer().append(outdir).append(name).append(".xml").toString();
			String dstring = XmlPrinter.toString(vdocs[i]);
			CipherFile.writeEncryptedFile(fname, dstring);
			
			File tpf = new File(new StringBuffer().append(outdir).append(name).append(".tp").toString());
			if (tpf.exists()){
				Logger.log(new StringBuffer().append(outdir).append(name).append(".tp file already exists").toString());
				TransPac pack = TransPac.fromFile(tpf.getAbsolutePath());
				int saved = pack.getStored();
				tp.setStored(saved);
			}
			if (tp.toFile(new StringBuffer().append(outdir).append(name).append(".tp").toString()) == null)
				throw new ClientException(new StringBuffer().append("could not save ").append(name).append(".tp").toString());
			
			packs[i] = tp;
			
		}
		 
		return packs;
	}
	
	// inserts the company element as first child of the transaction element
	private void addCompany(Document doc, Element c){
		try{
			// importNode makes a deep copy owned by doc, because the company element belongs to
			// another document. The search order matches getType, a document with no known
			// transaction element is left unchanged, and a LiteException is only logged.
			Node n = doc.importNode(c, true);
			
			String query = "//InvoiceRet";
			Element txnElement = XmlLite.getElement(doc,query);
			if (txnElement != null) {
				txnElement.insertBefore(n, txnElement.getFirstChild());
				return;
			} 
			
			query = "//PurchaseOrderRet";
			txnElement = XmlLite.getElement(doc,query);
			if (txnElement != null) {
				txnElement.insertBefore(n, txnElement.getFirstChild());
				return;
			} 
			
			query = "//CreditMemoRet";
			txnElement = XmlLite.getElement(doc,query);
			if (txnElement != null) {
				txnElement.insertBefore(n, txnElement.getFirstChild());
				return;
			}
			
		}
		 catch (LiteException e){
		        Logger.log("LiteException in QuickBooks.addCompany()");
		 }
	}

    /**
     * Gives the date daysAgo days before today as yyyy-MM-dd. On day 50 with daysAgo 10, diff is
     * 40, so the date moves to day 40 of the same year. On day 5 with daysAgo 10, diff is -5, so
     * the date becomes day 360 of the previous year, or day 361 if that year is a leap year.
     */
    private static String buildDateString(int daysAgo)
      {
        	GregorianCalendar gdate = new GregorianCalendar();
        	int dayInYear = gdate.get(GregorianCalendar.DAY_OF_YEAR);
        	int diff = dayInYear - daysAgo;
        
        	// roll changes only the day of year and never the year, so it is used only when the
        	// result stays in the current year.
        	if (diff > 0){	
            	gdate.roll(GregorianCalendar.DAY_OF_YEAR, -daysAgo);
        	} else {
            	// diff 0 also lands here: day 10 with daysAgo 10 gives day 365 or 366 of the
            	// previous year, which is its last day.
            	int thisYear = gdate.get(GregorianCalendar.YEAR);
            	gdate.set(GregorianCalendar.YEAR, thisYear-1);
            	if (gdate.isLeapYear(thisYear-1)){
            	    gdate.set(GregorianCalendar.DAY_OF_YEAR, 366 + diff); 
            	} else {   
            		gdate.set(GregorianCalendar.DAY_OF_YEAR, 365 + diff); 
        	}
        }
        
    	Date newDate = gdate.getTime();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
 	    return sdf.format(newDate);
    }
  
    /**
     * Returns a non-null date unchanged. For null, roll with false moves the year back by one,
     * giving today's month and day one year earlier as yyyy-MM-dd.
     */
    private static String buildDateString(String date)
      {
    	if (date != null){
    		return date;
    	}
    	Calendar oneYearAgo = Calendar.getInstance(); 
    	 	oneYearAgo.roll(Calendar.YEAR, false);
        	Date newDate = oneYearAgo.getTime();
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
     	    return sdf.format(newDate);
        }
    
    /**
     * Today's date as yyyy-MM-dd; putdoc places it in every status string.
     */
    private static String buildDateString() { 
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
     	return sdf.format(new Date());
    }

    /**
     * Opens a separate session on the default company file just long enough to read the company,
     * and closes it in finally even if getCompany throws. The initialized flag is not changed, and
     * preferences are saved only when the read succeeds.
     */
    public Company company() 
	  throws ClientException
	{
    	readPrefsFile();
		String companyFile = QbObjects.openSession(defaultCompanyFile);
		if (companyFile != defaultCompanyFile){
			defaultCompanyFile = companyFile;
		}
		Company company = null;
		try{
			company = Company.getCompany();
		}
		finally{
			QbObjects.closeSession();
		}
		writePrefsFile();
		return company;
	}
    
}
