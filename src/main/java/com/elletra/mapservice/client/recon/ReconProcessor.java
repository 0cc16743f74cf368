package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.qb.Launch;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 * process recon docs for whatever we find in the transaction packet of type
 * 
 * extract any recon information out and add it. Then run through the reconciler
 * at the last minute
 * 
 */

public class ReconProcessor {
    /*
     * hash of recon processors for all document types
     * this is so that we don't go to the server for every 
     * getReconDoc() call
     */
    private static Hashtable processorTable;

    /*
     * the type of document this processor processes
     */
    private String type;

    /*
     * the recon doc for this processor
     * there is only 1
     */
    private ReconDocument reconDoc;

    /*
     * the recon doc xml
     */
    private Document reconXML;

    /**
     * gets the correct processor for this report
     * 
     * @param rpack
     *        the report we want to find a processor for
     * @return ReconProcessor
     */
    private static ReconProcessor getReconProcessor(ReconPac rpack) throws ClientException {
        /*
         * the processor is built even if it has no
         * reference to the recon doc for that type yet;
         * we will try again next time to get it.
         * But if we do have a processor we'll just
         * use it.
         */

        if (processorTable == null) {
            processorTable = new Hashtable();
        }
        String type = rpack.getType();
        if (processorTable == null)
            return null;
        
        // A pack with no type gets no processor, and addRecon only logs that.
        if (type == null) {
            return null;       }

        // A processor is cached even when its recon document could not be loaded. setupRecon tries
        // that load again for each later pack of the same type.
        ReconProcessor rp = (ReconProcessor) processorTable.get(type);
        if (rp != null) {
            return rp;
        }

        /*
         * we cant find it build it and put it into the table
         */
        rp = new ReconProcessor(type);
        if (rp == null)
            throw new ClientException("could not build recon processor in reconDocs");
        /*
         * we built the processor go for it !!
         */
        processorTable.put(type, rp);
        return rp;
    }

    /**
     * Construct this processor
     * 
     * @param t
     *        the document type this processor handles
     */
    private ReconProcessor(String t) {
        type = t;
    }

    /**
     * setup the recon - load the recon document for the type if needed
     * and add it to the recon pack
     * 
     * @param rpac
     *        the recon pack to use
     */
    private boolean setupRecon(ReconPac rpac) throws ClientException {
        /*
         * get the type out if we don't have the recon doc
         * then try to build it if cannot, go with it null
         * we'll fix it later
         */
        String type = rpac.getType();

        // The recon document is loaded once per processor and reused. While it is null, each call
        // tries again; clearReconDocs resets it to null.
        if (reconDoc == null) {
            Document reconXML = getReconDocument(type);
            if (reconXML != null) { reconDoc = new ReconDocument(reconXML); }
        }
        if(reconDoc != null) {
            rpac.setReconDocument(reconDoc);
            // The pack keeps the recon document reference either way. True is returned only when
            // the recon document accepted the pack.
            if(reconDoc.addReconDocument(rpac)) {
                return true;
            }
        } else {
            Logger.log("ReconProcessor.setupRecon(),no recon doc for type:" + type);
        } 
        return false;
    }

    /**
     * get the recon pac out of the transaction pac
     * 
     * @param tpack
     *        the transaction packet to extract the recon data out of
     * @return the final reconcpack s
     * @param dir
     *        the directory we are coming from
     */
    public static ReconPac getReconPac(TransPac tpack, String dir, boolean doItemRecon) throws ClientException {
        /*
         * get the document
         */
        ReconPac rpack = new ReconPac(tpack, dir);
        
        // Without item recon the pack gets no processor, so its getReconProcessor returns null.
        if(doItemRecon) {
            // A ClientException here is logged and swallowed. The pack is still returned but may
            // have no processor or recon document.
            try {
               addRecon(rpack);
            } catch (ClientException e) {
               e.printStackTrace();
               /*
                * if we could not add the recon
                * this report can never be reconciled.
                */
               Logger.log("could not reconcile document:" + rpack);   
            }
        }
        return rpack;
    }
    
    /*
     * add the recon data to a report
     * 
     */
    public static ReconPac addRecon(ReconPac rpack) throws ClientException {
        /*
         * get the recon processor using the packet
         */
        ReconProcessor rp = getReconProcessor(rpack);
        
        if (rp != null) {
            rpack.setReconProcessor(rp);
            
            /*
             * set the recon data on the pack
             */
            rp.setupRecon(rpack);
       
        } else {
            Logger.log("could not get recon processor for " + rpack);
        }
        return rpack;
    }
    
    /**
     * Clear the cached recon doc xml information.
     * 
     * We delete all existing recon xml docs on disk and the recon doc of
     * every cached processor.
     */
    public static void clearReconDocs() {
        // delete all the recon docs on disk
        String configroot = System.getProperty("configroot");
        // Deleting the .xml files makes the next load fetch them from the server again, because
        // getReconDocument calls Launch only when the file is missing.
        String reconfiledir = new String(configroot + File.separator + "recon");
        File f = new File(reconfiledir);
        if (f.isDirectory()) {
            String list[] = f.list();
            for (int i = 0; i < list.length; i++) {
                if (list[i].endsWith(".xml")) {
                    File r = new File(f, list[i]);
                    r.delete();
                }
            }
        }
        // delete recon from each of the recon processors.
        if (processorTable != null) {
            Enumeration enumeration = processorTable.elements();
            while (enumeration.hasMoreElements()) {
                ReconProcessor rp = (ReconProcessor) enumeration.nextElement();
                // Processors stay cached. Only their recon documents are dropped, and they are
                // reloaded on next use.
                rp.reconDoc = null;
            }
        }
    }

    /**
     * Gets the actual recon document. this is separate from the document we
     * want to recon this is the recon XML that tells us all the parameters we
     * need to work against our real document.
     * 
     * @param type
     * @return
     */
    private Document getReconDocument(String type) throws ClientException {

        Document rdoc = null;

        String configroot = System.getProperty("configroot");
        // For type "Invoice" this is <configroot>/recon/InvoiceRecon.xml.
        String reconfile = new String(configroot 
                                                   + File.separator 
                                                   + "recon"
                                                   + File.separator 
                                                   + type + "Recon.xml");
        
        File f = new File(reconfile);
        String launchResult = null;
        /*
         * if we do not have a file then go
         * get it from the server
         */
        if(!f.exists()) {
            launchResult = Launch.getReconDocs();    
        } 
       
        /*
         * exception and out if
         * launch does not go ok
         */
        if (launchResult != null && launchResult.length() > 0) {
            // A non-empty launch result is thrown as the error message. A null or empty result
            // goes on to read the file.
            throw new ClientException(launchResult);
        } else {
            /*
             * go for reading the file in
             * good job Mr launch good job
             */
            try {
                rdoc = XmlLite.pFilename(reconfile);
                return rdoc;
            } catch (LiteException e) {
                Logger.log("LiteException in ReconProcessor.getReconDocument(" + type + ")");
                // The parser error is logged here; the ClientException carries only the file name.
                throw new ClientException("could not parse:" + reconfile);
            }
        }
    }

    /**
     * Get the label for a XML path
     * 
     * @param path
     *        the xml path to get the label associated with it.
     */
    public String getLabelForPath(String path) {
        if (reconDoc != null)
            return reconDoc.getLabel(path);
        else 
            return null;
    }
    
    /**
     * Get the PointerName for a XML path
     * 
     * @param path
     *        the xml path to get the pointer name associated with it.
     */
    public String getPointerNameForPath(String path) {
        if (reconDoc != null)
            return reconDoc.getPointerName(path);
        else 
            return null;
    }
    
}
