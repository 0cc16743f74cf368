/*
 * Turns encryption on, saves its password with the preferences, and downloads packs over Https
 * from a server started for this test. It then checks that a pack's data file on disk does not
 * show its item text, while the recon processor and the socket service's put still read it. The
 * finally block undoes each step: it stops the socket service, turns encryption off, rewrites the
 * preferences, clears the password, deletes every downloaded pack's data, PDF and .tp files, and
 * stops the server, so later tests start from plain files.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.connections.Https;
import com.elletra.mapservice.client.qb.Launch;
import com.elletra.mapservice.client.qb.QBSocketClient;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.common.TransPac;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** encrypted_data on: packs are cipher text on disk; recon (desktop) and put (socket service, its own process) read them */
class EncryptedDataTest {
    static final String TPACKS = System.getProperty("configroot") + "/tpacks/";

    @Test
    void downloadedPackIsUnreadableOnDiskYetReconAndPutReadIt() throws Exception {
        Path run = StandIns.startMapService(StandIns.TOP.resolve("target/mapservice-encrypt"));
        ArrayList<TransPac> packs = new ArrayList<>();
        TxnProps.setEpass("pack secret", true);	// "remember this": password.enc, read by the service
        TxnProps.setEncrypt(true);
        // The preferences are written before the service is configured, so the service, which
        // reads them itself, already sees encryption on.
        TxnProps.writePrefsFile();
        try {
            QBSocketClient.configService();
            QBSocketClient.configClient();
            packs.addAll(new Https().getTpacks());
            assertFalse(new String(Files.readAllBytes(Path.of(TPACKS + "tpack_100103.txt")), "ISO-8859-1").contains("SPR-12"));
            ReconProcessor.clearReconDocs();
            TransPac tp = TransPac.fromFile(TPACKS + "tpack_100103.tp");
            // Recon can only count a fix kit after parsing the data file, so a count of one shows
            // the encrypted file was decrypted.
            assertEquals(1, ReconProcessor.getReconPac(tp, TPACKS, true).getFixKits().size());	// SPR-12: not in QuickBooks
            assertTrue(Launch.putDocument("tpack_100101.tp").startsWith("1:"));
        } finally {
            QBSocketClient.terminateService();
            TxnProps.setEncrypt(false);
            TxnProps.writePrefsFile();
            TxnProps.setEpass(null, false);
            // Each pack's .tp descriptor is named like its data file, with .tp in place of .txt; a
            // null PDF name is skipped.
            for (TransPac tp : packs)
                for (String f : new String[] {tp.getDatafile(), tp.getPdffile(), tp.getDatafile().replace(".txt", ".tp")})
                    if (f != null) Files.deleteIfExists(Path.of(TPACKS + f));
            ReconProcessor.clearReconDocs();
            StandIns.stop(run);
        }
    }
}
