/*
 * Parses a <Label> element into its Name and one Fix per Fix child, and applies those fixes to a
 * ReconPac through addLabel. getFix looks a fix up by its Pointer name.
 */
package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Label
{
	private Fix[] fixes;
	private String name;
	private ArrayList successes;
	private ArrayList failures;
	
	public Label(Element label) throws ClientException
	{
		if (label == null)
			return;
		
		try
		{
			Element nameNode = XmlLite.getElement(label,"Name");
			name = XmlLite.getContent(nameNode);
			
			NodeList efixes = XmlLite.getNodeList(label,"Fix");
			fixes = new Fix[efixes.getLength()];
			for (int i=0;i<fixes.length;i++)
			{
				Element efix = (Element) efixes.item(i);
				fixes[i] = new Fix(efix);
			}
		}
		catch (LiteException e)
		{
			Logger.log("XMLException, could not build ReconDoc object, xml problem");
			throw new ClientException("LiteException in Label.ctor()");
		}
		successes = new ArrayList();
		failures = new ArrayList();
	}
	
	public String getName() { return name; }
	public Fix[] getFixes() { return fixes; }
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer("Label\n");
		buffer.append(new StringBuffer().append("\tname:").append(name).append("\n").toString());
		for (int i=0;i<fixes.length;i++)
			buffer.append(new StringBuffer().append(fixes[i]).append("\n").toString());
		return buffer.toString();
	}
	
	public Fix getFix(String fixPtr)
	{
		for (int i=0;i<fixes.length;i++)
		{
			// Returns the first fix whose pointer name matches exactly, or null when none does.
			if (fixes[i].getPointerName().equals(fixPtr))
				return fixes[i];
		}
		return null;
	}
	
	// returns true if the label had any fixes (i.e. nodes)
	public boolean addLabel(ReconPac rpac) throws ClientException
	{
		// Every fix is applied even after one succeeds, so each one can register its kit. The
		// result is true if any fix found nodes and false for an empty fixes array.
		boolean r = false;
		for (int i=0;i<fixes.length;i++)
		{
			if (fixes[i].addFix(rpac) == true)
				r = true;
		}
		return r;
	}	
}
