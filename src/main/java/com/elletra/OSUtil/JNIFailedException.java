package com.elletra.OSUtil;

/**
 * This exception is thrown when a java.lang.Exception occurs in JNI
 * (like IOException, RunTimeException, etc)
 */
public class JNIFailedException extends Exception
{

   /**
    * constructor
    */
   public JNIFailedException()
   {
      // Leaves the message null; use the message constructor when the detail is known.
      super();
   }

   /**
    * constructor with message string
    */
   public JNIFailedException(String message)
   {
      super(message);
   }
}
