/*
 * Opens the PDF of each selected document with the Windows file handler. Each PDF name comes from
 * the document's TransPac and is resolved against TPACK_DIR. Paths that resolve outside that
 * directory are logged and skipped. A notice appears and the method returns when nothing is
 * selected or when no selected document names a PDF; otherwise the selection is cleared.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

class InboundDocumentUIWindowViewListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowViewListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		int[] selected = window.table.getSelectionIndices();

		if (selected.length == 0) {

			MessageBox messageBox = new MessageBox(
				window.shell,
				SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setText("Elletra Desktop");
			messageBox.setMessage("No documents are selected");

			int buttonID = messageBox.open();

			if (buttonID == SWT.OK) return;

		}

		TableItem item;
		DocumentListTData itemData;
		ReconPac rpack;
		TransPac tpack;
		String pdf;

		boolean pdfFound = false;
		for (int i = 0; i < selected.length; i++) {
			item = window.table.getItem(selected[i]);
			itemData = (DocumentListTData) item.getData();
			rpack = itemData.getRpack();
			tpack = rpack.getTpack();
			pdf = tpack.getPdffile();

			// A null name and the text "null" both mean the document has no PDF.
			if (null != pdf && !pdf.equals("null")) {
				pdfFound = true;
				try {
					// Both paths are made canonical first, so ".." segments and symbolic links are
					// resolved before the containment check compares them.
					File baseDir = new File(InboundDocumentUIWindow.TPACK_DIR
						+ "").getCanonicalFile();
					File pdfFile = new File(InboundDocumentUIWindow.TPACK_DIR
						+ pdf).getCanonicalFile();
					if (!isInside(baseDir, pdfFile)) {
						Logger.log("PDF file is outside the document directory: "
							+ pdf);
						continue;
					}
					Logger.log("rundll32 url.dll,FileProtocolHandler "
						+ pdfFile.getPath());
					// The path is passed as its own array element rather than joined into one
					// command string.
					Runtime.getRuntime().exec(new String[] {
						"rundll32",
						"url.dll,FileProtocolHandler",
						pdfFile.getPath() });
					// The three-second pause follows only the first selected document; later
					// documents open back to back.
					if (i == 0) Thread.sleep(3000);
				} catch (Exception e) {
					// A failure to open one PDF is shown to the user, and the loop moves on to the
					// next document.
					e.printStackTrace();
					MessageBox messageBox = new MessageBox(
						window.shell,
						SWT.ICON_ERROR | SWT.OK);
					messageBox.setText("Elletra Desktop");
					messageBox.setMessage("Could not open " + pdf + ": " + e.getMessage());
					messageBox.open();
				}
			}
		}

		if (!pdfFound) {

			MessageBox messageBox = new MessageBox(
				window.shell,
				SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setText("Elletra Desktop");
			messageBox.setMessage("No PDF available for selected documents");

			int buttonID = messageBox.open();

			if (buttonID == SWT.OK) return;
		}

		window.table.deselectAll();
	}

	/**
	 * Walks up the target's parents and returns true when one of them equals the base, so the base
	 * itself never counts as inside. With base /docs, the file /docs/a/x.pdf matches at its second
	 * parent, while /other/x.pdf reaches the root without a match.
	 */
	private static boolean isInside(File base, File target) {
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) return true;
		}
		return false;
	}
}
