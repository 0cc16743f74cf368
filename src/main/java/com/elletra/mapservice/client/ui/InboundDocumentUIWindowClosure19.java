package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InboundDocumentUIWindowClosure19 extends SelectionAdapter {

	private final InboundDocumentUIWindow	window;

	InboundDocumentUIWindowClosure19(InboundDocumentUIWindow window) {
		this.window = window;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		PreferencesDialog.launch(window.shell, window);
	}
}
