/*
 * Shows an error MessageBox without blocking the caller. popup starts a new thread whose run
 * either shows the box itself or hands the work to the thread that owns the default display;
 * opening the box then blocks until the user dismisses it.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ErrorMessage extends Thread	{

	private final String msg;

	public static void main(String args[]) {
		ErrorMessage.popup("boo");
	}

	private ErrorMessage(String message) { msg = message; }
	public static void popup(String message) {

		(new ErrorMessage(message)).start();
	}

	public void run()	{
	
		// own is true when no display is bound to this thread, and only then is the display
		// disposed at the end. The syncExec rerun happens on the display's own thread, where own
		// is false.
		boolean own = Display.findDisplay(Thread.currentThread()) == null;
		Display display = Display.getDefault();
		if (display.getThread() != Thread.currentThread()) {
			display.syncExec(new Runnable() {
				public void run() {
					try {
						ErrorMessage.this.run();
					} catch (Throwable t) {
						Logger.log("ErrorMessage failed", t);
					}
				}
			});
			return;
		}
	 	/* Parent shell kept on top of other windows */
		Shell shell = new Shell(display, SWT.ON_TOP);

 	    /* Bring up the MessageBox and wait for the user to dismiss it */

		MessageBox messageBox =	new MessageBox (shell, SWT.OK | SWT.ICON_ERROR | SWT.SYSTEM_MODAL );
		messageBox.setText ("Elletra Desktop");
		messageBox.setMessage(msg);
		shell.setActive();
		messageBox.open();
		shell.dispose();
		if (own) display.dispose();
	}
}
