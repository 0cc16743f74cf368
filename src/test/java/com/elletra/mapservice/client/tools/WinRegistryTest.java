/*
 * Checks how WinRegistry adds a program to the Windows Run key. The expected log text is a regedit
 * command on a start.reg file in the config folder, followed by that file's content, and the file
 * must be gone afterwards. This is checked in this JVM, in a child JVM whose config path contains
 * a space, and with the config folder moved away, when nothing may be logged at all.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinRegistryTest {
    static final Path CONFIG = Path.of(System.getProperty("configroot"), "config");

    static String startupEntry(Path reg, String path) {
        // Builds the expected log text: the command line, then REGEDIT4, a blank line, the Run key
        // and the quoted value.
        return "regedit /s " + reg + "\nREGEDIT4\n\n"
                + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run]\n\"Traxian\"=\"" + path + "\"";
    }

    @Test
    void startupEntryIsImportedWithRegedit() {
        // nanoTime gives each run a new name, so the log match cannot hit an entry from an earlier
        // run.
        String name = "ElletraDesktop" + System.nanoTime() + ".exe";
        WinRegistry.main(new String[] {"C:\\Elletra\\" + name, "true"});
        Path reg = CONFIG.resolve("start.reg");
        assertTrue(StandIns.log().contains(startupEntry(reg, "C:\\\\Elletra\\\\" + name)));    // a .reg string doubles each \
        assertFalse(Files.exists(reg));
    }

    @Test
    void startupEntryIsImportedFromAFolderWithASpace(@TempDir Path dir) throws Exception {
        Path config = Files.createDirectories(dir.resolve("Elletra user/config"));
        Files.copy(CONFIG.resolve("preferences.dat"), config.resolve("preferences.dat"));
        String name = "ElletraDesktop" + System.nanoTime() + ".exe";
        Process p = StandIns.java("-Dconfigroot=" + config.getParent(), "-DlogFile=" + dir.resolve("winreg.log"),
                WinRegistry.class.getName(), name, "true").inheritIO().start();
        assertEquals(0, p.waitFor());
        // The child is given a bare name with no backslashes, so the value appears in the .reg
        // text unchanged.
        assertTrue(StandIns.log().contains(startupEntry(config.resolve("start.reg"), name)));
    }

    @Test
    void nothingIsImportedWithoutTheConfigFolder() throws Exception {
        WinRegistry registry = new WinRegistry();
        Path away = CONFIG.resolveSibling("config.away");
        // The whole log is taken before and after the calls, so any write made while the folder is
        // missing shows as a difference.
        String log = StandIns.log();
        Files.move(CONFIG, away);
        try {
            registry.SetStartupRegistry(true, "C:\\Elletra\\ElletraDesktop.exe");
            registry.setTxnRegistry("server", "127.0.0.1");
        } finally {
            // Moved back in finally so later tests find the config folder even if a call throws.
            Files.move(away, CONFIG);
        }
        assertEquals(log, StandIns.log());
    }
}
