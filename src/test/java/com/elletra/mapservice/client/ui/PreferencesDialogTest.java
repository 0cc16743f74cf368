/*
 * Drives the preferences dialog on the default SWT Display. withDialog opens the dialog over a new
 * parent shell and queues the test body with asyncExec, so the body runs only once launch is
 * processing events and the dialog shell exists. Test bodies find widgets by tab class or by
 * button text and fire Selection events with press. One test checks that OK writes the spinner's
 * interval into preferences.dat under the configroot folder, that a later cancelled edit leaves
 * that value, and then restores the original interval. The other checks that activating without a
 * receiving user id is refused with one message and adds no table row.
 */
package com.elletra.mapservice.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elletra.mapservice.client.tools.TxnProps;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class PreferencesDialogTest {
    private final Display display = Display.getDefault();

    @Test
    void okStoresTheChangeAndCancelLeavesIt() throws Exception {
        // The original value is kept for the finally block. The offsets +1 and +7 differ from it
        // and from each other, so with an interval of 5 the file must read 6 after OK and still
        // read 6 after the cancelled 12.
        int interval = TxnProps.getInterval();
        try {
            withDialog(d -> {
                tab(d, GeneralTab.class).intervalSpinner.setSelection(interval + 1);
                press(button(d, "OK"));
            });
            // Properties hold strings, so the expected number is turned into text with
            // String.valueOf.
            assertEquals(String.valueOf(interval + 1), storedPrefs().getProperty("interval"));

            withDialog(d -> {       // the Item tab's question answered No: nothing is written, Cancel leaves it
                tab(d, GeneralTab.class).intervalSpinner.setSelection(interval + 7);
                choose(tab(d, ItemTab.class), "Add unmatched Inventory Items to QuickBooks");
                MessageBoxes.answer(display, () -> !d.isDisposed(), new ArrayList<>(), m -> SWT.NO);
                press(button(d, "OK"));
                press(button(d, "Cancel"));
            });
            assertEquals(String.valueOf(interval + 1), storedPrefs().getProperty("interval"));
        } finally {
            // Restores the interval both in memory and in the file, so later runs start from the
            // same value.
            TxnProps.setInterval(interval);
            TxnProps.writePrefsFile();
        }
    }

    @Test
    void activateWithoutUserIdIsRefused() {
        List<String> messages = new ArrayList<>();
        // The lambda cannot assign local variables, so a two-slot array is used: slot 0 holds the
        // row count before Activate and slot 1 the count after.
        int[] rows = new int[2];
        withDialog(d -> {
            SetupTab s = tab(d, SetupTab.class);
            s.activeButton.setSelection(true);
            s.acctField.setText("Partner");
            s.rcvUserField.setText("");
            rows[0] = s.table.getItemCount();
            MessageBoxes.answer(display, () -> !d.isDisposed(), messages, m -> SWT.OK);
            press(s.activateButton);
            rows[1] = s.table.getItemCount();
            press(button(d, "Cancel"));
        });
        // one message box, the refusal; no confirmation, no post
        assertEquals(List.of("userid can't be null"), messages);
        // Equal counts show that no row was added to the setup table.
        assertEquals(rows[0], rows[1]);
    }

    /** opens the dialog over a window and, once it runs, hands its shell to the test */
    private void withDialog(Consumer<Shell> test) {
        // syncExec blocks until the runnable, including launch, returns and parent is disposed, so
        // the assertions after withDialog see the dialog's finished work.
        display.syncExec(() -> {
            Shell parent = new Shell(display);
            // getShells()[0] is the first shell owned by parent, which the tests take to be the
            // dialog.
            display.asyncExec(() -> test.accept(parent.getShells()[0]));
            PreferencesDialog.launch(parent);
            parent.dispose();
        });
    }

    private static <T> T tab(Shell dialog, Class<T> type) {
        // Assumes the dialog's first child is the tab folder and returns the first tab control of
        // the requested type.
        for (CTabItem item : ((CTabFolder)dialog.getChildren()[0]).getItems())
            if (type.isInstance(item.getControl()))
                return type.cast(item.getControl());
        throw new AssertionError(type + " not in the dialog");
    }

    private static Button button(Shell dialog, String text) {
        // Only the shell's direct children are searched, so the OK and Cancel buttons must sit
        // directly on it.
        for (Control c : dialog.getChildren())
            if (c instanceof Button && text.equals(((Button)c).getText()))
                return (Button)c;
        throw new AssertionError(text + " not in the dialog");
    }

    /** selects the radio button of that text, as a click does */
    /** selects the radio button of that text, as a click does */
    static void choose(Control c, String text) {
        if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0)
            ((Button)c).setSelection(text.equals(((Button)c).getText()));
        else if (c instanceof Composite)
            for (Control child : ((Composite)c).getChildren())
                choose(child, text);
    }

    private static void press(Button b) {
        // Runs the button's Selection listeners synchronously on the calling thread with an empty
        // Event.
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static Properties storedPrefs() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("configroot") + "/config/preferences.dat")) {
            p.load(in);
        }
        return p;
    }
}
