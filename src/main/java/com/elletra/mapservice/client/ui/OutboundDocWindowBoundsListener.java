/*
 * Keeps the outer window's stored position and size in step with its shell, and passes the new
 * bounds to the status window whenever the shell is moved or resized. Both handlers do the same
 * work, so either event leaves idw_x, idw_y, idw_w and idw_h matching the shell's current bounds.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * This resizes the status window when the main shell is resized or moved
 * 
 */
class OutboundDocWindowBoundsListener extends ControlAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowBoundsListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void controlResized(ControlEvent e) {

        // Only events from a Shell are handled; events from other widgets are ignored. The bounds
        // are read from outer.shell, not from e.widget.
        if(e.widget instanceof Shell){
            
            Rectangle shellBounds = outer.shell.getBounds();
            outer.idw_x = shellBounds.x;
            outer.idw_y = shellBounds.y;
            outer.idw_w = shellBounds.width;
            outer.idw_h = shellBounds.height;
            
            // The status window may not exist yet; when it does, it receives the shell's x, y,
            // height and width in that argument order.
            if(outer.statusWindow != null){
                    outer.statusWindow.setSize(shellBounds.x,shellBounds.y,shellBounds.height,shellBounds.width);
            }
        }
    }

    public void controlMoved(ControlEvent e) {
        // Same update as on resize, so a move alone also refreshes the stored bounds and the
        // status window.
        if(e.widget instanceof Shell){
            
            Rectangle shellBounds = outer.shell.getBounds();
            outer.idw_x = shellBounds.x;
            outer.idw_y = shellBounds.y;
            outer.idw_w = shellBounds.width;
            outer.idw_h = shellBounds.height;
            if(outer.statusWindow != null){
                    outer.statusWindow.setSize(shellBounds.x,shellBounds.y,shellBounds.height,shellBounds.width);
            }
        }
    }
}
