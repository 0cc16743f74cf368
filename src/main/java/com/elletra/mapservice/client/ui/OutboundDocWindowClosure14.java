package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OutboundDocWindowClosure14 extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowClosure14(OutboundDocWindow _outer) {
        this.outer = _outer;
    }

    public void widgetSelected(SelectionEvent evt){
             PreferencesDialog.launch(outer.shell);
    }
}
