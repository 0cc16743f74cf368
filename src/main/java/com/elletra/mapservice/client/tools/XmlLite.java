package com.elletra.mapservice.client.tools;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

////////////////////////////////////////////////////////////////////
/**
@remarks
 XmlLite is a simple wrapper around the Apache Xerces/Xalan classes. It
 allows consumers to parse and transform Xml docs and to do basic DomDocument
 manipulation
*/
public class XmlLite
{
	/**
	 * Any IOException, including a missing file, is rethrown as LiteException with the original as
	 * its cause.
	 */
	public static Document pFilename(String s) throws LiteException
	{
		Document aDocument = null;
		try
		{
			FileInputStream fis = new FileInputStream(s);
			aDocument = XmlLite.pInputStream(fis);
		}
		catch(IOException e)
		{
			throw new LiteException("IOException in XmlLite.pString(" + s + ")",e);
		}
		return aDocument;
	}

	public static Document pEncrypted(String s) throws LiteException
	{
		Document aDocument = null;
		try
		{
			// The decrypted text is parsed as an in-memory string. A ClientException from
			// decryption is wrapped in LiteException.
			String dstring = CipherFile.readEncryptedFile(s, null);
			aDocument = XmlLite.pString(dstring);
		}
		catch(ClientException e)
		{
			throw new LiteException("IOException in XmlLite.pString(" + s + ")",e);
		}
		return aDocument;
	}
			
	//////////////////////////////////////////////////////////
	/**
	 * Parses an Xml document contained in a Stream into a Document.
	 *
     * @param	is			an InputStream object which contains an Xml document
	 * @return				a Document object containing the doc
	 * @throws LiteException
	 */
	public static Document pInputStream(InputStream is) throws LiteException
	{
		// From a byte stream the parser works out the encoding itself, from a byte order mark or
		// the XML declaration.
		InputSource s = new InputSource(is);
		return XmlLite.pSource(s);
	}

	//////////////////////////////////////////////////////////
	/**
	 * Parses an Xml document contained in a Reader into a Document.
	 *
     * @param	r			a Reader object which contains an Xml document
	 * @return				a Document object
	 * @throws LiteException
	 */

	public static Document pReader(Reader r) throws LiteException
	{
		// The characters are already decoded here, so any encoding named in the XML declaration
		// has no effect.
		InputSource s = new InputSource(r);
		return XmlLite.pSource(s);
	}

	//////////////////////////////////////////////////////////
	/**
	 * Parses an Xml document contained into a String into a Document.
	 *
     * @param	s	 		a String object which contains an Xml Document
	 * @return				a Document object
	 * @throws LiteException
	 */
	public static Document pString(String s) throws LiteException
	{
		StringReader sr = new StringReader(s);
		return XmlLite.pReader(sr);

	}



	//////////////////////////////////////////////////////////
	/**
	 * Parses an Xml document.
	 *
     * @param	source		an InputSource object which contains an Xml document
	 * @return				a Document object
	 * @throws LiteException
	 */
	public static Document pSource(InputSource source) throws LiteException
	{
		Document aDocument = null;
		try
		{
			// A new factory and builder are created on each call, so no builder is shared between
			// threads. Namespace awareness gives nodes their namespace URIs and local names.
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);
			dFactory.setValidating(false);
			// do not resolve external entities or DTDs
			dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// The builder takes the factory settings at creation, so every setFeature call must
			// come before this line.
			DocumentBuilder b = dFactory.newDocumentBuilder();
			aDocument = b.parse(source);
		}
		catch(Exception e)
		{
			// Parse errors and a parser that rejects one of the features above both arrive here.
			// The cause is kept.
			throw new LiteException("Exception in XmlLite.p()",e);
		}
		return aDocument;
	}

	//////////////////////////////////////////////////////////
	/**
	 * Creates a new Xml Document object.
	 *
	 * @return				a new Document object
	 * @throws LiteException
	 */
	public static Document newDocument() throws LiteException
	{
		Document aDocument = null;
		try
		{
			// No entity features are set here because nothing is parsed.
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);
			dFactory.setValidating(false);

			DocumentBuilder b = dFactory.newDocumentBuilder();
			aDocument = b.newDocument();
		}
		catch(Exception e)
		{
			throw new LiteException("Exception in XmlLite.new()",e);
		}
		return aDocument;
	}

	//////////////////////////////////////////////////////////
	/**
	 * Select a single Node from a node list. This allows the consumer
	 * to query by passing an XPath expression. Returns a single Node.
	 *
     * @param	sNode		The Node to be selected
	 * @param	opath 		A String containing an expression that selects a Node, or a Result Tree Fragment.
	 * @return				A single Node correspoding to all matches of the select expression. 
	 *						This the first node matched in document order. This will return null if no nodes match.
	 * @throws LiteException
	 */
	public static Node getNode(Node sNode, String opath) throws LiteException
	{
		Node n = null;
		try
		{
			// opath is evaluated with sNode as the context node. A relative path starts at sNode,
			// and an absolute path starts at its document root.
			n = XPathAPI.selectSingleNode(sNode,opath);
			return n;

		}
		catch (TransformerException e)
		{
			throw new LiteException("Transformer Exception in XmlLite.getNode:query=" + opath);
		}
	}

	//////////////////////////////////////////////////////////
	/**
	 * Select a single Element from a node list. This allows the consumer
	 * to query by passing an XPath expression. Returns a single Element.
	 *
     * @param	theNode		The Node to be selected
	 * @param	theQuery 	A String containing an expression that selects a Node, or a Result Tree Fragment.
	 * @return				A single Node correspoding to all matches of the select expression. 
	 *						This the first node matched in document order. This will return null if no nodes match
	 *						or if the resulting node is anything but a Element.
	 * @throws LiteException
	 */
	public static Element getElement(Node theNode, String theQuery) throws LiteException
	{
		Node node = getNode(theNode, theQuery);

		// Null comes back both when nothing matched and when the match was an attribute or text
		// node, so callers can't tell these cases apart.
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
		{
			return (Element) node;
		}

   		return null;
	}

	//////////////////////////////////////////////////////////
	/**
	 * Select a list of Nodes. This allows the consumer
	 * to query by passing an XPath expression.
	 *
     * @param	theNode		The Node to be selected
	 * @param	theQuery 	A String containing an expression that selects a Node, or a Result Tree Fragment.
	 * @return				A NodeList
	 * @throws LiteException
	 */
	public static NodeList getNodeList(Node theNode, String theQuery) throws LiteException
	{
		NodeList list = null;
		try
		{
   			list = XPathAPI.selectNodeList(theNode, theQuery);
		}
		catch(TransformerException e)
		{
			throw new LiteException("TransformerException XMLLite.getNodeList():", e);
		}

		return list;
	}

	//////////////////////////////////////////////////////////
	/**
	 * Extracts the actual content from an Element node. If the
	 * Node is not an Element node, then the actual content is the
	 * value of the node. For example, for attributes this would be the attribute value.
	 * For elements, this would be the value of the child node
	 *
     * @param	theNode		The Node whose content is to be extracted
	 * @return				A String that contains the content, or null if the node is
	 *						not of one of the types specified, or if the node does not exist
	 *						in the document
	 */
	public static String getContent(Node theNode)
	{
		// For an element, only one direct child counts. <a>x<b/>y</a> gives "y", the last text
		// child. <a>x<![CDATA[z]]>y</a> gives "z", because CDATA wins. Entity references and all
		// other node types give null.
		if (theNode == null) return null;

		int type = theNode.getNodeType();

		switch (type)
		{
			case Node.ENTITY_REFERENCE_NODE:
				break;

			case Node.ATTRIBUTE_NODE:
				return theNode.getNodeValue();

			case Node.ELEMENT_NODE:
				return getContent(getContentNode(theNode));

			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return theNode.getNodeValue();
		}

		return null;
	}

	//////////////////////////////////////////////////////////
	/**
	 * Replaces nodes actual content with a new String value.
	 *
     * @param	theNode		The Node whose content is to be replaced
	 * @param	newContent	A String containing the new value
	 */
	public static void setContent(Node theNode, String newContent)
	{
		// Node types other than element, attribute, text and CDATA are left unchanged.
		if (theNode == null) return;

		int type = theNode.getNodeType();
		int length = 0;

		switch (type)
		{
			case Node.ELEMENT_NODE:
			{
				Element e = (Element) theNode;
				// Every child goes, including child elements, before the single new text node is
				// added. A null newContent leaves the element empty.
				removeChildNodes(e);

				if(newContent != null)
				{
					Text text = theNode.getOwnerDocument().createTextNode(newContent);
					theNode.appendChild(text);
				}

				break;
			}
			case Node.ATTRIBUTE_NODE:
			{
				Attr a = (Attr) theNode;
				a.setValue(newContent);
				break;
			}
			case Node.TEXT_NODE:
			{
					Text t = (Text) theNode;
					length = t.getLength();
					// Replacing from offset 0 for the full length swaps the whole text, whatever
					// its old size.
					t.replaceData(0, length, newContent);
					break;
			}
			case Node.CDATA_SECTION_NODE:
			{
				CDATASection c = (CDATASection) theNode;
				length = c.getLength();
				c.replaceData(0, length, newContent);
				break;
			}
		}
	}

	//////////////////////////////////////////////////////////
	/**
	 * Removes all children of a Node.
	 *
     * @param	parentNode	The Node whose children are to be removed
	 */
	public static void removeChildNodes(Node parentNode)
	{
		// the child list is live, so always remove the current first child
		while(parentNode.getFirstChild() != null)
		{
			parentNode.removeChild(parentNode.getFirstChild());
		}
	}

	//////////////////////////////////////////////////////////
	/**
	 * Return a text node wrapped by an element node.
	 *
     * @parm	theNode		The parent Node
	 * @return				The text node or the CDATA wrapper  nodeif found. null othwerwise.
	 */
	private static Node getContentNode(Node theNode)
	{
		// Looks only at direct children. The first CDATA child stops the search. Otherwise the
		// last text child found is returned, or null if there is none.
		Node aFinalNode = null;
		NodeList aNodeList = theNode.getChildNodes();

		for(int i = 0; i<aNodeList.getLength(); i++)
		{
			Node aNode = aNodeList.item(i);

			if(aNode.getNodeType() == Node.TEXT_NODE)
			{
				aFinalNode = aNode;
			}
			else if(aNode.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				aFinalNode = aNode;
				break;
			}
		}

		return aFinalNode;
	}

	//////////////////////////////////////////////////////////
	/**
	 *  Converts a string into a for display on an HTML page, replacing 
	 *  symbols with escaped sequences.
	 *
     * @param	theString	The string to be converted
	 * @return				The converted String
	 */
	public static String convertText(String theString)
	{
		// Quotes are not escaped, so the output fits element text but not a quoted attribute
		// value. Each char of 128 or above becomes a decimal reference, e.g. é becomes &#233;. A
		// character outside the BMP yields two references, e.g. U+1F600 becomes &#55357;&#56832;.
		if(theString == null) return null;

		StringBuffer buffer = new StringBuffer();

		for(int i=0;i<theString.length();i++)
		{
			char c = theString.charAt(i);

			if(c == '&') buffer.append("&amp;");
			else if(c == '<') buffer.append("&lt;");
			else if(c == '>') buffer.append("&gt;");
			else if(c >= 128) buffer.append("&#").append((int)c).append(";");
			else buffer.append(c);
		}

		return buffer.toString();
	}

//////////////////////////////////////////////////////////
	/**
	 *  Removes non-ascii chars from a string.
	 *
     * @param	theString	The string to be converted
	 * @return				The converted String
	 */
	public static String convertTextClean(String theString)
	{
		// Uses the same escaping as convertText, but each char of 128 or above becomes one space,
		// so "café" gives "caf ".
		if(theString == null) return null;

		StringBuffer buffer = new StringBuffer();

		for(int i=0;i<theString.length();i++)
		{
			char c = theString.charAt(i);

			if(c == '&') buffer.append("&amp;");
			else if(c == '<') buffer.append("&lt;");
			else if(c == '>') buffer.append("&gt;");
			else if(c >= 128) buffer.append(" ");
			else buffer.append(c);
		}

		return buffer.toString();
	}

	//////////////////////////////////////////////////////////
	/**
	 * Return the Transformer object for processing XLS templates.
	 *
     * @param	xslDomSource	The XSL document to be parsed
	 * @return				The Transformer object
	 * @throws LiteException
	 */
	private static Transformer getTransformer(Source xslDomSource) throws LiteException
	{
		Transformer transformer = null;
		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// A new factory is created and the stylesheet compiled on every call. Only the message
			// of a failure is kept, not its cause.
			transformer = tFactory.newTransformer(xslDomSource);
		}
		catch(Exception e)
		{
			throw new LiteException("error in XmlLite.getTransformer:" +e.getMessage());
		}

		return transformer;
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 *  Transforms an XML source document using an XSL template. Parameters
	 *  can optionally be passed to the transformer. This method returns the output document
	 *  as a Node which can then be assigned back to the XMl document or used in
	  *  as a source docment for additional transformations.
	 *
     * @param	xsl		The XSL document to be parsed
	 * @param	xml		The XML document to be transformed
	 * @param	params	A hashtable of parameters to pass to the transformess
	 * @return			The tansformed Document
	 * @throws LiteException
	 */
	public static Node transform(Document xsl, Document xml, Hashtable params) throws LiteException
	{
		// Parameter keys and values must be Strings. Any other type throws ClassCastException,
		// which is not caught.
		Node returnNode = null;
		if(xsl == null) throw new LiteException("null XSLDoc in XmlLite.process()");
		if(xml == null) throw new LiteException("null XMLDoc in XmlLite.process()");

		try
		{
			DOMSource xslDomSource = new DOMSource(xsl);
			Transformer transformer = getTransformer(xslDomSource);

			DOMSource xmlDomSource = new DOMSource(xml);
			// No target node is given, so the transformer creates a new Document to hold the
			// result, and that Document is returned.
			DOMResult domResult = new DOMResult();

			// Set transformer parameters
			if(params != null)
			{
				Enumeration en = params.keys();
				while(en.hasMoreElements())
				{
					String name = (String)en.nextElement();
					String value = (String)params.get(name);
					transformer.setParameter(name,value);
				}
			}

			transformer.transform(xmlDomSource,domResult);
			returnNode = domResult.getNode();
		}
		catch(TransformerConfigurationException e)
		{
			throw new LiteException("error in XSLProcess.process:" + e.getMessage());
		}
		catch(TransformerException e)
		{
			e.printStackTrace();
			throw new LiteException("error in XSLProcess.process:" + e.getMessage());
		}

		return returnNode;
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 *  Transforms an XML source document using an XSL template. Parameters
	 *  can optionally be passed to the transformer. This method returns the output document
	 *  as a String which can then be assigned back to the XMl document or used in
	  *  as a source docment for additional transformations.
	 *
     * @param	xsl		The XSL document to be parsed
	 * @param	xml		The XML document to be transformed
	 * @param	params	A hashtable of parameters to pass to the transformess
	 * @return			The tansformed Document as a String
	 * @throws LiteException
	 */
	public static String transformToString(Document xsl, Node xml, Hashtable params) throws LiteException
	{
		Node returnNode = null;
		if(xsl == null) throw new LiteException("null XSLDoc in XSLProcessor.process()");
		if(xml == null) throw new LiteException("null XMLDoc in XSLProcessor.process()");

		try
		{
			DOMSource xslDomSource = new DOMSource(xsl);
			Transformer transformer = getTransformer(xslDomSource);

			// xml may be any node, not only a whole document. The stylesheet's output settings
			// decide the text format.
			DOMSource xmlDomSource = new DOMSource(xml);

			// Set transformer parameters
			if(params != null)
			{
				Enumeration en = params.keys();
				while(en.hasMoreElements())
				{
					String name = (String)en.nextElement();
					String value = (String)params.get(name);
					transformer.setParameter(name,value);
				}
			}

			StringWriter os = new StringWriter();
			transformer.transform(xmlDomSource,new StreamResult(os));
			return os.toString();
		}
		catch(TransformerConfigurationException e)
		{
			throw new LiteException("error in XSLProcess.process:" + e.getMessage());
		}
		catch(TransformerException e)
		{
			throw new LiteException("error in XSLProcess.process:" + e.getMessage());
		}
	}



	/**
	 *  Serializes an XML document by outputing it to a Writer objet.
	 *
	 * @param	theDoc				the document to be serialized
	 * @param	theWriter			the Writer which will receive all output
	 * @param	omitXmlDecl			a boolean flag indicating if the output should be include the Xmldecl at the top of the doc.
	 *								an Xml dec is in the form of <?xml blah?>
	 * @param	indentOutput		a boolean flag indicating that the output should be pretty-printed with indents and newlines
	 */
	public static void toWriter(Document theDoc, Writer theWriter, boolean omitXmlDecl, boolean indentOutput) throws Exception
	{
   		DOMSource domSource = new DOMSource(theDoc);
		StreamResult result = new StreamResult();

		result.setWriter(theWriter);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = null;

		try
		{
			// With no stylesheet this is an identity transform, so the document is copied to the
			// writer unchanged. This method never closes theWriter; that is left to the caller.
			transformer = tFactory.newTransformer();
		}
		catch(TransformerConfigurationException e)
		{
			throw e;
		}

		// Set omit-xml-declaration property to omitXmlDecl parameter
		if(omitXmlDecl)
		{
			// When omitXmlDecl is false, the transformer's default applies and the declaration is
			// written.
			transformer.setOutputProperty("omit-xml-declaration","yes");
		}

		// set the indentation if necessary
		if(indentOutput)
		{
			// Only line breaks are requested. The indent width is left to the transformer
			// implementation.
			transformer.setOutputProperty("indent","yes");
		}

		try
		{
			transformer.transform(domSource,result);
		}
		catch(TransformerException e)
		{
			throw e;
		}
	}


	public static void main(String[] args)
	{
		Document xml = null;
		try
		{
			// With no arguments args[0] throws, and the catch below prints the trace. Output goes
			// to output.xml in the working directory, indented and without a declaration.
			if (args[0] != null)
				xml =  XmlLite.pFilename(args[0]);

			Writer writer = new FileWriter("output.xml");
			XmlLite.toWriter(xml, writer, true, true);
			writer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
