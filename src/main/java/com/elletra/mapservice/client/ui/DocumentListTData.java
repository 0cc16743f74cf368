/*
 * Holds per-row data for a document table: the outbound TransPac that was sent, the current
 * ReconPac reconciliation state, and the SWT buttons, editors, font and text created for that row.
 * The row's TableItem is kept with it so the two can be matched. refreshRpack rebuilds the
 * ReconPac from a .tp file in the tpacks folder under the configroot system property, using
 * ReconProcessor. dispose releases every control recorded here.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;

import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DocumentListTData {

	// Table Item data

	private static final String TPACK_DIR = System.getProperty("configroot") + File.separator + "tpacks" + File.separator;

	TransPac outboundPac = null;           // tpack that was sent    
	ReconPac rpack = null;                 // current state of recon                     
	Button eButton = null;                 // if email icon was displayed, they go here
	TableEditor eTableEditor = null;
	Button tButton = null;                 // if tmail icon was displayed, they go here
	TableEditor tTableEditor = null;
	TableEditor archivedEditor = null;     // if listing in archived mode
	Font archivedFont = null;
	Text archivedText = null;
	/**
	 * The table row this data belongs to, set by the constructor or by setItem.
	 */
	TableItem titem;
	
	DocumentListTData() {
	}
	
	DocumentListTData(  TableItem item) {
		titem = item;
	}
	public TableItem getItem() {  
		return titem;
	}
    public void setItem(TableItem item) {  
		titem = item;
	}

	
	
	private static void readPrefsFile() {
	}

	void setTpack(TransPac tp) {
		outboundPac = tp;
	}

	TransPac getTpack() {
		return outboundPac;
	}
	
	void setRpack(ReconPac pack) {
		rpack = pack;
	}

	ReconPac getRpack() {
		return rpack;
	}

	// refresh currently known rpack using local file copy of data
	void refreshRpack(boolean doItemRecon) {
		// Derives the tpack file name from the current rpack's datafile by replacing its last four
		// characters with .tp, so report.dat becomes report.tp. The datafile name therefore needs
		// at least four characters. With no rpack, no datafile, no directory or no such file, the
		// method returns and rpack stays unchanged.
		if(rpack == null)
			return;
		String datafile = rpack.getDatafile();
		if(datafile == null) return;
		String rname = datafile.substring(0,datafile.length()-4) + ".tp";
		if (TPACK_DIR == null)
			readPrefsFile();
		File wdirectory = new File(TPACK_DIR);
		if(wdirectory.isDirectory() == false)
			return;
		File tpack = new File(wdirectory, rname);
		if(tpack.exists() == false)
			return;
		TransPac tp = TransPac.fromFile(tpack.getAbsolutePath());

		// get the working copy of the datafile
		try {
			// On ClientException the failure is only logged and the previous rpack stays in place.
			rpack = ReconProcessor.getReconPac(tp, TPACK_DIR,doItemRecon);
		    
		} catch (ClientException e) {
			Logger.log("Could not reconcile document");
		}
	}

	// refresh rpack using the named local tpack file
	void refreshRpack(String rname, boolean doItemRecon) {
		// Same steps as the other overload, but the tpack file name is given directly, so no rpack
		// has to be set beforehand.
		if (TPACK_DIR == null)
			readPrefsFile();
		File wdirectory = new File(TPACK_DIR);
		if(wdirectory.isDirectory() == false)
			return;
		File tpack = new File(wdirectory, rname);
		if(tpack.exists() == false)
			return;
		TransPac tp = TransPac.fromFile(tpack.getAbsolutePath());

		// get the working copy of the datafile
		try {
			rpack = ReconProcessor.getReconPac(tp,TPACK_DIR,doItemRecon);
		    
		} catch (ClientException e) {
			Logger.log("Could not reconcile document");
		}
	}
	
	// controls are kept here so they can be disposed later
	void setEmailButton(Button button, TableEditor editor) {
		eButton = button;
		eTableEditor = editor;
	}
	Button getEmailButton() {
		return eButton;
	}
	TableEditor getEmailTableEditor() {
		return eTableEditor;
	}
	void setTmailButton(Button button, TableEditor editor) {
		tButton = button;
		tTableEditor = editor;
	}
	Button getTmailButton() {
		return tButton;
	}
	TableEditor getTmailTableEditor() {
		return tTableEditor;
	}
	
	void setArchivedTextControl(TableEditor editor , Font font, Text text) {
		archivedEditor = editor;
		archivedFont = font;
		archivedText = text;
	}
	TableEditor getArchivedTextControl() {
		return archivedEditor;
	}
	Font getArchivedFont() {
		return archivedFont;
	}
	Text getArchivedText() {
		return archivedText;
	}

	/**
	 * Disposes and clears each recorded control, so a second call does nothing. The archived text
	 * and font are released only when an archived editor was recorded, and before that editor.
	 */
	void dispose() {
		if(eButton != null) {
			eButton.dispose();
			eButton = null;
		}
		if(eTableEditor != null) {
			eTableEditor.dispose();
			eTableEditor = null;
		}
		if(tButton != null) {
			tButton.dispose();
			tButton = null;
		}
		if(tTableEditor != null) {
			tTableEditor.dispose();
			tTableEditor = null;
		}
		if(archivedEditor != null) {
			if(archivedText != null) {
				archivedText.dispose();
				archivedText = null;
			}
			if(archivedFont != null) {
				archivedFont.dispose();
				archivedFont = null;
			}
			archivedEditor.dispose();
			archivedEditor = null;
		}
	}

}
