/*
 * Removes the selected documents from the working directory after the user confirms. Buttons are
 * disabled for the whole operation and re-enabled in the finally block, so every exit restores
 * them, including the early returns. For each selected row, the ReconPac goes to removeRpack and
 * the row data is disposed.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

class InboundDocumentUIWindowRemoveListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowRemoveListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		window.enableButtons(false);
		try {

			int[] selected = window.table.getSelectionIndices();
			if (selected.length <= 0) return;

			MessageBox messageBox =
				new MessageBox(
					window.shell,
					SWT.ICON_QUESTION | SWT.YES | SWT.NO);

			messageBox.setText("Confirm Document Delete");

			messageBox.setMessage(
				"Are you sure you want to remove these docs from the working directory?");

			int buttonID = messageBox.open();

			if (buttonID != SWT.YES) {
				return;
			}

			TableItem item;
			DocumentListTData itemData;
			ReconPac rpack;

			for (int i = 0; i < selected.length; i++) {
				item = window.table.getItem(selected[i]);
				itemData = (DocumentListTData) item.getData();
				rpack = itemData.getRpack();
				window.removeRpack(rpack);
				itemData.dispose();

			}
			// The rows are removed in one call, using the original index array, and only after the
			// loop. Removing them one at a time would shift the indices of the rows still to be
			// read.
			window.table.remove(selected);
			window.table.deselectAll();

		} catch (SWTException err) {
			Logger.log(
				"removeButton.getSelectionIndex() IDW table has been destroyed",
				err);
		} finally {
			window.enableButtons(true);
		}
	}
}
