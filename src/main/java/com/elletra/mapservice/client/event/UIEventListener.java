package com.elletra.mapservice.client.event;

/**
 * Records the source of INBOUND_UI_CLOSING events. That source must be a String, or the cast
 * throws ClassCastException.
 */
public class UIEventListener implements EventListener {

    /**
     * source of the last UI closing event
     */
    private String menuName;

    public void fire(Event theEvent) {

        if (theEvent.getType() == Event.INBOUND_UI_CLOSING_EVENT) {
            
            // for now just record the event's source string
            //
            menuName = (String)theEvent.getSource();
        }
    }
    
    public int getListenerType() {
        return Event.INBOUND_UI_CLOSING_EVENT;
    }

    public String getMenuItemString() {
        return menuName;
    }

}
