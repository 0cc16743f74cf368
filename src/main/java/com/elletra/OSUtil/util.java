/*
 * Static helpers for checking the OS, running a command, reading a file, splitting strings and
 * finding an enclosing Frame. execCommand and readFile both pass their reader to readerToString,
 * which drains and closes it.
 */
package com.elletra.OSUtil;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class util
{
   public static boolean isOSWindows()
   {
      return System.getProperty("os.name").startsWith("Windows");
   }

   /**
    * Returns the process's standard output as text; a null or empty array yields "" without
    * starting a process.
    */
   public static String execCommand(String cmdArray[] ) throws IOException
   {
      if(cmdArray == null || cmdArray.length == 0 )
         return "";

      Process p = Runtime.getRuntime().exec(cmdArray);
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      return readerToString(in);
   }

   public static String readFile(String fileName) throws IOException, FileNotFoundException
   {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      return readerToString(in);
   }

   public static String readerToString(BufferedReader in) throws IOException
   {
      StringBuffer returnVal = new StringBuffer(100000);
      String line = null;
      if(in!=null)
      {
         // Every line gets a trailing newline, so lines "a" and "b" give "a\nb\n"; a null reader
         // gives "".
         while((line=in.readLine())!=null)
         {
            returnVal.append(line);
            returnVal.append("\n");
         }

         in.close();
      }

      return returnVal.toString();
   }

   public static Vector splitString(String inStr,char _cSeperator)
   {
      Vector jVector     = new Vector();
      int    iStartPos   = 0;
      int    iLastPos    = 0;
      int    _iMaxLength = Integer.MAX_VALUE;

      if(inStr == null)
         return jVector;

      // Keeps empty fields between separators but drops a trailing one: "a,,b" gives a, "", b,
      // while "a," gives only a.
      while(_iMaxLength-- > 0)
      {
         iLastPos = inStr.indexOf(_cSeperator, iStartPos);

         if(iLastPos == -1)
         {
            if(iStartPos<inStr.length())
               iLastPos = inStr.length();
            else
               break;
         }

         jVector.addElement( inStr.substring(iStartPos,iLastPos) );
         iStartPos=iLastPos+1;
      }

      return jVector;
   }

   public static Frame getFrame(Component comp)
   {
      Component c = comp;
      if(c instanceof Frame)
         return (Frame)c;
      // Climbs the parent chain until a Frame is found, returning null if none is.
      while((c =c.getParent())!=null)
      if(c instanceof Frame)
         return (Frame)c;
      return null;
   }

}
