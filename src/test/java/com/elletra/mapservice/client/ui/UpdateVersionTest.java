/*
 * Starts a MapService server from target/mapservice-update through StandIns and builds
 * UpdateVersion from current version 1.0 and the Https version and download answers. It runs the
 * update on the display thread opened by the splash. A queued runnable reads the offered version
 * from the window's table and fires Selection on each Link and on the Install button. The test
 * then checks the version shown, the installer's path, that the installer was removed, and the
 * logged rundll32 call that opens the product page.
 */
package com.elletra.mapservice.client.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.connections.Https;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.Test;

class UpdateVersionTest {
    @Test
    void showsNewVersionOpensProductPageAndInstallRunsTheDownloadedInstaller() throws Exception {
        Path run = StandIns.startMapService(StandIns.TOP.resolve("target/mapservice-update"));
        try {
            UpdateVersion v = new UpdateVersion("1.0", new Https().checkVersion(), new Https().getDownload());
            String[] shown = new String[1];
            Splash.dosplash();	// the Display runs on its own thread, as at desktop start
            while (ProgressIndicator.findDisplay() == null) Thread.sleep(50);
            Display display = Display.getDefault();
            display.syncExec(() -> {
                display.asyncExec(() -> {
                    for (Control c : v.getShell().getChildren())
                        if (c instanceof Table t) shown[0] = t.getItem(1).getText(1);
                        else if (c instanceof Link || c instanceof Button b && b.getText().equals("Install"))
                            c.notifyListeners(SWT.Selection, new Event());
                });
                v.run();
            });
            assertEquals("1.1", shown[0]);
            assertTrue(v.installer.endsWith("tpacks" + File.separator + "ElletraSetup-1-1.exe"), v.installer);
            assertFalse(new File(v.installer).exists());	// run, then removed
            assertTrue(StandIns.log().contains("rundll32 url.dll,FileProtocolHandler http://www.orvex.example/tmail"));
        } finally {
            StandIns.stop(run);
        }
    }
}
