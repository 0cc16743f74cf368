/*
 * Static facade over a single QbProcessor, created when the class loads, that opens and closes the
 * company-file session, reports the host's version data, and builds name lists and a
 * reconciliation document from the Account, Term, Vendor, Customer, Item and ShipMethod types.
 * main shows the expected order: openSession, then the queries, then closeSession in a finally
 * block. The four list helpers log errors met while iterating rather than rethrowing them, and
 * return null instead of an empty list.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Provides access to QuickBooks processing.
 *
 */
public class QbObjects extends QbConstants
{
	private static final int MOD_DATE = 1;
	private static final int TXN_DATE = 2;

	/**
	 * Every public method delegates to this one processor; since QbProcessor keeps its connection
	 * and session in static fields, all instances would share that state anyway.
	 */
	private static QbProcessor qbp = null;
	static
	{
		qbp = new QbProcessor();
	}

	/**
	 * Opens a QuickBooks session on the given company file.
	 * @param companyFile the company file to open
	 * @return the name of the company file that was opened
	 */
	public static String openSession(String companyFile)
	throws ClientException
	{
		// Returns the company file name that the open session reports, which may differ from the
		// path passed in.
		return qbp.initProcessor(companyFile);
	}


	public static void closeSession() throws ClientException
	{
		qbp.closeProcessor();
	}

	public static String[] getVersion()
	{
		return qbp.getQbVersion();
	}

	public static boolean isVersionSupported(String v)
	{
		return qbp.isVersionSupported(v);
	}


	public static String getProductName()
	{
		return qbp.getProductName();
	}

	public static String getMajorVersion(){
		return qbp.getMajorVersion();
	}

	public static String getMinorVersion(){
		return qbp.getMinorVersion();
	}

	public static QbProcessor getProcessor()
	{
		return qbp;
	}

	/**
	 * Builds a <Recon> root holding the item labels for the type (only when reconItems is set),
	 * then the ship method and term labels, and parses it into a DOM. Any failure, including the
	 * parse failure below, ends in a ClientException that names the type.
	 */
	static Document getReconDocument(String type, boolean reconItems)
	throws ClientException
	{
		Document doc = null;
		StringBuffer buffer = null;

		try
		{

			buffer = new StringBuffer("<?xml version='1.0'?>\n");
			buffer.append("<Recon>\n");
			if(reconItems){
				buffer.append(Item.addLabel(type));
			}
			buffer.append(ShipMethod.addLabel());
			buffer.append(Term.addLabel());

			// Only logs types other than order, change, payment and invoice; the first and last
			// match ignoring case, the other two match exactly. No type changes the document.
			if(type.equalsIgnoreCase("order") ||
					type.equals("change") ||
					type.equals("payment") ||
					type.equalsIgnoreCase("invoice")){
			}
			else
			{
				Logger.log("type is "+type);
			}


			buffer.append("</Recon>");

			try {
				doc = XmlLite.pString(buffer.toString());
			} catch (LiteException e) {
				Logger.log("XMLException, could not parse recon doc before writing" +buffer.toString());
				// The outer catch below catches this and wraps it again, so callers see the
				// type-specific message with this one as its cause.
				throw new ClientException("could not parse recon doc before writing");
			}
		}
		catch(Exception ex)
		{
			Logger.log("error building recon type:" + type , ex);
			throw new ClientException("error building recon type:" + type, ex);
		}

		return doc;

	}


	/**
	 * Collects the full names of accounts, skipping receivable, payable and non-posting types; an
	 * error mid-iteration is logged and the names gathered so far are returned.
	 */
	static ArrayList getAccts() throws ClientException
	{
		ArrayList list = new ArrayList();
		try
		{
			Account account = null;
			Iterator iter = Account.getAccounts();

			while(iter.hasNext())
			{
				account = (Account)iter.next();
				if("AccountsReceivable".equals(account.accounttype) ||
						"AccountsPayable".equals(account.accounttype) ||
						"NonPosting".equals(account.accounttype))
				{
					continue;
				}

				list.add(account.fullname);

			}
		}
		catch(Exception ex)
		{
			Logger.log("error building acct type:",ex);
		}

		// An empty result comes back as null, not an empty list; getTerms, getVendors and
		// getCustomers follow the same rule.
		return (!list.isEmpty() ? list : null);

	}


	static ArrayList getTerms() throws ClientException
	{
		ArrayList list = new ArrayList();

		try
		{
			Term term = null;
			Iterator iter = Term.getTerms();

			while(iter.hasNext())
			{
				term = (Term)iter.next();
				list.add(term.name);
			}
		}
		catch(Exception ex)
		{
			Logger.log("error building term type:",ex);
		}

		return (!list.isEmpty() ? list : null);

	}

	static ArrayList getVendors() throws ClientException
	{
		ArrayList list = new ArrayList();

		try
		{
			Vendor vendor = null;
			Iterator iter = Vendor.getVendors();

			while(iter.hasNext())
			{
				vendor = (Vendor)iter.next();
				list.add(vendor.name);
			}
		}
		catch(Exception ex)
		{
			Logger.log("error building vendor type:",ex);
		}

		return (!list.isEmpty() ? list : null);

	}  //getVendors


	static ArrayList getCustomers() throws ClientException
	{
		ArrayList list = new ArrayList();

		try
		{
			Customer customer = null;
			Iterator iter = Customer.getCustomers();

			while(iter.hasNext())
			{
				customer = (Customer)iter.next();
				list.add(customer.fullname);
			}
		}
		catch(Exception ex)
		{
			Logger.log("error building customer type:",ex);
		}

		return (!list.isEmpty() ? list : null);

	}



	/**
	 * Opens a fixed company file, prints the customer count and each name, and closes the session
	 * in finally whether or not the listing succeeded.
	 */
	public static void main(String[] args)
	{
		String cname = File.separator + "Documents and Settings" + File.separator + "All Users" + File.separator + "Documents" + File.separator + "Intuit" + File.separator + "QuickBooks" + File.separator + "Company Files" + File.separator + "Acme Supply.QBW";
		try
		{
			openSession(cname);
			ArrayList customers = getCustomers();
			System.out.println(customers.size()+" customers");

			for (Iterator iter = customers.iterator(); iter.hasNext();)
            {
                String cust = (String) iter.next();
				System.out.println("name:"+cust);
            }

		} catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				closeSession();
			}catch(Exception ex1){
				ex1.printStackTrace();
			}
		}

	}
}
