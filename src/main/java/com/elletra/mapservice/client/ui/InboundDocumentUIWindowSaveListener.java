/*
 * Sends each selected document to QuickBooks through Launch.putDocument and records the outcome on
 * its ReconPac, its table row and the status window. For each document the steps run in this
 * order: optional reconciliation, the order-response refusal, the put, parsing the reply, writing
 * the ReconPac to TPACK_DIR, then updating the icon and status view. Afterwards the window's
 * ReconPac list is reloaded through loadRpacks and the selection is cleared. The finally block
 * re-enables the buttons on every exit.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.qb.Launch;
import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

class InboundDocumentUIWindowSaveListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowSaveListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		try {

			int[] selected = window.table.getSelectionIndices();
			if (selected.length == 0) {
				return;
			}

			TableItem item;
			DocumentListTData itemData;
			ReconPac rpack;

			String resp;
			StringTokenizer st;
			// stored holds the reply's status: 1 means stored, a negative value means failed, and
			// 0 means no usable reply came back.
			int stored = 0;
			String date = null;
			String number;
			String msg = null;
			boolean doput = false;

			for (int i = 0; i < selected.length; i++) {
				item = window.table.getItem(selected[i]);
				itemData = (DocumentListTData) item.getData();
				rpack = itemData.getRpack();

				if (rpack != null) {

					/*
					 * if we are reconciling, if this isn't given a chance,
					 * objects that were intended to be reconciled that have not
					 * been will get reconciled, so we try to catch
					 * reconciliation errors before they happen
					 */
					if (window.doItemRecon) {

						// When reconcile returns true, the fix kits run before the put. A failure
						// there is only logged, and the document is still sent.
						if (rpack.reconcile()) {
							try {
								rpack.executeFixKits();
							} catch (ClientException e) {
								Logger.log(
									"caught ClientException in InboundDocumentUIWindow.selectionListener()");
							}
						}

						else {

							MessageBox messageBox = new MessageBox(
								window.shell,
								SWT.ICON_INFORMATION | SWT.YES | SWT.NO);

							messageBox.setText("Elletra Desktop");

							StringBuffer prompt = new StringBuffer();
							prompt.append("Document "
								+ rpack.getNumber()
								+ " contains data that is unreconciled with QuickBooks.\n");
							prompt.append(
								"If you continue, Elletra will add these unreconciled objects to QuickBooks.\n\n");
							prompt.append("Do you wish to continue?");

							messageBox.setMessage(prompt.toString());

							int buttonID = messageBox.open();

							// Answering anything but Yes skips this document and moves on to the
							// next selected one.
							if (buttonID != SWT.YES) {
								continue;
							}

						}
					}

					// Order responses are never put. The information box has only an OK button, so
					// open returns SWT.OK and the loop continues with the next document.
					if (rpack.getType().equals("order_response")) {

						MessageBox messageBox = new MessageBox(
							window.shell,
							SWT.ICON_INFORMATION);

						messageBox.setText("Elletra Desktop");

						messageBox.setMessage(
							"Order Responses can not be entered into QuickBooks");

						int buttonID = messageBox.open();

						if (buttonID == SWT.OK)
							continue;
					}

					Logger.log("inbound window call launch.putDocument()");

					resp = null;
					try {

						// If the put throws, the error is shown and resp stays null. The document
						// then falls through with stored 0 and no file update.
						resp = Launch.putDocument(rpack.getFileName());

					} catch (ClientException e) {
						Logger.log("ClientException in InboundDocumentUIWindow()",
							e);

						MessageBox messageBox = new MessageBox(
							window.shell,
							SWT.ICON_ERROR);

						messageBox.setText("Elletra Desktop");

						messageBox.setMessage(e.getMessage());

						int buttonID = messageBox.open();

						if (buttonID != SWT.OK) {
						}
					}

					// These are reset for each document so that values from the previous
					// document's reply never carry over into this one.
					stored = 0;
					date = null;
					msg = null;
					if (resp != null) {
						// The reply is colon-separated as status, date and message. For "1:D:REF"
						// this gives stored 1, date "D" and msg "REF". A reply of "-1" alone sets
						// only the status.
						st = new StringTokenizer(resp, ":");
						if (st.hasMoreTokens()) {
							try {
								stored = Integer.parseInt(st.nextToken());
							} catch (NumberFormatException nfe) {
								Logger.log("could not format response:"
									+ resp);
								// A non-numeric status ends the whole save here, skipping the
								// remaining documents and the reload below. The finally block
								// still re-enables the buttons.
								return;
							}
							rpack.setStored(stored);
						}
						if (st.hasMoreTokens()) {
							date = st.nextToken();
							rpack.setStoredDate(date);
						}
						if (st.hasMoreTokens()) {
							// With no delimiters left, nextToken returns the remainder starting at
							// its colon, and substring(1) drops that colon. After "D" in
							// "-1:D:bad: x", msg becomes "bad: x".
							msg = st.nextToken("").substring(1);	// the rest of the reply: a message may hold colons

							// The message is kept as a success message only for status 1 and as an
							// error message only for -1; any other status stores neither.
							if (stored == 1) rpack.setSuccessMsg(msg);

							if (stored == -1) rpack.setErrorMsg(msg);

						}

						try {
							// The updated ReconPac is written back only when a reply arrived. A
							// write failure is logged, and the row update below still runs.
							rpack.toFile(InboundDocumentUIWindow.TPACK_DIR);
						} catch (ClientException e) {
							Logger.log(
								"ClientException in InboundDocWindow, write updated rpacks",
								e);
						}
					} else
						Logger.log("null response message");

					number = rpack.getNumber();
					try {

						TableItem it = itemData.getItem();

						// Status 1 gets the check image. A negative status gets the x-mark plus an
						// error box. Anything else clears the row's first-column text.
						if (stored == 1)
							it.setImage(0, window.checkImage);

						else if (stored < 0) {
							it.setImage(0, window.xmarkImage);

							MessageBox messageBox = new MessageBox(
								window.shell,
								SWT.ICON_ERROR);

							messageBox.setText("Elletra Desktop");

							messageBox.setMessage("Document:"
								+ number
								+ "\n"
								+ msg);

							int buttonID = messageBox.open();

							if (buttonID != SWT.OK) {
								return;
							}
						} else
							it.setText("");

						// The status window is refreshed only when it is currently showing this
						// same document, matched by number.
						if (window.statusWindow != null
							&& window.statusWindow.getCurrentNumber().equals(
								number)) {

							// Status table rows: the date and QB reference for a positive status,
							// the error message for a negative one, and a single empty row
							// otherwise.
							String[][] args = null;

							if (stored > 0) {
								args = new String[][] {
									{
										"Stored on",
										date },
									{
										"QB reference",
										msg } };
							} else if (stored < 0) {
								args = new String[][] {
									{
										"Error",
										msg } };
							} else
								args = new String[][] {
									{} };

							window.statusWindow.updateTable(number, args);

						}
					} catch (SWTException e) {
						// A widget failure while updating the row is reported together with the
						// known store outcome. The user then knows the table may not match what
						// was stored.
						Logger.log("SWTException in saveButton.widgetSelected()",
							e);

						MessageBox messageBox = new MessageBox(
							window.shell,
							SWT.ICON_ERROR);

						messageBox.setText("Elletra Desktop");

						if (stored == 1)

							messageBox
								.setMessage("Document:"
									+ number
									+ " was stored successfully, but the UI could not be updated."
									+ "\n"
									+ "Close the inbox and reopen to get accurate info");

						else if (stored < 0) {

							messageBox.setMessage("Document:"
								+ number
								+ " was not stored successfully, but the UI could not be updated."
								+ "\n"
								+ "Close the inbox and reopen to get accurate info");
						}

						int buttonID = messageBox.open();

						if (buttonID != SWT.OK) {
							return;
						}
					}
				}
			}

			// If the reload fails, it is logged and the previous list stays in place.
			try {
				// reload rpacks so that updates based on store are visible
				window.rpackArray = window.loadRpacks();
			} catch (ClientException e) {
				Logger.log("ClientException in InboundDocWindow, reload rpacks", e);
			}

			window.table.deselectAll();

		} catch (SWTException err) {
			// A destroyed table stops the whole save. The finally block still re-enables the
			// buttons.
			Logger.log(
				"saveButton.getSelectionIndex() IDW table has been destroyed",
				err);
		} finally {
			window.enableButtons(true);
		}
	}
}
