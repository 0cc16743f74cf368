package com.elletra.mapservice.client.ui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The splash screen shown while the program starts. dosplash() returns at once;
 * the splash closes by itself after a few seconds, or at end().
 * When no window has made the program's Display yet, the splash thread makes it
 * and goes on running its events for the windows that follow.
 */
public class Splash {
	private static final int SHOW_MILLIS = 4000;
	private static Shell shell;

	public static void dosplash() {
		// A daemon thread, so the splash never keeps the JVM alive.
		Thread t = new Thread(Splash::show, "Splash");
		t.setDaemon(true);
		t.start();
	}

	private static void show() {
		Display display = Display.getDefault();
		// If another thread owns the Display, the splash is opened there and this method returns.
		// Otherwise this thread owns it and must run its event loop until it is disposed.
		if (display.getThread() != Thread.currentThread()) {
			display.asyncExec(Splash::open);
			return;
		}
		open();
		while (!display.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private static void open() {
		Display display = Display.getCurrent();
		Image image = new Image(display, System.getProperty("programroot") + File.separator
				+ "res" + File.separator + "splash_screen.jpg");
		shell = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);
		Label label = new Label(shell, SWT.NONE);
		label.setImage(image);
		Rectangle size = image.getBounds();
		label.setBounds(size);
		shell.setSize(size.width, size.height);
		Rectangle screen = display.getPrimaryMonitor().getBounds();
		// Centered on the primary monitor. For example, a 600 px wide image on a 1920 px screen
		// starts at x = 660.
		shell.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
		shell.addDisposeListener(e -> image.dispose());
		shell.open();
		display.timerExec(SHOW_MILLIS, Splash::close);
	}

	private static void close() {
		// Both the timer and end() may call this, so a second call does nothing.
		if (shell != null && !shell.isDisposed())
			shell.dispose();
	}

	public static void end() {
		Display display = ProgressIndicator.findDisplay();
		// Shells may only be touched on the display thread. Nothing happens if no display is
		// found.
		if (display != null && !display.isDisposed())
			display.asyncExec(Splash::close);
	}
}
