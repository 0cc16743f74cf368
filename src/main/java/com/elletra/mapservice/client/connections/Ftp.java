package com.elletra.mapservice.client.connections;

import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * This class encapsulates the FTP connection and downloads
 * the transaction packs into a list of TransPac objects.
 */
public class Ftp
{
  // Connection settings read from the preferences
  private String server;
  private String username;
  private String password;
  /**
   * Built once at class load. An unset "configroot" yields a path starting with "null". The
   * trailing separator lets file names be appended directly, e.g. "/opt/app" gives
   * "/opt/app/tpacks/".
   */
  private static final String TPACK_DIR = new StringBuffer().append(System.getProperty("configroot"))
    .append(File.separator).append("tpacks").append(File.separator).toString();
  
  public Ftp() { }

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
      // A null result means missing settings; a reachable server with nothing to fetch gives an
      // empty list instead.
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
    return getFtpDocuments();
  }

  /** 
   * Reads the connection settings from the stored preferences.
   */
  private void readPrefsFile()
  {
    // Re-read on every getTpacks call, so changed settings apply without a new Ftp.
    this.username = TxnProps.getUsername();
    this.password = TxnProps.getPassword();
    this.server = TxnProps.getServer();
  }

  /**
   * Download all of the FTP files
   * @return the list of downloaded TransPac objects
   */
  public ArrayList getFtpDocuments() throws ClientException
  {
    ArrayList downloads = new ArrayList();
    // establish connection
    FTPClient f = new FTPClient();
    // connect
    if (!connect(f))
    {
      // Thrown before the try, so a failed connect skips the logout and disconnect below.
      throw new ClientException("server connection refused");
    }
    // log in
    try
    {
      if (!login(f))
      {
        throw new ClientException("server login refused");
      }
      // set BINARY mode
      binMode(f);
      // call main logic of method
      String[] names = names(f);
      // Only .tp names start a download; data and pdf files are fetched only when a .tp names
      // them.
      for (int i = 0; i < names.length; i++)
      {
        // ascertain file is *.tp file only
        if (!names[i].endsWith(".tp"))
          continue;
        // down tp file
        String pack = new String(TPACK_DIR+names[i]);
        try
        {
          // The server copy is deleted only after retrieveFile reports a complete transfer.
          FileOutputStream os = new FileOutputStream(pack);
          boolean done = f.retrieveFile(names[i], os);
          os.close();
          if (!done)
            throw new IOException(f.getReplyString().trim());
          // remove file
          f.deleteFile(names[i]);
        } catch (IOException e)
        {
          Logger.log("failed downing " + names[i], e);
          // When the .tp fails, its data and pdf files are not fetched and no TransPac is added.
          continue;
        }
        // instantiate TransPac and get fileNames
        TransPac tp = TransPac.fromFile(pack);
        // down data file
        String datafile = tp.getDatafile();
        // The data file is written through CipherFile. A failure is only logged, and the TransPac
        // is still added below.
        if (datafile != null)
        {
          pack = new String(TPACK_DIR+datafile);
          OutputStream os = null;
          try
          {
            os = CipherFile.createCipherOutputFile(pack, null, true);
            if (!f.retrieveFile(datafile, os))
              throw new IOException(f.getReplyString().trim());
            // remove file
            f.deleteFile(datafile);
          } catch (IOException e)
          {
              Logger.log("failed downing " + datafile, e);
          }
          finally
          {
              try
              {
                  if (os != null)
                      os.close();
              }
              catch (IOException ioe)
              {
                  Logger.log("IOException in Ftp.getFtpDocuments()", ioe);
              }
          }
        }
        // down pdf file
        String pdffile = tp.getPdffile();
        if (pdffile != null)
        {
          pack = new String(TPACK_DIR+pdffile);
          try
          {
            FileOutputStream fos = new FileOutputStream(pack);
            boolean done = f.retrieveFile(pdffile, fos);
            fos.close();
            if (!done)
              throw new IOException(f.getReplyString().trim());
            // remove file
            f.deleteFile(pdffile);
          } catch (IOException e)
          {
              Logger.log("failed downing " + pdffile, e);
          }
        }
        // add item to list
        downloads.add(tp);
      }
      // log out
      logout(f);
    } finally
    {
      // disconnect
      disconnect(f);
    }
    // Order follows the server listing. Packs whose data or pdf download failed are included.
    return downloads;

  }

  /*
   * Connects to the FTP site.
   * @return true if the connection is successful
   * @param c the FTP client
   */
  private boolean connect (FTPClient c)
  {
    try {
      c.connect(server);
      int reply = c.getReplyCode();
      // success replies are in the 2xx range
      if (reply < 200 || reply > 299)
        return false;
    } catch (IOException e)
    {
        Logger.log("IOException in Ftp.connect()", e);
        return false;
    }
    return true;
  }

  /*
   * Logs into the FTP site given a connection and the username password.
   * @return true if login is successful
   * @param c the open FTP connection.
   */
  private boolean login(FTPClient c) {
    boolean loggedin = false;
    try
    {
        // A refused login and an IOException both give false.
        if (c.login(username, password))
        loggedin = true;
    }
    catch (IOException e)
    {
        Logger.log("IOException in Ftp.login()", e);
        return false;
    }
    return loggedin;
  }
  
  /*
   * Logs out of the FTP server given a connection. 
   * @param c the open FTP connection.
   * @return true if logout is successful
   */
  private boolean logout(FTPClient c)
  {    
    try
    {
        return c.logout();
    }
    catch (IOException e)
    {
        Logger.log("IOException in Ftp.logout()", e);
    }
    return false;
    
  }

  /* 
   * Disconnects from the FTP site given a connection.
   * @param c the FTP connection.
   * @return false if disconnecting failed
   */
  private boolean disconnect(FTPClient c) {
    // Returns true when there was no connection to close.
    if (c.isConnected()) {
        try {
          c.disconnect();
        } catch (IOException e) {
           Logger.log("IOException in Ftp.disconnect()");
           return false;
        }
     }
    return true;
  }

  /**
   * Delete a file from the FTP server 
   * @param c the open FTP connection.
   * @param s name of file to remove
   * @return true if delete is successful
   */
  private boolean delete(FTPClient c, String s)
  {
    // delete file
    try
    {
        if (c.deleteFile(s)) return true;
    }
    catch (IOException e)
    {
        Logger.log("IOException in Ftp.delete()", e);
    }
    return false;
  }

  /**
   * Sets BINARY mode on the current connection
   */
  private boolean binMode(FTPClient f) {
    try
    {
        // Binary type keeps .tp and pdf bytes free of ASCII line-end conversion.
        boolean modeset = f.setFileType(FTP.BINARY_FILE_TYPE);
        return modeset;
    }
    catch (IOException e)
    {
        Logger.log("IOException in Ftp.binMode()", e);
    }
    return false;
  }

  /**
   * List names in the current directory.
   * @param c the open FTP connection.
   * @return array of file name strings
   */
  private String[] names(FTPClient c) {
    try
    {
        // listNames gives null when listing fails; an empty array makes the caller's loop run zero
        // times.
        String[] names = c.listNames();
        c.getReplyCode();
        if (names != null)
        return names;
    }
    catch (IOException e)
    {
        Logger.log("IOException in Ftp.names()", e);
    }
    return new String[0];
  }

  /**
   * test
   */
  public static void main(String[] args)
  {
    Ftp c = new Ftp();
    try
    {
      c.getTpacks();
      
    }
    // general exception catch
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
