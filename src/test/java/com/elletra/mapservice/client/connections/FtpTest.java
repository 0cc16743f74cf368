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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FtpTest {
    static final Path RUN = StandIns.TOP.resolve("target/ftp-test");

    @BeforeAll
    static void start() throws Exception {
        StandIns.run("stubs/ftp/ftpserver.sh", RUN);
    }

    @AfterAll
    static void stop() throws Exception {
        StandIns.stop(RUN);
    }

    @Test
    void downloadsEachPackWithItsFilesAndDeletesThemOnTheServer() throws Exception {
        Path tpacks = Path.of(System.getProperty("configroot"), "tpacks");
        assertEquals(3, new Ftp().getTpacks().size());

        for (String f : new String[] {"tpack_100101.tp", "tpack_100101.txt", "tpack_100101.pdf", "tpack_100103.txt"})
            assertTrue(Files.size(tpacks.resolve(f)) > 0, f);
        assertEquals(0, RUN.resolve("home").toFile().list().length);
    }

    @Test
    void wrongPasswordIsRefused() {
        String password = TxnProps.getPassword();
        TxnProps.setPassword("wrong");
        try {
            ClientException e = assertThrows(ClientException.class, () -> new Ftp().getTpacks());
            assertEquals("server login refused", e.getMessage());
        } finally {
            TxnProps.setPassword(password);
        }
    }
}
