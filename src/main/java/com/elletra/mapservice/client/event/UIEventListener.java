package com.elletra.mapservice.client.event;

public class UIEventListener implements EventListener {

    /**
     * name of menu item
     */
    private String menuName;

    public void fire(Event theEvent) {

        if (theEvent.getType() == Event.MENU_EVENT) {
            
            // for now just record the menu item string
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
