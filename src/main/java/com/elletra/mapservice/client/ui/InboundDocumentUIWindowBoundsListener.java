/*
 * Keeps the window's stored position and size in step with its shell, and moves the status window
 * along with it. Resize and move events take the same path. Each reads the shell's full bounds,
 * copies them into the idw_ fields, and passes them on to the status window when one exists.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

class InboundDocumentUIWindowBoundsListener extends ControlAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowBoundsListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void controlResized(ControlEvent event) {
		// Events from child controls are ignored, so only the shell's own bounds are recorded.
		if (event.widget instanceof Shell) {

			Rectangle rect = window.shell.getBounds();
			window.idw_x = rect.x;
			window.idw_y = rect.y;
			window.idw_w = rect.width;
			window.idw_h = rect.height;

			if (window.statusWindow != null) window.statusWindow.setSize(
				rect.x,
				rect.y,
				rect.height,
				rect.width);

		}
	}

	@Override
	public void controlMoved(ControlEvent event) {

		if (event.widget instanceof Shell) {

			Rectangle rect = window.shell.getBounds();
			window.idw_x = rect.x;
			window.idw_y = rect.y;
			window.idw_w = rect.width;
			window.idw_h = rect.height;

			if (window.statusWindow != null) window.statusWindow.setSize(
				rect.x,
				rect.y,
				rect.height,
				rect.width);
		}
	}
}
