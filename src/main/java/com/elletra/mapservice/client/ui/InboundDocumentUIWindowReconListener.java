/*
 * Starts reconciliation for the selected document. It gathers the ReconPac of every row, in table
 * order, and opens a ReconDialog on that full list, positioned at the first selected row. When
 * nothing is selected it shows a notice and stops.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.recon.ReconPac;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;

class InboundDocumentUIWindowReconListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowReconListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		int selected[] = window.table.getSelectionIndices();

		if (selected.length == 0) {

			MessageBox messageBox = new MessageBox(
				window.shell,
				SWT.ICON_INFORMATION | SWT.OK);

			messageBox.setText("Elletra Desktop");

			messageBox.setMessage("No documents are selected");

			int buttonID = messageBox.open();

			if (buttonID == SWT.OK)
				return;

		}

		ReconDialog d = new ReconDialog();
		ReconPac rp;
		// The array covers all rows, not only the selected ones. selected[0] can index into it
		// because both follow the table's row order.
		ReconPac[] rps = new ReconPac[window.table.getItemCount()];
		int i = 0;

		while (i < rps.length) {
			rp = ((DocumentListTData) window.table.getItem(i).getData()).getRpack();
			rps[i++] = rp;
		}

		d.doReconDialog(window.shell, rps, selected[0], window);
	}

}
