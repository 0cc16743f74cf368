/*
 * Holds one record of five string fields, parsed from a whitespace-separated line or given
 * directly, and written back as one space-separated line.
 */
package com.elletra.mapservice.client.tools;

import com.elletra.mapservice.common.Logger;

import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

public class Transaction {
	public String num;
	public String toAN;
	public String fromAN;
	public String secret;
	public String tid;
	

	public Transaction(String line)
	{
		// An empty line leaves every field null; fewer than five tokens makes nextToken throw.
		if (line.length() > 0)
		{
			StringTokenizer st = new StringTokenizer(line);
			num = st.nextToken();
			toAN = st.nextToken();
			fromAN = st.nextToken();
			secret = st.nextToken();
			tid = st.nextToken();
		}
	}

	public Transaction(String n, String t, String f, String s, String id)
	{
		num = n;
		toAN = t;
		fromAN = f;
		secret = s;
		tid = id;
	}

	public void write(Writer w)
	{
		try
		{
			w.write(num + " " +
				toAN +  " " +
				fromAN +  " " +
				secret +  " " +
				tid + "\n");
		}
		catch (IOException e)
		{
			Logger.log("could not write transaction");
		}
	}

}
