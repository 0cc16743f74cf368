/*
 * Opens the window's help page by handing the help base URL, joined with the help name, to the
 * Windows URL handler. Any failure to launch it is dropped without a message.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InboundDocumentUIWindowHelpListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowHelpListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		try {

			Runtime.getRuntime()
				.exec(
					"rundll32 url.dll,FileProtocolHandler "
						+ window.helpUrl
						+ window.help);
		} catch (Exception e) {}

	}
}
