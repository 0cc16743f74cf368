package com.zerog.common.java.lang;

public class StringUtil {
    /**
     * Replaces each backslash-u escape of four hex digits with its character; anything else is kept as it is.
     */
    public static String convertFromEscapedUnicode(String s) {
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Needs all six characters in range, so a short tail such as a backslash, u and two
            // digits at the end is kept as written.
            if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
                int value = 0;
                int j = i + 2;
                while (j < i + 6 && Character.digit(s.charAt(j), 16) != -1) {
                    value = value * 16 + Character.digit(s.charAt(j), 16);
                    j++;
                }
                // Decodes only when all four characters are hex. A non-hex character leaves the
                // backslash, and the text after it, untouched.
                if (j == i + 6) {
                    out.append((char) value);
                    i = j;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
