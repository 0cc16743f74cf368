/*
 * Holds the fields of one pack and round-trips them through a key=value text file: toFile writes
 * one line per field and fromFile reads them back with java.util.Properties. The setters never
 * leave errorMsg and successMsg both set, and a non-negative stored count clears any error, so the
 * order fields are set in changes the result. toString gives the same lines as toFile, and
 * getReferences lists the data and PDF file names.
 */
package com.elletra.mapservice.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class TransPac {
	
	private static final String root = System.getProperty("root");
	private static final String pacdir = 
			"tpacks";
	
	// instance variables
	private String to, from, type, number, date; 
	private String pdffile, datafile;
	private int stored = 0, accepted = 0;
	/**
	 * After any setter call at most one of errorMsg and successMsg is non-null.
	 */
	private String errorMsg, successMsg, storedDate;
	private String refNumber;
	
	// setters
	public void setDate(String date) {
		this.date = date;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setDatafile(String datafile) {
		this.datafile = datafile;
	}
	public void setPdffile(String pdffile) {
		this.pdffile = pdffile;
	}
	public void setStored(int stored) {
		this.stored = stored;
		// Zero or above clears errorMsg but leaves successMsg, since a null error clears nothing
		// else; a negative count keeps errorMsg.
		if (this.stored >= 0) {
			this.setErrorMsg( null );
		}
	}
	public void setAccepted(int accepted) {
		this.accepted = accepted;
	}	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		// Only a non-null message clears the other one, so passing null never wipes successMsg.
		if(errorMsg != null) {
			this.successMsg = null;
		}
	}
	
	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
		if (successMsg != null) {
			this.errorMsg = null;		
		}
	}
	
	public void setStoredDate(String storedDate) {
		this.storedDate = storedDate;
	}
	
	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}
	// getters
	public String getDate() {
		return date;
	}
	public String getNumber() {
		return number;
	}
	public String getType() {
		return type;
	}
	public String getTo() {
		return to;
	}
	public String getFrom() {
		return from;
	}
	public String getPdffile() {
		return pdffile;
	}
	public String getDatafile() {
		return datafile;
	}
	public int getStored() {
		return stored;
	}
	public int getAccepted() {
		return accepted;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public String getSuccessMsg() {
		return successMsg;
	}
	public String getStoredDate() {
		return storedDate;
	}
	public String getRefNumber() {
		return refNumber;
	}
	

	
	// utility methods
	// save to the transpack file; returns its name, or null when it could not be saved
	public String toFile(String dir) {
		
		// Returns the written path, or null after any IOException, including a refused name or a
		// failed write.
		String name = null;
		PrintStream ps = null;
		try {
			File f = new File(dir);
			// a directory gets a file name built from the pack fields
			if (f.isDirectory()) {
				String from = getFrom();
				String num = getNumber();
				String type = getType();
				// From "A", type "B" and number "7" give "A_B_7.tp"; a null field shows up as
				// "null".
				String fileName = from + "_" + type + "_" + num + ".tp";
				// getName() drops any leading path, so a field like "x/y" makes the names differ
				// and the write is refused, keeping the file directly inside dir.
				if (!fileName.equals(new File(fileName).getName())) {
					throw new IOException("invalid pack file name: " + fileName);
				}
				name = new File(f, fileName).getPath();
			}
			else {
				// it's a file name
				name = dir;
			}
			ps = new PrintStream(new FileOutputStream(name));
			// Null fields are written as the text "null"; fromFile maps that back to null only for
			// pdffile and datafile.
			ps.println("to=" + to );
			ps.println("date=" + date );
			ps.println("number=" + number );
			ps.println("refNumber=" + refNumber );
			ps.println("from=" + from );
			ps.println("type=" + type );
			ps.println("stored=" + stored );
			ps.println("accepted=" + accepted );
			// Optional fields are left out when null, so fromFile reads them back as null.
			if (errorMsg != null) {
				ps.println("errorMsg=" + errorMsg );
			}
			if (this.successMsg != null) {
				ps.println("successMsg=" + successMsg);
			}
			if (storedDate != null) {
				ps.println("storedDate=" + storedDate);
			}
			ps.println("pdffile=" + pdffile );
			ps.println("datafile=" + datafile);
			if (ps.checkError())	// a PrintStream keeps write errors to itself
				throw new IOException("could not write " + name);
		} catch (IOException e) {
			e.printStackTrace();
			name = null;
		}
		finally {
			if (ps != null) {
				ps.flush();
				ps.close();
			}
		}
		return name;
	}
	
	public String toString() {
		// Same keys and order as toFile, joined by newlines with none at the end.
		StringBuffer buf = new StringBuffer();
		buf.append("to=" + to);
		buf.append("\ndate=" + date);		
		buf.append("\nnumber=" + number);
		buf.append("\nrefNumber=" + refNumber);
		buf.append("\nfrom=" + from );
		buf.append("\ntype=" + type );
		buf.append("\nstored=" + stored );
		buf.append("\naccepted=" + accepted );
		if (errorMsg != null) {
			buf.append("\nerrorMsg=" + errorMsg );
		}
		if (this.successMsg != null) {
			buf.append("\nsuccessMsg=" + successMsg);
		}
		if (storedDate != null) {
			buf.append("\nstoredDate=" + storedDate);
		}
		buf.append("\npdffile=" + pdffile );
		buf.append("\ndatafile=" + datafile);
		return buf.toString();		
	}
	
	// static methods
	public static TransPac fromFile(String file) {
		// Parsing follows the Properties format, so # and ! lines are comments and backslashes are
		// escapes; a read failure surfaces as UncheckedIOException, not null as in toFile.
		Properties props;
		props = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String to = props.getProperty("to");
		String from = props.getProperty("from");
		String date = props.getProperty("date");
		String type = props.getProperty("type");
		String number = props.getProperty("number");
		String refNumber = props.getProperty("refNumber");
		String sstored = props.getProperty("stored");
		int stored;
		try {
			// A missing key means parseInt(null), which throws and gives 0; "stored=true" loads as
			// 1 and "stored=yes" as 0.
			stored = Integer.parseInt(sstored);
		}catch (NumberFormatException e) {
			if ("true".equals(sstored)) {
				stored = 1;
			}
			else {
				stored = 0;
			}
		}
		String saccepted = props.getProperty("accepted");
		int accepted;
		try {
			accepted = Integer.parseInt(saccepted);
		}catch (NumberFormatException e) {
			accepted = 0;
		}
		String errorMsg = props.getProperty("errorMsg");
		String successMsg = props.getProperty("successMsg");
		String storedDate = props.getProperty("storedDate");
		String datafile = props.getProperty("datafile");
		String pdffile = props.getProperty("pdffile");
		TransPac tp = new TransPac();
		tp.setTo(to);
		tp.setFrom(from);
		tp.setType(type);
		tp.setDate(date);
		tp.setNumber(number);
		tp.setRefNumber(refNumber);
		// setStored may clear errorMsg, so errorMsg is set after it; if a file holds both
		// messages, successMsg is set last and clears errorMsg.
		tp.setStored(stored);
		tp.setAccepted(accepted);
		tp.setErrorMsg(errorMsg);
		tp.setSuccessMsg(successMsg);
		tp.setStoredDate(storedDate);
		// Other fields keep a written "null" as that text.
		if (datafile != null && !datafile.equals("null")) {
			tp.setDatafile(datafile);
		}
		if (pdffile != null && !pdffile.equals("null")) {
			tp.setPdffile(pdffile);
		}
		
		return tp;
		
	}
	
	public String[] getReferences() {
		// Data file first, then PDF, skipping null ones; empty when neither is set.
		if (datafile != null) {
			if (pdffile != null) {
				return new String[] { datafile, pdffile };
			}
			return new String[] { datafile };
		}
		else if(pdffile != null) {
			return new String[] { pdffile };
		}
		return new String[]{};
	}

	// test harness to load a pack
	public static void main(String[] args) {
		// Expects a pack file path as the first argument.
		TransPac tp = fromFile(args[0]);
		System.out.println("to:" + tp.getTo());
		System.out.println("from:" + tp.getFrom());
		System.out.println("number:" + tp.getNumber());
		System.out.println("type:" + tp.getType());
		System.out.println("stored:" + tp.getStored());
		System.out.println("accepted:" + tp.getAccepted());
		System.out.println("errorMsg:" + tp.getErrorMsg());
		System.out.println("successMsg:" + tp.getSuccessMsg());
		System.out.println("storedDate:" + tp.getStoredDate());
		System.out.println("date:" + tp.getDate());
		System.out.println("data:" + tp.getDatafile());
		System.out.println("pdf:" + tp.getPdffile());
	}
}
