/*
 * An input stream that is always empty: every read returns end of stream.
 */
package com.zerog.common.io;

import java.io.InputStream;

public class NullInputStream extends InputStream {
    public int read() {
        return -1;
    }
}
