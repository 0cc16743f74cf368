/*
 * Drives the inbound Receive window on the shared SWT display, with the socket service configured
 * once for the class and the demo packs copied into the tpacks folder before each test. Each test
 * opens a new window on its own thread, waits until TpackProcessor records it as the inbound
 * window, and does all widget work through display.syncExec. Native message boxes are answered by
 * a timer on the UI thread: Yes to text ending in a question mark, OK to anything else, until
 * answering is cleared. Extra packs 4400 and 4472 are written beside the demo ones, and every
 * tpack_1001 file is deleted after the class.
 */
package com.elletra.mapservice.client.ui;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.event.EventListener;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.event.UIEventListener;
import com.elletra.mapservice.client.processor.TpackProcessor;
import com.elletra.mapservice.client.qb.QBSocketClient;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.client.recon.Thesaurus;
import com.elletra.mapservice.client.tools.TxnProps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/** The Receive window as the tray opens it, on the demo packs and the socket service on the QuickBooks stand-in. */
class InboundDocumentUIWindowTest {
    static final Path TPACKS = Path.of(System.getProperty("configroot"), "tpacks");
    static final Path DEMO = StandIns.TOP.resolve("stubs/mapservice/mailbox/demo");
    static Display display;
    /**
     * Volatile because the UI-thread timer reads it while the test thread clears it in
     * stopService.
     */
    static volatile boolean answering = true;
    /**
     * A new window for each test, because JUnit creates a new instance of the class for each test
     * method.
     */
    final InboundDocumentUIWindow w = new InboundDocumentUIWindow();

    @BeforeAll
    static void startService() throws Exception {
        if (ProgressIndicator.findDisplay() == null)
            Splash.dosplash();      // makes the UI thread, as at desktop start
        // The display is polled until the UI thread has created it.
        StandIns.waitFor(() -> ProgressIndicator.findDisplay() != null);
        display = ProgressIndicator.findDisplay();
        ReconProcessor.clearReconDocs();    // the first recon of a type asks the service
        QBSocketClient.configService();
        QBSocketClient.configClient();
        // Queued on the UI thread, where the answering timer must run; the list of seen messages
        // is not kept.
        display.asyncExec(() -> MessageBoxes.answer(display, () -> answering, new ArrayList<>(), m -> m.endsWith("?") ? SWT.YES : SWT.OK));
    }

    @AfterAll
    static void stopService() throws Exception {
        answering = false;
        QBSocketClient.terminateService();
        ReconProcessor.clearReconDocs();
        // All the copied demo packs and the extra 4400 and 4472 packs share the tpack_1001 prefix.
        for (File f : TPACKS.toFile().listFiles((dir, name) -> name.startsWith("tpack_1001")))
            f.delete();
    }

    @BeforeEach
    void open() throws Exception {
        for (String f : DEMO.toFile().list())
            Files.copy(DEMO.resolve(f), TPACKS.resolve(f), REPLACE_EXISTING);
        Files.copy(DEMO.resolve("tpack_100101.txt"), TPACKS.resolve("tpack_100100.txt"), REPLACE_EXISTING);    // and an older one
        // A descriptor in key=value lines that points at its data file; its date, the earliest of
        // the packs, puts 4400 last when sorted newest first.
        Files.writeString(TPACKS.resolve("tpack_100100.tp"), "from=Zeta Co\ntype=order\nnumber=4400\ndate=2026-11-02\ndatafile=tpack_100100.txt");
        // A copy of order 4471 renumbered 4472 with a ship method the company file lacks, so
        // saving it fails in QuickBooks.
        Files.writeString(TPACKS.resolve("tpack_100104.txt"), Files.readString(DEMO.resolve("tpack_100101.txt")).replace("4471", "4472").replace("UPS", "Pigeon"));
        Files.writeString(TPACKS.resolve("tpack_100104.tp"), "from=Acme Corp\ntype=order\nnumber=4472\ndate=2026-11-30\ndatafile=tpack_100104.txt");
        w.start();
        // start runs the window on its own thread, so the test touches it only after it is
        // registered.
        StandIns.waitFor(() -> TpackProcessor.inboundWindow == w);
    }

    @AfterEach
    void close() throws Exception {
        // Skipped when the test has already closed this window.
        if (TpackProcessor.inboundWindow == w)
            display.syncExec(() -> press(w.shell, "Close"));
        // Waits up to ten seconds for the window thread to end, so the next test's window does not
        // overlap it.
        w.join(10000);
    }

    @Test
    void receiveListsSortsAndShowsStatus() {
        display.syncExec(() -> {
            assertEquals("Fix", w.table.getColumn(6).getText());    // recon on, no Accepted column: 7 columns
            assertNotSame(item("4471").getImage(6), item("4490").getImage(6));    // red: QuickBooks has no item SPR-12
            assertSame(item("4471").getImage(6), item("88").getImage(6));
            w.table.select(row("88"));
            for (int column : new int[] {3, 1, 3})     // date (oldest first), from, date (newest first)
                send(w.table.getColumn(column), SWT.Selection, 0, 0);
            assertTrue(row("4490") < row("88") && row("88") < row("4471") && row("4471") < row("4400"));
            assertArrayEquals(new int[] {row("88")}, w.table.getSelectionIndices());    // the user's row only
            while (display.readAndDispatch()) {}        // lays the sorted rows out
            // Button 3 at a y just inside the row's top edge, which opens the status window for
            // that row.
            send(w.table, SWT.MouseDown, 3, item("88").getBounds().y + 2);
            assertEquals("88", w.statusWindow.getCurrentNumber());
        });
    }

    @Test
    void viewOpensThePdfAndRemoveDeletesThePack() throws Exception {
        display.syncExec(() -> { w.table.select(row("4471")); press(w.shell, "View"); });
        // View is confirmed by the logged FileProtocolHandler command naming the pack's PDF, since
        // the viewer runs outside the window.
        StandIns.waitFor(() -> StandIns.log().contains("FileProtocolHandler " + TPACKS.resolve("tpack_100101.pdf")));
        display.syncExec(() -> { w.table.select(row("88")); press(w.shell, "Remove"); });    // "Are you sure ...?" Yes
        // Both the descriptor and the data file of pack 100102, order 88, must be gone.
        assertFalse(Files.exists(TPACKS.resolve("tpack_100102.tp")) || Files.exists(TPACKS.resolve("tpack_100102.txt")));
    }

    @Test
    void saveShowsTheQuickBooksErrorThenFixAndSaveStoreTheOrder() throws Exception {
        display.syncExec(() -> { w.table.select(row("4490")); press(w.shell, "Save"); });   // "continue?" Yes
        // The save error is written into the pack's descriptor under errorMsg.
        assertTrue(Files.readString(TPACKS.resolve("tpack_100103.tp")).contains("errorMsg:Item not found in QuickBooks"));
        display.syncExec(() -> assertSame(w.xmarkImage, item("4490").getImage(0)));

        List<String> seen = new ArrayList<>();
        display.syncExec(() -> {
            display.asyncExec(() -> {       // in the Fix dialog: the navigator, then a QuickBooks name for SPR-12
                // The Fix dialog is the window's first child shell.
                Shell d = w.shell.getShells()[0];
                NavigatorControl nav = find(d, NavigatorControl.class);
                for (int i : new int[] {4, 0, 3, 1}) {      // end, begin, next, previous
                    send(nav.getChildren()[i], SWT.MouseUp, 1, 0);
                    seen.add(nav.pageText.getText());
                }
                // Page numbers start at 1, so the row index plus one jumps to pack 4490 in the
                // sorted order.
                nav.pageText.setText("" + (row("4490") + 1));
                nav.pageText.notifyListeners(SWT.DefaultSelection, new Event());
                org.eclipse.swt.widgets.List names = find(d, org.eclipse.swt.widgets.List.class);
                names.select(names.indexOf("BRK-5"));
                names.notifyListeners(SWT.Selection, new Event());
                // The first Button child is set selected before Remember and Save are pressed.
                find(d, Button.class).setSelection(true);
                press(d, "Remember");
                press(d, "Save");
                press(d, "Close");
            });
            send(w.table.getColumn(3), SWT.Selection, 0, 0);      // Fix opens the pack of the row after a sort
            w.table.select(row("4490"));
            // syncExec returns only after Fix returns, and the queued block runs inside the
            // dialog's own event loop, which is why it is queued before Fix is pressed.
            press(w.shell, "Fix");
        });
        // After end, the page text reads N of N, so its first word is the pack count.
        String n = seen.get(0).split(" ")[0];
        // With 5 packs, for example, the presses give 5 of 5, 1 of 5, 2 of 5, 1 of 5.
        assertEquals(List.of(n + " of " + n, "1 of " + n, "2 of " + n, "1 of " + n), seen);
        String data = Files.readString(TPACKS.resolve("tpack_100103.txt"));
        // The chosen item's ListID and name are written into the data file ahead of its
        // TransactionData.
        assertTrue(data.matches("(?s).*<ListID>80000044-1767600000</ListID>\\s*<FullName>BRK-5</FullName>.*<TransactionData>.*"), data);
        // Remember stores the mapping from the pack's item name to the chosen one in thesaurus.dat
        // in the config folder beside tpacks.
        assertTrue(Files.readString(TPACKS.resolveSibling("config/thesaurus.dat")).contains("SPR-12=BRK-5"));
        Thesaurus.getThesaurus().remove("SPR-12");     // the other tests' 4490 stays unmatched

        display.syncExec(() -> {
            assertSame(item("4471").getImage(6), item("4490").getImage(6));     // green
            // Two rows are saved at once, 4490 now fixed and 4471.
            w.table.select(new int[] {row("4490"), row("4471")});
            press(w.shell, "Save");
            assertSame(w.checkImage, item("4490").getImage(0));
        });
        // Pack 100101, order 4471, is marked stored but not accepted, with a stored date.
        assertTrue(Files.readString(TPACKS.resolve("tpack_100101.tp")).matches("(?s).*stored=1\naccepted=0.*storedDate=\\d{4}-\\d\\d-\\d\\d.*"));
        // The company file must now hold a sales order with PO number 4490 that uses the fixed
        // item.
        assertTrue(Files.readString(Path.of(System.getenv("QB_COMPANY_FILE"))).matches("(?s).*<PONumber>4490</PONumber>.*<FullName>BRK-5</FullName>.*</SalesOrderRet>.*"));
    }

    @Test
    void saveKeepsTheWholeQuickBooksErrorAndUpdatesTheOpenStatusWindow() throws Exception {
        display.syncExec(() -> {
            // Pending events are dispatched so the rows have their final bounds before the
            // mouse-down uses them.
            while (display.readAndDispatch()) {}
            send(w.table, SWT.MouseDown, 3, item("4472").getBounds().y + 2);
            w.table.select(row("4472"));
            press(w.shell, "Save");     // QuickBooks has no ship method Pigeon
            assertEquals(1, w.shell.getShells().length);        // the status window of 4472, not a second one
        });
        // The whole error text, including the message QuickBooks returned after the first
        // sentence, must reach the descriptor.
        assertTrue(Files.readString(TPACKS.resolve("tpack_100104.tp")).contains("in the SalesOrder.  QuickBooks error message: Invalid argument."));
    }

    @Test
    void preferencesKeepOneFixSetAndCloseGivesTheTrayBack() throws Exception {
        // kits[0] and kits[1] hold the fix kit count before and after Preferences, and kits[2]
        // counts events; an array lets the lambdas write to them.
        int[] kits = new int[3];
        EventListener tray = new UIEventListener() {
            public void fire(com.elletra.mapservice.client.event.Event e) { kits[2]++; }
        };
        EventManager.addListener(tray);
        try {
            display.syncExec(() -> {
                kits[0] = ((DocumentListTData)item("4490").getData()).getRpack().getFixKits().size();
                // Queued so it runs inside the Preferences dialog's event loop and presses its OK.
                display.asyncExec(() -> press(w.shell.getShells()[0], "OK"));
                press(w.shell, "Preferences");
                kits[1] = ((DocumentListTData)item("4490").getData()).getRpack().getFixKits().size();
                press(w.shell, "Close");
            });
            // Joined so that events fired while the window thread ends are counted before the
            // asserts.
            w.join(10000);
            assertEquals(kits[0], kits[1]);
            assertTrue(kits[2] > 0);    // Event.INBOUND_UI_CLOSING_EVENT: resumes the timer and the tray menu
        } finally {
            EventManager.removeListener(tray);
        }
    }

    @Test
    void reconChosenInPreferencesWaitsForTheNextOpening() throws Exception {
        // The window opened for this test is closed first, and a new one is opened with item
        // handling set to norecon.
        display.syncExec(() -> press(w.shell, "Close"));
        w.join(10000);
        TxnProps.setItemhandling("norecon");
        InboundDocumentUIWindow n = new InboundDocumentUIWindow();
        try {
            n.start();
            StandIns.waitFor(() -> TpackProcessor.inboundWindow == n);
            display.syncExec(() -> {
                display.asyncExec(() -> {
                    Shell d = n.shell.getShells()[0];
                    PreferencesDialogTest.choose(d, "Reconcile inbound document items against existing QuickBooks items");
                    press(d, "OK");     // "Do you wish to continue?" Yes
                });
                press(n.shell, "Preferences");
                n.table.deselectAll();
                press(n.shell, "Remove");       // nothing selected: the buttons go off and on again
            });
            // The preference is read after the dialog's OK, with the window still open.
            assertEquals("recon", TxnProps.getItemhandling());
        } finally {
            if (TpackProcessor.inboundWindow == n)
                display.syncExec(() -> press(n.shell, "Close"));
            n.join(10000);
            // Recon is restored and written, so the preferences file matches what the other tests
            // expect.
            TxnProps.setItemhandling("recon");
            TxnProps.writePrefsFile();
        }
    }

    /**
     * The table item for an order number; it relies on row, which gives -1 when the number is
     * absent.
     */
    TableItem item(String number) {
        return w.table.getItem(row(number));
    }

    /**
     * A linear search of column 5, which holds the document number; it returns -1 when no row
     * matches.
     */
    int row(String number) {
        for (int i = 0; i < w.table.getItemCount(); i++)
            if (number.equals(w.table.getItem(i).getText(5)))
                return i;
        return -1;
    }

    /**
     * Fires an event straight at the widget's listeners, with x fixed at 2, just inside the left
     * edge; no real input is generated, so no focus is needed.
     */
    static void send(Widget widget, int type, int button, int y) {
        Event e = new Event();
        e.button = button;
        e.x = 2;
        e.y = y;
        widget.notifyListeners(type, e);
    }

    /**
     * Presses the first direct-child Button with this label; when none matches, nothing happens.
     */
    static void press(Composite shell, String text) {
        for (Control c : shell.getChildren())
            if (c instanceof Button && text.equals(((Button)c).getText())) {
                c.notifyListeners(SWT.Selection, new Event());
                return;
            }
    }

    /**
     * Returns the first direct child of the given type; nested controls are not searched.
     */
    static <T> T find(Composite parent, Class<T> type) {
        for (Control c : parent.getChildren())
            if (type.isInstance(c))
                return type.cast(c);
        throw new AssertionError(type + " not found");
    }

}
