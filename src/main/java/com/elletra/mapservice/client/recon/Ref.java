package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.XmlLite;

import org.w3c.dom.Element;

/**
 * The Ref class is an association between a name and an XML path .
 * For example <Ref name="Customer". > /Invoice/InvoiceLine/Desc
 * </Ref>
 * 
 */
public class Ref {

    /*
     * the name attribute
     */
    private String name;

    /*
     * the pointer (XML path) which contains
     * something we can use to corrolate information
     * (Full Name)
     */
    private String pointer;

    /**
     * Constructor
     * 
     * @param r
     *        the XML element to parse the reference from
     */
    public Ref(Element r) throws ClientException {
        // A null element leaves name and pointer null, so both getters return null.
        if (r == null)
            return;
        // get name attribute
        name = r.getAttribute("name");
        // The pointer is the element's text content, the XML path itself, e.g.
        // /Invoice/InvoiceLine/Desc.
        pointer = XmlLite.getContent(r);
    }

    /**
     * get the name
     * 
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * get the pointer path
     * 
     * @return String
     */
    public String getPointer() {
        return pointer;
    }

}
