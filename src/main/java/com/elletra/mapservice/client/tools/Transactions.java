/*
 * Keeps an in-memory table of transaction records keyed by their first field, loaded once from
 * transactions.dat under the configroot system property when the class is first used. Each add,
 * and each remove that finds its key, rewrites the whole file from the table, so after such a
 * change the file matches memory.
 */
package com.elletra.mapservice.client.tools;

import com.elletra.mapservice.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Transactions
{

///////////  private data  ////////////////////////////

	private static Hashtable trecs = new Hashtable();
	/**
	 * Set by readTransactions even when the file does not exist, so write can later create it.
	 */
	private static String tfile;

	static
	{
		readTransactions();
	}

	private static void readTransactions()
	{
		BufferedReader bis = null;
		String configroot = System.getProperty("configroot");
		
		tfile = new String(configroot + File.separator +
				"config" + File.separator + "transactions.dat");
		File f = new File(tfile);

		// A missing file leaves the table empty and is not treated as an error.
		if (!f.exists())
			return;
		try
		{
			bis = new BufferedReader(new FileReader(tfile));
			String line = bis.readLine();
			while (line != null)
			{
				if (line.length() > 0)
				{
					Transaction t = new Transaction(line);
					// A later line with the same first field replaces the earlier record.
					trecs.put(t.num, t);
				}
				line = bis.readLine();
			}
		}
		catch (IOException e)
		{
			Logger.log("IOException reading transactions");
		}
		finally
		{
			try
			{
				if (bis != null)
					bis.close();
			}
			catch (IOException e)
			{
				Logger.log("could not close Transactions file during read");
			}
		}
	}

	public static void add(String num, String from, String to, String sec, String tid)
	{
		trecs.put(num, new Transaction(num, from, to, sec, tid));
		write();
	}

	public static void remove(String num)
	{
		if (trecs.containsKey(num))
		{
			trecs.remove(num);
			write();
		}
	}

	public static Transaction get(String num)
	{
		if (trecs.containsKey(num))
			return (Transaction)trecs.get(num);
		return null;
	}

	public static void write()
	{
		FileWriter fw = null;
		try
		{
			fw = new FileWriter (tfile);
		}
		catch (IOException e)
		{
			Logger.log("could not write transation file");
			return;
		}
		try
		{
			// Hashtable enumeration order is unspecified, so records may be written in a different
			// order than they were read.
			for (Enumeration enumeration = trecs.elements();
			enumeration.hasMoreElements();)
			{
				Transaction t = (Transaction)enumeration.nextElement();
				t.write(fw);
			}
		}
		finally
		{
			try
			{
				fw.close();
			}
			catch (IOException e)
			{
				Logger.log("could not close Transactions file during write");
			}
		}
	}
}
