/*
 * Opens the preferences dialog, with the outer shell as its parent, when the preferences control
 * is selected.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OutboundDocWindowPreferencesListener extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowPreferencesListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent evt){
             PreferencesDialog.launch(outer.shell);
    }
}
