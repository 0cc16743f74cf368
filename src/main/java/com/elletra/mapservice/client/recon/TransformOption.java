/*
 * Turns a TransformOption XML element into its Type text and an array of Option objects, one built
 * from each Option child element in document order. The type and array are then read through
 * getters, and toString prints the type followed by each option on its own tab-indented line.
 */
package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TransformOption {

    /*
     * the actual type
     */
    private String type;

    /*
     * parts that can be selected for the
     * recon engine
     */
    private Option[] options;

    /**
     * Constuctor
     * 
     * @param transformOption
     *        the transform option element to parse
     */
    public TransformOption(Element transformOption) throws ClientException {
        // A null element returns at once, leaving both type and options null.
        if (transformOption == null)
            return;
        try {
            Element pType = XmlLite.getElement(transformOption, "Type");
            type = XmlLite.getContent(pType);

            NodeList opts = XmlLite
                    .getNodeList(transformOption, "Option");
            // The array is sized to the match count, so an element with no Option children gets an
            // empty array rather than null.
            options = new Option[opts.getLength()];
            for (int i = 0; i < options.length; i++) {
                Element eopt = (Element) opts.item(i);
                options[i] = new Option(eopt);
            }
        } catch (LiteException e) {
            // Any XML lookup failure becomes a ClientException, so a half-built object never
            // reaches the caller.
            Logger.log("LiteException, could not build ReconDoc object, xml problem");
            throw new ClientException("LiteException in TransformOption.ctor()");
        }
    }

    /**
     * the type
     * 
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * get option array from this group
     * 
     * @return the option array
     */
    public Option[] getOptions() {
        return options;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("\t\tTransformOption\n");
        buffer.append("\t\ttype:" + type + "\n");

        // Each option adds its own toString output after the type line.
        for (int i = 0; i < options.length; i++) {
            buffer.append(options[i] + "\n");
        }
        return buffer.toString();
    }
}
