/*
 * Applies the window's infoHelp flag each time the mouse enters, hovers over or leaves the watched
 * control. Tooltips are switched on when the flag is set and off otherwise, so a change to the
 * flag takes effect at the next such mouse event.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

class InboundDocumentUIWindowTooltipListener extends MouseTrackAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowTooltipListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void mouseExit(MouseEvent event) {

		if (!window.infoHelp) window.turnOffTooltips();
		else
			window.turnOnTooltips();

	}

	@Override
	public void mouseHover(MouseEvent event) {

		if (!window.infoHelp) window.turnOffTooltips();
		else
			window.turnOnTooltips();

	}

	@Override
	public void mouseEnter(MouseEvent event) {

		if (!window.infoHelp) window.turnOffTooltips();
		else
			window.turnOnTooltips();
	}
}
