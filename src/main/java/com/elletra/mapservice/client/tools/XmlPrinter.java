package com.elletra.mapservice.client.tools;

import com.elletra.mapservice.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
*
* A class that does static printing for Xml trees. Can print
* Node, Element, Attr, Document. Allows caller to provide
* Writer to print to.
*/
public class XmlPrinter {
	/*
	* number of spaces to indent in output
	*/
	private static final int INDENT = 2;

	/*
	* Print 'indent' number of spaces to Writer
	* @param theWriter the Writer
	* @param indent the number of spaces
	*/
	private static void doIndent(Writer theWriter, int indent) throws LiteException {
		try {
			for (int i = 0; i < indent; i++) theWriter.write(" ");
			// Flushing after every indent keeps the output visible even when the caller never
			// flushes.
			theWriter.flush();
		} catch (IOException e) {
			throw new LiteException("IOException in XMLParser.doIndent(Writer,int):" + e.getMessage());
		}
	}

	/*
	* print a node to an OutputStream
 @param os the OutputStream
 @param theNode the node to be printed
*/
	public static void printNode(OutputStream os, Node theNode) {
		OutputStreamWriter osw = new OutputStreamWriter(os);
		printNode(osw,theNode);
	}

	/*
	* render the node to a string
	*/
	public static String toString(Node node) { 
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		printNode(s, node);
		// Decodes with the platform default charset, the same default the OutputStreamWriter used
		// to encode.
		return s.toString();
	}

	/*
	* Print a Node to a specific Writer
	* @param theWriter the Writer
	* @param theNode the Node to print
	*/
	public static void printNode(Writer theWriter, Node theNode) {
		try {
			switch (theNode.getNodeType()) {
			case org.w3c.dom.Node.ELEMENT_NODE:
				printElement(theWriter, (Element)theNode, 0);
				break;
			case org.w3c.dom.Node.ATTRIBUTE_NODE:
				printAttr(theWriter, (Attr)theNode, 0);
				break;
			case org.w3c.dom.Node.TEXT_NODE:
				printText(theWriter, (Text)theNode, 0);
				break;
			case org.w3c.dom.Node.DOCUMENT_NODE:
				// close is true here, so printing a Document through printNode closes the Writer
				// and any stream under it.
				printDocument(theWriter, (Document)theNode, true);
				break;
		default:
		}
		} catch (Exception e) { e.printStackTrace(); }
	}


	/*
	* Print Document to specified file path.
	*/
	public static void printDocument(String file, Document document) throws LiteException {
		Writer fos = null;
		try {
			fos = new FileWriter(file);
		} catch (IOException e) {
			throw new LiteException(
						"IOException in XMLParser.printDocument(String,Document):" + file ,e);
		}
		try {
			printDocument(fos, document, true);
		} finally {
			// Writer.close() on an already closed stream has no effect, so this is harmless after
			// printDocument has closed it.
			try { fos.close(); } catch (IOException e) { }	// also after a failed print
		}
	}	

	/*
	* print document to System.out
	*/
	public static void printDocument(Document document) throws LiteException {
		OutputStreamWriter osw = new OutputStreamWriter(System.out);
		 /* DANGER: flush after use or you won't see any results. */
		printDocument(osw, document,false);  
	}	

	/*
	* print a document to a stream
	* @param os the OutputStream
	* @param theDocument the document to be printed
	*/
	public static void printDocument(OutputStream os, Document theDocument) throws LiteException {
		OutputStreamWriter osw = new OutputStreamWriter(os);
		printDocument(osw,theDocument,true);
	}

	/*
	* Print the document to the Writer
	* @param theWriter the Writer
	* @param theDocument the Document to be printed
	* @param close true to close Writer after use.
	*/
	public static void printDocument(Writer theWriter, Document theDocument, boolean close) throws LiteException  {
		// A null document writes nothing, not even the declaration.
		if (theDocument == null) return;
		try {
			String version = "1.0";
			// The declaration always names UTF-8, whatever charset the Writer uses. Text and
			// attribute characters from 0x80 up are written as numeric references, so those do not
			// depend on it.
			String encoding = "UTF-8";
			theWriter.write("<?xml version='"+version+"' encoding='"
							+encoding+"'?>\n");
			Element root = theDocument.getDocumentElement();
			printElement(theWriter, root, 0);
			if (close) theWriter.close();
		} catch (IOException e) {
			throw new LiteException(
						"IOException in XMLParser.printDocument(Writer,Document):" 
							+ e.getMessage());
		}
	}	

	/*
	* Print an Element to the Writer.
	* Elements which have children are recursively
	* printed and then the closing tag added. So
	* for a tree of Elements, a recursive traversal is done.
	* For elements of a document, calling this method with the
	* root Element essentially prints the whole Document.
	* 
	* @param theWriter the Writer
	* @param theElement the Element to be printed.
	* @param indent the number of spaces to indent the Element
	*
	*/
	public static void printElement(Writer theWriter, Element theElement, int indent) throws LiteException {
		try {
			// normalize() merges adjacent text nodes in the caller's tree, so each run prints as
			// one trimmed piece. It changes the tree passed in.
			try { theElement.normalize(); }
		/* Some DOM implementations lack normalize(); print without it. */
			catch (NoSuchMethodError e)
				{ Logger.log("XmlPrinter.printElement(),"
					+"could not normalize the element:"
					+e.getMessage());
			}
			NamedNodeMap attrMap     = theElement.getAttributes();
			NodeList childList = theElement.getChildNodes();
			doIndent(theWriter,indent);
			String name = theElement.getNodeName();
			theWriter.write("<"+name);
			if (attrMap != null) {
				int length = attrMap.getLength();
				// Each attribute after the first goes on its own line with this many spaces. With
				// indent 2 and name "item" that is 7 spaces. The first attribute stays on the tag
				// line after a single space.
				int attrIndents = indent + name.length()+1;
				if (length > 0) {
					Attr attr = (Attr)attrMap.item(0);
					theWriter.write(" ");
					printAttr(theWriter, attr, 0);
				}
				for (int i = 1; i < length;++i) {
					theWriter.write("\n");
					Attr attr = (Attr)attrMap.item(i);
					printAttr(theWriter, attr, attrIndents);
				}
			}
			// The length counts every child type, so an element holding only comments still gets
			// an open and close pair. Only an element with no children at all self-closes.
			int length = childList.getLength();
			if (length > 0) {
				theWriter.write(">");
				boolean firstElement = true;
				for (int i = 0; i < length; ++i) {
					Node child = childList.item(i);
					short type = child.getNodeType();
					switch (type) {
						case Node.ELEMENT_NODE: {
							// A newline is written only before the first child element, so
							// text-only content stays inline, as in <a>text</a>. Each child
							// element ends its own line.
							if (firstElement) { theWriter.write("\n"); firstElement=false;}
							printElement(theWriter, (Element)child,indent+INDENT);
							break;
						}
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE: {
							// CDATA sections pass the Text cast because CDATASection extends Text.
							// They are trimmed and escaped like text, so the CDATA markers are not
							// written and whitespace-only runs disappear.
							printText(theWriter, (Text)child,0);
							break;
						}
					}
				}
				// The closing tag is indented only when child elements were printed, because only
				// then does the previous output end in a newline.
				if (!firstElement) doIndent(theWriter, indent);
				theWriter.write("</"+name+">\n");
			} else {
				theWriter.write("/>\n");
			}
			theWriter.flush();
		} catch (IOException e) {
			throw new LiteException(
						"IOException XMLParser.printElement(Writer,Element,int):" 
							+ e.getMessage());
		}
	}

	/*
	* Print an attribute to the Writer. The attribute is rendered
	* as name=quote+value+quote.
	*
	* @param theWriter the Writer
	* @param theAttr the Attr to print.
	*/
	public static void printAttr(Writer theWriter, Attr theAttr, int indent) throws LiteException {
		try {
			doIndent(theWriter, indent);
			String theValue = convertAttr(theAttr.getValue());
			theWriter.write(theAttr.getName()+"=\""+theValue+"\"");
			theWriter.flush();
		} catch (IOException e) {
			throw new LiteException(
						"IOException in XMLParser.printAttr(Writer,Attr,int):" 
							+ e.getMessage());
		}
	}


	/*
	* Print a text node to the Writer, trimmed. To do this it
	* calls the method convertText(String) to escape it.
	*
	* @param theWriter the Writer
	* @param theText the Text node to print
	*/
	public static void printText(Writer theWriter, Text theText, int indent) throws LiteException {
		try {
			if (theText == null) return;
			
			/* guard against null data */
			String data = theText.getData();
			if (data == null) return;

			// Trimming also drops the spaces around child elements in mixed content, so "a <b/> c"
			// prints as "a<b/>c".
			String text = data.trim();
			theWriter.write((convertText(text)));
			theWriter.flush();
		} catch (IOException e) {
			throw new LiteException(
						"IOException in XMLParser.printText(Writer,Text,int):" 
							+ e.getMessage());
		}
	}
	
	
	/*
	* Converts XML characters such as
	* "<" ">" "&" and '"' to XML entity references, 
	* such as &lt; &gt; &amp; &quot;
	* and characters from 0x80 up to numeric character references,
	* so that the attribute value is well-formed.
	*
	* @param theString
	*
 @return a string replacing certain characters with their
	*  XML entity references
	*/
	public static String convertAttr(String theString) {
		// The argument must not be null. The double quote is escaped because it delimits the
		// value; the apostrophe is not.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < theString.length(); i++) {
			char c = theString.charAt(i);
			if (c == '&') buffer.append("&amp;");
			else if (c == '\"') buffer.append("&quot;");
			else if (c == '<') buffer.append("&lt;");
			else if (c == '>') buffer.append("&gt;");
			else if (c >= 0x80) buffer.append("&#"+(int)c+";");
			else buffer.append(c);
		}
		return buffer.toString();
	}
	
	public static String convertText(String theString) {
		if (theString == null) return null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < theString.length(); i++) {
			char c = theString.charAt(i);
			// The quote is left as is; text content needs only &, < and > escaped.
			if (c == '&') buffer.append("&amp;");
			else if (c == '<') buffer.append("&lt;");
			else if (c == '>') buffer.append("&gt;");
			else if (c >= 0x80) buffer.append("&#"+(int)c+";");
			else buffer.append(c);
		}
		return buffer.toString();
	}

	/*
	* check for whitespace characters like newline, carriage return, tab, and actual space.
	* @param c char to examine
 @return true if 'c' is a whitespace character, false otherwise
	*/
	public static boolean iswhite(char c) {
		// Only these four ASCII characters count, not Character.isWhitespace.
		return (c == '\n' || c == '\t' || c == '\r' || c == ' ');
	}
	
	private static final int linelen = 70;
	
	public static String breakup(String text) { 
		 StringBuffer buffer = new StringBuffer();
		 char[] chars=text.toCharArray();
		 int i;
		 int x;
		 // Text of 69 characters or fewer comes back unchanged. Exactly 70 goes through the loop
		 // and gains a trailing newline.
		 if (chars.length < linelen) {
			return text;
		 }
		 for (i = 0; i < chars.length; i+=x) {
			 /* look for a place to break the line. The place must be a whitespace
			 * character; if there is none, cut at the full line length.
			 */
			 x = (i+linelen < chars.length ? linelen : chars.length - i);
			 // Walk back from the character just past the line for the nearest space, tab, CR or
			 // LF. The chunk stops before it, so that whitespace character starts the next line.
			 // With 100 characters and the only space at index 60, the lines are 0 to 59 and 60 to
			 // 99, and each line gets its own trailing "\n".
			 if (i+x < chars.length)
				for (; !iswhite(chars[i+x]) && x > 0; --x);
			 // No whitespace in the window, so cut hard at 70 characters.
			 if (x == 0) x = linelen;
			 buffer.append(chars,i,x);
			 buffer.append("\n");
		 }
		 return buffer.toString();
	}

}
