package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FixNode
{
	private FixKit kit;
	private Node node;
	private Node alt;
	private String value;
	private ArrayList thesaurusOptions;			// returned by thesaurus query
	private String selection;					// a value chosen by a human operator or automatically determined
	private String match;						// thesaurus match
	
	public FixNode(FixKit k,Node n,Node a)
	{
		node = n;
		kit = k;
		alt = a;
		check();			// perform initialization needed to check the node check for:
							// alt matches
							// thesaurus matches
	}
	
	private void check()
	{
		value = XmlLite.getContent(node);
		// An exact option value wins; the thesaurus is asked only when no option equals the
		// content.
		Option opt = findOptionMatch(value);
		if (opt != null)
			selection = opt.getValue();
		else if (isThesaurusMatch())
		{
			// Takes the first thesaurus entry; the thesaurus is queried again here, after
			// isThesaurusMatch.
			match = (String) Thesaurus.getThesaurusMatch(value).get(0);
		}
		// try alt
		if (alt != null && match == null && selection == null)
		{
			String altvalue = XmlLite.getContent(alt);
			opt = findOptionMatch(altvalue);
			if (opt != null)
				selection = opt.getValue();
			else
			{
				ArrayList altMatches = Thesaurus.getThesaurusMatch(altvalue);
				if (altMatches != null && altMatches.size() != 0)
					match = (String) altMatches.get(0);
			}				
		}
	}

	public Node getNode()
	{
		return node;
	}
	
	public String getValue()
	{
		return value;
	}

	/**
	 * Resolves the kit's ref pointer relative to this node; null when the kit has no ref or the
	 * lookup fails, which is logged.
	 */
	public String getRefValue()
	{
		String v = null;
		Ref r = kit.getRef();
		if (r != null)
		{
			String p = r.getPointer();
			try
			{
				Node refNode = XmlLite.getNode(node,p);
				v = XmlLite.getContent(refNode);
			}
			catch (LiteException e)
			{
				Logger.log(new StringBuffer().append("LiteException in FixNode.getRefValue(),pointer:").append(p).toString());
			}	
		}
		return v;	
	}
	public void setSelection(String s)
	{
		selection = s;
	}

	public String getSelection()
	{
		return selection;
	}

	public String getMatch()
	{
		return match;
	}

	public boolean isThesaurusMatch()
	{
		ArrayList toptions = Thesaurus.getThesaurusMatch(value);
		if (toptions.size() == 0)
			return false;
		return true;
	}
	
	public ArrayList getThesaurus()
	{
		return Thesaurus.getThesaurusMatch(value);
	}
	
	/*
	 * returns the option whose value equals s, or null if there is none
	 */
	public Option findOptionMatch(String s)
	{
		ArrayList options = kit.getOptions();
		if (options != null)
		for (Iterator iter = options.iterator();iter.hasNext();)
		{
			Option o = (Option)iter.next();
			String oval = o.getValue();
			if (oval.equals(s))
				return o;
		}
		return null;
	}
	
	// re-runs the check; true if an option selection or a thesaurus match was found
	public boolean reconcile()
	{
		check();
		if (selection != null)
		{
			return true;
		}
		else if (match != null)
		{
			return true;
		}
		return false;
	}	
	
	public void execute()
	{
		// A selection takes precedence over a thesaurus match.
		if (selection != null)
		{
			XmlLite.setContent(node,selection);
			// add only acts when this string equals some option value, so a thesaurus match that
			// is no option value adds nothing.
			add(selection);
		}
		else if (match != null)
		{
			XmlLite.setContent(node,match);
			add(match);
		}
	}
	
	/*
	 * check the options and see if there is an add directive.  the add node is added as a child of the node under "at."
	 * if there is no at, then just add as sibling of the current node
	 * 
	 */
	public void add(String s)
	{
		Option o = findOptionMatch(s);
		if (o != null)
		{
			String aname = o.getAddName();
			String aval = o.getAddValue();
			String addAt = o.getAddAt();
			if (aname == null || aval == null)
				return;
			// resolve the level of "addAt" such that I know the actual node whereupon I should add the addNode
			if (addAt == null || addAt.length() == 0)		
				addAt = "..";
			try
			{
				Node pnode = XmlLite.getElement(node,addAt);
				Node n = XmlLite.getElement(node,new StringBuffer().append(addAt).append("/").append(aname).toString());		// do we have it?
				// An existing element of that name is overwritten rather than duplicated.
				if (n == null)
				{
					Document pdoc = node.getOwnerDocument();
					Element addElm = pdoc.createElement(aname);
					XmlLite.setContent(addElm,aval);
					// With no resolvable parent the created element stays unattached; otherwise it
					// becomes the first child.
					if (pnode != null)
					{
						if (pnode.hasChildNodes())
							pnode.insertBefore(addElm,pnode.getFirstChild());
						else
							pnode.appendChild(addElm);
					}
				}
				else
					XmlLite.setContent(n,aval);			// O/w reset it with the new value.
			}
			catch (LiteException e)
			{
					Logger.log(new StringBuffer().append("LiteException in FixNode.add():").append(e.getMessage()).toString());
			}
		}
	}
}
