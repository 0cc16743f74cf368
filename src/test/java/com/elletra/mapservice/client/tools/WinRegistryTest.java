package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WinRegistryTest {
    @Test
    void startupEntryIsImportedWithRegedit() {
        String path = "C:\\Elletra\\ElletraDesktop" + System.nanoTime() + ".exe";
        WinRegistry.main(new String[] {path, "true"});
        Path reg = Path.of(System.getProperty("configroot"), "config", "start.reg");
        assertTrue(StandIns.log().contains("regedit /s " + reg + "\nREGEDIT4\n\n"
                + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run]\n\"Traxian\"=\"" + path + "\""));
        assertFalse(Files.exists(reg));
    }
}
