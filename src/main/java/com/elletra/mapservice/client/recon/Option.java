/*
 * Describes one legal value for a Fix: the Value text, its Alt spellings, thesaurus synonyms of
 * the value, and an optional Add directive. The directive gives an element name, a target path and
 * content, which FixNode.add writes near a reconciled node. findMatch maps any of these spellings
 * back to the canonical value.
 */
package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Option
{
	private String value;
	private String[] alternatives;
	private ArrayList synonyms;			// Strings returned by Thesaurus.getThesaurusMatch(value)
	private String addName;
	private String addAt;
	private String addValue;
	
	public Option(Element option) throws ClientException
	{
		if (option == null)
			return;
		
		try
		{
			Element pValue = XmlLite.getElement(option,"Value");
			value = XmlLite.getContent(pValue);
			
			NodeList alts = XmlLite.getNodeList(option,"Alt");
			alternatives = new String[alts.getLength()];
			for (int i=0;i<alternatives.length;i++)
			{
				Element ealt = (Element) alts.item(i);
				alternatives[i] = XmlLite.getContent(ealt);
			}
			
			// Synonyms are copied into their own list once, at construction. A null value or a
			// null thesaurus result leaves the list empty rather than null.
			synonyms = new ArrayList();
			if (value != null)
			{		
				ArrayList legalSyns = Thesaurus.getThesaurusMatch(value);
				if (legalSyns != null)
					synonyms.addAll(legalSyns);
			}

			Element pAdd = XmlLite.getElement(option,"Add");
			if (pAdd != null)
			{
				addName = pAdd.getAttribute("name");
				// An absent at attribute reaches FixNode.add as an empty path, which it treats as
				// the parent "..".
				addAt = pAdd.getAttribute("at");
				addValue = XmlLite.getContent(pAdd);
			}
		}
		catch (LiteException e)
		{
			Logger.log("LiteException, could not build ReconDoc object, xml problem");
			throw new ClientException("LiteException in Option.ctor()");
		}		
	}
	
	public String getValue() { return value; }
	public String[] getAlternatives() { return alternatives; }
	public String getAddName() { return addName; }
	public String getAddValue() { return addValue; }
	public String getAddAt() { return addAt; }
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer("\t\tOption\n");
		buffer.append(new StringBuffer().append("\t\tvalue:").append(value).append("\n").toString());
		for (int i=0;i<alternatives.length;i++)
			buffer.append(new StringBuffer().append("\t\t\talt:").append(alternatives[i]).append("\n").toString());
		
		return buffer.toString();
	}
	
	/*
	 * returns the value if s matches the value, an alternative or a synonym;
	 * null if there is no match
	 */
	public String findMatch(String s)
	{
		// Checks run in the order value, alternatives, synonyms, and any hit returns the canonical
		// value, not s. For example, value Acme with Alt "ACME Corp" maps findMatch("ACME Corp")
		// to Acme. A null value matches only a null s.
		boolean same = false;
		if (value == null)
		{
			if (s == null)
				same = true;
		}
		else
		{
			if (value.equals(s))
				same = true;
		}
		if (same == true)
			return value;
		for (int i=0;i<alternatives.length;i++)
		{
			if (alternatives[i].equals(s))
				return value;
		}
		
		Iterator iter = synonyms.iterator();
		while (iter.hasNext())
		{
			String syn = (String) iter.next();
			if (syn.equals(s))
				return value;
		}
		
		return null;
	}
}
