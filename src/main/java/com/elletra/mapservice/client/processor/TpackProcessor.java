/*
 * Runs a system-tray client that polls for TPacks and handles menu, timer and UI events on one
 * thread. Listener objects registered with EventManager store the event kind and detail in the
 * shared action array and call wakeMe, which wakes the thread waiting in loop(). process() reads
 * preferences, may start the QuickBooks socket service, registers listeners, starts the tray and
 * timer threads, then runs loop until exit sets running to false. Opening a window pauses the
 * timer and disables the menus until a UI event resumes them.
 */
package com.elletra.mapservice.client.processor;

import com.elletra.mapservice.client.connections.AuthenticationException;
import com.elletra.mapservice.client.connections.Https;
import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventListener;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.event.MenuEventListener;
import com.elletra.mapservice.client.event.TimerEventGenerator;
import com.elletra.mapservice.client.event.UIEventListener;
import com.elletra.mapservice.client.qb.QBSocketClient;
import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.ui.ErrorMessage;
import com.elletra.mapservice.client.ui.InboundDocumentUIWindow;
import com.elletra.mapservice.client.ui.OutboundDocWindow;
import com.elletra.mapservice.client.ui.PreferencesDialog;
import com.elletra.mapservice.client.ui.Splash;
import com.elletra.mapservice.client.ui.SystemTray;
import com.elletra.mapservice.client.ui.SystemTrayHandler;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>
 * <code>TpackProcessor</code> is a class designed to process TPacks
 * on the client computer.  It runs with menu driven options from the
 * system tray, checking for inbound TPacks at periodic intervals.</p>
 *
 */
public class TpackProcessor implements SystemTrayHandler
{
	/**
	 * Built once when the class loads, so the configroot system property must be set before then;
	 * if it is unset, string concatenation starts the path with "null".
	 */
	private static final String TPACK_DIR = System.getProperty("configroot") + File.separator + "tpacks" + File.separator;
	/**
	 * Menu command strings; doMenuEvent compares them to the chosen item ignoring case.
	 */
	public static final String EXIT="exit";
	public static final String PREFS="preferences";
	public static final String TRANSACTIONS="transactions";
	public static final String INBOUND="receive";
	public static final String OUTBOUND="send";
	public static final String CONNECT="get connected";
	
	/**
	 * Event kinds stored in action[0]; UI is also the thread name given to the windows.
	 */
	private static final String TIMER = "timer";
	private static final String MENU = "menu";
	private static final String UI ="ui";

	private SystemTray tray;
	/**
	 * Minutes between polls, replaced by the preference value in readPrefsFile before resetTimer
	 * builds the timer.
	 */
	private static int interval = 1; // in minutes
	private boolean local;
	private boolean encrypt;
	
	private String processModel;
	/**
	 * Static flag that keeps loop running; exit clears it.
	 */
	private static boolean running = true;

	private String itemhandling;
	private String version;

	private TimerEventGenerator timer;
	/**
	 * Pending event as {kind, detail}: the detail is the menu text, the UI event source, or null
	 * for a timer tick.
	 */
	private String[] action;

	/**
	 * Result of the last poll; it keeps its previous value when a poll throws.
	 */
	private ArrayList tpacks;

	private boolean beep;
	private boolean flash;
	private boolean serviceLaunch=false;
	private boolean socketOpen=false;

	private void startSplash()
	{
		Splash.dosplash();
	}

	private void endSplash()
	{
		Splash.end();
	}

	private boolean startLogon()
	{
		CipherFile.getEpass(true);
		return true;
	}

	/**
	 * Starts the tray on its own thread and registers this object as its handler; any exception
	 * from isReady is ignored, so the thread is returned either way.
	 */
	public Thread initTrayMenu()
   {
   	tray = new SystemTray();
   	tray.setHandler(this);
   	tray.setName("SystemTray");
		tray.start();
      
   	try
   	{
   		tray.isReady();
   	}
   	catch (Exception e) { }

   	return tray;
   }

   class MenuListener extends MenuEventListener
   {
   	public void fire(Event e)
   	{
   		super.fire(e);
   		// Records the chosen menu item for loop to pass to doMenuEvent.
   		action = new String[]{MENU, getMenuItemString()};
   		wakeMe();
   	}
   }

   public void doMenuEvent(String menu)
   {
   	// Clears the pending event first so a later wake-up does not replay this menu choice.
   	action=null;

   	if (EXIT.equalsIgnoreCase(menu))
   	{
   		exit();
   	}

   	// Each command is tested on its own; TRANSACTIONS and INBOUND both open the inbound window,
   	// and unknown text does nothing.
   	if (TRANSACTIONS.equalsIgnoreCase(menu))
   	{
   		viewTransactions();
   	}

   	if (INBOUND.equalsIgnoreCase(menu))
   	{
   		viewTransactions();
   	}

   	if (OUTBOUND.equalsIgnoreCase(menu))
   	{
   		viewOutbound();
   	}
   	
   	if (PREFS.equalsIgnoreCase(menu))
   	{
   		viewSetup();
   	}
   	
   	if (CONNECT.equalsIgnoreCase(menu))
   	{
   		launchConnectPage();
   	}
   }

   /**
    * Stops the tray and timer, clears running, closes any open windows, then wakes loop so it sees
    * running is false and leaves its while loop.
    */
   private void exit()
   {
   	tray.kill();
   	timer.cancel();
   	running=false;

   	if (inboundWindow!=null)
   	{
   		inboundWindow.killme();
   	}
   	if (preferencesDialog!=null)
   	{
   		preferencesDialog.killme();
   	}
   	if (outboundWindow!=null)
   	{
   		outboundWindow.killme();
   	}
   	this.wakeMe();
   }

   public static InboundDocumentUIWindow inboundWindow = null;
   public static OutboundDocWindow outboundWindow = null;
   public static PreferencesDialog preferencesDialog = null;

   private void viewTransactions()
   {
   	// Menus stay disabled and the timer stays paused until the window raises a UI event, which
   	// doUIEvent handles.
   	tray.enableMenus(false);
   	timer.pause();
		inboundWindow = new InboundDocumentUIWindow();
		inboundWindow.setName(UI);
		inboundWindow.start();
   }

   private void viewOutbound()
   {
   	tray.enableMenus(false);
   	timer.pause();
   	OutboundDocWindow w = new OutboundDocWindow();
   	w.setName(UI);
   	w.start();
   }

   private void viewSetup()
   {
   	tray.enableMenus(false);
   	timer.pause();
   	preferencesDialog = new PreferencesDialog();
   	preferencesDialog.start();
   }
   
   private void launchConnectPage()
   {
   	String connectUrl="http://www.mapservice.example/account/getconnected.html";
   	try
   	{
   		// Uses the Windows rundll32 URL handler to open the page in the default browser; failures
   		// are ignored.
   		Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+connectUrl);
   	}
   	catch (Exception e)
   	{
   		//do nothing
   	}
   }

   public Thread initTimer()
   {
		// Converts minutes to milliseconds, e.g. an interval of 5 gives 5*1000*60 = 300000.
		timer = new TimerEventGenerator(interval*1000*60);
		Thread timerThread = new Thread(timer);
		timerThread.setName("timer");
		timerThread.start();
		return timerThread;
   }

   class TimerListener implements EventListener
   {
   	public void fire(Event e)
   	{
   		action = new String[]{TIMER, null};
   		wakeMe();
   	}

   	public int getListenerType()
   	{
   		return Event.TIMER_EVENT;
   	}
   }

   /**
    * Allows at most one error popup per run of failed polls: the finally block in doTimerEvent
    * clears it after each remote poll, and doLoginError() sets it again.
    */
   private static boolean doLoginError=true;
   
   public static void doLoginError()
   {
   	doLoginError=true;
   }

   private void doTimerEvent()
   {
   	boolean connection = true;
   	tray.enableMenus(false);
   	// Reads the flashing state before the icon switches to FLASH so it can be restored at the end
   	// when nothing new arrives.
   	boolean isFlashing = tray.getFlashing();
   	tray.updateIcon(SystemTray.FLASH, true);
   	// Local mode reads the tpacks directory; otherwise TPacks are fetched over Https.
   	if (local)
   	{
   		try
   		{
   			tpacks = countNewPacks();
   		}
   		catch (ClientException e)
   		{
   			Logger.log("caught ClientException in TpackProcessor.countNewPacks");
   		}
   	}
   	else
   	{
   		try
   		{
   			tpacks = getTpacks();
   		}
   		catch (AuthenticationException e)
   		{
   			// An authentication failure is logged and may show a popup but leaves connection true,
   			// so the icon does not show the no-connection state.
   			Logger.log("ClientException in TpackProcessor.doTimerEvent(),"+e.getMessage());
   			
   			if (doLoginError)
   			{
				try
				{
					ErrorMessage.popup(e.getMessage());
				}
				catch (Throwable t)
				{
					Logger.log("can not pop up error message:"+t.getMessage(),e);
				}
   			}
   		}
   		catch (ClientException e)
   		{
   			if (doLoginError)
   			{
				try
				{
					ErrorMessage.popup(e.getMessage());
				}
				catch (Throwable t)
				{
					Logger.log("can not pop up error message:"+t.getMessage(),e);
				}
   			}
   			// Any other ClientException marks the server unreachable, which selects the NO_CONNECT
   			// icon variants below.
   			connection = false;
   		}
   		finally
   		{
   			doLoginError = false;
   		}
   	}
   	tray.enableMenus(true);

   	// New packs choose ITEMS (or ITEMS_NO_CONNECT), flashing only if the flash preference is set.
   	// Otherwise stored .tp files choose ITEMS with the earlier flashing state, and no files choose
   	// NO_ITEMS or NO_CONNECT. Example: the server is unreachable, the poll returns nothing and 2
   	// .tp files exist, giving ITEMS_NO_CONNECT.
   	if ( tpacks != null && tpacks.size() > 0 )
   	{
   		// flash if enabled
   		int icon = (connection) ? SystemTray.ITEMS : SystemTray.ITEMS_NO_CONNECT;
   		if (flash)
				tray.updateIcon(icon, true);
			else
				tray.updateIcon(icon, false);
   	}
   	else
   	{
   		if (countTpacks() > 0)
   		{
   			int icon = (connection) ? SystemTray.ITEMS : SystemTray.ITEMS_NO_CONNECT;
   			tray.updateIcon(icon, isFlashing);
   		}
   		else
   		{
   			int icon = (connection) ? SystemTray.NO_ITEMS : SystemTray.NO_CONNECT;
   			tray.updateIcon(icon, false);
   		}
   	}
   }

	private ArrayList getTpacks() throws ClientException
	{
		ArrayList tpacks = null;
		Https https = new Https();
		try
		{
			tpacks = https.getTpacks();
			return tpacks;
		}
		catch (ClientException e)
		{
			Logger.log("ClientException in TpackProcessor.getTpacks()",e);
			// Rethrown after logging so doTimerEvent can choose the popup and icon.
			throw e;
		}
	}

   class UIListener extends UIEventListener
   {
   	public void fire(Event e)
   	{
			// The event source must be a String or this cast throws; doUIEvent does not read the
			// stored value.
			String s = (String)e.getSource();
   		action = new String[]{UI, s};
   		wakeMe();
   	}
   }

   /**
    * Undoes the menu disabling and timer pause done by the view methods, and refreshes the icon
    * from the .tp file count.
    */
   private void doUIEvent()
   {
   	// resume the timer and enable the menus
   	timer.resume();
   	tray.enableMenus(true);
   	setIcon();
   }

	/**
	 * Called in process() before the tray and timer threads start, so their first events reach
	 * these listeners.
	 */
	public void initListener()
	{
		// add menu listener
		EventListener mlistener = new MenuListener();
		EventManager.addListener(mlistener);

		// add timer listener
		EventListener tlistener = new TimerListener();
		EventManager.addListener(tlistener);
		
		UIListener ulistener = new UIListener();
		EventManager.addListener(ulistener);
	}

	/**
	 * Must be synchronized because notifyAll needs this object's monitor, the same one loop waits
	 * on.
	 */
	public synchronized void wakeMe()
	{
		notifyAll();
	}

   /**
    * Counts names ending in ".tp" in TPACK_DIR; returns 0 when the directory does not exist.
    */
   private int countTpacks()
   {
   	int count = 0;
   	File tdir = new File(TPACK_DIR);
   	if (tdir.isDirectory())
   	{
   		String[] tps = tdir.list();   
   		for (int i=0; i<tps.length; i++)
   		{
   			if (tps[i].endsWith(".tp"))
   			{
   				count++;   
   			}
   		}
   	}
   	return count;
   }

   /**
    * Parses each .tp file into a ReconPac and keeps only those whose stored value is 0; a
    * ClientException from any file stops the scan and reaches the caller.
    */
   private ArrayList countNewPacks() throws ClientException
   {
   	ArrayList newPacks = new ArrayList();
   	File tdir = new File(TPACK_DIR);
   	if (tdir.isDirectory())
   	{
   		String[] list = tdir.list();
   		for (int i=0; i<list.length; i++)
   		{
   			if (list[i].endsWith(".tp"))
   			{
   				ReconPac rpack = ReconPac.fromFile(TPACK_DIR, list[i]);
   				if (rpack.getStored()==0)
   				{
   				 newPacks.add(rpack);
   				}
   			}
   		}
   	}
   	return newPacks;
   }

   /**
    * Sets a non-flashing icon: ITEMS when any .tp file exists, NO_ITEMS when none does.
    */
   private void setIcon()
   {
   	int count = countTpacks();
		if (count > 0)
		{
			tray.updateIcon(SystemTray.ITEMS, false);
		}
		else if (count == 0)
		{
			tray.updateIcon(SystemTray.NO_ITEMS, false);
		}
   }

	public void process()
	{
		Thread.currentThread().setName("main");
		// Must run first because the checks below read processModel and encrypt.
		readPrefsFile();
		// run the QuickBooks socket service if the process model is QuickBooks
		if (processModel.equalsIgnoreCase("QuickBooks"))
		{
			try
			{
				// The service and client are set up before the tray starts; if either fails, the
				// error is shown and the method returns without starting the tray or timer.
				QBSocketClient.configService();
				//start the splash page.
				Splash.dosplash();
				QBSocketClient.configClient();
			}
			catch (ClientException e)
			{
				Logger.log("ClientException launching QBSocketService in TpackProcessor.process()",e);
				
				try
				{
					ErrorMessage.popup(e.getMessage());
				
				}
				catch (Throwable t)
				{
					Logger.log("can not pop up error message:"+t.getMessage());
				}
				return;
			}
		}

		try
		{
			checkSetup();
	
			// initialize listeners
			initListener();
	
			if (encrypt)
			{
				startLogon();
			}
	
			initTrayMenu();
	
			resetTimer();
	
			// Blocks here until exit clears running.
			loop();
			
		}
		catch (Exception e)
		{
			// Any exception during setup or the event loop is logged and ends processing.
			Logger. log("yikes!",e);
		}
		finally
		{
			//kill the QB service if it was started
			if (processModel.equalsIgnoreCase("QuickBooks"))
			{
				// Runs after the loop ends or fails, so a QuickBooks service started above is
				// always terminated.
				QBSocketClient.terminateService();
			}
		}
	}

   // basic loop while processing
   // event driven
   public synchronized void loop()
   {
		// Sets the first icon from the files on disk before any timer tick.
		setIcon();

		while (running)
		{
			try
			{
				// wait releases this object's monitor so listener threads can call wakeMe; after
				// waking, the pending action is dispatched.
				wait();
			}
			catch (InterruptedException e)
			{
				Logger.log("InterruptedException in TpackProcess.loop()",e);
			}

			if (action != null)
			{
				String kind = action[0];
				if (MENU.equalsIgnoreCase(kind))
				{
					String menu = action[1];
					doMenuEvent(menu);
				}
				else if (TIMER.equalsIgnoreCase(kind))
				{
					doTimerEvent();
				}
				else if (UI.equalsIgnoreCase(kind))
				{
					doUIEvent();
				}
			}

			checkAllThreads();
		}
		// Runs once the loop ends after exit.
		ReconProcessor.clearReconDocs();
	}
	
	private void checkAllThreads()
	{
		// Climbs from the current group's parent to the top-level group so visit covers every
		// thread group.
		ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
		while ( root.getParent() != null) 
		{
		   root = root.getParent();
		}
		visit( root, 0);
	}
	
	public static void visit(ThreadGroup group, int level) 
	{
		// Get threads in `group'
		int numThreads = group.activeCount();
		// Arrays are sized at twice the active count because that count is only an estimate;
		// enumerate returns how many entries it actually filled.
		Thread[] threads = new Thread[numThreads*2];
		numThreads = group.enumerate(threads, false);
		
		// Enumerate each thread in `group'
		for (int i=0; i<numThreads; i++) 
		{
			// Get thread
			Thread thread = threads[i];
			thread.getName();
		}
		
		// Get thread subgroups of `group'
		int numGroups = group.activeGroupCount();
		ThreadGroup[] groups = new ThreadGroup[numGroups*2];
		// enumerate is non-recursive here, so each subgroup is reached only through the recursive
		// call below.
		numGroups = group.enumerate(groups, false);
		
		// Recursively visit each subgroup
		for (int i=0; i<numGroups; i++) 
		{
			visit(groups[i], level+1);
		}
	}
	
	private void readPrefsFile()
	{
		// Copies the preferences from TxnProps into fields; version falls back to "1.0" when none
		// is stored.
		beep = TxnProps.getBeep();
		interval = TxnProps.getInterval();
		flash = TxnProps.getFlash();
		version = TxnProps.getVersion();
		itemhandling = TxnProps.getItemhandling();
		TxnProps.getAppPath();
		TxnProps.getLaunch();
		local = TxnProps.getLocal();
		processModel = TxnProps.getProcessModel();
		
		if (version==null)
		{
			version="1.0";
		}

		encrypt = TxnProps.getEncrypt();
	}

   public void resetTimer()
   {
   	// Cancels any existing generator before starting a new one so only one timer produces ticks.
   	if (timer!=null)
   	{
   		timer.cancel();
   	}
   	initTimer();
   }
	
	// perform a quick sanity check of the settings required to process
	private boolean checkSetup()
	{
		// Returns true when the username, password or tpack directory is null or empty.
		String user = TxnProps.getUsername();
		String password = TxnProps.getPassword();
		boolean pop = false;
		if ((password==null) || (password.length()==0))
		{
			pop=true;
		}
		if ((user==null) || (user.length()==0))
		{
			pop=true;
		}
		if ((TPACK_DIR==null) || (TPACK_DIR.length()==0))
		{
			pop=true;
		}
		return pop;
	}

   public static void main(String[] args)
	{
		try
		{
			// process() renames this thread to "main"; any Throwable that escapes has its stack
			// trace printed.
			Thread.currentThread().setName("TpackProcessor");
			TpackProcessor tpack = new TpackProcessor();
			tpack.process();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

}
