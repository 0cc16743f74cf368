/*
 * Reacts to the outer shell's window events. On close, it saves the location, runs the cleanup and
 * fires a closing event that carries the number of TransPacs in tpackArray. On minimise and
 * restore, it applies the same state to the status window's shell.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

class OutboundDocWindowShellListener extends ShellAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowShellListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void shellClosed(ShellEvent e) {
        outer.saveWindowLocation();
        outer.cleanupOutboundDocWindow();
        
        try {
            // The count is the current size of tpackArray, sent as decimal text; a failure to fire
            // the event is logged only.
            int size = outer.tpackArray.size();
            EventManager.fireEvent(new Event(Integer.toString(size), Event.INBOUND_UI_CLOSING_EVENT));
        } catch(ClientException se){
                Logger.log("could not fire the UI event", se);
        }
        
    }

    public void shellIconified(ShellEvent e) {
        // Skipped when no status window exists; the same check guards the restore handler.
        if(outer.statusWindow != null){
                outer.statusWindow.getShell().setMinimized(true);
        }
    }

    public void shellDeiconified(ShellEvent e) {
                    
        if(outer.statusWindow != null){
                outer.statusWindow.getShell().setMinimized(false);
        }
    }
}
