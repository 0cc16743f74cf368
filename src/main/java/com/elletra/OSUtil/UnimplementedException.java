package com.elletra.OSUtil;

/**
 * this exception is thrown if a feature of WinMon is not implemented on a
 * particular platform
 */

public class UnimplementedException extends Exception
{
   /**
    * default constructor
    */
   public UnimplementedException()
   {
      // The message stays null; the exception is checked, so every caller must handle or declare
      // it.
      super();
   }

   /**
    * constructor with message definition
    */
   public UnimplementedException(String message)
   {
      super( message);
   }
}
