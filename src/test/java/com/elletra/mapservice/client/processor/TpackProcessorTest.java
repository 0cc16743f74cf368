/*
 * Starts the stub map service and runs the desktop's process loop on its own thread. It then waits
 * for the first downloaded pack and for the tray to show items before checking the socket log.
 * Finally it picks Connect, expecting the stub rundll32 to log the link, and Exit, expecting the
 * loop thread and the socket service to end.
 */
package com.elletra.mapservice.client.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.ui.SystemTray;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** The desktop as its launcher starts it (in app/, with the socket service), on the stand-ins. */
class TpackProcessorTest {
    static final Path CONFIG = Path.of(System.getProperty("configroot"));


    static void menu(TpackProcessor desktop, String item) {
        // syncExec runs doMenuEvent on the SWT display thread and waits for it to finish.
        Display.getDefault().syncExec(() -> desktop.doMenuEvent(item));
    }

    @Test
    void startPollConnectAndExit() throws Exception {
        Path run = StandIns.startMapService(StandIns.TOP.resolve("target/mapservice-desktop"));
        TpackProcessor desktop = new TpackProcessor();
        Thread main = new Thread(desktop::process);
        try {
            main.start();
            StandIns.waitFor(() -> Files.exists(CONFIG.resolve("tpacks/tpack_100103.txt")));
            StandIns.waitFor(() -> new SystemTray().getCurrentImage() == SystemTray.ITEMS);
            assertTrue(Files.readString(CONFIG.resolve("qbsocket.log")).contains("service socket waiting"));

            menu(desktop, SystemTray.CONNECT);
            StandIns.waitFor(() -> StandIns.log().contains("FileProtocolHandler http://www.mapservice.example/account/getconnected.html"));

            menu(desktop, SystemTray.EXIT);
            // join waits at most 20 seconds, so the next assertion fails instead of hanging if
            // Exit does not end the loop.
            main.join(20000);
            assertTrue(!main.isAlive());
            StandIns.waitFor(() -> StandIns.read(CONFIG.resolve("qbsocket.log")).contains("end socket service"));
            // After Exit, the recon folder must be empty.
            assertEquals(0, CONFIG.resolve("recon").toFile().list().length);
        } finally {
            StandIns.stop(run);
        }
    }
}
