/*
 * Loads the QuickBooks standard terms list on first use, keeps it in a static cache, and offers
 * lookup by list ID plus a label block listing every term. The request comes from an XML file
 * under the programroot directory, is processed by the shared QbProcessor, and every
 * StandardTermsRet element returned becomes one Term with its ListID and Name text.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Term implements Serializable
{
	/**
	 * Built when the class loads; with programroot set to /srv/map the Unix path is
	 * /srv/map/qb/queries/termsQueryRequest.xml.
	 */
	private static String termQueryFileID = System.getProperty("programroot") +
		File.separator  + "qb" + File.separator + "queries" + File.separator + "termsQueryRequest.xml";

	public String name;
	public String listid;

	public Term()
	{		
	}

	public void print (PrintStream ps)
	{
		ps.println (this.name );
		ps.println ("\t" + this.listid );
	}	



	/**
	 * Filled by the first successful getTerms call and never refreshed; if loading throws, it
	 * remains null and a later call retries.
	 */
	private static ArrayList terms = null;

	public static Iterator getTerms() throws ClientException
	{
		if (terms == null)
			terms = getQuickBooksTerms();
		return terms.iterator();
	}	


	/**
	 * Returns the first cached term whose listid equals the argument, or null when nothing
	 * matches.
	 */
	public static Term getTerm (String listID) throws ClientException
	{
		Iterator i = getTerms();
		while (i.hasNext()) {
			Term term = (Term)i.next();
			if (term.listid.equals(listID))
				return term;
		}
		return null;
	}
	
	// Return a collection of terms from the QuickBooks standard terms list
	private static ArrayList getQuickBooksTerms() throws ClientException
	{
		ArrayList termList = null;
		
		try {
			if (termList == null) {
				termList = new ArrayList();
				Document termDoc 	= XmlLite.pFilename( termQueryFileID );		
				Element  reqDoc 	= termDoc.getDocumentElement();
				Document resDoc 	= null;
		
				QbProcessor qbp = QbObjects.getProcessor();
				resDoc = qbp.process (reqDoc);
		
				// No response leaves the returned list empty.
				if  ( resDoc != null ) {
					NodeList list = XmlLite.getNodeList( resDoc, "//StandardTermsRet" );
		
					for ( int i = 0; i < list.getLength(); i++ ) {
						Term x = new Term();
						Element term = (Element) list.item(i);
						x.listid = XmlLite.getContent( XmlLite.getElement( term, "ListID") );
						x.name = XmlLite.getContent( XmlLite.getElement( term, "Name") );	
						termList.add (x);
					}
				}
			}				
			return termList; 
		} catch (LiteException e) {
			Logger.log ("LiteException, QuickBooksTem.getQuickBooksTerms()", e);
			throw new ClientException("QuickBooksTem.getQuickBooksTerms():" + e.getMessage());
		}
	}

	/**
	 * Emits a Label whose Pointer reads //TermsRef/FullName, then one Option per term holding its
	 * escaped name and, only if listid is non-null, an Add element carrying it.
	 */
	public static String addLabel() throws ClientException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Label>\n");  				 
		buffer.append("\t<Name>Terms</Name>\n");
		buffer.append("\t<Fix>\n");
		buffer.append("\t\t<Pointer name='Terms'>//TermsRef/FullName</Pointer>\n");
		
		Iterator i = getTerms();
		while (i.hasNext()) {
			Term term = (Term)i.next();
			buffer.append("<Option>");
			buffer.append("<Value>" + XmlLite.convertText(term.name) + "</Value>");
			if (term.listid != null)
				buffer.append("<Add name='ListID'>" + XmlLite.convertText(term.listid) + "</Add>");
			buffer.append("</Option>");						
		}	
		buffer.append("\t</Fix>\n");
		buffer.append("</Label>\n");
		return buffer.toString();
	}	
}
