package com.elletra.mapservice.client.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A small window that tells what the program is waiting for, while its caller
 * blocks in socket or HTTP I/O. It opens on the program's Display, from any thread;
 * with no Display (no window open) there is nothing to show.
 */
public class ProgressIndicator {
	private static Shell shell;
	private static Label label;

	/** The Display that a window of this process runs, or null. */
	static Display findDisplay() {
		Display display = Display.getCurrent();
		// The calling thread's Display is preferred. Otherwise the first thread found with one is
		// used, and threads come in no fixed order.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (display == null)
				display = Display.findDisplay(t);
		}
		return display;
	}

	private static void run(Runnable r) {
		Display display = findDisplay();
		if (display == null || display.isDisposed())
			return;
		// From another thread the work is queued, so popup() returns before the window changes.
		if (display.getThread() == Thread.currentThread())
			r.run();
		else
			display.asyncExec(r);
	}

	/** Opens the window with the message, or shows the message in the open one. */
	public static void popup(final String message) {
		run(() -> {
			if (shell == null || shell.isDisposed()) {
				shell = new Shell(Display.getCurrent(), SWT.ON_TOP | SWT.TITLE);
				shell.setText("Elletra Desktop");
				shell.setLayout(new FillLayout());
				label = new Label(shell, SWT.CENTER);
				shell.setSize(320, 80);
				shell.open();
			}
			label.setText(message);
			// Paints at once, because on the UI thread the caller goes on blocking and no event
			// loop would paint the text.
			shell.update();
		});
	}

	/** Closes the window; nothing open is fine. */
	public static void end() {
		run(() -> {
			if (shell != null && !shell.isDisposed())
				shell.dispose();
			shell = null;
		});
	}
}
