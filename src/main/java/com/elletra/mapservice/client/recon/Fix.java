/*
 * Holds one reconciliation rule read from a <Fix> element: an XPath pointer and its name, the
 * legal Options, and optional AltMatch, Ref and TransformOption parts. addFix applies the rule to
 * the document held by a ReconPac. It builds a FixKit carrying the options and wraps each node the
 * pointer selects in a FixNode, which checks for option and thesaurus matches as it is built. The
 * kit is registered with the ReconPac only when at least one node was found.
 */
package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Fix
{
	private static boolean doUpdates = true;
	private String pointer;
	private String pointerName;
	private boolean required;
	private String altPtr;			// xpath, relative to each reconciled node, of an alternative match node
    private String legalNamesType;
                        
	Ref ref;
	private Option[] options;
	private TransformOption transformOpt;
	private boolean show;
	
	public Fix(Element fix) throws ClientException
	{
		// With a null element every field keeps its default, options included.
		if (fix == null)
			return;
		
		try
		{
			Element pElement = XmlLite.getElement(fix,"Pointer");
			pointer = XmlLite.getContent(pElement);
			pointerName = pElement.getAttribute("name");
			
			String requiredValue = fix.getAttribute("required");
			// Only the exact text true makes the fix required. Show is read from the Pointer
			// element instead and is false only for the exact text false.
			required = "true".equals(requiredValue);
			
			String showCurrent = pElement.getAttribute("show");
			if ("false".equals(showCurrent))
				show = false;
			else
				show = true;
				
			legalNamesType = fix.getAttribute("type");
				
			Element alt = XmlLite.getElement(fix,"AltMatch");
			if (alt != null)
				altPtr = XmlLite.getContent(alt);
				
			Element refElement = XmlLite.getElement(fix,"Ref");
			if (refElement != null)
				ref = new Ref(refElement);
							
			// Options keep document order, and FixNode's option lookup returns the first with an
			// equal value.
			NodeList opts = XmlLite.getNodeList(fix,"Option");
			options = new Option[opts.getLength()];
			for (int i=0;i<options.length;i++)
			{
				Element eopt = (Element) opts.item(i);
				options[i] = new Option(eopt); 
			}
			
			Element topts = XmlLite.getElement(fix,"TransformOption");
			if (topts != null)
				transformOpt = new TransformOption(topts);
		}
		catch (LiteException e)
		{
			Logger.log("XMLException, could not build ReconDoc object, xml problem");
			throw new ClientException("LiteException in Fix.reconcile()");
		}		
	}
	
	public String getPointer() { return pointer; }
	public String getPointerName() { return pointerName; }
	public String getAltPtr() { return altPtr; }

	public Ref getRef()
	{
		return ref;
	}
	
	public Option[] getOptions()
	{
		return options;
	}
	
	public TransformOption getTransformOption()
	{
		return transformOpt;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer("\tFix\n");
		buffer.append(new StringBuffer().append("\tpointer:").append(pointer).append("\n").toString());
		for (int i=0;i<options.length;i++)
			buffer.append(new StringBuffer().append(options[i]).append("\n").toString());
		
		if (transformOpt != null)
			buffer.append(new StringBuffer().append(transformOpt).append("\n").toString());
		return buffer.toString();
	}

	// returns true if the pointer found any nodes to reconcile
	public boolean addFix(ReconPac rpac) throws ClientException
	{
		try
		{
			Document doc = rpac.getDocument();		// perform the op on the ORIGINAL document to be reconciled
			
			FixKit kit = new FixKit(rpac,doc,pointerName,pointer,altPtr);
			kit.setShow(show);
			for (int j=0;j<options.length;j++)		// hand the options over to the fix kit
				kit.addOption(options[j]);
			
			// The kit is already built here, but a null document returns false without registering
			// it.
			if (doc == null)
				return false;
		
			NodeList nodesToReconcile = XmlLite.getNodeList(doc,pointer);				// grab the nodes that need to be reconciled						
			if (nodesToReconcile.getLength() == 0)
			{
				return false;
			}

			for (int i=0;i<nodesToReconcile.getLength();i++)
			{
				Node node = nodesToReconcile.item(i);
				Node altNode = null;
				if (altPtr != null)								// determine if there is an alternative match node
				{
					// altPtr is evaluated relative to each selected node; a null result means that
					// node has no alternative.
					altNode = XmlLite.getElement(node,altPtr);	
				}
				FixNode fixNode = new FixNode(kit,node,altNode);
				kit.addFixNode(fixNode);
				
				// addRef keeps a single Ref per kit, so repeating it for each node leaves the same
				// Ref in place.
				if (ref != null) 
					kit.addRef(ref);
			}
			
			rpac.addFixKit(kit);		// add the fix kit to the ReconPac
			return true;				// there are nodes available for this fix kit
		}
		catch (LiteException e)
		{
			Logger.log("XMLException in Fix.reconcile()");
			throw new ClientException("LiteException in Fix.reconcile()");
		}
	}
}
