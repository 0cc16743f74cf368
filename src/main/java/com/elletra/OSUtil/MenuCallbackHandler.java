package com.elletra.OSUtil;

/**
 * basic class for WinMon system that can be used top back messages from the
 * tray menu and buttons
 */
public interface MenuCallbackHandler 
{
   /**
    * Receives the mouse message code passed back from the tray.
    */
   public void handleMouseMessage(int mouse);

   public void handleMenuMessage(int menu);
}
