package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Recon Document class is all the information about all the recon docs we
 * have read from the recon doc XML file.
 * 
 */
public class ReconDocument {

    // all the labels found in this recon doc
    private Label[] labels;

    /**
     * Constructs all the labels in a ReconDocument.
     * 
     * @param doc
     *        the XML doc to process
     */
    public ReconDocument(Document doc) throws ClientException {
        try {
            // get all the labels and build their objects
            NodeList tags = XmlLite.getNodeList(doc, "//Label");
            // A document with no labels gives an empty array, and addReconDocument then returns
            // false.
            labels = new Label[tags.getLength()];

            for (int i = 0; i < labels.length; i++) {
                Element tag = (Element) tags.item(i);
                labels[i] = new Label(tag);
            }
        } catch (LiteException e) {
            Logger.log("LiteException, could not build ReconDoc object, xml problem");
            throw new ClientException("LiteException in ReconDoc.ctor()");
        }
    }

    /**
     * get all the labels
     * 
     * @return the labels
     */
    public Label[] getLabels() {
        return labels;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("ReconDoc\n");

        for (int i = 0; i < labels.length; i++) {

            buffer.append(labels[i] + "\n");
        }

        return buffer.toString();
    }

    /**
     * add the labels of this recon document to a recon pack
     * 
     * @param rpac
     * @return true if any label was added
     */
    public boolean addReconDocument(ReconPac rpac) throws ClientException {
        boolean recon = false;
        // There is no early exit: every label's addLabel runs even after one returns true, so each
        // label contributes its fix kits.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].addLabel(rpac))
                recon = true;
        }
        return recon;
    }

    /**
     * find the label and name associated with a path this is the label of the
     * path
     * 
     * @param ptr
     *        the path we want to find
     * @return the label name, empty if none found
     */
    public String getLabel(String ptr) {
        // The first label in document order with a fix for ptr wins. Later labels with the same
        // pointer are never reached.
        for (int i = 0; i < labels.length; i++) {
            Fix fix = labels[i].getFix(ptr);
            if (fix != null) {
                return labels[i].getName();
            }
        }
        // Returns an empty string rather than null, so callers can compare the result directly.
        return new String();
    }

    /**
     * find the label and name associated with a path this is the name of the
     * path
     * 
     * @param ptr
     *        the path we want to find
     * @return the pointer name, empty if none found
     */
    public String getPointerName(String ptr) {
        // Uses the same scan order as getLabel, so for a given ptr both methods refer to the same
        // label.
        for (int i = 0; i < labels.length; i++) {
            Fix fix = labels[i].getFix(ptr);
            if (fix != null) {
                return fix.getPointerName();
            }
        }
        return new String();
    }
}
