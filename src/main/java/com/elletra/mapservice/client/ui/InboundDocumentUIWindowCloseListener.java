/*
 * Handles the close button in a fixed order. It stores the window location, runs the window's
 * cleanup, then closes and disposes the shell. It then tells the rest of the client that the
 * inbound window is closing, through an event that carries the number of loaded documents as text.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InboundDocumentUIWindowCloseListener extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowCloseListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		window.saveWindowLocation();

		window.cleanupInboundDocumentUIWindow();

		window.shell.close();

		window.shell.dispose();

		try {

			// The count is read from rpackArray rather than from the table, whose widgets are gone
			// after dispose.
			int size = window.rpackArray.size();
			EventManager.fireEvent(new Event(Integer.toString(size),
				Event.INBOUND_UI_CLOSING_EVENT));

		} catch (ClientException e) {
			Logger.log("could not fire closing_ui event in inbound", e);
		}

	}

}
