/*
 * Tests the FTP client against a stub FTP server that is restarted into target/ftp-test before
 * each test and killed once after all tests. Each test checks what lands in the configured tpacks
 * folder and what stays in the server's home folder.
 */
package com.elletra.mapservice.client.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FtpTest {
    static final Path RUN = StandIns.TOP.resolve("target/ftp-test");

    @BeforeEach
    void start() throws Exception {
        StandIns.run("stubs/ftp/ftpserver.sh", RUN);
    }

    @AfterAll
    static void stop() throws Exception {
        StandIns.stop(RUN);
    }

    @Test
    void downloadsEachPackWithItsFilesAndDeletesThemOnTheServer() throws Exception {
        Path tpacks = Path.of(System.getProperty("configroot"), "tpacks");
        // The stub serves three packs. The files below must be non-empty and the home folder empty
        // afterwards, which shows that each file was also deleted on the server.
        assertEquals(3, new Ftp().getTpacks().size());

        for (String f : new String[] {"tpack_100101.tp", "tpack_100101.txt", "tpack_100101.pdf", "tpack_100103.txt"})
            assertTrue(Files.size(tpacks.resolve(f)) > 0, f);
        assertEquals(0, RUN.resolve("home").toFile().list().length);
    }

    @Test
    void fileTheServerFailsToSendIsLeftOnTheServer() throws Exception {
        // links whose targets are gone: listed, but RETR fails while DELE removes them
        Path home = RUN.resolve("home"), tpacks = Path.of(System.getProperty("configroot"), "tpacks");
        // Only this .tp is readable, so together with the three served packs the count is four.
        // Its data and pdf files, and the 200202 pack, are the dangling links.
        Files.writeString(home.resolve("tpack_200201.tp"), "number=200201\ndatafile=tpack_200201.txt\npdffile=tpack_200201.pdf\n");
        String[] gone = {"tpack_200202.tp", "tpack_200201.txt", "tpack_200201.pdf"};
        for (String f : gone)
            Files.createSymbolicLink(home.resolve(f), RUN.resolve("gone"));
        try {
            assertEquals(4, new Ftp().getTpacks().size());
            for (String f : gone)
                assertTrue(Files.isSymbolicLink(home.resolve(f)), f);
        } finally {
            // Deletes whatever the client wrote locally for the seeded packs, so they do not stay
            // in the shared tpacks folder.
            for (String f : new String[] {"tpack_200201.tp", "tpack_200201.txt", "tpack_200201.pdf", "tpack_200202.tp"})
                Files.deleteIfExists(tpacks.resolve(f));
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        String password = TxnProps.getPassword();
        TxnProps.setPassword("wrong");
        try {
            ClientException e = assertThrows(ClientException.class, () -> new Ftp().getTpacks());
            assertEquals("server login refused", e.getMessage());
        } finally {
            // TxnProps holds the password for the whole JVM, so it is restored in finally and
            // later tests log in with the real one.
            TxnProps.setPassword(password);
        }
    }
}
