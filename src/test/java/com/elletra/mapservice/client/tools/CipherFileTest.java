/*
 * Checks that CipherFile.writeEncryptedFile writes cipher text when TxnProps encryption is on and
 * plain XML when it is off, and that XmlLite.pEncrypted reads both back. Encryption is switched
 * off after each test because TxnProps settings are static and would carry into the next test.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherFileTest {
    private static final String XML = "<Doc><PONumber>PO-1</PONumber></Doc>";

    @AfterEach
    void encryptionOff() {
        TxnProps.setEncrypt(false);
    }

    @Test
    void encryptedDataFileIsNotTextAndParsesBack(@TempDir Path dir) throws Exception {
        TxnProps.setEpass("data secret", true);
        TxnProps.setEncrypt(true);
        String file = dir.resolve("pack.txt").toString();
        CipherFile.writeEncryptedFile(file, XML);

        // ISO-8859-1 maps every byte to one char, so any cipher bytes become a searchable string
        // without decoding errors.
        assertFalse(new String(Files.readAllBytes(Path.of(file)), "ISO-8859-1").contains("PONumber"));
        assertEquals("PO-1", XmlLite.pEncrypted(file).getElementsByTagName("PONumber").item(0).getTextContent());
        // Reading with a different password must raise ClientException rather than return
        // unreadable text.
        assertThrows(ClientException.class, () -> CipherFile.readEncryptedFile(file, "wrong"));
    }

    @Test
    void withEncryptionOffTheFileIsPlainXml(@TempDir Path dir) throws Exception {
        String file = dir.resolve("pack.txt").toString();
        CipherFile.writeEncryptedFile(file, XML);

        // With encryption off, the file must hold exactly the XML passed in, byte for byte.
        assertEquals(XML, Files.readString(Path.of(file)));
        assertEquals("PO-1", XmlLite.pEncrypted(file).getElementsByTagName("PONumber").item(0).getTextContent());
    }
}
