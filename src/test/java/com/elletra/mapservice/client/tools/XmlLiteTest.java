/*
 * Covers XmlLite's output paths: its main pretty-printing a file into output.xml in the working
 * directory, and transformToString keeping non-ASCII text when the default charset is Latin-1. It
 * also covers toWriter reporting a failed write, and XmlPrinter writing CDATA content as escaped
 * text. The tests that depend on the working directory or the default charset run in a child JVM.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlLiteTest {
    /** writes the copy that transformToString makes of args[1] into args[0] */
    public static void main(String[] args) throws Exception {
        // An identity stylesheet: copy-of on the root copies the whole input, so any change in the
        // output comes from transformToString itself.
        org.w3c.dom.Document xsl = XmlLite.pString("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>");
        Files.writeString(Path.of(args[0]), XmlLite.transformToString(xsl, XmlLite.pString(args[1]), null));
    }

    @Test
    void mainPrettyPrintsTheFileIntoOutputXml(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.xml");
        Files.writeString(in, "<a><b>1</b><c/></a>");
        // The child runs in dir, so output.xml is written there and not in the build's folder.
        Process p = StandIns.java(XmlLite.class.getName(), in.toString())
                .directory(dir.toFile()).start();
        assertEquals(0, p.waitFor());

        String out = Files.readString(dir.resolve("output.xml"));
        // (?s) lets .* cross lines; each tag must be followed by a line break, with optional
        // whitespace around it, which shows the output was indented.
        assertTrue(out.matches("(?s).*<a>\\s*\n\\s*<b>1</b>\\s*\n\\s*<c/>\\s*\n\\s*</a>.*"), out);
    }

    @Test
    void transformToStringKeepsNonAsciiTextOnALatin1Platform(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.xml");
        // The character reference keeps the argument pure ASCII, so the child's Latin-1 default
        // charset cannot change it on the command line; the u-umlaut exists only after parsing.
        Process p = StandIns.java("-Dfile.encoding=ISO-8859-1", XmlLiteTest.class.getName(), out.toString(), "<City>Z&#252;rich</City>").start();
        assertEquals(0, p.waitFor(), new String(p.getErrorStream().readAllBytes()));
        assertTrue(Files.readString(out).contains("<City>Z\u00fcrich</City>"), Files.readString(out));
    }

    @Test
    void toWriterReportsAFailedWrite() throws Exception {
        // Both write and flush throw, so the failure surfaces whether toWriter writes straight
        // through or buffers and flushes.
        Writer broken = new Writer() {
            public void write(char[] c, int off, int len) throws IOException { throw new IOException("disk full"); }
            public void flush() throws IOException { throw new IOException("disk full"); }
            public void close() {}
        };
        assertThrows(Exception.class, () -> XmlLite.toWriter(XmlLite.pString("<a>1</a>"), broken, true, false));
    }

    @Test
    void printerKeepsCdataContent() throws Exception {
        String printed = XmlPrinter.toString(XmlLite.pString("<Desc><![CDATA[Bolts < 5mm & nuts]]></Desc>"));
        // The CDATA section comes out as ordinary text, with < and & written as entities.
        assertTrue(printed.contains("<Desc>Bolts &lt; 5mm &amp; nuts</Desc>"), printed);
    }
}
