/*
 * Drives a four-button document pager (begin, previous, next, end) with an "N of M" text, keeping
 * a 1-based current index against a total count. showDocumentListNavigator must run first: it
 * loads the on and off button images, builds the NavigatorControl and stores the ReconDialog whose
 * reset methods actually move the document list. Each press asks ReconDialog to move first and
 * changes the index, images and enabled flags only when that call returns true, so a refused move
 * leaves the display as it was. The four enabled flags must match the image currently shown,
 * because resetNavigator swaps an image only when its flag changes.
 */
package com.elletra.mapservice.client.ui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DocumentListNavigator { 	

	String resdir;
	String imageNext_on;
	String imageNext_off;
	String imagePrev_on;
	String imagePrev_off;
	String imageBegin_on;
	String imageBegin_off;
	String imageEnd_on;
	String imageEnd_off;
	
	/**
	 * Whether each button reacts to presses; each flag also records whether its on or off image is
	 * currently displayed.
	 */
	boolean beginEnabled;
	boolean prevEnabled;
	boolean nextEnabled;
	boolean endEnabled;
	
	/**
	 * Created by showDocumentListNavigator on the parent's display and released only by
	 * disposeImages.
	 */
	Image nextImageOn;
	Image nextImageOff;
	Image prevImageOn;
	Image prevImageOff;
	Image beginImageOn;
	Image beginImageOff;
	Image endImageOn;
	Image endImageOff;
	
	NavigatorControl navCtrl = null;
	int totNumDocs = 0;
	/**
	 * 1-based position shown in the text; ReconDialog is given curDocIndex - 1, the 0-based form.
	 */
	int curDocIndex = 1;
	
	ReconDialog reconDialog;

	public DocumentListNavigator() {
	    // Every image path resolves under the programroot system property followed by the res
	    // folder.
	    resdir = System.getProperty("programroot") + File.separator + "res" + File.separator;
	    imageNext_on = resdir + "docnav_next_on.bmp";
	    imageNext_off = resdir + "docnav_next_off.bmp";
	    imagePrev_on = resdir + "docnav_prev_on.bmp";
	    imagePrev_off = resdir + "docnav_prev_off.bmp";
	    imageBegin_on = resdir + "docnav_beginon.bmp";
	    imageBegin_off = resdir + "docnav_beginoff.bmp";
	    imageEnd_on = resdir + "docnav_endon.bmp";
	    imageEnd_off = resdir + "docnav_endoff.bmp";
	}
	 
	/**
	 * Disposes each image still held and nulls every field, so a second call finds nothing to
	 * dispose.
	 */
	public void disposeImages() {
	
		if(nextImageOn != null) nextImageOn.dispose();
		if(nextImageOff != null) nextImageOff.dispose();
		if(prevImageOn != null)	prevImageOn.dispose();
		if(prevImageOff != null) prevImageOff.dispose();
		if(beginImageOn != null) beginImageOn.dispose();
		if(beginImageOff != null) beginImageOff.dispose();
		if(endImageOn != null) endImageOn.dispose();
		if(endImageOff != null)	endImageOff.dispose();
	
		endImageOff = null;
		endImageOn = null;
		beginImageOff = null;
		beginImageOn = null;
		prevImageOff = null;
		prevImageOn = null;
		nextImageOff = null;
		nextImageOn = null;
	}
	
	/**
	 * Jumps to the first document and sets all four buttons directly instead of through
	 * resetNavigator: begin and previous off, next and end on. Begin is disabled whenever
	 * totNumDocs is 1 or the index is already 1, so this path runs only with more than one
	 * document.
	 */
	public void beginPressed() {
		if(beginEnabled == false) return;
		if(reconDialog.resetDocumentListToBegin() == false)
			return;
		else {
			curDocIndex = 1;
			navCtrl.setText((new StringBuffer()).append(curDocIndex).append(" of ").append(totNumDocs).toString());
			navCtrl.setNextImage(nextImageOn);
			navCtrl.setPrevImage(prevImageOff);
			navCtrl.setBeginImage(beginImageOff);
			navCtrl.setEndImage(endImageOn);
			beginEnabled = false;
			prevEnabled = false;
			nextEnabled = true;
			endEnabled = true;
		}
	}

	
	/**
	 * Handles a typed page number. Non-numeric or out-of-range text is overwritten with the
	 * current "N of M". Otherwise the list is moved and the navigator redrawn. With totNumDocs 10,
	 * typing 0 passes the range check, is clamped to 1 for the call resetDocumentListToIndex(0),
	 * and resetNavigator then sets curDocIndex back to 1.
	 */
	public void keyPressed(String editText) {
		try {
		
			int pageNum = Integer.parseInt(editText);
			if(pageNum < 0 || pageNum > totNumDocs) {
				navCtrl.setText((new StringBuffer()).append(curDocIndex).append(" of ").append(totNumDocs).toString());
				return;
			}
			else { 
				// Saved so that a refused move can be undone.
				int oldIndex = curDocIndex;
				curDocIndex = pageNum;
				calculateNextIndex();      // clamp curDocIndex to the range 1..totNumDocs
				if(reconDialog.resetDocumentListToIndex(curDocIndex - 1) == false) {
					curDocIndex = oldIndex;
					return;
				}
				else {
					// Restores the typed, unclamped value; resetNavigator clamps it again before
					// showing it.
					curDocIndex = oldIndex;
					curDocIndex = pageNum;
					resetNavigator();
				}
			}
		}catch(NumberFormatException err) {
			navCtrl.setText((new StringBuffer()).append(curDocIndex).append(" of ").append(totNumDocs).toString());
			return;
		}
		
	}
	/**
	 * Steps back one document. With curDocIndex 5 it asks ReconDialog for index 3 and, on success,
	 * shows 4.
	 */
	public void prevPressed() {
		if(prevEnabled == false) return;
		int oldIndex = curDocIndex;
		curDocIndex--;
		calculateNextIndex();
		if(reconDialog.resetDocumentListToIndex(curDocIndex - 1) == false){
			curDocIndex = oldIndex;
			return;
		}
		else {
			// Recomputes oldIndex - 1 rather than keeping the clamped value; resetNavigator
			// repeats the clamp.
			curDocIndex = oldIndex;
			curDocIndex--;
			resetNavigator();
		}
	}
	
	/**
	 * Steps forward one document. At 9 of 10 it requests index 9, and resetNavigator's
	 * last-document branch then turns next and end off.
	 */
	public void nextPressed()  {
		if(nextEnabled == false) return;
		int oldIndex = curDocIndex;
		curDocIndex++;
		calculateNextIndex();
		if(reconDialog.resetDocumentListToIndex(curDocIndex - 1) == false) {
			curDocIndex = oldIndex;
			return;
		}
		else {
			curDocIndex = oldIndex;
			++curDocIndex;
			resetNavigator();
		}
	}
	
	
	/**
	 * Mirror of beginPressed for the last document: next and end go off, begin and previous go on.
	 */
	public void endPressed() {
		if(endEnabled == false) return;
		if(reconDialog.resetDocumentListToEnd() == false)
			return;
		else {
			curDocIndex = totNumDocs;
			navCtrl.setText((new StringBuffer()).append(curDocIndex).append(" of ").append(totNumDocs).toString());
			navCtrl.setNextImage(nextImageOff);
			navCtrl.setPrevImage(prevImageOn);
			navCtrl.setBeginImage(beginImageOn);
			navCtrl.setEndImage(endImageOff);
			beginEnabled = true;
			prevEnabled = true;
			nextEnabled = false;
			endEnabled = false;
		}
	}
	
	/**
	 * Must run before any press handler, since they all use navCtrl and reconDialog. numDocs and
	 * selDocIndex are stored as given; resetNavigator then clamps the index and sets the button
	 * states. The control is returned so the caller can place it.
	 */
	public Composite showDocumentListNavigator(Shell parent, FormData formData, 
				int numDocs, int selDocIndex, ReconDialog callbacks) {
		totNumDocs = numDocs;
		curDocIndex = selDocIndex;
		reconDialog = callbacks;    // callback to ReconDialog     
		
		nextImageOn = new Image(parent.getDisplay(), imageNext_on);
		nextImageOff = new Image(parent.getDisplay(), imageNext_off);
		prevImageOn = new Image(parent.getDisplay(), imagePrev_on);
		prevImageOff = new Image(parent.getDisplay(), imagePrev_off);
		beginImageOn = new Image(parent.getDisplay(), imageBegin_on);
		beginImageOff = new Image(parent.getDisplay(), imageBegin_off);
		endImageOn = new Image(parent.getDisplay(), imageEnd_on);
		endImageOff = new Image(parent.getDisplay(), imageEnd_off);
		
		navCtrl = new NavigatorControl(parent, SWT.NO_REDRAW_RESIZE);
		navCtrl.setNextImage(nextImageOn);
		navCtrl.setPrevImage(prevImageOn);
		navCtrl.setBeginImage(beginImageOn);
		navCtrl.setEndImage(endImageOn);
		Point size = navCtrl.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
		navCtrl.setSize(size);
		navCtrl.setCallback(this);
		beginEnabled = prevEnabled = nextEnabled = endEnabled = true;   // the images above are all "on"
		resetNavigator();
		return navCtrl;
	}
	
	/**
	 * Clamps the index without touching the display. It is used before each ReconDialog call so
	 * that, with at least one document, the requested 0-based index stays within 0..totNumDocs-1.
	 */
	public void calculateNextIndex() { 

		if(totNumDocs == 1)
			curDocIndex = 1;
		else if(curDocIndex <= 1)
			curDocIndex = 1;
		else if(curDocIndex >= totNumDocs)
			curDocIndex = totNumDocs;
	}
	
	/**
	 * Clamps curDocIndex and picks one of four states: a single document (all off), first (begin
	 * and previous off), last (next and end off) or middle (all on). Each image is replaced only
	 * when its flag differs, and the text is then rewritten, e.g. "3 of 10".
	 */
	public void resetNavigator() {
	
		if(totNumDocs == 1) {
			curDocIndex = 1;
			if(beginEnabled == true) {
				beginEnabled = false;
				navCtrl.setBeginImage(beginImageOff);
			}
			if(prevEnabled == true) {
				prevEnabled = false;
				navCtrl.setPrevImage(prevImageOff);
			}
			if(nextEnabled == true) {
				nextEnabled = false;
				navCtrl.setNextImage(nextImageOff);
			}
			if(endEnabled == true) {
				endEnabled = false;
				navCtrl.setEndImage(endImageOff);
			}
		}
	
		
		else if(curDocIndex <= 1) {
			curDocIndex = 1;
			if(beginEnabled == true) {
				beginEnabled = false;
				navCtrl.setBeginImage(beginImageOff);
			}
			if(prevEnabled == true) {
				prevEnabled = false;
				navCtrl.setPrevImage(prevImageOff);
			}
			if(nextEnabled == false) {
				nextEnabled = true;
				navCtrl.setNextImage(nextImageOn);
			}
			if(endEnabled == false) {
				endEnabled = true;
				navCtrl.setEndImage(endImageOn);
			}
		}
		else if(curDocIndex >= totNumDocs) {
			curDocIndex = totNumDocs;
			if(beginEnabled == false) {
				beginEnabled = true;
				navCtrl.setBeginImage(beginImageOn);
			}
			if(prevEnabled == false) {
				prevEnabled = true;
				navCtrl.setPrevImage(prevImageOn);
			}
			if(nextEnabled == true) {
				nextEnabled = false;
				navCtrl.setNextImage(nextImageOff);
			}
			if(endEnabled == true) {
				endEnabled = false;
				navCtrl.setEndImage(endImageOff);
			}
		}
		else {
			if(beginEnabled == false) {
				beginEnabled = true;
				navCtrl.setBeginImage(beginImageOn);
			}
			if(prevEnabled == false) {
				prevEnabled = true;
				navCtrl.setPrevImage(prevImageOn);
			}
			if(nextEnabled == false) {
				nextEnabled = true;
				navCtrl.setNextImage(nextImageOn);
			}
			if(endEnabled == false) {
				endEnabled = true;
				navCtrl.setEndImage(endImageOn);
			}
		}
		navCtrl.setText((new StringBuffer().append(curDocIndex).append(" of ").append(totNumDocs)).toString());
	}

}
