/*
 * Runs an SWT system-tray icon with a pop-up menu on one UI thread, and lets other threads change
 * the icon or enable the menu without touching widgets. run() builds the shell, menu, icons and
 * tray item, signals isReady() callers through lock, then loops: it applies any request left by
 * updateIcon() or enableMenus(), and otherwise dispatches events or sleeps. Menu picks pass their
 * label to the SystemTrayHandler given to setHandler(). Flashing uses a java.util.Timer whose
 * FlashTimerTask calls updateIcon() every 500 ms, so those frames also go through the loop.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class SystemTray extends Thread implements SystemTrayHandler
{
	private static Display display;
	private static Shell shell;
	private static TrayItem item;

	private static MenuItem inbound;
	private static MenuItem outbound;
	private static MenuItem preferences;
	private static MenuItem connect;
	private static MenuItem exit;

	private static Image image_no_docs;
	private static Image image_docs;
	private static Image image_flash;
	private static Image image_blank;
	private static Image image_no_connect;
	private static Image image_docs_no_connect;
	/**
	 * Icon code of the last non-blank frame; a flashing NO_ITEMS call leaves it alone, so the
	 * flash task knows which icon to return to.
	 */
	private static int currentImage;

// flashing

	private static boolean flashing = false;

// for enabling menus

	private static volatile boolean toenable;
	/**
	 * Set by enableMenus() and cleared by the run loop; one slot, so only the latest toenable is
	 * applied if several calls land between passes.
	 */
	private static volatile boolean doenable = false;

// for setting icons

	private static volatile boolean doset = false;
	/**
	 * Pending icon request for the run loop; a later updateIcon() before the loop wakes replaces
	 * an earlier one.
	 */
	private static volatile int toicon;
	private static volatile boolean toflash;
	/**
	 * Non-null while a flash timer is scheduled; setIcon() and kill() cancel and null it so a
	 * later flash request creates a new one.
	 */
	private static Timer globalTimer;
	private static boolean ready;	// set under lock once the tray is set up

// icon types

	public static final int NO_ITEMS = 0;
	/**
	 * Codes passed to updateIcon(); setIcon() maps each to a loaded image, while any other value
	 * changes no image but is still stored in currentImage.
	 */
	public static final int ITEMS = 1;
	public static final int ITEMS_NO_CONNECT = 2;
	public static final int NO_CONNECT = 3;
	public static final int FLASH = 4;
	public static final int BLANK = 5;

	public static final String EXIT = "Exit";
	public static final String PREFS = "Preferences";
	public static final String INBOUND = "Receive";
	public static final String OUTBOUND = "Send";
	public static final String CONNECT = "Get connected";

	/**
	 * Read from TxnProps; the INBOUND_MENU layout builds Send disabled.
	 */
	public static int menuType;
	public static final int INBOUND_MENU = 0;
	public static final int INBOUND_OUTBOUND_MENU = 1;

	public SystemTrayHandler handler;

	private Menu menu;

	public void setHandler(SystemTrayHandler h)
	{
		handler = h;
	}

	private static void readPrefsFile()
	{
		menuType = TxnProps.getMenuType();
	}

	/**
	 * Any thread may call this: it only stores the request and wakes the display so the loop runs
	 * setIcon().
	 */
	public synchronized void updateIcon(int icon, boolean flash)
	{
		toicon = icon;
		toflash = flash;
		doset = true;
		if (!display.isDisposed())
			display.wake();
	}

	/**
	 * Runs on the UI thread, since it sets the tray item's image directly, and starts, retargets
	 * or stops the flash timer based on the old and new flashing state.
	 */
	private synchronized void setIcon(int icon, boolean flash)
	{
		switch (icon)
		{
			case NO_ITEMS:
			{
				setImage(image_no_docs);
				break;
			}
			case ITEMS:
			{
				setImage(image_docs);
				break;
			}
			case ITEMS_NO_CONNECT:
			{
				setImage(image_docs_no_connect);
				break;
			}
			case NO_CONNECT:
			{
				setImage(image_no_connect);
				break;
			}
			case FLASH:
			{
				setImage(image_flash);
				break;
			}
			case BLANK:
			{
				// the blank image is not used here; the docs image is shown instead
				setImage(image_docs);
				break;
			}
		}

		// remember the current image
		if (!flash)
			currentImage = icon;
		else if (icon != NO_ITEMS)
			currentImage = icon;

		// Trace: idle, then (ITEMS, true) creates the timer with task image ITEMS; each tick sends
		// (NO_ITEMS, true) or (ITEMS, true), neither of which touches the timer; a later
		// (NO_ITEMS, false) cancels it.
		if (flashing)
		{
			if (!flash)
			{
				if (globalTimer != null)
				{
					globalTimer.cancel();
					globalTimer = null;
				}
			}
			else if (icon != NO_ITEMS)
			{
				// A new non-blank icon while flashing changes what the running task flashes back
				// to, without a second timer.
				FlashTimerTask.setImage(currentImage);
			}
		}
		else
		{ // not currently flashing
			if (flash && (globalTimer == null))
			{ // timer does not
				// exist

				globalTimer = new Timer();
				FlashTimerTask.setTray(this);
				if (currentImage != NO_ITEMS)
					FlashTimerTask.setImage(currentImage);
				FlashTimerTask.setFlashing(flash);
				TimerTask flashTask = new FlashTimerTask();
				// The first tick runs at once and the rest every 500 ms on the Timer's own thread,
				// which is why the task calls updateIcon() and not setIcon().
				globalTimer.schedule(flashTask, 0, 500);
			}
		}

		flashing = flash;
	}

	/**
	 * Its fields are static and shared, so blank carries over between timers and a new timer may
	 * start on either phase.
	 */
	static class FlashTimerTask extends TimerTask
	{
		static int image;
		static SystemTray tray;
		static boolean blank = false;
		static boolean flashing = true;

		public static void setTray(SystemTray newTray)
		{
			tray = newTray;
		}

		public static void setImage(int newImage)
		{
			image = newImage;
		}

		public static void setFlashing(boolean newFlashing)
		{
			flashing = newFlashing;
		}

		@Override
		public void run()
		{
			// Ticks alternate between the NO_ITEMS image and the remembered icon; both calls pass
			// a true flash flag, so setIcon() stays in flashing mode.
			if (blank)
				tray.updateIcon(image, true);
			else
				tray.updateIcon(NO_ITEMS, flashing);
			blank = !blank;
		}
	}

	public int getCurrentImage()
	{
		return currentImage;
	}

	public boolean getFlashing()
	{
		return flashing;
	}

	public void setImage(Image image)
	{
		item.setImage(image);
	}

	public void run()
	{
		// True if this thread has no display yet; when run() continues on this thread,
		// getDefault() made the display here and it is disposed at the end.
		boolean own = Display.findDisplay(Thread.currentThread()) == null;
		display = Display.getDefault();
		if (display.getThread() != Thread.currentThread())
		{
			// Another thread owns the default display, so the body is re-run there and this thread
			// blocks until that nested run(), event loop included, returns.
			display.syncExec(new Runnable() {
				public void run() {
					try {
						SystemTray.this.run();
					} catch (Throwable t) {
						Logger.log("SystemTray failed", t);
					}
				}
			});
			return;
		}
		shell = new Shell(display);
		menu = new Menu(shell, SWT.POP_UP);

		image_no_docs = new Image(display, System.getProperty("programroot")
				+ File.separator + "res" + File.separator + "no_doc.ico");
		image_docs = new Image(display, System.getProperty("programroot")
				+ File.separator + "res" + File.separator + "docs.ico");
		image_docs_no_connect = new Image(display, System
				.getProperty("programroot")
				+ File.separator
				+ "res"
				+ File.separator + "docs_no_connect.ico");
		image_flash = new Image(display, System.getProperty("programroot")
				+ File.separator + "res" + File.separator + "flash.ico");
		image_blank = new Image(display, System.getProperty("programroot")
				+ File.separator + "res" + File.separator + "blank_icon.ico");
		image_no_connect = new Image(display, System.getProperty("programroot")
				+ File.separator + "res" + File.separator + "no_connect.ico");

		// Gets the system tray
		final Tray tray = display.getSystemTray();
		// Returns before ready is set; isReady() still stops waiting once this thread ends.
		if (tray == null)
		{
			return;
		}

		// Creates the item in the system tray
		item = new TrayItem(tray, SWT.NONE);
		item.setToolTipText("Elletra Desktop");

		item.addListener(SWT.Show, new Listener()
		{
			public void handleEvent(Event event)
			{
			}
		});
		item.addListener(SWT.Hide, new Listener()
		{
			public void handleEvent(Event event)
			{
			}
		});
		item.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				menu.setVisible(true);
			}
		});

		item.addListener(SWT.DefaultSelection, new Listener()
		{
			public void handleEvent(Event event)
			{
			}
		});

		// Must follow item creation because buildMenuItems() adds its MenuDetect listener to item;
		// the first setIcon() gives the item an image before the loop starts.
		buildMenuItems();
		setIcon(NO_ITEMS, false);

		// wake threads waiting in isReady()
		synchronized (lock)
		{
			ready = true;
			lock.notifyAll();
		}

		while (!shell.isDisposed())
		{
			if (doset)
			{
				// Cleared before applying, so a request arriving during setIcon() sets it again
				// and is not lost.
				doset = false;
				setIcon(toicon, toflash);
			}

			if (doenable)
			{
				doenable = false;
				doEnableMenus(toenable);
			}

			if (!display.readAndDispatch())
				display.sleep();
		}
		image_no_docs.dispose();
		image_docs_no_connect.dispose();
		image_docs.dispose();
		image_flash.dispose();
		image_blank.dispose();
		image_no_connect.dispose();

		// Disposes the display only if this thread created it; on a borrowed display just the tray
		// item is removed.
		if (own) display.dispose(); else item.dispose();
	}

	/**
	 * Each item hands its label to handler.doMenuEvent() and prints any exception, including one
	 * thrown when no handler is set.
	 */
	private void buildMenuItems()
	{
		readPrefsFile();

		inbound = new MenuItem(menu, SWT.PUSH);
		inbound.setText(INBOUND);

		inbound.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					handler.doMenuEvent(INBOUND);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		outbound = new MenuItem(menu, SWT.PUSH);
		outbound.setText(OUTBOUND);
		outbound.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					handler.doMenuEvent(OUTBOUND);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		if (INBOUND_MENU == menuType)
			outbound.setEnabled(false);

		new MenuItem(menu, SWT.SEPARATOR);

		preferences = new MenuItem(menu, SWT.PUSH);
		preferences.setText(PREFS);
		preferences.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					handler.doMenuEvent(PREFS);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		connect = new MenuItem(menu, SWT.PUSH);
		connect.setText(CONNECT);
		connect.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					handler.doMenuEvent(CONNECT);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		new MenuItem(menu, SWT.SEPARATOR);

		exit = new MenuItem(menu, SWT.PUSH);
		exit.setText(EXIT);
		exit.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					handler.doMenuEvent(EXIT);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		item.addListener(SWT.MenuDetect, new Listener()
		{
			public void handleEvent(Event event)
			{
				menu.setVisible(true);
			}
		});

	}

	// for coordination with calling thread

	public void isReady()
	{
		// Checks every 100 ms so the wait also ends if the tray thread has died; an interrupt is
		// logged and ends the wait.
		try
		{
			// Calling wait() will put the thread to sleep.
			synchronized (lock)
			{
				while (!ready && isAlive())	// a tray thread that ends early never notifies
					lock.wait(100);
			}
		}
		catch (Exception e)
		{
			Logger
					.log("Exception caught in SystemTray.isReady():"
							+ e.getMessage());
		}
	}

	/**
	 * Cancels flashing first so no further ticks are scheduled, then disposes the shell and wakes
	 * the loop so run() exits and frees the images.
	 */
	public void kill()
	{
		if (globalTimer != null)
		{
			globalTimer.cancel();
			globalTimer = null;
		}
		shell.dispose();
		if (!display.isDisposed())
			display.wake();
	}

	/**
	 * Same handoff as updateIcon(): the loop applies it through doEnableMenus().
	 */
	public void enableMenus(boolean f)
	{
		toenable = f;
		doenable = true;
		if (!display.isDisposed())
			display.wake();
	}

	/**
	 * Re-reads the layout so a changed preference applies; Send follows f only in the
	 * inbound-and-outbound layout, and Exit is never disabled.
	 */
	public static void doEnableMenus(boolean f)
	{
		readPrefsFile();

		inbound.setEnabled(f);
		if (INBOUND_OUTBOUND_MENU == menuType)
			outbound.setEnabled(f);
		preferences.setEnabled(f);
		connect.setEnabled(f);
	}

	/**
	 * Handler used by main(): logs a name per label, compared ignoring case; unknown labels do
	 * nothing.
	 */
	public void doMenuEvent(String menu)
	{
		if (EXIT.equalsIgnoreCase(menu))
			Logger.log("exit();");

		if (INBOUND.equalsIgnoreCase(menu))
			Logger.log("viewTransactions()");

		if (OUTBOUND.equalsIgnoreCase(menu))
			Logger.log("viewOutbound();");

		if (PREFS.equalsIgnoreCase(menu))
			Logger.log("viewSetup();");

		if (CONNECT.equalsIgnoreCase(menu))
			Logger.log("launchConnectPage();");

		return;
	}

	/**
	 * this is only for testing
	 */

	public static void main(String args[])
	{
		SystemTray tray = new SystemTray();
		tray.setHandler(tray);
		tray.start();
	}

	/**
	 * Monitor guarding ready: isReady() waits on it and run() notifies it.
	 */
	static Object lock = new Object();
}
