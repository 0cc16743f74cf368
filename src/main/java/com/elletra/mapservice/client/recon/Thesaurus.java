package com.elletra.mapservice.client.recon;

import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Thesaurus the recon engine. All our thesaurized (i made this word up) synonyms
 * are here during the running of the engine.  That way we dont need to worry
 * about stale thesaurus word.  If someone needs it they can go to the data
 * file and look it up ;)
 * 
 */

public class Thesaurus {
    /*
     * the thesaurus dictionary, make this static since we want 
     * to always track the synonyms for the duration of the engine 
     * it is also load so that we can lookup the illegal word to see
     * it we have a match.  
     */
    private static Properties thesaurus;
    
    /*
     * load the thesaurus dictionary and be ready to 
     * use it 
     */
    static {
        // If configroot is not set, string concatenation gives a path that starts with "null".
        String configroot = System.getProperty("configroot");
        String thFile = new String(configroot + 
                                   File.separator + "config"+
                                   File.separator + "thesaurus.dat");
        thesaurus = new Properties();
        
        File f = new File(thFile);
        // A missing file is not an error; the dictionary just starts empty.
        if(f.exists()) {
          try {
            FileInputStream p = new FileInputStream(f);
            thesaurus.load(p);
            p.close();
      } catch (IOException e) {
              Logger.log("IOException in ReconProcessor.static()",e);
          }
        }   
    }
    
    /**
     * write the current thesaurus information
     * out to disk. we call this every time 
     * the dictionary is updated.
     * We just write it out
     * all over again and all is okay
     */
    private static  void writeThesaurus() {
        try {
            String configroot = System.getProperty("configroot");
            String thFile = new String(configroot + 
                                               File.separator + "config"+
                                               File.separator + "thesaurus.dat");
          // This rewrites the whole file from the in-memory dictionary, replacing what was on
          // disk.
          FileOutputStream fos = new FileOutputStream(thFile);
          thesaurus.store(fos, "thesaurus values");
          fos.close();
        } catch (IOException e) {
        Logger.log("IOException in ReconProcessor.writeThesaurus()");
      }
    }
      
    /**
     * get a barable map of thesaurus values all wrapped up
     */
    public static Properties getThesaurus() {
        // This returns the shared static instance, so changes made by the caller affect every
        // lookup and the next write to disk.
        return thesaurus;
    }
       
    /**
     * update or add to the thesaurus with a new synonym
     */
    public static void updateThesaurus(String legalword, String synonym) {
        StringBuffer syns =  null;
        /*
         * if user did not enter anything for a 
         * synonym then dont add one. ;)
         */
        if(synonym == null) {
           return;
        }
        
        // Keys are synonyms (the illegal words); each value is one or more legal words separated
        // by tabs.
        if(!thesaurus.containsKey(synonym)) {
            syns = new  StringBuffer(legalword);
            thesaurus.put(synonym,syns.toString());
            writeThesaurus();
        } else {
            syns = new StringBuffer((String) thesaurus.get(synonym));
            // Duplicates are not checked. "Cust" holding "Customer", then adding "Client", gives
            // "Customer\tClient"; adding "Customer" again stores it twice.
            syns.append("\t" + legalword);
            thesaurus.remove(synonym);
            thesaurus.put(synonym,syns.toString());
        }
        
        writeThesaurus();
    }
    
    /**
     * go the thesaurus, do we have an 'illegal' string??
     * @param syn the illegal word we are trying to find a match for
     * @return ArrayList of the legal words found
     */
    public static ArrayList getThesaurusMatch(String syn) {
        ArrayList legals = new ArrayList();
        /*
         * if there is nothing to look up
         * return the empty list
         */
        if(syn == null) {
           // A null lookup gives an empty list, never null.
           return legals;
        }
        
        /*
         * if we have something to find. try to find it
         */
        if(thesaurus.containsKey(syn)) {
            String legalString = (String)thesaurus.get(syn);
           
            // StringTokenizer skips empty tokens, so repeated tabs add no empty entries.
            StringTokenizer st = new StringTokenizer(legalString,"\t");
            while(st.hasMoreTokens()) {
                String t = st.nextToken();
                legals.add(t);
            }
        }
        
        /*
         * fell through nothing found 
         */
         return legals;
    }
    
    
    /*
     * inverse match: one legal word can belong
     * to many illegals, so we search every
     * entry's legal words for the match and
     * return the illegal word it is stored under.
     * 
     * @result the illegal string if we found a match: null otherwise.
     */
    public static String getInverseMatch(String match) {
        
        /*
         * if user did not enter anything to find a match for
         * then dont go no further
         */
        if(match == null) {
           return null;
        }
        // Properties keys come back in no fixed order, so if a legal word sits under several
        // synonyms, the key returned is whichever one is found first.
        Enumeration enumeration = thesaurus.keys();
        while(enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            
            /*
             * our legal matches in one string tokenize em out
             * so we can compare each
             */
            
            String legalString = (String)thesaurus.get(key);
            StringTokenizer st = new StringTokenizer(legalString,"\t");
            while(st.hasMoreTokens()) {
                String t = st.nextToken();
                if(t.equals(match))
                    return key;
            }
        }
        
        
        /*
         * fell through nothing found 
         */
         return null;
    }   
}
