package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * The ReconPac class is a transaction packet extended for recon processing
 * shared between all recon tasks and display panels.  Contains
 * all the information about the transaction packet 
 * 
 */
public class ReconPac {
    /**
     * the transpack we were built from
     */
    private TransPac tpack;
    
    /*
     * the recon doc
     */
    private ReconDocument rDocument;
    
    /*
     * the recon processor 
     */
    private ReconProcessor rProcessor;
    
    /* true if we did recon 
     * stuff sucessfully 
     */
    private boolean success;
    
    /* 
     * fix kits for reconciling 
     * this packet 
     */
    ArrayList fixKits;
    
    /*
     * the map of updates we found
     * in this recon packet
     */
    private HashMap updates;
    
    /*
     * the base doc that we are
     * going to recon with
     */
    private Document docToRecon;
    
    /*
     * the directory the document
     * part of the pack came from 
     */
    private String dir;
    
    //whether or not to perform item recon on this pack
    private String doItemRecon;

    /**
     * Constructor
     * 
     * @param t
     *            the transaction packet to wrap
     * @param d
     *            the directory the packet's document came from
     */
     public ReconPac(TransPac t, String d) {
        // dir is joined to file names by plain concatenation in fromFile, getDocument, toFile and
        // writeDocument, so it must end with a separator. The TransPac is kept by reference, so
        // every setter below changes it for all holders of that object.
        tpack =  t;
        dir = d;
        success = true;
     }

     /*
      * validate the recon pack object 
      * check the following:
      * 1) number not blank
      * 2) type not blank
      * 3) datafile set
      *    
      * and that is it le'ts leave it at that
      */
     public boolean validate() {
        /*
         * check the number for null or "null"
         */
        if(getNumber() == null || getNumber().equals("null")) {
                // The literal "null" is checked because toFile writes an unset value through
                // string concatenation as the text "null", and reload reads that text back.
                return false;
        }
        
        /*
         * check the type for null or "null"
         */
       if(getType() == null || getType().equals("null")) {
               return false;
       }
       
       /*
        * check the data filename
        * for null
        */
       if(getDatafile() == null) {
           return false;
       }
            
       /*
        * go for return
        */
       return true;    
     }

    /**
     * Set the date
     * 
     * @param d
     */
    public void setDate(String d) {
        tpack.setDate(d);
    }
    
    /**
     * Set the number
     * 
     * @param d
     */
    public void setNumber(String d) {
        tpack.setNumber(d);
    }
    /**
     * Set the to
     * 
     * @param d
     */
    public void setTo(String d) {
        tpack.setTo(d);
    }
    
    /**
     * Set the from
     * 
     * @param d
     */
    public void setFrom(String d) {
        tpack.setFrom(d);
    }
    
    /**
     * Set the type
     * 
     * @param d
     */
    public void setType(String d) {
        tpack.setType(d);
    }
    
    /**
     * Set the datafile
     * 
     * @param f
     */
    public void setDatafile(String f) {
        tpack.setDatafile(f);
    }
    
    /**
     * Set the pdffile.
     * 
     * @param f
     */
    public void setPdffile(String f) {
        tpack.setPdffile(f);
    }
    
    /**
     * Set the stored flag.
     * 
     * @param i
     */
    public void setStored(int i) {
        tpack.setStored(i);
    }
    
    /**
     * set the error message
     * @param m
     */
    public void setErrorMsg(String m) {
        tpack.setErrorMsg(m);
    }
    
    
    /**
     * set the success message
     * @param m
     */
    public void setSuccessMsg(String m) {
        tpack.setSuccessMsg(m);
    }

    
    /**
     * Set the storedDate
     * @param d
     */
    public void setStoredDate(String d) {
        tpack.setStoredDate(d);
    }
    
    /**
     * access to embedded trasactrion packet
     * 
     * @return TransPac  the embedded packet
     */
     public TransPac getTpack() {
         return tpack;
     }

    /**
     * Get the date
     * 
     * @return String
     */
    public String getDate() {
        return tpack.getDate();
    }

    /**
     * get number 
     * @return String
     */
    
    public String getNumber() {
        return tpack.getNumber();
    }
    
    /**
     * Get the type
     * @return String
     */
    
    public String getType() {
        return tpack.getType();
    }
    
    /**
     * Get the to.
     * @return String
     */
    public String getTo() {
        return tpack.getTo();
    }
    
    /**
     * Get the From
     * @return String
     */
    
    public String getFrom() {
        return tpack.getFrom();
    }
    
    /**
     * Get the getPdffile.
     * 
     * @return String
     */
    public String getPdffile() {
        return tpack.getPdffile();
    }
    
    /**
     * Get the datafile.
     * 
     * @return String
     */
    public String getDatafile() {
        return tpack.getDatafile();
    }
    
    /**
     * Get the stored flag.
     * 
     * @return int
     */
    public int getStored() {
        return tpack.getStored();
    }
    
    /**
     * Get the error message from qb if we had one.
     * @return
     */
    
    public String getErrorMsg() {
        return tpack.getErrorMsg();
    }
    
    /**
     * get the success message from everything if we have one
     * @return String
     */
    public String getSuccessMsg() {
        return tpack.getSuccessMsg();
    }
    
    /**
     * get the date and time from when response was received from qb
     * @return string
     */
    
    public String getStoredDate() {
        return tpack.getStoredDate();
    }
    
    
    /**
     * display packet for viewing
     */
    public String toString() {
        return tpack.toString();
    }
    
    /**
     * sometimes a transfer pack file in another
     * directory is more up to date than the
     * file in the local directory.
     *
     * so this is here to "reload" the file
     * out of some other directory.
     * 
     */
    public void reload(String dir) {
        // Only a file named from_type_number.tp, built from the current values, matches. If dir is
        // not a directory, or nothing matches, the pack is left unchanged.
        File pdir = new File(dir);
        if(pdir.isDirectory()) {
            String list[] = pdir.list();
            for(int i=0;i<list.length;i++) {
                String f = new String(tpack.getFrom() + "_" + 
                                                  tpack.getType() +
                                                  "_" +
                                                  tpack.getNumber() +
                                                  ".tp");
                if(f.equals(list[i])) {
                    Properties props = new Properties();
                       try (FileInputStream p = new FileInputStream(
                            new File(pdir,list[i]))) {
                            props.load(p);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;	// keep the pack as it is
                    }
                    /*
                     * we found the file
                     * read its values and put them into
                     * our pack.
                     */
                    String to = props.getProperty("to");
                    String from = props.getProperty("from");
                    String date = props.getProperty("date");
                    String type = props.getProperty("type");
                    String number = props.getProperty("number");
                    String refNumber = props.getProperty("refNumber");
                    String sstored = props.getProperty("stored");
                    int stored = 0;
                    try {
                        // A missing stored key gives null, which Integer.parseInt rejects with
                        // NumberFormatException, so stored falls to 0 below.
                        stored = Integer.parseInt(sstored);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        /*
                         * the stored flag may also be
                         * written as true and false instead of
                         * 1 or 0
                         */
                        if("true".equals(sstored)) {
                           stored = 1;
                        } else {
                            stored = 0;
                        }
                    }
                    String successMsg =  props.getProperty("successMsg");
                    String errorMsg =  props.getProperty("errorMsg");
                    String storedDate =  props.getProperty("storedDate");
                    String datafile =  props.getProperty("datafile");
                    String pdffile =  props.getProperty("pdffile");
                    // Every key except datafile and pdffile is copied as read, so a key absent
                    // from the file sets that field to null.
                    tpack.setTo(to);
                    tpack.setFrom(from);
                    tpack.setType(type);
                    tpack.setDate(date);
                    tpack.setNumber(number);
                    tpack.setRefNumber(refNumber);

                    tpack.setStored(stored);
                    tpack.setErrorMsg(errorMsg);
                    tpack.setSuccessMsg(successMsg);
                    tpack.setStoredDate(storedDate);
                    //only replace our datafile and pdf file if the reloaded ones are set
                    if(datafile != null && !datafile.equals("null")) {
                        tpack.setDatafile(datafile);
                    }
                    if(pdffile != null && !pdffile.equals("null")) {
                        tpack.setPdffile(pdffile);
                    }
                    
                    // The first matching file ends the scan.
                    return;
                }
            }
        }
    }
    
    /**
     * Create a packet from a file.
     * @param dir
     * @param file
     * @throws ClientException
     */
    public static ReconPac fromFile(String dir, String file) throws ClientException {
        // dir must end with a separator. The same dir is kept for later reads and writes of the
        // data file.
        TransPac tp = TransPac.fromFile(dir + file);
        return new ReconPac(tp,dir);
    }
    
	/**
	 * get the file name that this
	 * packet would be saved as
	 * 
	 * @return
	 */
	public String getFileName() {
		String from = getFrom();
        String num = getNumber();
        String type = getType();
        // Without a data file the name is from_type_number.tp, for example "shop_inv_7.tp". Unset
        // values appear as "null".
        String fname = from + "_" + type + "_" + num + ".tp";
        // The last four characters are taken as the extension, so the data file "shop_inv_7.xml"
        // gives "shop_inv_7.tp". A data file name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        if (getDatafile() != null)		// the pack file is named as its data file
            fname = getDatafile().substring(0, getDatafile().length()-4) + ".tp";
		return fname;
	}
     
    /**
     * Write the reconpac to the file or the recon directory . we
     * cannot know if this is valid just here which dir to
     * write to so we got to supply it.
     * 
     * we throw an exception if we cannot write here 
     * and the caller has to deal with it.
     * @param dir
     * @return name of the file written out if ok 
     */
   public String toFile(String dir) throws ClientException {
       String from = getFrom();
       String num = getNumber();
       String type = getType();
       PrintStream ps = null;
       String fname = getFileName();
      
       try {
          Logger.log("write ReconPac:" + dir + fname);
          // FileOutputStream replaces any existing file of that name.
          FileOutputStream fos = new FileOutputStream(dir + fname);
          ps = new PrintStream(fos);
      } catch (IOException e) {
          Logger.log("IOException opening:" + 
                                            dir + 
                                            from + 
                                            "_" 
                                            + type + 
                                            "_" 
                                            + num + 
                                            ".tp");
          throw new ClientException("IOException opening:" + 
                                                           dir + 
                                                           from +
                                                           "_" 
                                                           + type + 
                                                           "_" 
                                                           + num + 
                                                           ".tp");
      }

      try {
          // Each value goes on its own key=value line so reload can read it back with Properties.
          // Null values come out as the text "null".
          ps.println ("to=" + getTo());
          ps.println ("date=" + getDate());
          ps.println ("number=" + getNumber());
          ps.println ("refNumber=" + tpack.getRefNumber());
          ps.println ("from=" +  getFrom());
          ps.println ("type=" +  getType());
          ps.println ("stored=" +  getStored());
          ps.println ("accepted=" + tpack.getAccepted());
          String m = getErrorMsg();
          if(m != null) {
              // Properties.load also accepts ':' as a separator, so reload still finds errorMsg
              // and successMsg.
              ps.println ("errorMsg:" +  m);
          }
          String suc = getSuccessMsg();
          if(suc != null) {
              ps.println ("successMsg:" +  suc);
          }
          String date = getStoredDate();
          // storedDate is left out when null, so reload reads it back as null rather than "null".
          if(date != null) {
              ps.println ("storedDate=" +  date);
          }
                     
          ps.println ("datafile=" +  getDatafile());
          ps.println ("pdffile=" +  getPdffile());
          if (ps.checkError())	// a PrintStream keeps write errors to itself
              throw new ClientException("could not write:" + dir + fname);
          
          // The .tp file is written first. If getDocument or printing throws LiteException, the
          // .tp is deleted again, so it does not name a data file that was never written.
          try {
              /*
               * write the encrypted file.
               * Since we CAN change this document
               * by the recon process we may not
               * have ever created it . 
               * 
               * So try to reconstruct it in case it
               * changed here in the recon process 
               * then write it out.
               */
              if(docToRecon == null)
                  getDocument();
            // The data file goes through CipherFile, so it is encrypted only when
            // TxnProps.getEncrypt() is true.
            String datafname = dir + getDatafile();
            String dstring = XmlPrinter.toString(docToRecon);
            CipherFile.writeEncryptedFile(datafname, dstring);
          }
          catch (LiteException e) {
              Logger.log("Could not write Document");
              /*
               * if the tp file we were writing before
               * is still there then delete it since
               * the document could not be written out
               * then delete it and throw an exception 
               * to clean up
               */
              File tpfile = new File(dir + fname);
              if(tpfile.exists())
                  tpfile.delete();
              throw  new ClientException("could not write document to:" + dir);
          }
       }
       finally {
       // The close also runs when a ClientException is thrown above.
       ps.close();
       }
       return fname;
    }
      
	/**
     * set a reference to a recon document
     * @param d
     */
    public void setReconDocument(ReconDocument d) {
        rDocument = d;
    }
    
	/**
     * get Recon Document from packet
     * @return ReconDocument
     */
    
    public ReconDocument getReconDocument() {
        return rDocument;
    }
    
    /**
     * set the recon processor
     * @param rp
     */
    public void setReconProcessor(ReconProcessor rp)
    {
        rProcessor = rp;
    }
    
    /**
     * access the recon processor to get
     * XML field for example
     */
    public ReconProcessor getReconProcessor() {
    	return rProcessor;
    }
    
    /*
     * add a fix kit
     */
    public void addFixKit(FixKit k) {
        // The list is made on the first add. Until then, and after clearFixKits, getFixKits
        // returns null rather than an empty list.
        if(fixKits == null)
            fixKits = new ArrayList();
        fixKits.add(k);
    }
    
    /*
     * get all the fix kits associate
     * with this packet
     */
    public ArrayList getFixKits() {
        return fixKits;
    }
    
    /*
     * get a particular fix kit 
     * using its name
     */
    public FixKit getFixKit(String name) {
        if(fixKits == null)
            return null;
        Iterator iter = fixKits.iterator();
        while(iter.hasNext()) {
            FixKit k = (FixKit) iter.next();
            // name must not be null once kits exist. If two kits share a name, the first one added
            // wins.
            if(name.equals(k.getFixName())) {
                return k;
            }
        }
        //didnt find it
        return null;
    }
    
    /*
     * clear the fix kits 
     * link. then more can
     * be imported and associated to
     * this packet
     */
    public void clearFixKits() {
        fixKits = null;
    }
    
    /*
     * execute all the fix kits we have here
     * set everything in fixKits to what is 
     * the update so our doc looks like quickbooks.
     */
    public void executeFixKits() throws ClientException{
        if(fixKits == null)
            return;
        // Kits run in the order they were added. If one throws, the later kits do not run and the
        // document is not written.
        Iterator iter = fixKits.iterator();
        while(iter.hasNext()) {
            FixKit k = (FixKit) iter.next();
            k.execute();
        }
        /*
         * write out docToRecon to disk
         * it now matches quickbooks!
         */
        writeDocument();
    }
    
    /*
     * read the prefs file to see if we should
     * do item recon or not
     * 
     */
    private void readPrefsFile() {
        doItemRecon = TxnProps.getItemhandling();
    }
    
    /*
     * reconcile the document using
     * all the fix kits of this packet
     * @return true if we have everything
     * reconciled, false if some reconciliation
     * steps are still needed
     */
    public boolean reconcile() {
        // Returns true when item handling is "norecon" or "insert", or when there are no kits.
        boolean ok = true;
        // The preference is read on every call, so a change takes effect without rebuilding the
        // pack.
        readPrefsFile();
        /*
         * if we dont want to do item recon
         * then dont
         */
        if("norecon".equals(doItemRecon)) {
            return ok;
        }
        
        /*
         * if we insert items there is
         * nothing to reconcile
         */
        if("insert".equals(doItemRecon)) {
            return ok;
        }
        
    
        if(fixKits == null)
            return ok;
        Iterator iter = fixKits.iterator();
        while(iter.hasNext()) {
            FixKit k = (FixKit) iter.next();
            /*
             * if any fix kit could not reconcile
             * return false since further steps
             * are still needed
             */
           if(!k.reconcile()) {
               ok = false;
           }
        }
        return ok;
     }
    
    /**
     * Get the document out of this transpac
     * only XML IN TRANSAC for now. if you want more
     * fancy stuff, then do it in the reconcile code
     * @return XML Document from transpack
     */
    public Document getDocument()  throws LiteException {
        // The parsed document is cached. Changes made by fix kits live only in this copy until
        // toFile or writeDocument saves it.
        if(docToRecon == null) {
            String dfile = getDatafile(); 
            if(dfile == null) {
                // With no data file this returns null and caches nothing, so a later call tries
                // again.
                return null;
            }
            String f = dir + dfile;
            docToRecon = XmlLite.pEncrypted(f);
        }
        return docToRecon;
    }
    
    /*
     * write the docToRecon document out to disk
     * this will wipe out the old one if the document
     * was recon'ed and updated
     */
    void writeDocument() throws ClientException {
        // When the document was never loaded nothing is written, and the data file on disk stays
        // as it is.
        if(docToRecon != null) {
            // The data file is overwritten in place with the current document.
            String fname = dir + tpack.getDatafile();
            String dstring = XmlPrinter.toString(docToRecon); 
            CipherFile.writeEncryptedFile(fname, dstring );
        }
    }
}
