/*
 * Loads TxnProps in a fresh JVM against a temporary config that holds only a user and password in
 * preferences.dat and one customer in outbound.dat. It checks the values loaded and the XML
 * rendered from them. A child process is used so the static TxnProps of the test JVM are left
 * untouched.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class TxnPropsTest {
    public static void main(String[] args) throws Exception {
        Document props = XmlLite.pString(TxnProps.toXml());
        System.out.print(TxnProps.getInterval() + "|" + TxnProps.getQbFile() + "|" + TxnProps.getUsername() + "|"
                + XmlLite.getContent(XmlLite.getElement(props, "//password")) + "|" + XmlLite.getContent(XmlLite.getElement(props, "//Customer")));
    }

    @Test
    void preferencesWithoutGeometryIntervalOrCompanyFileLoadAndRenderAsXml(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/preferences.dat"), "user=demo\npassword=p<&>1\n");
        Files.writeString(dir.resolve("config/outbound.dat"), "customer:Smith & Sons\n");
        Process p = StandIns.java("-Dconfigroot=" + dir, TxnPropsTest.class.getName()).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), new String(p.getErrorStream().readAllBytes()));
        // Expected: interval 1, an empty company file, and the password and customer name with
        // their <, & and > intact after the round trip through toXml and parsing.
        assertTrue(out.endsWith("\n1||demo|p<&>1|Smith & Sons"), out);  // after its own log lines
    }
}
