/*
 * Changes the Windows registry by writing a small .reg file into the config directory, running
 * regedit in silent mode on it, then deleting the file. One path adds or removes a value under the
 * machine-wide Run key. The other sets a named string value under a per-user key. The regedit
 * location comes from TxnProps.getWinroot, read once when the class loads, so it must be available
 * before first use.
 */
package com.elletra.mapservice.client.tools;

import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class WinRegistry
{

///////////  private data  ////////////////////////////

	private static String winroot;
	/**
	 * Built from the configroot system property at class load; both .reg files are written to this
	 * directory.
	 */
	private static final String CONFIGDIR = System.getProperty("configroot") + File.separator + 
			"config" + File.separator;


	static
	{
		readPrefsFile();
	}

	private static void readPrefsFile()
	{
		winroot = TxnProps.getWinroot();
	}

	/**
	 * NOTE: param value=FALSE means REMOVE the registry entry
	 */
	public void SetStartupRegistry(boolean setValue, String fileLocation)
	{
		doStartupUpdate(fileLocation, setValue);
	}

	public void setTxnRegistry(String param, String value)
	{
		doTxnUpdate(param, value);
	}

	/**
	 * @param path
	 * @param set
	 * @return void
	 *
	 * This static method will generate a .reg file and then
	 * execute it, which will make the registry entry for Startup
	 */
	public static void doStartupUpdate(String path, boolean set)
	{
		FileWriter fos = null;
		File regfile = null;
		StringBuffer buffer = new StringBuffer();

		// Any OS property value other than Windows_NT selects the version 5.00 header; Windows_NT
		// or an unset property selects REGEDIT4.
		String os=System.getProperty("OS");
		
		if (os!=null)
		{
			if (!os.equals("Windows_NT"))
			{
				buffer.append("Windows Registry Editor Version 5.00\n\n");
			}
			else
			{
				buffer.append("REGEDIT4\n\n");
			}
		}
		else
		{
			buffer.append("REGEDIT4\n\n");
		}

		buffer.append("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run]\n");
		// Backslashes in the path are doubled because .reg string values treat backslash as an
		// escape; with set false the =- form deletes the value instead.
		if (set)
			buffer.append("\"Traxian\"=\"" + path.replace("\\", "\\\\") + "\"");
		else
			buffer.append("\"Traxian\"=-");

		try
		{
			regfile = new File(CONFIGDIR + "start.reg");
			fos = new FileWriter(regfile);
		}
		catch (IOException e1)
		{
			Logger.log("could not open a registration file");
			return;
		}
		try
		{
			fos.write(buffer.toString());
			fos.close();
		}
		catch (IOException e)
		{
			Logger.log("could not open a registration file");
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch (IOException e1)
			{}
		}
		//run the regfile update
		try
		{
			Process p = Runtime.getRuntime().exec(new String[] {winroot + File.separator +
					"regedit", "/s",
					CONFIGDIR +
					regfile.getName()});
			// Waiting for regedit to exit before deleting keeps the file in place while regedit
			// reads it.
			p.waitFor();
			regfile.delete();
		}
		catch (IOException e)
		{
			Logger.log("IOException will processing the startup registry file");
		}
		catch (InterruptedException ie)
		{
			Logger.log("InterruptedException will processing the startup registry file");
		}

	}

	public static void doTxnUpdate(String param, String value)
	{
		File regfile = null;
		FileWriter fos = null;
		StringBuffer buffer = new StringBuffer();
		String os=System.getProperty("OS");

		if (os!=null)
		{
			if (!os.equals("Windows_NT"))
			{
				buffer.append("Windows Registry Editor Version 5.00\n\n");
			}
			else
			{
				buffer.append("REGEDIT4\n\n");
			}
		}
		else
		{
			buffer.append("REGEDIT4\n\n");
		}

		buffer.append("[HKEY_CURRENT_USER\\Software\\Elletra]\n");
		// The value gets its backslashes doubled like the startup path, but the name is written
		// exactly as given.
		buffer.append("\"" + param + "\"=\"" + value.replace("\\", "\\\\") + "\"");

		try
		{
			regfile = new File(CONFIGDIR + "update.reg");
			fos = new FileWriter(regfile);
		}
		catch (IOException e1)
		{
			Logger.log("could not create the update regfile");
			return;
		}
		try
		{
			fos.write(buffer.toString());
			fos.close();
		}
		catch (IOException e2)
		{
			Logger.log("IOException while writing the udpate regfile");
		}
		//run the regfile update
		try
		{
			Process p = Runtime.getRuntime().exec(new String[] {winroot + File.separator +
					"regedit", "/s",
					CONFIGDIR +
					regfile.getName()});
			p.waitFor();
			regfile.delete();
		}
		catch (InterruptedException ie)
		{
			Logger.log("InterruptedException in WinRegistry.doTxnUpdate()");
		}
		catch (IOException e)
		{
			Logger.log("IOException in WinRegistry.doTxnUpdate()");
		}
	}

	public static void main(String[] args)
	{
		// 1st param = path
		// 2nd param = true ...  if set
		WinRegistry w = new WinRegistry();
		// Expects two arguments: a path, then a string that Boolean reads as true only for "true"
		// in any case; anything else removes the entry.
		w.doStartupUpdate(args[0],
			new Boolean(args[1]).booleanValue());
	}

}
