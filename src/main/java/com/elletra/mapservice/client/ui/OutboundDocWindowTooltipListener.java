/*
 * Applies the outer window's infoHelp flag to the tooltips whenever the mouse enters, hovers over
 * or leaves a tracked control. A change to the flag therefore takes effect on the next such mouse
 * event.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

class OutboundDocWindowTooltipListener extends MouseTrackAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowTooltipListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    /**
     * Turns tooltips off and on when they mouse over the controls
     * 
     */
    public void mouseExit(MouseEvent e){
        
            // All three handlers share the same logic: infoHelp false turns tooltips off, and true
            // turns them on.
            if(!outer.infoHelp){
                    outer.turnOffTooltips();
            } else {
                    outer.turnOnTooltips();
            }
    }
    
    public void mouseHover(MouseEvent e){
        
            if(!outer.infoHelp){
                    outer.turnOffTooltips();
            } else {
                    outer.turnOnTooltips();
            }
    }
    
    public void mouseEnter(MouseEvent e){
        
            if(!outer.infoHelp){
                    outer.turnOffTooltips();
            } else {
                    outer.turnOnTooltips();
            }
    }
}
