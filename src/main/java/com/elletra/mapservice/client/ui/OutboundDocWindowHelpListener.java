/*
 * Opens help when the help button is selected, passing helpUrl followed by help to the Windows URL
 * handler through rundll32.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This is the help button selection listener
 * 
 */
class OutboundDocWindowHelpListener extends SelectionAdapter{
    private final OutboundDocWindow outer;
    
    OutboundDocWindowHelpListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent evt){
             // Any failure to launch the handler is swallowed, so the button then does nothing
             // visible.
             try {
                 Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + outer.helpUrl + outer.help);
             } catch (Exception e){
                     // Do nothing
             }          
     }
}
