package com.elletra.mapservice.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.client.recon.Thesaurus;
import com.elletra.mapservice.common.TransPac;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ReconDialogTest {
    private static final String RECON = "<Recon><Label><Name>Ship Method</Name><Fix>"
        + "<Pointer name='Ship Method'>//ShipMethodRef/FullName</Pointer>"
        + "<Option><Value>FedEx</Value></Option>"
        + "<Option><Value>UPS Ground</Value><Add name='ListID'>90000001-1</Add></Option>"
        + "</Fix></Label></Recon>";
    private static final String DOC =
        "<InvoiceAdd><ShipMethodRef><FullName>Ground Svc</FullName></ShipMethodRef></InvoiceAdd>";

    @Test
    void chosenQuickBooksNameIsSavedIntoTheDocument() throws Exception {
        String configroot = System.getProperty("configroot");
        Path tpacks = Files.createDirectories(Path.of(configroot, "tpacks"));
        Path recon = Files.createDirectories(Path.of(configroot, "recon"));
        Path tp = tpacks.resolve("TEST_order_R1.tp");
        Path data = tpacks.resolve("TEST_order_R1.txt");
        ReconProcessor.clearReconDocs();
        Files.writeString(recon.resolve("orderRecon.xml"), RECON);
        Files.writeString(tp, "to=demo\nnumber=R1\nfrom=TEST\ntype=order\nstored=0\ndatafile=TEST_order_R1.txt\n");
        Files.writeString(data, DOC);
        try {
            String dir = tpacks + File.separator;
            ReconPac rp = ReconProcessor.getReconPac(TransPac.fromFile(tp.toString()), dir, true);
            ReconDialog d = new ReconDialog();
            Display display = Display.getDefault();
            display.syncExec(() -> {
                Shell parent = new Shell(display);
                // runs in the dialog's event loop: the row of "Ground Svc" is selected on opening
                display.asyncExec(() -> {
                    d.optionList.select(d.optionList.indexOf("UPS Ground"));
                    d.optionList.notifyListeners(SWT.Selection, new Event());
                    d.rememberCheck.setSelection(true);
                    d.rememberCheck.notifyListeners(SWT.Selection, new Event());
                    d.saveButton.notifyListeners(SWT.Selection, new Event());
                    d.closeButton.notifyListeners(SWT.Selection, new Event());
                });
                d.doReconDialog(parent, new ReconPac[] { rp }, 0, new InboundDocumentUIWindow());
                parent.dispose();
            });

            String saved = Files.readString(data);
            assertTrue(saved.contains("<FullName>UPS Ground</FullName>"), saved);
            assertTrue(saved.contains("<ListID>90000001-1</ListID>"), saved);
            assertEquals("UPS Ground", Thesaurus.getThesaurusMatch("Ground Svc").get(0));
            assertTrue(rp.reconcile());
        } finally {
            ReconProcessor.clearReconDocs();
            Files.deleteIfExists(tp);
            Files.deleteIfExists(data);
        }
    }
}
