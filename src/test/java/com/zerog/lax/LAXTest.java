/*
 * Tests the LAX launcher with a .lax file written by writeLax, which names the main class, an
 * argument template around $CMD_LINE_ARGUMENTS$, console redirects and an extra property. One test
 * runs LAX in this JVM with Recorder as the main class and checks the arguments and the property
 * it saw. The other tests start separate JVMs through StandIns.java. One runs LAX headless with a
 * missing class and expects exit 255 and the error text. The others run DialogDriver, which works
 * the fatal error dialog with a Robot and reports the outcome through its exit value.
 */
package com.zerog.lax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;

import com.elletra.mapservice.client.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.SwingStandardDialog;

class LAXTest {
    public static class Recorder {
        /**
         * These fields are static so the test can read what LAX passed after LAX.main returns;
         * each run overwrites them.
         */
        static String[] args;
        static String greeting;

        public static void main(String[] a) {
            args = a;
            greeting = System.getProperty("laxtest.greeting");
        }
    }

    // Drives the fatal error dialog under the display in a JVM of its own (AWT stays out of the test JVM).
    public static class DialogDriver {
        public static void main(String[] a) throws Exception {
            Robot robot = new Robot();
            // In enter mode the exit value comes from LAX, and the test expects it to be 255.
            if (a[0].equals("enter")) {
                // Presses Enter on the focused OK button of the dialog that LAX shows; LAX then exits.
                Thread enter = new Thread(() -> {
                    try {
                        waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                .getFocusOwner() instanceof JButton);
                        robot.keyPress(KeyEvent.VK_ENTER);
                        robot.keyRelease(KeyEvent.VK_ENTER);
                    } catch (InterruptedException e) {
                    }
                });
                // The thread is a daemon, so the JVM can exit while it is still waiting for focus.
                enter.setDaemon(true);
                enter.start();
                LAX.main(new String[] {a[1], "lax_no_temp_file"});
            }
            // A dialog that is not to close when deactivated loses the focus to another window.
            SwingStandardDialog dlg = new SwingStandardDialog("Fatal Application Error",
                    "Unable to Launch Java Application", "The class 'NoSuchMain' must be public.");
            dlg.closeWhenDeactivated = false;
            // The dialog is shown on another thread so this one can go on while setVisible waits,
            // as it does for a modal dialog.
            new Thread(() -> dlg.setVisible(true)).start();
            waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
                    == SwingStandardDialog.getDefaultButton(dlg));
            JFrame other = new JFrame("other");
            // The frame is excluded from application modality, so it can take the click and the
            // focus while the dialog is up.
            other.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            other.setBounds(0, 0, 200, 100);
            other.setVisible(true);
            waitFor(other::isShowing);
            // on a busy machine the first click may come before the frame is on the screen
            for (int i = 0; i < 5 && dlg.isActive(); i++) {
                robot.waitForIdle();
                robot.mouseMove(100, 50);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                Thread.sleep(1000);
            }
            // Exits with 2 if the dialog is still active after about ten more seconds.
            if (!waitFor(() -> !dlg.isActive())) {
                System.exit(2);
            }
            // One more second gives a close on deactivation time to happen; then 0 means the
            // dialog stayed visible and 1 means it was hidden.
            Thread.sleep(1000);
            System.exit(dlg.isVisible() ? 0 : 1);
        }

        /**
         * Polls every 100 ms up to 100 times, about ten seconds, and returns the condition's value
         * at the end, so false means it timed out.
         */
        private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
            for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
                Thread.sleep(100);
            }
            return condition.getAsBoolean();
        }
    }

    // The driver's exit value, or -2 when it is still running after 30 seconds.
    private static int runDialogDriver(String mode, String lax) throws Exception {
        Process p = StandIns.java(DialogDriver.class.getName(), mode, lax)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // destroyForcibly in the finally block ends a driver still running after the timeout
            // and has no effect on one that has already exited.
            return p.waitFor(30, TimeUnit.SECONDS) ? p.exitValue() : -2;
        } finally {
            p.destroyForcibly();
        }
    }

    private static File writeLax(Path dir, String mainClass) throws Exception {
        Path lax = dir.resolve("test.lax");
        Files.writeString(lax, "lax.main.class=" + mainClass + "\nlax.main.method=main\n"
                + "lax.command.line.args=first $CMD_LINE_ARGUMENTS$ \"last one\"\n"
                + "lax.stdin.redirect=console\nlax.stdout.redirect=console\nlax.stderr.redirect=console\n"
                + "laxtest.greeting=h\\u00e9llo\n");
        return lax.toFile();
    }

    @Test
    void launchesMainClassWithArgumentsAndProperties(@TempDir Path dir) throws Exception {
        // LAX.main puts the .lax properties into the system properties, where Recorder reads
        // laxtest.greeting, so a copy is restored afterwards to keep other tests unaffected.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            LAX.main(new String[] {writeLax(dir, Recorder.class.getName()).getPath(),
                    "lax_no_temp_file", "a", "b c", "d\\u0041"});
        } finally {
            System.setProperties(saved);
        }
        assertArrayEquals(new String[] {"first", "a", "b c", "dA", "last one"}, Recorder.args);
        assertEquals("h\u00e9llo", Recorder.greeting);
    }

    @Test
    void missingMainClassExitsWithError(@TempDir Path dir) throws Exception {
        // Headless, so the fatal error cannot be shown in a dialog; the test reads its text from
        // the merged output instead.
        Process p = StandIns.java("-Djava.awt.headless=true",
                LAX.class.getName(), writeLax(dir, "NoSuchMain").getPath(), "lax_no_temp_file")
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("Unable to locate the application's 'main' class"), out);
    }

    @Test
    void enterOnFocusedButtonClosesFatalErrorDialog(@TempDir Path dir) throws Exception {
        assertEquals(255, runDialogDriver("enter", writeLax(dir, "NoSuchMain").getPath()));
    }

    @Test
    void dialogNotClosingWhenDeactivatedStaysOpen() throws Exception {
        // Deactivate mode does not read the .lax argument, so it is left empty.
        assertEquals(0, runDialogDriver("deactivate", ""));
    }
}
