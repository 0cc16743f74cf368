/*
 * Opens the preferences dialog with this window's shell as its parent when the preferences control
 * is selected, and passes the window itself along.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InboundDocumentUIWindowPreferencesListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowPreferencesListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		PreferencesDialog.launch(window.shell, window);
	}
}
