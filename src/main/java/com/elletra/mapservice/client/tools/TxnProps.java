/*
 * Keeps the client's user preferences in static fields and mirrors most of them into one shared
 * Properties object that is saved as config/preferences.dat under the configroot system property.
 * The static initializer builds the file paths and then calls readPrefsFile, which loads the file,
 * reads the outbound customer and vendor lists, merges a pending preferences_new.dat, and parses
 * each key into its typed field. Most setters update both the field and its Properties key, but
 * nothing reaches disk until writePrefsFile stores the Properties and rewrites outbound.dat. The
 * epass value is fetched lazily, either from an encrypted file or from a dialog, and then cached.
 */
package com.elletra.mapservice.client.tools;

import com.elletra.mapservice.client.ui.EncryptDialog;
import com.elletra.mapservice.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * TxnProps provides access to configuration properties
 * set by the user through the GUI.
 * Accessor methods set the values in memory and also in
 * a Properties object.
 * Calls to writePrefsFile() cause the Properties object to
 * be written out to a file.
 */
public class TxnProps {

    // values of menu_type
    public static final int INBOUND = 0;
    /**
     * Saved in the preferences as the text InboundOutbound, and INBOUND as Inbound; readPrefsFile
     * and setMenuType convert between the numbers and those texts.
     */
    public static final int INBOUND_OUTBOUND = 1;

    /**
     * Replaced with a new object on every readPrefsFile and possibly swapped again by
     * loadNewProps, so any setter change made before a reread is lost unless writePrefsFile ran in
     * between.
     */
    private static Properties props;
    private static String appPath;
    private static String assetacct;
    private static boolean beep;
    private static String certfile;
    private static String checkImageFile;
    private static String cogsacct;
    private static boolean doCustomerMods;
    private static boolean doVendorMods;
    private static boolean doOutboundVendorDocs;
    private static boolean doOutboundCustomerDocs;
    private static boolean doItemMods;
    private static boolean doSalesOrders;
    private static String vDateMacro;
    private static String cDateMacro;
    private static boolean encrypt;
    private static String epass;
    private static String expenseacct;
    private static boolean flash;
    private static String greenImageFile;
    private static String helpImageFile;
    private static String iconFile;
    /**
     * The four window values stay at 0 until a matching IDW_ key is read; a later read that lacks
     * the key keeps the previous value rather than resetting it.
     */
    private static int idw_x;
    private static int idw_y;
    private static int idw_h;
    private static int idw_w;
    private static String inboundTableFields;
    private static String incomeacct;
    private static boolean infoHelp;
    private static int interval = 1; // in minutes, while the preferences lack it
    /**
     * Like the IDW_ values, this keeps its earlier value (0 at first) when the socket key is
     * missing.
     */
    private static int socket;
    private static String itemhandling;
    private static boolean launch;
    private static boolean local;
    /**
     * Starts at 0, which equals INBOUND, and keeps its value when menu_type holds neither
     * recognized text.
     */
    private static int menu_type;
    private static String non_incomeacct;
    private static String password;
    /**
     * After a read this holds only the bare file name minus its last four characters, while props
     * keeps the full string from the file.
     */
    private static String qbFile;
    private static String redImageFile;
    private static String redTabImageFile;
    private static String saveImageFile;
    private static String server;
    private static String username;
    private static boolean soversion;
    private static boolean startup;
    private static String customer_terms;
    private static String vendor_terms;
    private static String version;
    private static String winroot;
    private static String csvdir;
    private static String processModel;
    private static String xmarkImageFile;
    /**
     * Each entry is the text after the customer: prefix of a line in outbound.dat; this stays null
     * until that file is found or setTxnCustomers is called.
     */
    private static ArrayList txncustomers;
    private static ArrayList txnvendors;
    /**
     * Holds String[3] entries of name, value and an optional third value (null when absent),
     * matched by name at index 0; this stays null until the first entry is added.
     */
    private static ArrayList rcvaccts;
    private static String configroot;
    private static String programroot;
    private static String resDir;
    /**
     * Both readPrefsFile and writePrefsFile use this one path, so saving always overwrites the
     * file that was loaded.
     */
    private static String prefsFile;
    private static String outbound_dat_file;
    private static String eFile;
    
    private static final String TPACK_DIR =
        new StringBuffer().
        append(System.getProperty("configroot")).
        append(File.separator).
        append("tpacks").
        append(File.separator).
        toString();

    static {
        // If a system property is unset, string concatenation turns it into the text null, so
        // every path below would begin with null.
        configroot = System.getProperty("configroot");
        programroot = System.getProperty("programroot");
        resDir = new String(programroot + File.separator + "res" + File.separator);
        prefsFile = new String(configroot + File.separator + "config" + File.separator + "preferences.dat");
        outbound_dat_file =
            new String(configroot + File.separator + "config" + File.separator + "outbound.dat");
        eFile =
            new String(configroot + File.separator + "config" + File.separator + "password.enc");
        // This must run after all the paths above are assigned, because readPrefsFile and its
        // callees read prefsFile, outbound_dat_file, eFile's neighbours and resDir.
        readPrefsFile();
    }

    /**
     * Merges a pending preferences_new.dat into the settings: the new file becomes the base, and a
     * fixed set of per-user keys are copied over from the current props so they survive the swap.
     * Keys outside that set, such as beep, flash, server, certfile, menu_type, doSalesOrders and
     * rcvaccts, take the new file's value or disappear if it lacks them. The file is deleted
     * afterwards, so the merge happens only once; the merged result reaches preferences.dat only
     * on a later writePrefsFile.
     */
    private static void loadNewProps() {

        String newprefs =
            new String(
                configroot + 
                File.separator + 
                "config" + 
                File.separator + 
                "preferences_new.dat")
        ;

        // The new file sits next to preferences.dat in the same config directory.
        File newfile = new File(newprefs);

        if (newfile.exists()) {

            Properties newprops = new Properties();

            // A failed load is only logged, and execution goes on with whatever was read, so the
            // merge below still replaces props and deletes the file.
            try {
                FileInputStream in = new FileInputStream(newfile);
                newprops.load(in);
                in.close();
            } catch (IOException e) {
                Logger.log("IOException in TpackProcessor.getProps()", e);
            }

            if (newprops != null) {
                // A key is copied only when the current props has it, so a key missing from
                // preferences.dat keeps whatever value preferences_new.dat gives it.
                String prop = props.getProperty("assetacct");
                if (prop != null) {
                    newprops.setProperty("assetacct", prop);
                }
                prop = props.getProperty("qbFile");
                if (prop != null) {
                    newprops.setProperty("qbFile", prop);
                }
                prop = props.getProperty("doCustomerMods");
                if (prop != null) {
                    newprops.setProperty("doCustomerMods", prop);
                }
                prop = props.getProperty("doVendorMods");
                if (prop != null) {
                    newprops.setProperty("doVendorMods", prop);
                }
                prop = props.getProperty("doOutboundVendorDocs");
                if (prop != null) {
                    newprops.setProperty("doOutboundVendorDocs", prop);
                }
                prop = props.getProperty("doOutboundCustomerDocs");
                if (prop != null) {
                    newprops.setProperty("doOutboundCustomerDocs", prop);
                }
                prop = props.getProperty("doItemMods");
                if (prop != null) {
                    newprops.setProperty("doItemMods", prop);
                }
                prop = props.getProperty("incomeacct");
                if (prop != null) {
                    newprops.setProperty("incomeacct", prop);
                }
                prop = props.getProperty("itemhandling");
                if (prop != null) {
                    newprops.setProperty("itemhandling", prop);
                }
                prop = props.getProperty("cogsacct");
                if (prop != null) {
                    newprops.setProperty("cogsacct", prop);
                }
                prop = props.getProperty("interval");
                if (prop != null) {
                    newprops.setProperty("interval", prop);
                }
                prop = props.getProperty("socket");
                if (prop != null) {
                    newprops.setProperty("socket", prop);
                }
                prop = props.getProperty("customer_terms");
                if (prop != null) {
                    newprops.setProperty("customer_terms", prop);
                }
                prop = props.getProperty("vendor_terms");
                if (prop != null) {
                    newprops.setProperty("vendor_terms", prop);
                }
                prop = props.getProperty("non_incomeacct");
                if (prop != null) {
                    newprops.setProperty("non_incomeacct", prop);
                }
                prop = props.getProperty("expenseacct");
                if (prop != null) {
                    newprops.setProperty("expenseacct", prop);
                }
                prop = props.getProperty("CDateMacro");
                if (prop != null) {
                    newprops.setProperty("CDateMacro", prop);
                }
                prop = props.getProperty("VDateMacro");
                if (prop != null) {
                    newprops.setProperty("VDateMacro", prop);
                }
                prop = props.getProperty("appPath");
                if (prop != null) {
                    newprops.setProperty("appPath", prop);
                }
                prop = props.getProperty("soversion");
                if (prop != null) {
                    newprops.setProperty("soversion", prop);
                }
                // The user name is stored under the key user, not username.
                prop = props.getProperty("user");
                if (prop != null) {
                    newprops.setProperty("user", prop);
                }
                prop = props.getProperty("password");
                if (prop != null) {
                    newprops.setProperty("password", prop);
                }
                // This swap has to happen before readPrefsFile parses its fields, so the fields
                // reflect the merged values rather than the old file.
                props = newprops;
                newfile.delete();
            }
        }
    }

    /**
     * Reloads everything from disk in a fixed order: preferences.dat, then outbound.dat, then the
     * preferences_new.dat merge, then field parsing and the rcvaccts list. A missing or unreadable
     * preferences.dat is only logged, which leaves props empty, so string fields become null,
     * flags become false and numeric fields keep their current values.
     */
    public static void readPrefsFile() {

        FileInputStream p = null;
        // A fresh Properties object is created on each call, which throws away any setter changes
        // that writePrefsFile has not yet saved.
        props = new Properties();
        String value = null;

        System.out.println("read prefs:" + prefsFile);

        try {
            p = new FileInputStream(prefsFile);
            props.load(p);
        } catch (IOException e) {
            Logger.log("IOException in TxnProps.readPrefsFile()");
        } finally {
            if (p != null) {
                try {
                    p.close();
                } catch (IOException e) {
                    Logger.log("IOException in TxnProps.readPrefsFile(), could not close prefs file");
                }
            }
        }

        // The outbound lists are replaced only when outbound.dat exists; otherwise the lists from
        // earlier calls stay as they were.
        readOutboundDatFile();

        loadNewProps();

        appPath = props.getProperty("appPath");
        assetacct = props.getProperty("assetacct");

        // Flags read with equalsIgnoreCase accept TRUE or True, while the do-flags and
        // encrypted_data below use equals and accept only the exact lowercase true.
        String beepValue = props.getProperty("beep");
        beep = "true".equalsIgnoreCase(beepValue);

        certfile = props.getProperty("certfile");
        // Setting javax.net.ssl.trustStore affects the whole JVM, so SSL connections opened later
        // use this file as their trust store. The property is set even when the file is missing,
        // in which case that is only logged.
        if (certfile != null) {
            System.setProperty("javax.net.ssl.trustStore", certfile);
            File keyf = new File(certfile);
            if (!keyf.exists()) {
                Logger.log("TxnProps:readPrefsFile(),no keystore found");
            }
        }

        // The image and icon paths come from resDir and not from props, so every read rebuilds
        // them and overwrites whatever their setters assigned.
        checkImageFile = new StringBuffer().
            append(resDir).
            append("check.jpg").
            toString();
       cogsacct = props.getProperty("cogsacct");
       value = props.getProperty("doCustomerMods");
       doCustomerMods = "true".equals(value) ? true : false;
       value = props.getProperty("doVendorMods");
       doVendorMods = "true".equals(value) ? true : false;
       value = props.getProperty("doOutboundVendorDocs");
       doOutboundVendorDocs = "true".equals(value) ? true : false;
       value = props.getProperty("doOutboundCustomerDocs");
       doOutboundCustomerDocs = "true".equals(value) ? true : false;
       value = props.getProperty("doItemMods");
       doItemMods = "true".equals(value) ? true : false;
       value = props.getProperty("doSalesOrders");
       doSalesOrders = "true".equals(value) ? true : false;
       cDateMacro = props.getProperty("CDateMacro");
       vDateMacro = props.getProperty("VDateMacro");
       // The encrypt flag is stored under the key encrypted_data, not encrypt.
       value = props.getProperty("encrypted_data");
       encrypt = "true".equals(value) ? true : false;
       expenseacct = props.getProperty("expenseacct");
       value = props.getProperty("flash");
       flash = "true".equalsIgnoreCase(value);
       greenImageFile = new StringBuffer().
           append(resDir).
           append("green_dot.bmp").
           toString();
       helpImageFile = new StringBuffer().
           append(resDir).
           append("help_button.bmp").
           toString();
       iconFile = new StringBuffer().
           append(resDir).
           append("shellImage.ico").
           toString();
       String sidw_x = props.getProperty("IDW_X");
       // An absent key keeps the current value. A value that is not a number makes
       // Integer.parseInt throw NumberFormatException out of readPrefsFile, and out of class
       // initialization when this runs from the static block.
       idw_x = sidw_x == null ? idw_x : Integer.parseInt(sidw_x);
       String sidw_y = props.getProperty("IDW_Y");
       idw_y = sidw_y == null ? idw_y : Integer.parseInt(sidw_y);
       String sidw_h = props.getProperty("IDW_H");
       idw_h = sidw_h == null ? idw_h : Integer.parseInt(sidw_h);
       String sidw_w = props.getProperty("IDW_W");
       idw_w = sidw_w == null ? idw_w : Integer.parseInt(sidw_w);
       inboundTableFields = props.getProperty("InboundTableFields");
       incomeacct = props.getProperty("incomeacct");
       value = props.getProperty("InfoHelp");
       infoHelp = "true".equalsIgnoreCase(value);
       String sinterval = props.getProperty("interval");
       // The field starts at 1, so a file without interval yields 1 minute on the first read.
       interval = sinterval == null ? interval : Integer.parseInt(sinterval);
       String sock = props.getProperty("socket");

       if (sock != null) {
           socket = Integer.parseInt(sock);
       }

       itemhandling = props.getProperty("itemhandling");
       value = props.getProperty("launchOnStart");
       launch = "true".equalsIgnoreCase(value);
       value = props.getProperty("local");
       local = "true".equalsIgnoreCase(value);
       value = props.getProperty("menu_type");
       // The text is matched case-insensitively, so inbound also selects INBOUND; any other text
       // leaves menu_type unchanged.
       if ("Inbound".equalsIgnoreCase(value)) {
           menu_type = INBOUND;
       } else if ("InboundOutbound".equalsIgnoreCase(value)) {
           menu_type = INBOUND_OUTBOUND;
       }
       non_incomeacct = props.getProperty("non_incomeacct");
       password = props.getProperty("password");
       qbFile = props.getProperty("qbFile");
       // keep only the file name, without its 4-character extension
       File file = new File(qbFile == null ? "" : qbFile);
       // Worked example: /data/company.qbw gives the name company.qbw, length 11, which becomes
       // company. A name of four characters or fewer, or a null qbFile read as the empty path,
       // becomes the empty string. No check is made that the last four characters really are an
       // extension, so abcdef becomes ab.
       String name = file.getName();
       if (name.length() > 4) {
           qbFile = name.substring(0,name.length() - 4);
       } else {
           qbFile = "";
       }
       redImageFile = new StringBuffer().
           append(resDir).
           append("red_dot.bmp").
           toString();
       redTabImageFile = new StringBuffer().
           append(resDir).
           append("red_dot_tab.bmp").
           toString();
       saveImageFile = new StringBuffer().
           append(resDir).
           append("save_button.bmp").
           toString();
       server = props.getProperty("server");
       username = props.getProperty("user");
       value = props.getProperty("soversion");
       soversion = "true".equalsIgnoreCase(value);
       value = props.getProperty("startup");
       startup = "true".equalsIgnoreCase(value);
       customer_terms = props.getProperty("customer_terms");
       vendor_terms = props.getProperty("vendor_terms");
       version = props.getProperty("version");
       // This default applies only to the field; props gets version only when setVersion is
       // called.
       if (version == null) {
        version = "1.0";
       }
       winroot = props.getProperty("winroot");
       csvdir = props.getProperty("csvdir");
       processModel = props.getProperty("processModel");
       xmarkImageFile = new StringBuffer().
           append(resDir).
           append("x.jpg").
           toString();

       // entries are "name:value[:value]" separated by commas
       String accts = props.getProperty("rcvaccts");

       // Worked example: A:1:x,B:2 yields {A,1,x} and {B,2,null}. StringTokenizer skips empty
       // tokens, so A::x yields {A,x,null}, with the third value moved into the second slot.
       if (accts != null) {
           StringTokenizer st = new StringTokenizer(accts,",");
           while (st.hasMoreTokens()) {
               String acct = st.nextToken();
               StringTokenizer acctTokens = new StringTokenizer(acct,":");
               String[] parts = new String[3];
               if (acctTokens.hasMoreTokens()) {
                   parts[0] = acctTokens.nextToken();
               }
               if (acctTokens.hasMoreTokens()) {
                   parts[1] = acctTokens.nextToken();
               }

            if (acctTokens.hasMoreTokens()) {
                   parts[2] = acctTokens.nextToken();
               } else {
                   parts[2] = null;
               }

            // rcvaccts is not cleared at the start of a read, so repeated reads merge into the
            // existing list: a name seen again gets its values overwritten in place, and names no
            // longer in the file remain. A duplicate name within one string works the same way, so
            // the later entry's values win.
            if (rcvaccts == null) {
                   rcvaccts = new ArrayList();
                   rcvaccts.add(parts);
               } else {
                   // Updating through the existing array changes the same object that callers of
                   // getRcvAccts hold.
                   String[] existing = getRcvAcct(parts[0]);
                   if (existing != null) {
                       existing[1] = parts[1];
                       existing[2] = parts[2];
                   } else {
                       rcvaccts.add(parts);
                   }
               }
           }
       }
    }
    
    /**
     * Saves the current state. The rcvaccts list is serialized back into the rcvaccts key, all of
     * props is written over preferences.dat, and outbound.dat is then rewritten. Every key in
     * props is stored, including ones readPrefsFile never parses.
     */
    public static void writePrefsFile() {

        FileOutputStream fos = null;

        // Worked example: entries {A,1,x} and {B,2,null} serialize to A:1:x,B:2, the same format
        // readPrefsFile parses. A null third value drops its colon as well.
        if (rcvaccts != null) {
            StringBuffer sb = null;
            Iterator it = rcvaccts.iterator();
            while (it.hasNext()) {
                String[] s = (String[]) it.next();
                if (sb == null) {
                    sb = new StringBuffer(s[0] + ":" + s[1]);
                    if (s[2] != null) {
                        sb.append(":" + s[2]);
                    }
                } else {
                    sb.append("," + s[0] + ":" + s[1]);
                    if (s[2] != null) {
                        sb.append(":" + s[2]);
                    }
                }
            }
            props.setProperty("rcvaccts",sb.toString());
        }

        // Properties.store replaces the whole file, adds the comment line general props and
        // escapes keys and values in its own format.
        try {
            fos = new FileOutputStream(prefsFile);
            props.store(fos, "general props");
        } catch (IOException e) {
            Logger.log("IOException in GeneralTab.writePrefsFile()");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.log("IOException in LogonThread.writePrefs(),could not close prefs");
                }
            }
        }

        // outbound.dat is rewritten even when storing the preferences failed, because the
        // exception above is only logged.
        writeOutboundDatFile();
    }

    /**
     * Reads outbound.dat line by line, keeping the text after the first colon of lines prefixed
     * customer: or vendor:; for example, customer:A:B adds A:B. Any other line is ignored.
     */
    public static void readOutboundDatFile() {

        FileReader reader = null;

        try {
            File tfile = new File(outbound_dat_file);

            // Both lists are replaced only when the file exists. When it does not, earlier lists,
            // or null, stay in place.
            if (tfile.exists()) {
                txncustomers = new ArrayList();
                txnvendors = new ArrayList();
                reader = new FileReader(tfile);
                BufferedReader br = new BufferedReader(reader);
                String line = br.readLine();
                while (line != null) {
                    if (line.startsWith("customer:")) {
                        txncustomers.add(line.substring(line.indexOf(":") + 1));
                    }
                    if (line.startsWith("vendor:")) {
                        txnvendors.add(line.substring(line.indexOf(":") + 1));
                    }
                    line = br.readLine();
                }
            }
        } catch (IOException e) {
            Logger.log("IOException in TxnProps.readOutboundDatFile()",e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log("IOException in TxnProps.readPrefsFile(), could not close prefs file");
                }
            }
        }
    }


    /**
     * Writes the two lists in the line format that readOutboundDatFile reads, customers first and
     * then vendors, one entry per line ending in a newline.
     */
    public static void writeOutboundDatFile() {

        // When neither list was ever loaded or set, the file is left untouched instead of being
        // emptied.
        if ((txnvendors == null)&&(txncustomers == null)) {
            return;
        }

        FileWriter fw = null;

        try {
            // FileWriter truncates the file, so a null list drops its section and only the other
            // list's lines remain.
            fw = new FileWriter(outbound_dat_file);
            if (txncustomers != null) {
                Iterator it = txncustomers.iterator();
                while (it.hasNext()) {
                    String s = (String) it.next();
                    fw.write("customer:" + s + "\n");
                }
            }
            if (txnvendors != null) {
                Iterator it = txnvendors.iterator();
                while (it.hasNext()) {
                    String s = (String) it.next();
                    fw.write("vendor:" + s + "\n");
                }
            }
        } catch (IOException e) {
            Logger.log("IOException in TxnProps.readOutboundDatFile()");
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Logger.log("IOException in TxnProps.readPrefsFile(), could not close prefs file");
                }
            }
        }
    }


    /** Returns the appPath. 
     */
    public static String getAppPath() {
        return (appPath);
    }

    /**
     * Sets the appPath.
     * @param s The appPath to set
     */
    public static void setAppPath(String s) {
        appPath = s;
        // s must not be null: Properties rejects null values with a NullPointerException, which is
        // thrown after the field has already been assigned. The same rule holds for every string
        // setter that writes to props.
        props.setProperty("appPath",appPath);
    }

    /**
     * Returns the asset account to use
     */
    public static String getAssetacct() {
        return (assetacct);
    }

    /**
     * Sets the assetacct
     * @param s The assetacct to set
     */
    public static void setAssetacct(String s) {
        assetacct = s;
        props.setProperty("assetacct", assetacct);
    }

    /**
     * Gets the value of Beep
     */
    public static boolean getBeep() {
        return (beep);
    }

    /**
     * Sets the Beep
     * @param b The beep to set
     */
    public static void setBeep(boolean b) {
        beep = b;
        props.setProperty("beep", beep?"true":"false");

    }

    /**
     * Get the cert file name
     */
    public static String getCertfile() {
        return (certfile);
    }

    /**
     * Sets the certfile
     * @param s The certfile to set
     */
    public static void setCertfile(String s) {
        certfile = s;
        // Only the field and the key change here; the javax.net.ssl.trustStore system property is
        // updated only on the next readPrefsFile.
        props.setProperty("certfile", certfile);

    }

    /**
     * Get the checkImageFile
     */
    public static String getCheckImageFile() {
        return checkImageFile;
    }

    /**
     * Sets the checkImageFile
     * @param s The checkImageFile to set
     */
    public static void setCheckImageFile(String s) {
        // The image-path setters do not touch props, so their values are never saved and the next
        // readPrefsFile overwrites them.
        checkImageFile = s;

    }

    /**
     * Get cogsacct
     */
    public static String getCogsacct() {
        return (cogsacct);
    }

    /**
     * Sets the cogsacct
     * @param s The cogsacct to set
     */
    public static void setCogsacct(String s) {
        cogsacct = s;
        props.setProperty("cogsacct", cogsacct);

    }

    /**
     * Returns the doCustomerMods.
     */
    public static boolean doCustomerMods() {
        return doCustomerMods;
    }

    /**
     * Sets the doCustomerMods.
     * @param b The doCustomerMods to set
     */
    public static void setCustomerMods(boolean b) {
        doCustomerMods = b;
        props.setProperty("doCustomerMods", doCustomerMods?"true":"false");
    }

    /**
     * Returns the doVendorMods.
     */
    public static boolean doVendorMods() {
        return doVendorMods;
    }

    /**
     * Sets the doVendorMods.
     * @param b The doVendorMods to set
     */
    public static void setVendorMods(boolean b) {
        doVendorMods = b;
        props.setProperty("doVendorMods", doVendorMods?"true":"false");
    }

    /**
     * Returns the doOutboundVendorDocs.
     */
    public static boolean doOutboundVendorDocs() {
        return doOutboundVendorDocs;
    }

    /**
     * Sets the doOutboundVendorDocs.
     * @param b The doOutboundVendorDocs to set
     */
    public static void setOutboundVendorDocs(boolean b) {
        doOutboundVendorDocs = b;
        props.setProperty("doOutboundVendorDocs", doOutboundVendorDocs?"true":"false");
    }

    /**
     * Returns the doOutboundCustomerDocs.
     */
    public static boolean doOutboundCustomerDocs() {
        return doOutboundCustomerDocs;
    }

    /**
     * Sets the doOutboundCustomerDocs.
     * @param b The doOutboundCustomerDocs to set
     */
    public static void setOutboundCustomerDocs(boolean b) {
        doOutboundCustomerDocs = b;
        props.setProperty("doOutboundCustomerDocs", doOutboundCustomerDocs?"true":"false");
    }

    /**
     * Returns the doItemMods.
     */
    public static boolean doItemMods() {
        return doItemMods;
    }

    /**
     * Sets the doItemMods.
     * @param b The doItemMods to set
     */
    public static void setItemMods(boolean b) {
        doItemMods = b;
        props.setProperty("doItemMods", doItemMods?"true":"false");
    }

    /**
     * Returns the doSalesOrders.
     */
    public static boolean doSalesOrders() {
        return doSalesOrders;
    }

    /**
     * Sets the doSalesOrders.
     * @param b The doSalesOrders to set
     */
    public static void setSalesOrders(boolean b) {
        doSalesOrders = b;
        props.setProperty("doSalesOrders", doSalesOrders?"true":"false");
    }

    /**
     * Get the CDateMacro.
     */
    public static String getCDateMacro() {
        return cDateMacro;
    }

    /**
     * Sets the CDateMacro.
     * @param m The CDateMacro to set
     */
    public static void setCDateMacro(String m) {
        cDateMacro = m;
        props.setProperty("CDateMacro",cDateMacro);
    }

    /**
     * Get the VDateMacro
     */
    public static String getVDateMacro() {
        return vDateMacro;
    }

    /**
     * Sets the VDateMacro.
     * @param m The VDateMacro to set
     */
    public static void setVDateMacro(String m) {
        vDateMacro = m;
        props.setProperty("VDateMacro",vDateMacro);
    }

    /** Returns the encrypt.
     */
    public static boolean getEncrypt() {
        return (encrypt);
    }
    
    /**
     * Sets the encrypt.
     * @param b The encrypt to set
     */
    public static void setEncrypt(boolean b) {
        encrypt = b;
        // The key encrypted_data is the one readPrefsFile reads back into encrypt.
        props.setProperty("encrypted_data", encrypt?"true":"false");
    }
    
    /**
     * Returns the epass
     */
    public static String getEpass() {
        return getEpass(false);
    }
    
    /**
     * Returns the epass, read from the encrypted file if it exists,
     * otherwise asked from the user.
     */
    public static String getEpass(boolean reread) {
        
        // Once epass is non-null it is cached, so later calls ignore both the file and the reread
        // flag.
        if (epass == null){
            File encfile = new File(eFile);
            // With the file present, the stored value is decrypted using the password field as the
            // key argument; a failure is only logged and leaves epass null.
            if (encfile.exists()) {
                try {
                    epass = CipherFile.readEncryptedFile(eFile, password);
                } catch (ClientException e) {
                    Logger.log("ClientException in TxnProps.getEpass()", e);
                }
                // With reread set, the dialog is shown pre-filled with the decrypted value,
                // possibly null, and its answer replaces epass.
                if (reread) {
                    epass = EncryptDialog.getPassword(epass,true);
                }
            } else 
                epass = EncryptDialog.getPassword();
        }
        return (epass);
    }
    
    /**
     * Sets the epass
     * @param b The epass to set
     */
    public static void setEpass(String b,boolean remember) {
        // The in-memory value is updated before the write, so it stays set even if writing the
        // encrypted file fails.
        epass = b;
        try {
            // The file is encrypted with the current password field, so a later change to the
            // password changes the key that getEpass passes when it reads this file.
            CipherFile.writeEncryptedFile(eFile, epass, password, remember);
        } catch (ClientException e) {
            Logger.log("ClientException in TxnProps.getEpass()", e);
        }
    }
    
    /**
     * Gets the expenseacct.
     */
    public static String getExpenseacct() {
        return (expenseacct);
    }
    
    /**
     * Sets the expenseacct.
     * @param s The expenseacct to set
     */
    public static void setExpenseacct(String s) {
        expenseacct = s;
        props.setProperty("expenseacct", expenseacct);
    }
    
    /**
     * Gets the value of Flash
     */
    public static boolean getFlash() {
        return (flash);
    }
    
    /**
     * Sets the Flash
     * @param b The flash to set
     */
    public static void setFlash(boolean b) {
        flash = b;
        props.setProperty("flash", flash?"true":"false");
    }
    
    /**
     * Gets the greenImageFile.
     */ 
    public static String getGreenImageFile() {
        return greenImageFile;
    }
    
    /**
     * Sets the greenImageFile.
     * @param s The greenImageFile to set
     */
    public static void setGreenImageFile(String s) {
        greenImageFile = s;
    }
    
    /**
     * Gets the helpImageFile.
     */ 
    public static String getHelpImageFile() {
        return helpImageFile;
    }
    
    /**
     * Sets the helpImageFile.
     * @param i The helpImageFile to set
     */
    public static void setHelpImageFile(String i) {
        helpImageFile = i;
    }
    
    /**
     * Gets the iconFile.
     */ 
    public static String getIconFile() {
        return iconFile;
    }
    
    /**
     * Sets the iconFile.
     * @param i The iconFile to set
     */
    public static void setIconFile(String i) {
        iconFile = i;
    }
    
    /**
     * Gets the Idw_x.
     */ 
    public static int getIdw_x() {
        return idw_x;
    }
    
    /**
     * Sets the Idw_x.
     * @param i The Idw_x to set
     */
    public static void setIdw_x(int i) {
        idw_x = i;
        // The window settings are saved under upper-case keys IDW_X, IDW_Y, IDW_H and IDW_W, which
        // readPrefsFile parses back.
        props.setProperty("IDW_X",Integer.toString(idw_x));
    }

    /**
     * Gets the Idw_y.
     */ 
    public static int getIdw_y() {
        return idw_y;
    }
    
    /**
     * Sets the Idw_y.
     * @param i The Idw_y to set
     */
    public static void setIdw_y(int i) {
        idw_y = i;
        props.setProperty("IDW_Y",Integer.toString(idw_y));
    }
    
    /**
     * Gets the Idw_h.
     */ 
    public static int getIdw_h() {
        return idw_h;
    }
    
    /**
     * Sets the Idw_h.
     * @param i The Idw_h to set
     */
    public static void setIdw_h(int i) {
        idw_h = i;
        props.setProperty("IDW_H",Integer.toString(idw_h));
    }
    
    /**
     * Gets the Idw_w.
     */ 
    public static int getIdw_w() {
        return idw_w;
    }
    
    /**
     * Sets the Idw_w.
     * @param i The Idw_w to set
     */
    public static void setIdw_w(int i) {
        idw_w = i;
        props.setProperty("IDW_W",Integer.toString(idw_w));
    }
    
    /**
     * Gets the inboundTableFields
     */
    public static String getInboundTableFields() {
        return inboundTableFields;
    }
    
    /**
     * Sets the inboundTableFields
     * @param s The inboundTableFields to set
     */
    public static void setInboundTableFields(String s) {
        inboundTableFields = s;
        props.setProperty("InboundTableFields",inboundTableFields);
    }
    
    /**
     * Gets the incomeacct.
     */ 
    public static String getIncomeacct() {
        return incomeacct;
    }

    /**
     * Sets the incomeacct.
     * @param s The incomeacct to set
     */
    public static void setIncomeacct(String s) {
        incomeacct = s;
        props.setProperty("incomeacct", incomeacct);
    }
    
    /**
     * Gets the InfoHelp.
     */ 
    public static boolean getInfoHelp() {
        return infoHelp;
    }
    
    /**
     * Sets the InfoHelp.
     * @param b The InfoHelp to set
     */
    public static void setInfoHelp(boolean b) {
        infoHelp = b;
        props.setProperty("InfoHelp", infoHelp?"true":"false");
    }
    
    /**
     * Gets the interval.
     */
    public static int getInterval() {
        return interval;
    }
    
    /**
     * Sets the interval.
     * @param i The interval to set
     */
    public static void setInterval(int i) {
        interval = i;
        // The value is saved as decimal text; readPrefsFile parses it with Integer.parseInt.
        props.setProperty("interval",Integer.toString(interval));
    }
    
    /**
     * Gets the socket.
     */
    public static int getSocket() {
        return socket;
    }
    
    /**
     * Sets the socket.
     * @param i The socket to set
     */
    public static void setSocket(int i) {
        socket = i;
        props.setProperty("socket",Integer.toString(socket));
    }

    /**
     * Gets the itemhandling
     */
    public static String getItemhandling() {
        return itemhandling;
    }
    
    /**
     * Sets the itemhandling
     * @param s The itemhandling to set
     */
    public static void setItemhandling(String s) {
        itemhandling = s;
        props.setProperty("itemhandling", itemhandling);
    }
    
    /**
     * Gets the launch.
     */
    public static boolean getLaunch() {
        return launch;
    }
    
    /**
     * Sets the launch.
     * @param i The launch to set
     */
    public static void setLaunch(boolean i) {
        launch = i;
        props.setProperty("launchOnStart",launch?"true":"false");
    }
    
    /**
     * Gets the local
     */ 
    public static boolean getLocal() {
        return local;
    }

    /**
     * Sets the local
     * @param b The local to set
     */
    public static void setLocal(boolean b) {
        local = b;
        props.setProperty("local", local?"true":"false");
    }
    
    /**
     * Gets the menu_type.
     */
    public static int getMenuType() {
        return menu_type;
    }
    
    /**
     * Sets the menu_type.
     * @param i The menu_type to set
     */
    public static void setMenuType(int i) {
        menu_type = i;
        // Any value other than INBOUND is saved as InboundOutbound. For example, setMenuType(5)
        // keeps 5 in the field, but after the next read the field becomes 1.
        if (menu_type == INBOUND) {
            props.setProperty("menu_type","Inbound");
        } else {
            props.setProperty("menu_type","InboundOutbound");
        }
    }
    
    /**
     * Gets the non_incomeacct.
     */ 
    public static String getNonIncomeacct() {
        return non_incomeacct;
    }
    
    /**
     * Sets the non_incomeacct.
     * @param s The non_incomeacct to set
     */
    public static void setNonIncomeacct(String s) {
        non_incomeacct = s;
        props.setProperty("non_incomeacct", non_incomeacct);
    }
    
    /**
     * Gets the password for the current user name.
     */ 
    public static String getPassword() {
        return password;
    }
    
    /**
     * Sets the password for the current user name.
     * @param s The password to set
     */
    public static void setPassword(String s) {
        password = s;
        // The password is also the key argument passed to CipherFile for password.enc, in both
        // getEpass and setEpass.
        props.setProperty("password", password);
    }
    
    /**
     * Gets the qbFile.
     */ 
    public static String getQbFile() {
        return qbFile;
    }
    
    /**
     * Sets the qbFile.
     * @param s The qbFile to set
     */
    public static void setQbFile(String s) {
        qbFile = s;
        // The string is saved and returned exactly as given; only the next readPrefsFile reduces
        // it to the name without its last four characters.
        props.setProperty("qbFile", qbFile);
    }
    
    /**
     * Gets the redImageFile.
     */ 
    public static String getRedImageFile() {
        return redImageFile;
    }
    
    /**
     * Sets the redImageFile.
     * @param r The redImageFile to set
     */
    public static void setRedImageFile(String r) {
        redImageFile = r;
    }
    
    /**
     * Gets the redTabImageFile.
     */ 
    public static String getRedTabImageFile() {
        return redTabImageFile;
    }
    
    /**
     * Sets the redTabImageFile.
     * @param s The redTabImageFile to set
     */
    public static void setRedTabImageFile(String s) {
        redTabImageFile = s;
    }
    
    /**
     * Gets the saveImageFile.
     */ 
    public static String getSaveImageFile() {
        return saveImageFile;
    }
    
    /**
     * Sets the saveImageFile.
     * @param s The saveImageFile to set
     */
    public static void setSaveImageFile(String s) {
        saveImageFile = s;
    }
    
    /**
     * Gets the server name or url.
     */
    public static String getServer() {
        return server;
    }
    
    /**
     * Sets the server.
     * @param s The server to set
     */
    public static void setServer(String s) {
        server = s;
        props.setProperty("server",server);
    }
    
    /**
     * Gets the username.
     */
    public static String getUsername() {
        return username;
    }
    
    /**
     * Sets the username.
     * @param s The username to set
     */
    public static void setUsername(String s) {
        username = s;
        // Stored under the key user, which readPrefsFile and loadNewProps both use.
        props.setProperty("user",username);
    }
    
    /**
     * Gets the soversion.
     */
    public static boolean getSoversion() {
        return soversion;
    }
    
    /**
     * Sets the soversion.
     * @param b The soversion to set
     */
    public static void setSoversion(boolean b) {
        soversion = b;
        props.setProperty("soversion", soversion?"true":"false");
    }
    
    /**
     * Gets the startup.
     */
    public static boolean getStartup() {
        return startup;
    }
    
    /**
     * Sets the startup.
     * @param b The startup to set
     */
    public static void setStartup(boolean b) {
        startup = b;
        props.setProperty("startup", startup?"true":"false");
    }
    
    /**
     * Gets the customer_terms.
     */ 
    public static String getCustomerTerms() {
        return customer_terms;
    }
    
    /**
     * Sets the customer_terms.
     * @param s The customer_terms to set
     */
    public static void setCustomerTerms(String s) {
        customer_terms = s;
        props.setProperty("customer_terms",customer_terms);
    }
    
    /**
     * Gets the vendor_terms.
     */ 
    public static String getVendorTerms() {
        return vendor_terms;
    }
    
    /**
     * Sets the vendor_terms.
     * @param s The vendor_terms to set
     */
    public static void setVendorTerms(String s) {
        vendor_terms = s;
        props.setProperty("vendor_terms",vendor_terms);
    }
    
    /**
     * Gets the version.
     */ 
    public static String getVersion() {
        return version;
    }
    
    /**
     * Sets the version.
     * @param v The version to set
     */
    public static void setVersion(String v) {
        version = v;
        // v must not be null: unlike readPrefsFile, this applies no 1.0 default, and Properties
        // rejects a null value.
        props.setProperty("version",version);
    }
    
    /**
     * Gets the winroot.
     */ 
    public static String getWinroot() {
        return winroot;
    }
    
    /**
     * Sets the winroot.
     * @param s The winroot to set
     */
    public static void setWinroot(String s) {
        winroot = s;
        props.setProperty("winroot",winroot);
    }
    
    /**
     * Gets the csvdir.
     */ 
    public static String getCsvdir() {
        return csvdir;
    }
    
    /**
     * Sets the csvdir.
     * @param s The csvdir to set
     */
    public static void setCsvdir(String s) {
        csvdir = s;
        props.setProperty("csvdir",csvdir);
    }
    
    /**
     * Gets the processModel.
     */ 
    public static String getProcessModel() {
        return processModel;
    }
    
    /**
     * Sets the processModel.
     * @param s The processModel to set
     */
    public static void setProcessModel(String s) {
        processModel = s;
        props.setProperty("processModel",processModel);
    }
    
    /**
     * Gets the xmarkImageFile.
     */ 
    public static String getXmarkImageFile() {
        return xmarkImageFile;
    }
    
    /**
     * Sets the xmarkImageFile.
     * @param s The xmarkImageFile to set
     */
    public static void setXmarkImageFile(String s) {
        xmarkImageFile = s;
    }

    /**
     * Gets the list of outbound customers
     */
    public static ArrayList getTxnCustomers() {
        // Returns the live list, so changes a caller makes to it are written by the next
        // writeOutboundDatFile.
        return txncustomers;
    }
    
    /**
     * Sets the list of outbound customers
     * @param c The customer list
     */
    public static void setTxnCustomers(ArrayList c) {
        // Replaces the list in memory only; it reaches outbound.dat on writePrefsFile, and a
        // readPrefsFile that finds outbound.dat replaces it first.
        txncustomers = c;
    }

    /**
     * Gets the list of outbound vendors
     */
    public static ArrayList getTxnVendors() {
        return txnvendors;
    }
    
    /**
     * Sets the list of outbound vendors
     * @param c The vendor list
     */
    public static void setTxnVendors(ArrayList c) {
        txnvendors = c;
    }

    /**
     * Gets the list of receipt accounts
     */
    public static ArrayList getRcvAccts() {
        // Returns the live list, or null before any account exists; writePrefsFile serializes
        // whatever it holds at that moment.
        return rcvaccts;
    }
    
    /**
     * Adds or updates a receipt account.
     * Each is a String[] containing 3 values; an existing
     * account with the same value at index 0 gets its
     * values at 1 and 2 replaced.
     * @param  a The account to set
     */
    public static void setRcvAcct(String[] a) {
        // The list is created on demand, so the first call works even when no rcvaccts key was
        // ever read.
        if (rcvaccts == null) {
            rcvaccts = new ArrayList();
        }
        Iterator iter = rcvaccts.iterator();
        while (iter.hasNext()) {
            String acct[] = (String[]) iter.next();
            // Only the first entry with an equal name is updated, and its own array is changed, so
            // the caller's array is kept only when the name is new.
            if (acct[0].equals(a[0])) {
                //update values and return
                acct[1] = a[1];
                acct[2] = a[2];
                return;
            }
        }
        //new account
        rcvaccts.add(a);
    }
    
    
    /**
     * Rereads the preferences and renders them as XML.
     */
    public static String toXml() {
        
        // Rereading first means the XML reflects the saved files: unsaved setter changes are
        // replaced by the values on disk.
        readPrefsFile();

        // Each field becomes one child element of TxnProps; string values go through
        // XmlLite.convertText, while booleans and numbers are appended directly.
        StringBuffer buf = new StringBuffer("<TxnProps>");
        buf.append("\t<appPath>" + XmlLite.convertText(appPath) + "</appPath>\n");
        buf.append("\t<assetAcct>" + XmlLite.convertText(assetacct) + "</assetAcct>\n");
        buf.append("\t<beep>" + beep + "</beep>\n");
        buf.append("\t<certfile>" + XmlLite.convertText(certfile) + "</certfile>\n");
        buf.append("\t<checkImageFile>" + XmlLite.convertText(checkImageFile) + "</checkImageFile>\n");
        buf.append("\t<cogsacct>" + XmlLite.convertText(cogsacct) + "</cogsacct>");
        buf.append("\t<doCustomerMods>" + doCustomerMods + "</doCustomerMods>");
        buf.append("\t<doVendorMods>" + doVendorMods + "</doVendorMods>");
        buf.append("\t<doOutboundVendorDocs>" + doOutboundVendorDocs + "</doOutboundVendorDocs>");
        buf.append("\t<doOutboundCustomerDocs>" + doOutboundCustomerDocs + "</doOutboundCustomerDocs>");
        buf.append("\t<doItemMods>" + doItemMods + "</doItemMods>");
        buf.append("\t<doSalesOrders>" + doSalesOrders + "</doSalesOrders>");
        buf.append("\t<vDateMacro>" + XmlLite.convertText(vDateMacro) + "</vDateMacro>");
        buf.append("\t<cDateMacro>" + XmlLite.convertText(cDateMacro) + "</cDateMacro>");
        buf.append("\t<encrypt>" + encrypt + "</encrypt>");
        // epass is not touched by readPrefsFile, so this shows whatever value getEpass or setEpass
        // last cached, possibly null.
        buf.append("\t<epass>" + XmlLite.convertText(epass) + "</epass>");
        buf.append("\t<expenseacct>" + XmlLite.convertText(expenseacct) + "</expenseacct>");
        buf.append("\t<flash>" + flash + "</flash>");
        buf.append("\t<greenImageFile>" + XmlLite.convertText(greenImageFile) + "</greenImageFile>");
        buf.append("\t<helpImageFile>" + XmlLite.convertText(helpImageFile) + "</helpImageFile>");
        buf.append("\t<iconFile>" + XmlLite.convertText(iconFile) + "</iconFile>");
        buf.append("\t<idw_x>" + idw_x + "</idw_x>");
        buf.append("\t<idw_y>" + idw_y + "</idw_y>");
        buf.append("\t<idw_h>" + idw_h + "</idw_h>");
        buf.append("\t<idw_w>" + idw_w + "</idw_w>");
        buf.append("\t<inboundTableFields>" + XmlLite.convertText(inboundTableFields) + "</inboundTableFields>");
        buf.append("\t<incomeacct>" + XmlLite.convertText(incomeacct) + "</incomeacct>");
        buf.append("\t<infoHelp>" + infoHelp + "</infoHelp>");
        buf.append("\t<interval>" + interval + "</interval>");
        buf.append("\t<socket>" + socket + "</socket>");
        buf.append("\t<itemhandling>" + XmlLite.convertText(itemhandling) + "</itemhandling>");
        buf.append("\t<launch>" + launch + "</launch>");
        buf.append("\t<local>" + local + "</local>");
        // menu_type is written as its number, 0 or 1, not as the Inbound or InboundOutbound text
        // used in the preferences file.
        buf.append("\t<menu_type>" + menu_type + "</menu_type>");
        buf.append("\t<non_incomeacct>" + XmlLite.convertText(non_incomeacct) + "</non_incomeacct>");
        buf.append("\t<password>" + XmlLite.convertText(password) + "</password>");
        buf.append("\t<qbFile>" + XmlLite.convertText(qbFile) + "</qbFile>");
        buf.append("\t<redImageFile>" + XmlLite.convertText(redImageFile) + "</redImageFile>");
        buf.append("\t<redTabImageFile>" + XmlLite.convertText(redTabImageFile) + "</redTabImageFile>");
        buf.append("\t<saveImageFile>" + XmlLite.convertText(saveImageFile) + "</saveImageFile>");
        buf.append("\t<server>" + XmlLite.convertText(server) + "</server>");
        buf.append("\t<username>" + XmlLite.convertText(username) + "</username>");
        buf.append("\t<soversion>" + soversion + "</soversion>");
        buf.append("\t<startup>" + startup + "</startup>");
        buf.append("\t<customer_terms>" + XmlLite.convertText(customer_terms) + "</customer_terms>");
        buf.append("\t<vendor_terms>" + XmlLite.convertText(vendor_terms) + "</vendor_terms>");
        buf.append("\t<version>" + XmlLite.convertText(version) + "</version>");
        buf.append("\t<winroot>" + XmlLite.convertText(winroot) + "</winroot>");
        buf.append("\t<csvdir>" + XmlLite.convertText(csvdir) + "</csvdir>");
        buf.append("\t<processModel>" + XmlLite.convertText(processModel) + "</processModel>");
        buf.append("\t<xmarkImageFile>" + XmlLite.convertText(xmarkImageFile) + "</xmarkImageFile>");
        
        // Each outbound customer, then each vendor, becomes its own repeated Customer or Vendor
        // element, in list order.
        if (txncustomers != null) {
            Iterator i = txncustomers.iterator();
            while (i.hasNext()) {
                String n = (String) i.next();
                buf.append("\t<Customer>" + XmlLite.convertText(n) + "</Customer>");
            }
        }
        if (txnvendors != null) {
            Iterator i = txnvendors.iterator();
            while (i.hasNext()) {
                String n = (String) i.next();
                buf.append("\t<Vendor>" + XmlLite.convertText(n) + "</Vendor>");
            }
        }

        buf.append("</TxnProps>");
        return buf.toString();
    }

    /**
     * Linear search by name at index 0 that returns the first matching array itself, so a caller
     * can update it in place; it returns null when the list is null or has no such name.
     */
    private static String[] getRcvAcct(String name) {
        if (rcvaccts != null){
            Iterator iter = rcvaccts.iterator();
            while (iter.hasNext()) {
                String a[] = (String[]) iter.next();
                if (a[0].equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }
    
}
