/*
 * Shows the stored outcome of a clicked document in the status window. It reads the status, date
 * and messages saved on the row's ReconPac and builds the rows for the status table. A positive
 * status gives the stored date and QB reference, a negative one gives the error message, and zero
 * gives a single empty row.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.recon.ReconPac;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

class InboundDocumentUIWindowTableSelectionListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowTableSelectionListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Selection events that carry no table item have nothing to show and are ignored.
		if (event.item instanceof TableItem) {
			TableItem titem = (TableItem) event.item;
			DocumentListTData itemData = (DocumentListTData) titem.getData();
			ReconPac rpack = itemData.getRpack();
			String number = rpack.getNumber();

			int stored = rpack.getStored();
			String successmsg = rpack.getSuccessMsg();
			String errormsg = rpack.getErrorMsg();
			String date = rpack.getStoredDate();

			if (window.statusWindow != null) {

				String[][] args = null;

				if (stored > 0) {
					args = new String[][] {
						{
							"Stored on",
							date },
						{
							"QB reference",
							successmsg } };
				} else if (stored < 0) {
					args = new String[][] {
						{
							"Error",
							errormsg } };
				} else
					args = new String[][] {
						{} };

				window.statusWindow.updateTable(number, args);

			}
		}
	}

}
