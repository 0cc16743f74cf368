package com.elletra.mapservice.client.recon;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Groups the nodes one Fix pointer matched in a document, together with the options they are
 * matched against.
 */
public class FixKit 
{
	/**
	 * Created on the first add. getFixNodes returns null until a node is added.
	 */
	private ArrayList fixNodes;							// list of FixNode objects wrapping nodes of docToBeReconed
	private String fixKitName;							// fix kit name
	private String xpath;								// the xpath from which the nodes were found...
	private String altPtr;
	/**
	 * Created on the first add. getOptions returns null until an option is added.
	 */
	private ArrayList options;							// list of Option objects to match the nodes against
	private Ref ref;									// a Ref object or null if refs don't apply...
	private boolean show;								// true if the user is to be shown the fix
	private Document docToBeReconed;					// this is the DOM document whose nodes we will explore
	private ReconPac rpac;								// reconpac	
	
	public FixKit(ReconPac pac,Document doc,String name,String path,String alt)
	{
		fixKitName = name;
		xpath = path;
		show = true;				// default is to show the fix kit to the user
		rpac = pac;
		altPtr = alt;
		docToBeReconed = doc;
	}

	public void addFixNode(FixNode n)
	{
		if (fixNodes == null)
			fixNodes = new ArrayList();
		fixNodes.add(n);
	}
	
	public ArrayList getFixNodes()
	{
		return fixNodes;
	}
	
	public void setShow(boolean f)
	{
		show = f;
	}
	
	public boolean showFix()
	{
		return show;
	}

	public void addOption(Option o)
	{
		if (options == null)
			options = new ArrayList();
		options.add(o);
	}
	
	public ArrayList getOptions()
	{
		return options;
	}
	
	public void addRef(Ref r)
	{
		// Replaces any earlier ref, so the last one wins.
		ref = r;
	}
	
	public Ref getRef()
	{
		return ref;
	}
	
	public String getFixName()
	{
		return fixKitName;
	}

	public String getPath()
	{
		return xpath;
	}

	// false if there are nodes that have to be reconed...
	public boolean reconcile()
	{
		boolean ok = true;
		if (fixNodes == null)
			return ok;
		Iterator iter = fixNodes.iterator();
		while (iter.hasNext())
		{
			FixNode n = (FixNode) iter.next();
			if (n.reconcile() == false)
				ok = false;
		}
		return ok;
	}

	/**
	 * Does nothing when no nodes were added.
	 */
	public void execute()
	{
		if (fixNodes == null)
			return;
		Iterator iter = fixNodes.iterator();
		while (iter.hasNext())
		{
			FixNode n = (FixNode) iter.next();
			n.execute();
		}		
	}
	
}
