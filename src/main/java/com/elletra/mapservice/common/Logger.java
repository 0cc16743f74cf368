/*
 * Writes timestamped lines to the file named by the logFile system property, or to standard output
 * when it is unset or cannot be opened. Class loading empties that file once and points System.err
 * at it; each line then reopens the file for appending, writes and closes it.
 */
package com.elletra.mapservice.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	/**
	 * Stamps look like "03/04/21 02:05:09 PM | ", a 12-hour clock with an AM/PM marker.
	 */
	private static final SimpleDateFormat dateFormat = 
			new SimpleDateFormat("MM/dd/yy hh:mm:ss a");
	private static String logfile;
	static {
		String file = System.getProperty("logFile");
		if (file != null) {
			logfile = file;
		}
		else {
			logfile = null;
		}
		
		PrintStream ps = openLog(false);
		if (ps != null) {
			// start the log empty, then append as the log lines do
			ps.close();
			System.setErr(openLog(true));
		}
	}
	
	
	/**
	 * Null means no file is set or it failed to open, and callers then fall back to standard
	 * output.
	 */
	public static PrintStream openLog(boolean append) {
		if (logfile != null) {
			try {
				return new PrintStream(new FileOutputStream(logfile,append));
			} catch (IOException e) {
				System.out.println("logfile could not be opened:" + logfile);
				e.printStackTrace();
			} 
		}
		return null;
		
	}
	
	public static void log(String theMessage) {
		if (theMessage != null) {
			try {
				Date date = new Date();
				String stamp = dateFormat.format(date) + " | ";
				println(stamp + theMessage);
			} catch (RuntimeException rtx) {
				// If stamping throws, the bare message is still written.
				println(theMessage);
			}
		}
	}
	
	public static void log(String theMessage, Throwable t) {
		log(theMessage);
		logThrowable(t);
	}
	
	/**
	 * t must not be null; a null message is skipped, but the stack trace is still logged.
	 */
	public static void log(Throwable t) {
		log(t.getMessage(), t);
	}
	
	/**
	 * The whole trace goes out as one entry, so only its first line gets a stamp.
	 */
	public static void logThrowable(Throwable t) {
		if (t != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			t.printStackTrace(pw);
			pw.close();
			String stackTrace = sw.toString();
			log(stackTrace);
		}
	}
	
	private static void print(String theMessage) {
		PrintStream ps = openLog(true);
		try {
			if (ps != null) {
				ps.print(theMessage);
			}
			else {
				System.out.print(theMessage);
			}				
		}
		finally {
			if (ps != null) {
				ps.close();
			}
		}
		
		
	}

	private static void println(String theMessage) {
		PrintStream ps = openLog(true);
		try {
			if (ps != null) {
				ps.println(theMessage);
			}
			else {
				System.out.println(theMessage);
			}				
		}
		finally {
			if (ps != null) {
				ps.close();
			}
		}
		
	}


	
}
