/*
 * Drives the outbound Send window against a socket service running on a thread of this JVM. The
 * preferences are narrowed to three customers, one vendor and an All date macro for the class,
 * then restored and written back. Each test opens a window the way the tray does, works it through
 * display.syncExec, and closes it by pressing Close and joining its thread. Message boxes are
 * answered by a timer that records their text in messages until TpackProcessor has no outbound
 * window. The send tests start a server and read the cXML documents it writes to its outbox.
 */
package com.elletra.mapservice.client.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventListener;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.processor.TpackProcessor;
import com.elletra.mapservice.client.qb.*;
import com.elletra.mapservice.client.tools.*;
import com.elletra.mapservice.common.TransPac;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/** The Send window as the tray opens it, on the socket service (QuickBooks stand-in) and the MapService stand-in. */
class OutboundDocWindowTest {
    static final Path OUT = Path.of(OutboundDocWindow.QB_OUTDIR);
    static final Thread service = new Thread(() -> QBSocketService.main(new String[0]));
    /**
     * Captured when the class loads, before start changes them, so stop can put them back.
     */
    static final ArrayList customers = TxnProps.getTxnCustomers(), vendors = TxnProps.getTxnVendors();
    static final String vmacro = TxnProps.getVDateMacro();
    static Display display;
    /**
     * A list for each test, since JUnit creates a new instance for each test method.
     */
    List<String> messages = new ArrayList<>();


    @BeforeAll
    static void start() throws Exception {
        if (ProgressIndicator.findDisplay() == null)
            Splash.dosplash();  // the desktop's UI thread
        // display is assigned inside the poll, so it is set as soon as the UI thread has one.
        StandIns.waitFor(() -> (display = ProgressIndicator.findDisplay()) != null);
        TxnProps.setTxnCustomers(new ArrayList<>(List.of("Acme Corp", "Acme Corp:Warehouse Job", "Brightline Retail")));
        TxnProps.setTxnVendors(new ArrayList<>(List.of("Delta Parts Co")));
        TxnProps.setVDateMacro("All");
        TxnProps.writePrefsFile();
        service.start();
        // config throws ClientException until the service listens, so the poll retries until a
        // call succeeds.
        StandIns.waitFor(() -> { try { QBSocketClient.config(); return true; } catch (ClientException e) { return false; } });
    }

    @AfterAll
    static void stop() throws Exception {
        QBSocketClient.postMessage("terminate");
        service.join(10000);
        QBSocketClient.release();
        TxnProps.setTxnCustomers(customers);
        TxnProps.setTxnVendors(vendors);
        TxnProps.setVDateMacro(vmacro);
        TxnProps.writePrefsFile();
    }

    /** opens the window as the tray does and, on the UI thread, selects the rows of these numbers */
    static OutboundDocWindow open(String... numbers) throws Exception {
        OutboundDocWindow w = new OutboundDocWindow();
        w.setName("ui");
        w.start();
        StandIns.waitFor(() -> TpackProcessor.outboundWindow == w);
        display.syncExec(() -> {
            // Column 5 holds the document number; indexOf gives -1 for a missing number, and
            // select ignores indices out of range, so calling with no numbers selects nothing.
            List<String> all = Arrays.stream(w.table.getItems()).map(t -> t.getText(5)).toList();
            w.table.select(Arrays.stream(numbers).mapToInt(all::indexOf).toArray());
        });
        return w;
    }

    static void press(OutboundDocWindow w, String text) {
        // With a null event, notifyListeners makes a new one; findFirst().get() throws if no
        // button has this label.
        display.syncExec(() -> Arrays.stream(w.shell.getChildren()).filter(c -> c instanceof Button && text.equals(((Button)c).getText()))
            .findFirst().get().notifyListeners(SWT.Selection, null));
    }

    static void close(OutboundDocWindow w) throws Exception {
        press(w, "Close");
        w.join(10000);
    }

    /** while the window is open, notes the text of each (native GTK) message box and answers it */
    void answer(int response) {
        // The timer checks on each 100 ms tick whether the window is still open and stops once it
        // is gone; every box gets the same response.
        display.syncExec(() -> MessageBoxes.answer(display, () -> TpackProcessor.outboundWindow != null, messages, m -> response));
    }

    @Test
    void listsTheChosenCustomersAndVendorsDocuments() throws Exception {
        OutboundDocWindow w = open();
        List<String> rows = new ArrayList<>();
        // Columns 2 to 5 hold the partner, the date, the type and the number.
        display.syncExec(() -> Arrays.stream(w.table.getItems()).forEach(t -> rows.add(t.getText(2) + "|" + t.getText(3) + "|" + t.getText(4) + "|" + t.getText(5))));
        close(w);
        // containsAll, because other documents may also be listed.
        assertTrue(rows.containsAll(List.of("Acme Corp|November 12,2026|invoice|1001", "Acme Corp|December 04,2026|credit|2001",
            "Acme Corp:Warehouse Job|December 08,2026|invoice|1004", "Delta Parts Co|December 03,2026|order|5001")), rows.toString());
    }

    @Test
    void sendPostsEachRowAsCxml() throws Exception {
        Path run = StandIns.startMapService(StandIns.TOP.resolve("target/mapservice-send"));
        Path cache = Path.of(System.getProperty("configroot"), "config", "itemcache.dat");
        // The item cache file is saved byte for byte and restored in finally, or deleted if it did
        // not exist before.
        byte[] cached = Files.exists(cache) ? Files.readAllBytes(cache) : null;
        // Its supplier identity, order ID and payload ID must show up in the document for invoice
        // 1001.
        Transactions.add("PO-7781", "AN-BUYER", "AN-SUPPLIER", "secret-7781", "payload-7781@buyer");
        // A cached distribution whose account segment 7200 must appear in invoice 1001.
        ItemCache.updateItemCache("Installation", "<Distribution><Accounting name='DistributionCharge'><AccountingSegment id='7200'>"
            + "<Name xml:lang='en'>Account</Name></AccountingSegment></Accounting><Charge><Money currency='USD'>170.00</Money></Charge></Distribution>");
        TxnProps.setInfoHelp(false);  // the stylesheet names do not depend on the tooltips
        try {
            OutboundDocWindow w = open("1001", "2001", "1004", "5001");
            TxnProps.setInfoHelp(true);
            answer(SWT.OK);
            press(w, "Send");
            int[] sent = {0};
            // A row that has an image counts as sent.
            display.syncExec(() -> Arrays.stream(w.table.getItems()).forEach(t -> sent[0] += t.getImage() != null ? 1 : 0));
            close(w);
            // No message box may appear when every post succeeds.
            assertEquals(List.of(), messages);
            assertEquals(4, sent[0]);
            List<String> docs = new ArrayList<>();
            // One file for each sent row is expected in the server's demo outbox.
            for (Path p : Files.list(run.resolve("outbox/demo")).toList())
                docs.add(XmlPrinter.toString(XmlLite.pFilename(p.toString())));  // well-formed
            assertEquals(4, docs.size());
            for (String s : List.of("<Identity>AN-SUPPLIER</Identity>", "orderID=\"PO-7781\"", "payloadID=\"payload-7781@buyer\"",
                    "AccountingSegment id=\"7200\"", "<Money currency=\"USD\">250.00</Money>", "<Money currency=\"USD\">390.00</Money>"))
                assertTrue(doc(docs, "invoiceID=\"1001\"").contains(s), s);
            // A credit comes out with a negative amount.
            assertTrue(doc(docs, "invoiceID=\"2001\"").contains("<Money currency=\"USD\">-30.00</Money>"));
            assertTrue(doc(docs, "orderID=\"5001\"").contains("<SupplierPartID>GAD-200</SupplierPartID>"));
            assertTrue(doc(docs, "invoiceID=\"1004\"").contains("orderID=\"PO-7790\""));
            // The colon in a customer:job name becomes an underscore in the pack file name, and
            // that pack is marked stored after sending.
            assertEquals(1, TransPac.fromFile(OUT.resolve("Acme Corp_Warehouse Job_invoice_1004.tp").toString()).getStored());
            assertFalse(Files.exists(OUT.resolve("Acme Corp:Warehouse Job_invoice_1004.tp")));
        } finally {
            TxnProps.setInfoHelp(true);
            Transactions.remove("PO-7781");
            if (cached != null) Files.write(cache, cached); else Files.delete(cache);
            StandIns.stop(run);
        }
    }

    @Test
    void invoiceTakesTheCachedDistributionOfAnItemNamedWithAnAmpersandAndPassesALineWithoutItem() throws Exception {
        Path cache = Path.of(System.getProperty("configroot"), "config", "itemcache.dat");
        byte[] cached = Files.exists(cache) ? Files.readAllBytes(cache) : null;
        // The cache key is the name as convertTextClean makes it, which is how an inbound order's
        // line stores it.
        ItemCache.updateItemCache(XmlLite.convertTextClean("Nuts & Bolts"), "<Distribution><Accounting name='GL'><AccountingSegment id='7300'>"
            + "<Name xml:lang='en'>Account</Name></AccountingSegment></Accounting><Charge><Money currency='USD'>5.00</Money></Charge></Distribution>");
        try {   // the key as an inbound order's line stores it
            // The second line has only a description and no item, and the translation must still
            // succeed.
            String invoice = "<InvoiceRet><CustomerRef><FullName>Acme Corp</FullName></CustomerRef><TxnDate>2026-12-01</TxnDate><RefNumber>1009</RefNumber>"
                + "<InvoiceLineRet><ItemRef><FullName>Nuts &amp; Bolts</FullName></ItemRef><Quantity>1</Quantity><Rate>5.00</Rate><Amount>5.00</Amount></InvoiceLineRet>"
                + "<InvoiceLineRet><Desc>Thank you for your order</Desc></InvoiceLineRet></InvoiceRet>";
            // translateInvoice is called directly on a window that is never started.
            String cxml = XmlPrinter.toString(new OutboundDocWindow().translateInvoice(XmlLite.pString(invoice)));
            assertTrue(cxml.contains("AccountingSegment id=\"7300\""), cxml);
        } finally {
            if (cached != null) Files.write(cache, cached); else Files.delete(cache);
        }
    }

    static String doc(List<String> docs, String key) {
        return docs.stream().filter(d -> d.contains(key)).findFirst().orElseThrow();
    }

    @Test
    void refusedPostLeavesTheRowUnsent() throws Exception {
        // The server is started once so its run folder and properties file exist, then stopped.
        Path run = StandIns.startMapService(StandIns.TOP.resolve("target/mapservice-send")), props = run.resolve("mapservice.properties");
        StandIns.stop(run);  // and again, with the user's password changed on the server
        // Prefixing the stored password with x changes the demo user's password on the server, so
        // the client's login is refused.
        Files.writeString(props, Files.readString(props).replace("user.demo=", "user.demo=x"));
        Process server = new ProcessBuilder("java", "-cp", run + "/classes", "stubs.mapservice.MapServiceServer", props.toString()).start();
        try {
            server.getInputStream().read();  // it listens
            OutboundDocWindow w = open("1002");
            answer(SWT.OK);
            press(w, "Send");
            close(w);
            // The refused login is reported with the general connection message.
            assertEquals(List.of("Could not connect to MapService server"), messages);
            // The pack keeps stored=0, and the server creates no outbox folder.
            assertEquals(0, TransPac.fromFile(OUT.resolve("Brightline Retail_invoice_1002.tp").toString()).getStored());
            assertFalse(Files.exists(run.resolve("outbox/demo")));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void viewRemoveAndClose() throws Exception {
        String name = "Northgate_invoice_990", pdf = OUT.resolve(name + ".pdf").toString();
        // A pack written by hand, with its data file and a minimal PDF beside it.
        Files.writeString(OUT.resolve(name + ".tp"), "to=Northgate\ndate=2026-09-15\nnumber=990\nfrom=Harbor Supply Co\ntype=invoice\n"
            + "stored=0\npdffile=" + name + ".pdf\ndatafile=" + name + ".xml\n");
        Files.writeString(OUT.resolve(name + ".xml"), "<InvoiceRet/>");
        Files.writeString(Path.of(pdf), "%PDF-1.4\n");
        // The log length now, so later checks search only text logged after this point.
        int logged = StandIns.log().length();
        int[] closing = {0};
        // Counts INBOUND_UI_CLOSING_EVENT events, the type the outbound window fires as it closes.
        EventListener l = new EventListener() {
            public void fire(Event e) { closing[0]++; }
            public int getListenerType() { return Event.INBOUND_UI_CLOSING_EVENT; }
        };
        EventManager.addListener(l);
        try {
            OutboundDocWindow w = open("990");
            TableItem[] row = new TableItem[1];
            Rectangle[] shell = new Rectangle[1];
            display.syncExec(() -> {
                row[0] = w.table.getSelection()[0];
                var e = new org.eclipse.swt.widgets.Event();
                // The double-click lands inside the number cell of the selected row.
                e.x = row[0].getBounds(5).x + 2;
                e.y = row[0].getBounds(5).y + 2;
                w.table.notifyListeners(SWT.MouseDoubleClick, e);  // opens it too
                shell[0] = w.shell.getBounds();
            });
            press(w, "View");
            // Splitting the new log text on the PDF path with limit -1 gives 3 parts once the path
            // appears twice: once from the double-click and once from View.
            StandIns.waitFor(() -> StandIns.log().substring(logged).split(pdf, -1).length == 3);
            display.syncExec(() -> w.table.setSelection(row[0]));  // View deselects
            answer(SWT.YES);
            press(w, "Remove");
            assertEquals(List.of("Are you sure you want to remove these docs from the working directory?"), messages);
            // Remove deletes the pack's descriptor, data and PDF, which all share the name prefix.
            assertFalse(Files.list(OUT).anyMatch(p -> p.getFileName().toString().startsWith("Northgate")));
            close(w);
            assertTrue(closing[0] > 0);  // what resumes the timer and the tray menu
            // Closing stores the window's height as the Idw_h preference.
            assertEquals(shell[0].height, TxnProps.getIdw_h());
        } finally {
            EventManager.removeListener(l);
        }
    }
}
