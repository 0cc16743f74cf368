package com.zerog.lax;

import java.io.IOException;
import java.io.Reader;

/**
 * This class can take a String that contains java main string arguments
 * (space delimited), and return them as an array of individual Strings
 * given an interpreted main string.
 * Ex:
 * main string = one two three four,
 *
 * LAXQuotedStreamTokenizer.getNextToken() => one
 * LAXQuotedStreamTokenizer.getNextToken() => two
 * LAXQuotedStreamTokenizer.getNextToken() => three
 * LAXQuotedStreamTokenizer.getNextToken() => four
 *
 * NOTE: The string needs to be passed in via a StringReader.
 */

public class LAXQuotedStreamTokenizer {
      /**
       * Read one char at a time. After end of input is reached, every later call returns null.
       */
      private Reader input;
      /**
       * Defaults: a double quote encloses text and a single space separates tokens.
       */
      private char quote = '\"';
      private char delimiterChar = ' ';
      private boolean delimiting = true;
      /**
       * The codes are negative; NOTHING is set only with a null return from an already finished
       * tokenizer.
       */
      private int tokenType = NOTHING;

      public static final int NOTHING = -1;
      public static final int WORDS = -10;
      public static final int FULL_QUOTED = -11;
      public static final int HALF_QUOTED = -12;

      private boolean finished = false;
      /**
       * Kept across calls: an opening quote returns any text before it, and the next call
       * continues inside the quotes.
       */
      private boolean insideQuotes = false;

      public LAXQuotedStreamTokenizer (Reader in) {
            input = in;
      } // LAXQuotedStreamTokenizer()

      public int getType() {
            return tokenType;
      } // getType()

      public void setQuoteChar(char c) {
            quote = c;
      } // setQuoteChar()

      public char getQuoteChar() {
            return quote;
      } // getQuoteChar()

      public void setDelimiter(char c) {
            delimiterChar = c;
      } // setDelimiter()

      public char getDelimiter() {
            return delimiterChar;
      } // getDelimiter()

      public boolean isDelimiting() {
            return delimiting;
      } // isDelimiting()

      /**
       * With delimiting off, the delimiter is plain text, so unquoted input comes back as one
       * token.
       */
      public void setDelimiting(boolean b) {
            delimiting = b;
      } // setDelimiting()

      /**
       * Example: a"b c"d yields "a" (WORDS), "b c" (FULL_QUOTED), "d" (WORDS). Repeated spaces
       * never give empty tokens, but "" gives an empty FULL_QUOTED token.
       */
      public String getNextToken() {
            StringBuffer sb = new StringBuffer();
            int n = 0;
            boolean prevBackslash = false;

            // Let's check to see if we've already read to the end of the line...
            if (finished) {
                  tokenType = NOTHING;
                  return null;
            }

            try {
                  while ((n = input.read()) != -1) {
                        // Have we hit a backslash?
                        if (n == '\\') {
                              // Has the previous character been a backslash?
                              if (prevBackslash) {
                                    // If so, add a literal.
                                    sb.append("\\");
                                    prevBackslash = false;
                              }
                              // If not, flag that we've just found a backslash,
                              // which can be used to escape the next character.
                              else   {
                                    // A backslash only escapes a quote or another backslash.
                                    // Before any other char it is kept, e.g. \x stays \x.
                                    prevBackslash = true;
                              }
                        // We've hit a quote, or an escaped quote
                        } else if (n == quote) {
                              // If we just reached an escaped quote, add a literal.
                              if (prevBackslash) {
                                    sb.append(quote);
                                    prevBackslash = false;
                              }
                              // Otherwise, the quote either begins or ends
                              // a quoted text block.
                              else   {
                                    // If we were already in quotes, we've finished a
                                    // block of text.  Hurray!
                                    if (insideQuotes) {
                                          tokenType = FULL_QUOTED;
                                          insideQuotes = false;
                                          return sb.toString();
                                    // If we're not in quotes, then we've started
                                    // a block of quoted text.  If we encountered
                                    // stray text beforehand, then return that text
                                    // as a separate block.
                                    } else   {
                                          insideQuotes = true;
                                          if (sb.length() > 0) {
                                                tokenType = WORDS;
                                                return sb.toString();
                                          }
                                    }
                              }
                        }
                        // We've hit a delimiter char
                        else if (isDelimiting() && n == delimiterChar && !insideQuotes) {
                              // A backslash cannot escape the delimiter; it is kept and the space
                              // still splits the token.
                              if (prevBackslash) {
                                    sb.append("\\");
                                    prevBackslash = false;
                              }
                              if (sb.length() > 0) {
                                    tokenType = WORDS;
                                    return sb.toString();
                              }
                        }
                        // We've just hit the garden variety of text
                        // If it has been preceeded by a backslash, then we need to add
                        // that backslash to the string sb.
                        else   {
                              if (prevBackslash) {
                                    sb.append("\\");
                                    prevBackslash = false;
                              }
                              // Each read is one UTF-16 unit, appended as is.
                              sb.append(String.valueOf((char)n));
                        }
                  }  // end while
            } catch (IOException e)  {
                  // A read failure is treated as end of input, and the partial token is still
                  // returned.
                  e.printStackTrace();
            }

            // We've hit the end of the line.
            finished = true;

            // A backslash at the very end escapes nothing, so it is a literal.
            if (prevBackslash) {
                  sb.append("\\");
            }

            // Input ending inside quotes returns the text so far, spaces included, as HALF_QUOTED.
            // For example, a "b c gives "a", then "b c".
            if (insideQuotes) {
                  tokenType = HALF_QUOTED;
            } else {
                  tokenType = WORDS;
            }

            // A null here still leaves the type as WORDS or HALF_QUOTED, not NOTHING; callers
            // should stop on null.
            if (sb.length() > 0) {
                  return sb.toString();
            } else {
                  return null;
            }
      } // getNextToken()



      public void close()  {
            if (input != null) {
                  try  {
                        input.close();
                  } catch (IOException e) {
                        e.printStackTrace();
                  }
            }
      } // close()

} // class LAXQuotedStreamTokenizer
