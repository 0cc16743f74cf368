/*
 * Talks to the map service web server: it lists and downloads transaction-pack files into the
 * tpacks directory, posts documents and transaction text, and reads version and download details.
 * Credentials come from TxnProps at construction and again on each getTpacks call. The list and
 * file requests send them as a Basic Authorization header, while post and postTxn install a
 * JVM-wide Authenticator instead. The static dopass flag is shared between that Authenticator,
 * which sets it when asked for credentials, and getList, which clears it and turns a failed
 * listing into an AuthenticationException. Loading the class also replaces the JVM's default HTTPS
 * host name verifier.
 */
package com.elletra.mapservice.client.connections;

import com.elletra.OSUtil.JNIFailedException;
import com.elletra.OSUtil.UnimplementedException;
import com.elletra.OSUtil.WinMon;
import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.util.Base64;

/**
 * This class encapsulates the HTTP(S) connection to the server and
 * downloads the listed documents into a list of TransPac objects
 */
public class Https
{
    // Connection settings read from the preferences
    private String server;
    
    private String username;
    
    private String password;
    
    /**
     * The download directory is the configroot system property, then tpacks, each followed by the
     * platform separator; with configroot set to /opt/app on Unix this gives /opt/app/tpacks/, and
     * an unset property gives a path that starts with null.
     */
    private static final String TPACK_DIR = 
        new StringBuffer().append(System.getProperty("configroot"))
            .append(File.separator).append("tpacks").append(File.separator)
            .toString();
    
    /**
     * One XML parser is shared by every instance and used by getList to read the server's file
     * list.
     */
    private static XmlLite parser;
    
    /**
     * MyAuthenticator sets this to true whenever the JDK asks it for credentials, and getList
     * reads it and resets it to decide whether a failure means the credentials were rejected.
     * Because it is static and public, it is shared across all instances and threads.
     */
    public static boolean dopass;
    
    /*
     * List of files looks like this
     * <FileList>
     *  <File>tpack_455437807569.tp
     *  </File>
     * </FileList>     
     */
    static
    {
        // This runs once when the class loads, before any request, so the verifier is in place
        // before the first HTTPS connection.
        parser = new XmlLite();
        hostsetup();
        dopass = false;
    }
    
    /**
     * Replaces the default host name verifier for every HttpsURLConnection opened later in this
     * JVM, not only for the connections this class opens.
     */
    private static void hostsetup()
    {
        HostnameVerifier hv = new HostnameVerifier()
        {
            // asked only when the JDK finds that the host name is not the certificate's
            public boolean verify(String urlHostName, SSLSession session)
            {
                // Returning false rejects the connection whenever such a mismatch is reported, so
                // the request then fails.
                return false;
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }

    /**
     * Supplies the stored credentials when a connection asks for
     * authentication and flags that this happened
     */
    static class MyAuthenticator extends Authenticator
    {
        private String username;
        private String password;
        private final Https outer;

        MyAuthenticator(Https outer, String user, String pass)
        {
            this.outer = outer;
            this.username = user;
            this.password = pass;
        }
        /**
         * The JDK's HTTP code calls this when a server challenges a request made while this object
         * is the default Authenticator. The flag is raised before the credentials are returned, so
         * getList can later tell that they were tried.
         */
        protected PasswordAuthentication getPasswordAuthentication()
        {
            Https.dopass = true;
            return new PasswordAuthentication (username, password.toCharArray());
        }
    }
    
    /**
     * Loads the credentials at once, so post, postTxn and the other methods can run without first
     * calling getTpacks.
     */
    public Https()
    { 
        readPrefsFile();
    }
    
    /**
     * For every *.tp file, download the *.tp file itself and any files listed in the *.tp. 
     * 
     * @return ArrayList an ArrayList when this method is done running. and 
     * an instance of a TransPac file is fully downloaded including indirect files
     * @throws ClientException could not connect
     */
    public ArrayList getTpacks() throws ClientException
    {
        // get preferences
        readPrefsFile();
        // check the basics
        if (server == null)
        {
            // A missing setting gives null rather than an exception, so callers must tell a null
            // result apart from an empty list.
            return null;
        }
        if (username == null)
        {
            return null;
        }
        if (password == null)
        {
            return null;
        }
        return getDocuments();
    }

    /** 
     * Reads the connection settings from the stored preferences.
     */
    private void readPrefsFile()
    {
        // The values are copied into fields, so a change to the stored preferences only takes
        // effect on the next construction or the next getTpacks call.
        this.username = TxnProps.getUsername();
        this.password = TxnProps.getPassword();
        this.server = TxnProps.getServer();
    }
        
    /**
     * Download all of the listed files
     * @return an array of downloads
     */
    private ArrayList getDocuments() throws ClientException
    {
        // Only .tp entries add to this list; .pdf and .txt files are saved to disk as side files,
        // and any other name is skipped.
        ArrayList downloads = new ArrayList();
        try
        {
            // getList returns null when the native connectivity check throws or the URL is
            // malformed. The length access then throws, and the general catch below turns that
            // into a ClientException.
            String[] list = getList();
            for (int i=0; i<list.length; i++)
            {
                String fname = list[i];
                if (fname.endsWith(".pdf"))
                {
                    // The file is saved byte for byte with no encryption, and the path it returns
                    // is not used here.
                    writeFtpFile(fname);
                }
                else if (fname.endsWith(".tp"))
                {
                    // The pack is fetched as text, written to tpacks and then parsed from that
                    // file, so the file stays on disk after the TransPac is built.
                    String data = getFile(fname);
                    String pathToFile = writeTextFile(fname, data);
                    TransPac tp = TransPac.fromFile(pathToFile);
                    downloads.add(tp);
                }
                else if (fname.endsWith(".txt"))
                {
                    String data = getFile(fname);
                    // Text data files are stored only in encrypted form, through CipherFile.
                    writeEncryptedFile(fname, data);
                }
            }
        }
        catch (ClientException e)
        {
            // ClientException and its AuthenticationException subtype pass through unchanged, so
            // callers can still tell bad credentials apart from other failures.
            Logger.log("ClientException in Https.getDocuments() being thrown");
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, including a runtime error while parsing a pack, is replaced by
            // one generic ClientException that does not carry the cause.
            Logger.log("Https.getDocuments(), could not retrieve documents from server");
            throw new ClientException("Unable to download documents from MapService server");
        }
        return downloads;
    }
    
    /**
     * Return the list of files available
     */
    private String[] getList() throws ClientException
    {
        String[] names = null;
        HttpURLConnection con = null;
        try
        {
            // The result is only logged, and the request is still attempted when no connection is
            // reported. If the native check throws UnimplementedException or JNIFailedException,
            // no request is made and null is returned.
            boolean inet = WinMon.CheckInternetConnection();
            if (!inet)
            {
                Logger.log("could not find internet connection, user:"+username);
            }
            URL url = new URL("https://www.mapservice.example/tmail/parser?method=list");
            // The Basic credential is built by encoding user:password with the platform charset;
            // for user u and password p, the text u:p encodes to dTpw and the header becomes Basic
            // dTpw.
            String encoding = Base64.getEncoder().encodeToString(new String(
                    new StringBuffer().append(username).append(":").append(password).toString()).getBytes());
            con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("Authorization", new StringBuffer().append("Basic ").append(encoding).toString());
            try
            {
                // getInputStream sends the request, and an HTTP error status surfaces here as an
                // IOException that is handled below.
                Document listDoc = parser.pReader(new InputStreamReader(con.getInputStream()));
                // Each File element, wherever it sits in the document, gives one name, in document
                // order.
                NodeList flist = parser.getNodeList(listDoc, "//File");
                names = new String[flist.getLength()];
                for (int i=0 ; i < names.length; i++)
                {
                    names[i] = XmlLite.getContent(flist.item(i));
                }
            }
            catch (LiteException e)
            {
                // A parse failure is only logged, so names is returned as it stands, either null
                // or partly filled.
                Logger.log("Https.getList(),could not parse return xml", e);              
            }
        }
        catch (UnimplementedException e)
        {
        }
        catch (JNIFailedException e)
        {
        }
        catch (UnknownHostException me)
        {
            Logger.log("UnknownHostException: "+me+" in Https.getList()",me);
            throw new ClientException("internet connection is not available");
        }            
        catch (ProtocolException e)
        {
            Logger.log("java.netProtocolException: "+e.getMessage()+" in Https.getList()",e);

            // A ProtocolException after the Authenticator was consulted is reported as rejected
            // credentials. The flag is cleared first so that the next call starts fresh.
            if (dopass)
            {
                dopass = false;
                throw new AuthenticationException("Invalid Username or Password");
            }
            else
            {
                throw new ClientException("java.netProtocolException in Https.getList()");       
            }
        }
        catch (MalformedURLException me)
        {
            Logger.log("MalformedURLException: "+me+" in Https.getList()",me);
        }
        catch (IOException ioe)
        {
            String msg = ioe.getMessage();
            Logger.log("response from server:"+msg);
            Logger.log("Exception:"+msg+" in Https.getList(), username="+username, ioe);
            // HttpURLConnection reports an error status in a message such as "Server returned HTTP
            // response code: 401 for URL", so this substring identifies an authentication
            // rejection.
            if (msg != null && msg.indexOf("code: 401")!=-1)
            {
                throw new AuthenticationException("Invalid user name or password");
            }
            else if (con!=null)
            {
                BufferedReader is = null;
                InputStream es = null;
                try
                {
                    // Reads the error body to its end, discarding each line, and then closes both
                    // streams; any failure while doing so is ignored.
                    es = con.getErrorStream();
                    if (es != null)
                    {
                        // drain the error stream
                        is = new BufferedReader(new InputStreamReader(es));
                        String s  = is.readLine();
                        while (s != null)
                        {
                            s = is.readLine();
                        }
                    }
                    else
                    {
                        Logger.log("no error stream");
                    }
                }
                catch (IOException e)
                {
                }
                finally {
                    try
                    {
                        if (is != null) is.close();
                        if (es != null) es.close();
                    } catch (IOException e)
                    {
                    }
                }
            }
            // fall through
            if (dopass)
            {
                // This is the same credential check as in the ProtocolException case. It is
                // reached when the message had no 401 code but the Authenticator had been asked.
                dopass = false;
                throw new AuthenticationException("Invalid Username or Password");
            }
            else
            {
                throw new ClientException("IOException in Https.getList()");       
            }
        }        
        // names is null when a swallowed exception happened before the names were read; otherwise
        // it holds one entry per File element, possibly none.
        return names;
    }
    
    /**
     * Download a binary file and return its path
     */
    private String writeFtpFile(String name) throws ClientException
    {
        File out = null;
        try
        {
            out = new File(TPACK_DIR+name);
            FileOutputStream fos = new FileOutputStream(out);
            String encoding = Base64.getEncoder().encodeToString(new String(
              new StringBuffer().append(username).append(":").append(password).toString()).getBytes());
            // Uses the same file endpoint as getFile, but the response bytes are copied unchanged
            // instead of being read as lines.
            URL url = new URL(new StringBuffer().append("https://www.mapservice.example/tmail/parser?method=file&name=").append(name).toString());
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("Authorization", new StringBuffer().append("Basic ").append(encoding).toString());
            InputStream in = con.getInputStream();
            // Copies one byte per read call until read returns -1 at the end of the stream.
            for (int c = in.read(); c != -1; c = in.read())
            {
                fos.write(c);
            }
            in.close();
            fos.close();
        }
        catch (UnknownHostException me)
        {
            Logger.log("UnknownHostException: "+me+" in Https.writeFtpFile()",me);
            // A host lookup failure is raised as AuthenticationException with a connection
            // message, so callers that catch that type also receive it.
            throw new AuthenticationException("internet connection is not available");
        }
        catch(IOException e)
        {
            Logger.log("IOException in Https.writeFtpFile()", e);
            throw new ClientException("IOException in Https.writeFtpFile()", e);
        }
        // Returns the absolute form of the tpacks path, for example /opt/app/tpacks/map.pdf for
        // the name map.pdf with configroot set to /opt/app.
        return out.getAbsolutePath();
    }
    
    /**
     * Download installer file
     */
    public String downloadInstaller(String name) throws ClientException
    {
        File out = null;
        try
        {
            out = new File(TPACK_DIR+name);
            FileOutputStream fos = new FileOutputStream(out);
            // The file is fetched from the site directory itself, with no Authorization header,
            // unlike the parser endpoints; the name is appended unchanged to the path.
            URL url = new URL(new StringBuffer().append("https://www.mapservice.example/tmail/").append(name).toString());
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            InputStream in = con.getInputStream();
            for (int c = in.read(); c != -1; c = in.read())
            {
                fos.write(c);
            }
            in.close();
            fos.close();
        }
        catch (UnknownHostException me)
        {
            Logger.log("UnknownHostException: "+me+" in Https.downloadInstaller()",me);
            throw new AuthenticationException("internet connection is not available");
        }
        catch(IOException e)
        {
            Logger.log("IOException in Https.downloadInstaller()", e);
            throw new ClientException("IOException in Https.downloadInstaller()", e);
        }
        return out.getAbsolutePath();
    }
    
    /**
     * Get a document as a string
     */
    private String getFile(String name) throws ClientException
    {
        StringBuffer buf = new StringBuffer();
        try
        {
            String encoding = Base64.getEncoder().encodeToString(new String(
                new StringBuffer().append(username).append(":").append(password).toString()).getBytes());
            URL url = new URL(new StringBuffer().append("https://www.mapservice.example/tmail/parser?method=file&name=")
                    .append(name).toString());
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("Authorization", new StringBuffer().append("Basic ").append(encoding).toString());
                // read the response
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Lines are joined with a newline between them but none after the last, so a body
            // holding lines a and b becomes a, newline, b; readLine drops any carriage returns.
            String line = br.readLine();
            while (line != null)
            {
                buf.append(line);
                line = br.readLine();
                if (line != null)
                {
                    buf.append("\n");
                }
            }
            br.close();
        }
        catch (UnknownHostException me)
        {
            Logger.log("UnknownHostException: "+me+" in Https.getFile()",me);
            throw new AuthenticationException("internet connection is not available");
        }            
        catch (MalformedURLException me)
        {
            // A malformed URL is only logged, and whatever was read, here an empty string, is
            // returned.
            Logger.log("MalformedURLException: "+me+" in Https.getFile()",me);
        }
        catch (IOException ioe)
        {
            Logger.log("IOException: "+ioe.getMessage()+" in Https.getFile()",ioe);
            throw new ClientException("IOException in Https.getFile()", ioe);
        }
        return buf.toString();
    }

    /**
     * Write a regular text file
     */
    private String writeTextFile(String file, String data)
    {
        FileWriter fw = null;
        // The File object is built before the try, so its path is returned even when writing
        // fails, and the file may then be missing or partial.
        File out = new File(TPACK_DIR+file);
        try
        {
            fw = new FileWriter(out);
            fw.write(data);
        }
        catch(IOException e)
        {
            Logger.log("IOException in Https.writeEncryptedFile()");
        }
        finally
        {
            try
            {
                if (fw != null) fw.close();
            }
            catch (IOException e)
            {
                Logger.log("could not close file:"+out);
            }
        }

        if (out!=null)
            return out.getAbsolutePath();
        return null;
    }

    /**
     * Write the data to an encrypted file in the tpacks directory
     */
    private String writeEncryptedFile(String file, String data) throws ClientException
    {
        // Only the plain tpacks path is built here; CipherFile does the encryption and the
        // writing.
        String out = new String(TPACK_DIR+file);
        CipherFile.writeEncryptedFile(out, data);
        return out;
    }

    /**
     * Post a document as its XML text
     */
    public String postForward(Document doc) throws ClientException
    {
        // Serialises the DOM to text with XmlPrinter and sends it through post, returning the
        // server's reply unchanged.
        String docS = XmlPrinter.toString(doc);
        String response = post(docS);
        return response;
    }

    /**
     * Post generic doc
     */
    public String post(String content) throws ClientException
    {
        StringBuffer buf = new StringBuffer();
        try
        {
            // register the credentials for authentication
            Logger.log("connect user:"+username);
            // Sets the JVM-wide default Authenticator, replacing any previous one. The JDK
            // consults it only if the server challenges the request, and that call raises dopass
            // for getList.
            Authenticator.setDefault(new MyAuthenticator(this, username, password));
            URL url = new URL ("https://www.mapservice.example/tmail/supplier");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            // The body is sent as the raw content string and is not form-encoded here.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Opening the output stream after setDoOutput(true) turns the request into a POST.
            PrintWriter pw = new PrintWriter(con.getOutputStream());
            Logger.log("post content:"+content);
            pw.print(content);
            pw.flush();
            pw.close();
            // read the response
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Response lines are joined with no separator, so lines ok and done give okdone.
            String str = br.readLine();
            while (str != null)
            {
                buf.append(str);
                str = br.readLine();
            }
            br.close();
        }
        catch (MalformedURLException me)
        {
            Logger.log("MalformedURLException in Https.post()", me);
            throw new ClientException("Could not connect to MapService server", me);            
        }
        catch(IOException ioe)
        {
            Logger.log("IOException in Https.post()", ioe);
            throw new ClientException("Could not connect to MapService server", ioe);            
        }
        return buf.toString();
    }

    /**
     * Post txn doc
     */
    public String postTxn(String content)
    {
        // Sends the same kind of request as post, to the txncomm endpoint, but failures are only
        // logged. The caller gets whatever was read, often an empty string, and cannot tell it
        // apart from an empty reply.
        StringBuffer buf = new StringBuffer();
        try
        {
            // register the credentials for authentication
            Authenticator.setDefault(new MyAuthenticator(this, username, password));
            URL url = new URL("https://www.mapservice.example/tmail/txncomm");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter pw = new PrintWriter(con.getOutputStream());
            pw.print(content);
            pw.flush();
            pw.close();
            // read the response
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str = br.readLine();
            while (str != null)
            {
                buf.append(str);
                str = br.readLine();
            }
            br.close();
        }
        catch (MalformedURLException me)
        {
            Logger.log("MalformedURLException in Https.post()", me);
        }
        catch(IOException ioe)
        {
            Logger.log("IOException in Https.post()", ioe);
        }
        return buf.toString();
    }

    /**
     * Read the current version information from the server.
     */
    public String checkVersion() throws ClientException
    {
        StringBuffer buf = new StringBuffer();
        HttpURLConnection con = null;
        try
        {
            // The result is only logged, and the request still goes ahead. If the native check
            // throws UnimplementedException or JNIFailedException, the request is skipped and an
            // empty string is returned.
            boolean inet = WinMon.CheckInternetConnection();
            if (!inet)
            {
                Logger.log("no internet connection");
            }
            // Uses plain http with no credentials, and the response lines are joined without
            // separators.
            URL url = new URL("http://www.mapservice.example/tmail/getversion?v");
            con = (HttpURLConnection)url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str = br.readLine();
            while (str != null)
            {
                buf.append(str);
                str = br.readLine();
            }
            br.close();
        }
        catch (UnimplementedException e)
        {
        }
        catch (JNIFailedException e)
        {
        }
        catch (UnknownHostException me)
        {
            Logger.log("UnknownHostException: "+me+" in Https.checkVersion()",me);
            throw new AuthenticationException("internet connection is not available");
        }     
        catch (MalformedURLException me)
        {
            Logger.log("MalformedURLException: "+me+" in Https.checkVersion()",me);
        }
        catch(IOException ioe)
        {
            Logger.log("IOException in Https.checkVersion()", ioe);
            if (con!=null)
            {
                try
                {
                    // Logs each line of the server's error body before the ClientException is
                    // thrown, so the log shows the server's reply.
                    InputStream es = con.getErrorStream();
                    if (es != null)
                    {
                        BufferedReader is = new BufferedReader(new InputStreamReader(es));
                        String s = is.readLine();
                        while (s != null)
                        {
                            Logger.log(s);
                            s = is.readLine();
                        }
                    }
                    else
                    {
                        Logger.log("no error stream");
                    }
                }
                catch (IOException e)
                {
                    Logger.log("IOException in Https.checkVersion()", e);                
                }
            }
            // fall through
            throw new ClientException("IOException in Https.checkVersion()");                            
        }
        return buf.toString();
    }

    /**
     * Get the download info
     */
    public String getDownload() throws ClientException
    {
        StringBuffer buf = new StringBuffer();
        HttpURLConnection con = null;
        try
        {
            // Uses the same endpoint as checkVersion with a different query and no connectivity
            // check.
            URL url = new URL("http://www.mapservice.example/tmail/getversion?an");
            con = (HttpURLConnection)url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str = br.readLine();
            while (str != null)
            {
                buf.append(str);
                str = br.readLine();
            }
            br.close();
        }
        catch (MalformedURLException me)
        {
            // A malformed URL is only logged, and an empty string is returned.
            Logger.log("MalformedURLException: "+me+" in Https.getDownload()",me);
        }
        catch(IOException ioe)
        {
            Logger.log("IOException in Https.getDownload()", ioe);
            if (con!=null)
            {
                try
                {
                    InputStream es = con.getErrorStream();
                    if (es != null)
                    {
                        BufferedReader is = new BufferedReader(new InputStreamReader(es));
                        String s = is.readLine();
                        while (s != null)
                        {
                            Logger.log(s);
                            s = is.readLine();
                        }
                    }
                    else
                    {
                        Logger.log("no error stream");
                    }
                }
                catch (IOException e)
                {
                    Logger.log("IOException in Https.getDownload()", e);                
                }
            }
            // fall through
            throw new ClientException("IOException in Https.getDownload()");                            
        }
        return buf.toString();
    }

    /**
     * test
     */
    public static void main(String[] args)
    {
        System.out.println("main");
        // The constructor loads the credentials, although neither call below sends them.
        Https c = new Https();
        try
        {
            // checkVersion
            String version = c.checkVersion();
            // get url to download file
            String download = c.getDownload();
            System.out.println("version:"+version+"\ndownload:"+download);
        }
        // general exception catch
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
