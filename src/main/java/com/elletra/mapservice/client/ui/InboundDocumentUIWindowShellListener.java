/*
 * Reacts to the shell's own window events. Closing saves the location, cleans up the window and
 * fires the inbound closing event with the document count. Minimizing saves the location and
 * minimizes the status window too. Restoring un-minimizes the status window first and then
 * restores the saved location.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

class InboundDocumentUIWindowShellListener extends ShellAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowShellListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void shellClosed(ShellEvent e) {

		// The close itself is allowed to go ahead, since the event's doit flag is never cleared
		// here.
		window.saveWindowLocation();

		window.cleanupInboundDocumentUIWindow();

		try {

			int size = window.rpackArray.size();
			EventManager.fireEvent(new Event(Integer.toString(size),
				Event.INBOUND_UI_CLOSING_EVENT));

		} catch (ClientException se) {
			Logger.log(
				"could not fire the UI event",
				se);
		}
	}

	@Override
	public void shellIconified(ShellEvent e) {
		window.saveWindowLocation();
		if (window.statusWindow != null) window.statusWindow.getShell()
			.setMinimized(true);
	}

	@Override
	public void shellDeiconified(ShellEvent e) {
		if (window.statusWindow != null) window.statusWindow.getShell()
			.setMinimized(false);

		window.restoreWindowLocation();
	}
}
