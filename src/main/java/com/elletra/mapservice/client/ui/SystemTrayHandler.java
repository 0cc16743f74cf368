/*
 * Receives the label of each tray menu item the user picks.
 */
package com.elletra.mapservice.client.ui;

public interface SystemTrayHandler
{
	public void doMenuEvent(String menu);
}
