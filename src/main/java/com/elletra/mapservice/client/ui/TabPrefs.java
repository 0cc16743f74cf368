/*
 * Stages preference changes before they are saved: each setter stores a temp value and marks it
 * set, and each getter returns the staged value when set, else the value loaded by
 * readPrefsFile(). writePrefsFile() pushes only staged values into TxnProps and saves, and
 * restorePrefs() can then put the loaded values back.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;

public class TabPrefs
{
	public static int menuType;
	public static boolean doOutboundCustomerDocs;
	public static boolean doOutboundVendorDocs;

	// the 'temp' versions are where we put the values until change is confirmed

	private static int menuType_temp = -1;
	public static boolean doOutboundCustomerDocs_temp;
	public static boolean doOutboundVendorDocs_temp;

	/**
	 * These flags are never cleared, even by restorePrefs(), so getters keep returning the temp
	 * values.
	 */
	private static boolean menuType_tempset;
	public static boolean doOutboundCustomerDocs_tempset;
	public static boolean doOutboundVendorDocs_tempset;

	public static void setMenuTypeTemp(int menuType)
	{
		menuType_temp = menuType;
		menuType_tempset = true;
	}

	public static int getMenuType()
	{
		if (menuType_tempset)
			return menuType_temp;
		else
			return menuType;
	}

	public static void setOutboundCustomerDocsTemp(boolean value)
	{
		doOutboundCustomerDocs_temp = value;
		doOutboundCustomerDocs_tempset = true;
	}

	public static boolean getOutboundCustomerDocs()
	{
		if (doOutboundCustomerDocs_tempset)
			return doOutboundCustomerDocs_temp;
		else
			return doOutboundCustomerDocs;
	}

	public static void setOutboundVendorDocsTemp(boolean value)
	{
		doOutboundVendorDocs_temp = value;
		doOutboundVendorDocs_tempset = true;
	}

	public static boolean getOutboundVendorDocs()
	{
		if (doOutboundVendorDocs_tempset)
			return doOutboundVendorDocs_temp;
		else
			return doOutboundVendorDocs;
	}

	public static void readPrefsFile()
	{
		menuType = TxnProps.getMenuType();
		doOutboundVendorDocs = TxnProps.doOutboundVendorDocs();
		doOutboundCustomerDocs = TxnProps.doOutboundCustomerDocs();
	}

	/**
	 * Set by writePrefsFile(); restorePrefs() does nothing until it is true.
	 */
	public static boolean tempDataWritten = false;

	/**
	 * Committed fields are left unchanged here, keeping the loaded values that restorePrefs()
	 * falls back to.
	 */
	public static void writePrefsFile()
	{
		if (menuType_tempset)
			TxnProps.setMenuType(menuType_temp);
		if (doOutboundVendorDocs_tempset)
			TxnProps.setOutboundVendorDocs(doOutboundVendorDocs_temp);
		if (doOutboundCustomerDocs_tempset)
			TxnProps.setOutboundCustomerDocs(doOutboundCustomerDocs_temp);

		TxnProps.writePrefsFile();
		tempDataWritten = true;
	}

	/**
	 * Reverts to the last loaded values. Trace: menuType loaded as 0, setMenuTypeTemp(1),
	 * writePrefsFile() saves 1; restorePrefs() sets TxnProps and the temp back to 0 and saves, so
	 * getMenuType() returns 0.
	 */
	public static void restorePrefs()
	{
		if (!tempDataWritten)
			return;
		if (menuType_tempset)
		{
			TxnProps.setMenuType(menuType);
			menuType_temp = menuType;
		}
		if (doOutboundVendorDocs_tempset)
		{
			TxnProps.setOutboundVendorDocs(doOutboundVendorDocs);
			doOutboundVendorDocs_temp = doOutboundVendorDocs;
		}
		if (doOutboundCustomerDocs_tempset)
		{
			TxnProps.setOutboundCustomerDocs(doOutboundCustomerDocs);
			doOutboundCustomerDocs_temp = doOutboundCustomerDocs;
		}
		TxnProps.writePrefsFile();
		tempDataWritten = true;
	}

}
