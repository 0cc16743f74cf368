/*
 * Handles the close button by saving the window location, running the outer window's cleanup, and
 * closing and disposing the shell. It then announces the closing through the event manager.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OutboundDocWindowCloseListener extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowCloseListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent evt){
           // Location is saved and cleanup is run before dispose, while the shell and its widgets
           // still exist.
           outer.saveWindowLocation();
           outer.cleanupOutboundDocWindow();
           outer.shell.close();
           outer.shell.dispose();
           try {

               // The event carries a count of zero as text ("0"); a failure to fire it is logged
               // and not rethrown.
               int numQDocs = 0;
               EventManager.fireEvent(new Event(Integer.toString(numQDocs), Event.INBOUND_UI_CLOSING_EVENT));
           } catch(ClientException err){
                   Logger.log("could not fire closing_ui event in inbound", err);
           }    
           
   }
}
