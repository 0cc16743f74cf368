package com.elletra.OSUtil;

/**
* The java class that drives the WinMon controlling routines
* and its icon in the System tray.
*/

public class WinMon
{
   //************************************************
   //* DATA definitions
   //************************************************

   private static int     menuSelected     = -1;
   /**
    * No Java code in this class assigns these two fields, so the callbacks pass whatever value
    * they hold, which starts at -1.
    */
   private static int     menuEventReceived = -1;
   /**
    * Per instance; while it is null, menu and mouse callbacks are dropped without error.
    */
   private MenuCallbackHandler menuHandler = null;

   /**
    * Status values matching the 0 / -1 results of symlink and unlink.
    */
   public static final int SUCCESS            =  0;
   public static final int FAILURE            = -1;

   // windows mouse messages
   public static final int WM_LBUTTONUP       = 1;
   /**
    * This 1 to 10 numbering belongs to this class; it is not the Win32 message values that share
    * these names.
    */
   public static final int WM_MBUTTONUP       = 2;
   public static final int WM_RBUTTONUP       = 3;
   public static final int WM_LBUTTONDBLCLK   = 4;
   public static final int WM_MBUTTONDBLCLK   = 5;
   public static final int WM_RBUTTONDBLCLK   = 6;
   public static final int WM_LBUTTONDOWN     = 7;
   public static final int WM_MBUTTONDOWN     = 8;
   public static final int WM_RBUTTONDOWN     = 9;
   public static final int WM_MOUSEMOVE       = 10;

   public static final int WM_ACTIVEX         = 1000;

   //************************************************
   //* NATIVE LIBRARY LOADING
   //************************************************
   static
   {
      // A load failure is only printed, so the class still initialises. Each native method then
      // throws UnsatisfiedLinkError when it is first called.
      try
      {
         // System.loadLibrary searches only these directories for the platform file name of
         // "OSUtil" (OSUtil.dll on Windows). Printing the path shows where it looked.
         String currentPath = System.getProperty("java.library.path");
         System.out.println("lib path:" + currentPath);
         System.loadLibrary("OSUtil");
      }
      catch (UnsatisfiedLinkError ex)
      {
         ex.printStackTrace();
      }
   }
   //************************************************
   //* NATIVE UTIL METHODS
   //************************************************
   public static native int   setuid(int uid) throws UnimplementedException, JNIFailedException;

   public static native int   seteuid(int uid) throws UnimplementedException, JNIFailedException;

   public static native int   setgid(int gid) throws UnimplementedException, JNIFailedException;

   public static native int   setegid(int gid) throws UnimplementedException, JNIFailedException;

   /** set the system time (using hours and minutes)
    * may destabalize the machine if used inappropriately
    * @param hour The hours passed into the 24 hour clock
    * @param minute the minutes (up to 60)
    */
   public static native void          setSystemTime(short hour, short minute) throws UnimplementedException, JNIFailedException;

   /** get the hour of the system time
    * @return The hours of the 24 hour clock
    */
   public static native short         getSystemTimeHour() throws UnimplementedException, JNIFailedException;

   /** get the minute of the system time
    * @return The minutes of the current hour
    */
   public static native short         getSystemTimeMinute() throws UnimplementedException, JNIFailedException;

   /**
    * get the system environment variables
    */
   public static native String        getEnv(String envVar) throws UnimplementedException, JNIFailedException;

   /**
    * set the system environment variables
    */
   public static native void          setEnv(String envVar, String value) throws UnimplementedException, JNIFailedException;

   /**
    * get the current process id for any platform
    * @return PID of the running Java VM
    */
   public static native int           getPid() throws UnimplementedException, JNIFailedException;

   /**
    * @param orig           Source filename
    * @param newfile        New Filename to be created
    *
    * @return               0 if success, -1 if failure
    */
   public static native int           symlink(String orig, String newfile) throws UnimplementedException, JNIFailedException;

   /**
    * unlink a filename
    *
    * @param file           File to be deleted
    *
    * @return               0 if success, -1 if failure
    */
   public static native int           unlink(String file) throws UnimplementedException, JNIFailedException;

   /**
    * request focus from the windowTitle specified
    * if this is to be successful, the desired window must be visible
    *
    * @param windowTitle  Title of the window that is to be brought to focus
    */
   public static native void requestFocus(String windowTitle) throws UnimplementedException, JNIFailedException;

   /**
    * returns true if QuickBooks is running or false otherwise
    *
    * @return true if it is running false otherwise
    *
    * @param launch     this indicates that if QuickBooks is not running,
    *                   an attempt should be made to spawn it
    */
   public static native boolean IsQuickBooksRunning(boolean launch) throws UnimplementedException, JNIFailedException;
   /**
    * set's the windows startup registry so that the program that runs this
    * will be added to the windows startup
    */
   public static native void CheckStartupRegistrySettings(boolean english, String launcher) throws UnimplementedException, JNIFailedException;

   /**
    * checks for working internet connection.
    */
   public static native boolean CheckInternetConnection() throws UnimplementedException, JNIFailedException;

   public native void nativeCallback(boolean listening, String route, String relayCode) throws UnimplementedException, JNIFailedException;

   public native void PostMessage(int aThreadID, int windowsMessage, int aPassedParam) throws UnimplementedException, JNIFailedException;
   /**
    * createTrayIcon is a Native call that put's up the Windows limited
    * menu on the systray.
    *
    * @param path - the path to the icon to be displayed
    * @param name - the name that pops up when the mouse moves over the icon
    * @param items - the names of the items to be loaded onto the tray menu
    * @param boldFirstItem - check this if you want to load the first item bold
    * @param menuCallbackName - the function that handles a menu item selection
    * @param balloonText - enter the text you want to appear when the user clicks on menu
    * @param menuCallbackSignature - the signature declaration of the menu callback
    * @param mouseEvent - this indicates whether to use the below callback method,
    *        for mouse events over the icon
    * @param eventCallbackName - if mouseEvent is true, a function in java can be
    *        called when any mouse event occurs over the icon
    * @param eventCallbackSignature
    * @param balloonPoppable - set this if you want balloonText to actually appear as a balloon
    *        above the icon on the systray, right upon load
    */
   native public void createTrayIcon(
      String path,
      String name,
      String [] items,
      boolean boldFirstItem,
      String menuCallbackName,
      String menuCallbackSignature,
      boolean mouseEvent,
      String eventCallbackName,
      String eventCallbackSignature,
      String balloonText,
      boolean balloonPoppable,
      String balloonBodyText,
      String balloonSignature
      ) throws UnimplementedException, JNIFailedException;

   /**
    * this method allows you to load an already created tray icon with a different icon
    * @param iconPath - the path of the icon file that you want to load
    */
   native public void setIcon(String iconPath) throws UnimplementedException, JNIFailedException;

   /**
    * changes the tooltip that pops up over the icon on mouseover
    * @param tooltip - text you want to display
    */
   native public void setTooltip(String tooltip) throws UnimplementedException, JNIFailedException;
   /**
    * draws the tray menu
    */
   native public void drawMenu() throws UnimplementedException, JNIFailedException;

   /**
    * Instance wrapper over the static native call, with no behaviour of its own.
    */
   public void SetStartupRegistry(boolean english, String launcher)
      throws UnimplementedException, JNIFailedException
   {
      CheckStartupRegistrySettings(english, launcher);
   }

   //************************************************
   //* MAKE TRAY ICON METHODS
   //************************************************
   /**
    * wrapper for easy creation of a Windows tray icon
    */
   public void makeTrayIcon(
         String iconPath,
         String agentName,
         String [] menuMessages,
         String   hintMessage,
         MenuCallbackHandler  menuHandler
      )
      throws UnimplementedException, JNIFailedException
   {

      // Stored before the icon is created, so the callbacks find the handler as soon as they can
      // be invoked.
      this.menuHandler = menuHandler;

      // The callback names must match the Java methods below by name. "()V" is the JNI descriptor
      // of a no-argument void method, so renaming menuCallback or trayEventCallback, or giving
      // them parameters, breaks the lookup. "(Ljava/lang/String;)V" describes a void method taking
      // one String. mouseEvent is false and the balloon is off.
      createTrayIcon(
         iconPath,
         agentName,
         menuMessages,
         false,
         "menuCallback",
         "()V",
         false,
         "trayEventCallback",
         "()V",
         hintMessage,
         false,
         "",
         "(Ljava/lang/String;)V"
         );
   }

   //************************************************
   //* TOOL methods
   //************************************************
   public void nonStaticCallback()
   {
   }

   public static void staticCallback()
   {
   }

   /**
    * Called by name as "menuCallback"; forwards the selected item index to the handler.
    */
   public void menuCallback()
   {
      if(menuHandler!=null)
         menuHandler.handleMenuMessage(menuSelected);
   }

   /**
    * Called by name as "trayEventCallback"; forwards the mouse code, one of the WM_ values above.
    */
   public void trayEventCallback()
   {
      if(menuHandler!=null)
         menuHandler.handleMouseMessage(menuEventReceived);
   }

   public MenuCallbackHandler getMenuHandler()
   {
      return menuHandler;
   }

   /**
    * Takes effect on the next callback, because both callbacks read this field each time; the tray
    * icon need not be recreated.
    */
   public void setMenuHandler(MenuCallbackHandler menuHandler)
   {
      this.menuHandler = menuHandler;
   }
}
