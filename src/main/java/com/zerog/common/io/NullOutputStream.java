/*
 * An output stream that discards every byte written to it.
 */
package com.zerog.common.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public void write(int b) {
    }
}
