/*
 * Supplies one shared list of menu labels chosen by a menu type read from TxnProps on the first
 * getInstance call. Type 0 gives seven entries and type 1 gives eight, with "-" entries placed
 * between groups. The instance also keeps a selected menu index that callers set and read.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;

public class MenuManager {
	public static final int INBOUND = 0;
	public static final int INBOUND_OUTBOUND = 1;
	
	private static MenuManager instance;
	private static int menu_type;
	private String[] menuItems;
	private int selectedMenu = 0;
	

    /**
     * Reads the menu type only when creating the instance, so later preference changes do not
     * affect the menu.
     */
    public static MenuManager getInstance() {
    	if (instance == null) {
    		readPrefsFile();
    		instance = new MenuManager(menu_type);
    	}
    	return instance;
    }
		
	private static void readPrefsFile() {
		menu_type = TxnProps.getMenuType();
	}
		
	public int getMenuType() {
		return menu_type;
	}

	/**
	 * A type other than INBOUND or INBOUND_OUTBOUND leaves menuItems null.
	 */
	private MenuManager(int type) {
		if (type == INBOUND) {
			menuItems = buildInboundOnly();
		}
		if (type == INBOUND_OUTBOUND) {
			menuItems = buildInboundOutbound();
		}
	}
	
	/**
	 * Index i gets its label from the matching if; entries at 1, 3 and 5 are "-".
	 */
	public String[] buildInboundOnly() {
		String[] menuStrings = new String[7];
		for (int i = 0; i < 7; i++) {
			if (i == 0) menuStrings[i] = "Transactions"; 
			if (i == 1) menuStrings[i] = "-"; 
			if (i == 2) menuStrings[i] = "Preferences";
			if (i == 3) menuStrings[i] = "-"; 
			if (i == 4) menuStrings[i] = "Get Connected";
			if (i == 5) menuStrings[i] = "-"; 
			if (i == 6) menuStrings[i] = "Exit"; 
		}
		return menuStrings;
	}
	
	/**
	 * Splits the first entry into "Receive" and "Send", which shifts every later entry one place
	 * down.
	 */
	public String[] buildInboundOutbound() {
		String[] menuStrings = new String[8];
		for (int i = 0; i < 8; i++) {
			if (i == 0) menuStrings[i] = "Receive"; 
			if (i == 1) menuStrings[i] = "Send";
			if (i == 2) menuStrings[i] = "-"; 
			if (i == 3) menuStrings[i] = "Preferences";
			if (i == 4) menuStrings[i] = "-"; 
			if (i == 5) menuStrings[i] = "Get Connected";
			if (i == 6) menuStrings[i] = "-"; 
			if (i == 7) menuStrings[i] = "Exit"; 
		}
		return menuStrings;
	}
	
	/**
	 * Returns the array itself, so changes made by a caller show up for every other caller.
	 */
	public String[] getMenuArray() {
		return menuItems;
	}

	public int getSelectedMenu() {
		return selectedMenu;
	}

	public void setSelectedMenu(int selectedMenu) {
		this.selectedMenu = selectedMenu;
	}
}
