/*
 * Lets the Ctrl+A key combination select every row of the document table.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class InboundDocumentUIWindowSelectAllListener extends KeyAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowSelectAllListener(InboundDocumentUIWindow window) {
		this.window = window;
	}

	/**
	 * With Ctrl held, the A key arrives as control character 1, so the check matches that
	 * character together with the Ctrl state mask.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		// Ctrl+A selects every row
		if ( (event.stateMask & SWT.CTRL) != 0 && event.character == 1) window.table
			.selectAll();
	}
}
