/*
 * Builds an account-setup Document: TxnProps.toXml() is read by XmlLite.pString, then transformed
 * with txn_setup.xsl from the qb/queries folder under the programroot system property, given
 * today's date as the parameter "date"; main prints the result.
 */
package com.elletra.mapservice.client.txncomm;

import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Document;

public class AcctSetup {
	/**
	 * Yields eight digits, year then month then day.
	 */
	private static SimpleDateFormat dateWriter = new SimpleDateFormat("yyyyMMdd");
	private static String getDate() {
		Date date = new Date();
		return dateWriter.format(date);
	}	

	public static Document getAcctSetupDoc() {
		Document setup = null;
		String props = TxnProps.toXml();
		Hashtable params = new Hashtable();
		params.put("date", getDate());
		
		try {
			Document doc = XmlLite.pString(props);

			String xslfile = System.getProperty("programroot") + File.separator + "qb" +
								File.separator + "queries"+File.separator+ "txn_setup.xsl";
			Document xsl = XmlLite.pFilename(xslfile);
			
			setup = (Document)XmlLite.transform(xsl, doc, params);
		} catch (LiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when any step threw, since each failure is only printed.
		return setup;
	}

	public static void main (String[] args) {
		try {
			Document acc = getAcctSetupDoc();
			// For a null document, printNode catches the failure, so an empty line is printed.
			System.out.println(XmlPrinter.toString(acc));		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
