/*
 * Drives the logon window on first use, with the stored user and password emptied, and then drives
 * a second logon. A task queued on the SWT display fills the window's fields and records when the
 * shell closes. The stored prefs are restored and written afterwards.
 */
package com.elletra.mapservice.client.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.ui.Splash;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.Test;

class LogonThreadTest {
    @Test
    void firstUseStoresTheLogonThenOnlyTheRightPasswordCloses() throws Exception {
        String user = TxnProps.getUsername(), password = TxnProps.getPassword();
        TxnProps.setUsername("");
        TxnProps.setPassword("");
        TxnProps.setEncrypt(true);	// the password is stored hashed
        Splash.dosplash();	// the Display runs on its own thread, as at desktop start
        try {
            assertEquals(0, logon("bob", "pw1"));
            // With encryption on, the stored password is the hash of the entered one.
            assertEquals(CipherFile.hashit("pw1"), TxnProps.getPassword());
            // On the second start, the wrong pair pw2 leaves the window open and pw1 closes it, so
            // the result is pair index 1.
            assertEquals(1, logon("bob", "pw2", "bob", "pw1"));
        } finally {
            TxnProps.setEncrypt(false);
            TxnProps.setUsername(user);
            TxnProps.setPassword(password);
            TxnProps.writePrefsFile();
        }
    }

    /** a start of the logon screen: enters user, password pairs; answers after which pair it closed */
    static int logon(String... entries) throws Exception {
        Method read = LogonThread.class.getDeclaredMethod("readPrefsFile");
        read.setAccessible(true);
        // Calls the private static readPrefsFile by reflection before each start of the logon
        // window.
        read.invoke(null);
        while (Thread.getAllStackTraces().keySet().stream().allMatch(t -> Display.findDisplay(t) == null)) Thread.sleep(50);
        Display display = Display.getDefault();
        // A one-element array lets the display-thread lambda write the result. -1 means the window
        // never closed.
        int[] closed = {-1};
        display.syncExec(() -> {
            // The queued task can only run while LogonThread.run, which is holding the display
            // thread here, dispatches events for its window.
            display.asyncExec(() -> {
                for (Shell shell : display.getShells())
                    if (shell.getChildren().length > 1 && shell.getChildren()[1] instanceof Group g && g.getText().equals("Security Information")) {
                        Control[] c = g.getChildren();	// label, user, label, password, ..., Enter
                        for (int i = 0; closed[0] < 0 && i < entries.length; i += 2) {
                            ((Text) c[1]).setText(entries[i]);
                            ((Text) c[3]).setText(entries[i + 1]);
                            c[c.length - 1].notifyListeners(SWT.Selection, new Event());
                            // i / 2 turns an entry index into a pair index: entries 2 and 3 are
                            // pair 1.
                            if (shell.isDisposed()) closed[0] = i / 2;
                        }
                        // If no pair closed the window, the test disposes it so that run can
                        // return.
                        if (closed[0] < 0) shell.dispose();
                    }
            });
            new LogonThread().run();
        });
        return closed[0];
    }
}
