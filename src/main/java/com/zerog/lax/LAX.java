package com.zerog.lax;

import com.zerog.common.io.NullInputStream;
import com.zerog.common.io.NullOutputStream;
import com.zerog.common.java.lang.StringUtil;
import com.zerog.common.java.util.PropertiesUtil;
import com.zerog.ui.gui.iStandardDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import unnamed.SwingStandardDialog;
import unnamed.StackTraceDialog;

/**
 * Launcher entry class: loads the .lax/.properties file named in the first argument into the
 * System properties, redirects the standard streams, then calls the configured static method on
 * the configured class through reflection.
 */
public class LAX {
    public static final String     LAX_VERSION                            = "5.0";
    public static final String     PROPERTYPREFIX                       = "lax.";
    public static final String     VERSION                                = PROPERTYPREFIX + "version";
    public static final String     APP_NAME                               = PROPERTYPREFIX + "application.name";
    public static final String     MAIN_CLASS                             = PROPERTYPREFIX + "main.class";
    public static final String     MAIN_METHOD                            = PROPERTYPREFIX + "main.method";
    public static final String     CMD_LINE_ARGS                          = PROPERTYPREFIX + "command.line.args";
    public static final String     USER_DIR                               = PROPERTYPREFIX + "user.dir";
    public static final String     INSTALL_DIRECTORY                      = PROPERTYPREFIX + "root.install.dir";
    public static final String     NATIVE_LAUNCHER_INSTALL_DIRECTORY      = PROPERTYPREFIX + "dir";
    public static final String     LAX_MAIN_CLASS                         = PROPERTYPREFIX + "nl.java.launcher.main.class";
    public static final String     LAX_MAIN_METHOD                        = PROPERTYPREFIX + "nl.java.launcher.main.method";
    public static final String     CLASS_PATH                             = PROPERTYPREFIX + "class.path";
    public static final String     CURRENT_VM                             = PROPERTYPREFIX + "nl.current.vm";
    public static final String     STDIN                                  = PROPERTYPREFIX + "stdin.redirect";
    public static final String     STDOUT                                 = PROPERTYPREFIX + "stdout.redirect";
    public static final String     STDERR                                 = PROPERTYPREFIX + "stderr.redirect";
    private        String[] launchArgs;

    /**
     * Captured when the class loads, before redirectStandardStreams can replace System.out/err/in,
     * so the fatal-error messages below still reach the streams the process started with.
     */
    private static PrintStream originalStdOut = System.out;
    private static PrintStream originalStdErr = System.err;
    private static InputStream originalStdIn = System.in;
    /**
     * Lower-cased once; every OS test in this class is a substring match against it.
     */
    private static final String osName = System.getProperty("os.name").toLowerCase();
    /**
     * True when the name contains both "mac" and "x", e.g. "mac os x".
     */
    private static final boolean isMacOsX = (osName.indexOf("mac") != -1 &&
                                             osName.indexOf("x") != -1);
    private Throwable lastThrowable;

    // Operating systems on which the standard streams are redirected
    private static final String[] osNames =
    {
        // Unix-like OSs
        "unix",
        "irix",
        "netbsd",
        "freebsd",
        "bsdi",
        "bsd",
        "unixware",
                "aix",
                "dg/ux", "dgux",
                "linux",
                "machten",
                "nextstep",
                // Mac OS
                "rhapsody",
                "mac os x",
                // HP OSs
                "hp-ux",
                "hpux",
                // Sun OSs
                "sunos",
                "solaris",
                // Windows
                "windows"
    };

    public static PrintStream getOriginalStdOut() {
        return originalStdOut;
    }

    public static PrintStream getOriginalStdErr() {
        return originalStdErr;
    }

    public static InputStream getOriginalStdIn() {
        return originalStdIn;
    }

    /**
     * Only args[0] is used, and the caller must pass a non-empty array. A name not ending in
     * ".lax" or ".properties" (any case) loads nothing.
     */
    public void addProperties(String[] args) throws IOException{
        File lax = null;
        Properties props = null;
        //grab the path to the properties
        //check to see if it's valid or if it's using a relative path
        //if it's invalid, try grabbing just the name of it
        if ((args[0].toUpperCase().endsWith(".LAX")) || (args[0].toUpperCase().endsWith(".PROPERTIES"))) {
            lax = new File(args[0]);
            if (!lax.exists()) {
                // The given path does not exist, so retry with the bare file name against the
                // current directory, e.g. "/opt/app/foo.lax" becomes "foo.lax".
                String fileName = lax.getName();
                lax = new File(fileName);
            }

            if (lax.exists()) {
                props = PropertiesUtil.loadProperties(lax);
            } else {
                // If neither path exists, an empty set is merged, so the System properties stay as
                // they were.
                props = new Properties();
            }
            // System.getProperties() returns the live object, so merging into it updates the
            // System properties directly.
            Properties systemProperties = System.getProperties();
            PropertiesUtil.mergeIntoProps(systemProperties, props);
        }
    }

    /**
     * Converts escaped Unicode in the arguments, loads the launcher properties
     * into the System properties and sets up the standard streams.
     */
    public LAX(String[] args) throws Throwable {
        // Each argument is unescaped separately; a null array leaves launchArgs null, and the
        // branch below reports that no path was supplied.
        if (args != null) {
            launchArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                launchArgs[i] = StringUtil.convertFromEscapedUnicode(args[i]);
            }
        } else {
            launchArgs = null;
        }

        // Update the System properties with the properties from the launcher's .lax and .properties files.
        if (launchArgs != null && launchArgs.length > 0)   {
            addProperties(launchArgs);

            // Short-circuit: if the main class is missing, only that one dialog is shown.
            // Returning here skips stream redirection, and main() then exits because the property
            // is absent.
            if (checkPropertyPresent(MAIN_CLASS, launchArgs[0]) && checkPropertyPresent(MAIN_METHOD, launchArgs[0])) {
                //Check to see if this launcher is running on Mac OS X.  If it is then we don't use tem properties.
                if (!isMacOsX) {
                    //grab the file chosen passed in the second argument in the array
                    if (launchArgs.length > 1) {
                        // The second argument names an extra properties file unless it is the
                        // marker "lax_no_temp_file". The file is deleted after loading, so it is
                        // read only once.
                        if (!launchArgs[1].equals("lax_no_temp_file")) {
                            //create the file
                            File temp = new File(launchArgs[1]);
                            //if the file actually exists
                            if (temp != null && temp.exists()) {
                                //get the properties from the file
                                Properties props = PropertiesUtil.loadProperties(new File(launchArgs[1]));
                                //delete the file, we don't need it anymore
                                temp.delete();
                                //append the properties from the file to the System's Properties
                                Properties systemProps = System.getProperties();
                                PropertiesUtil.mergeIntoProps(systemProps, props);
                            }
                        }
                    }
                }
            } else {
                //Abort the loading and invoking of this launcher...
                return;
            }
        }  else
            {
                //Check to see if this launcher is running on Mac OS X.  If it is then we don't use tem properties.
                if (!isMacOsX) {
                    originalStdOut.println("Path not supplied to properties file");
                }
            }

        // Must come after the properties are loaded, because the lax.stdin/stdout/stderr.redirect
        // targets come from them.
        redirectStreamsOnOs();

        // For debugging purposes, it's sometimes nice to be able to list out all the
        // available properties in the LAX process.
        if (System.getProperty("LISTPROPS") != null) {
            // Printed to System.err after redirection, so the listing follows lax.stderr.redirect.
            PropertiesUtil.listProperties(System.err, System.getProperties());
        }

        // Disable the JIT compiler when requested.
        if ("off".equals(System.getProperty("lax.java.compiler")) ||
            "off".equals(System.getProperty("lax.nl.java.compiler"))) {
            // Triggered only by the exact, case-sensitive value "off" in either property.
            Compiler.disable();
        }

        //Add LAX VM specific properties to the LaunchAnywhere system Properties
        Properties sysProps = System.getProperties();
        sysProps.put(LAX.VERSION, LAX.LAX_VERSION);
        System.setProperties(sysProps);

        // If we're in LAX debug mode then print the launcher's internal version
        String debugFlag = System.getProperty("lax.nl.env.LAX_DEBUG");
        // lax.nl.env.LAX_DEBUG wins; lax.control-key is read only when it is absent.
        if (debugFlag == null) {
            debugFlag = System.getProperty("lax.control-key");
        }
        // Any value other than exactly "false" or blank turns debug on, so "FALSE" or "1" both
        // enable it.
        if (debugFlag != null && !debugFlag.equals("false") && !debugFlag.trim().equals("") ) {
            System.err.println("LAX Version = " + LAX_VERSION);
        }

    }

    /**
     * Redirects at most once, on the first listed name found inside os.name. On an unlisted OS the
     * streams are left as they are.
     */
    private void redirectStreamsOnOs(){
        for (int i = 0; i < osNames.length; i++) {
            if (osName.indexOf(osNames[i]) != -1) {
                redirectStandardStreams();
                break;
            }
        }
    }
    
    /**
     * Per stream: property absent or "" gives a null stream; "console" (any case, trimmed) or only
     * spaces leaves the stream untouched; anything else is a file path. For example, "" discards
     * output but "  " keeps the console.
     */
    private void redirectStandardStreams() {
        // Redirect stdin if applicable.
        String redirect = System.getProperty(LAX.STDIN);
        if (redirect != null) {
            if (redirect.length() > 0) {
                if (redirect.toLowerCase().trim().equals("console") || redirect.toLowerCase().trim().equals("")) {

                    // Redirect to console (in other words, don't redirect at all).
                    // Nothing to do...

                } else   {

                    // Redirect to file.
                    try {
                        // If the file cannot be opened, stdin is left unchanged rather than
                        // nulled.
                        System.setIn(new FileInputStream(redirect));
                    }  catch (FileNotFoundException e) {
                        System.err.println("Error redirecting stdin from file.");
                        e.printStackTrace();
                    } catch (IOException e)   {
                        e.printStackTrace();
                    }
                }
            } else   {

                // Redirect to null.
                System.setIn(new NullInputStream());
            }
        } else   {
            // Always redirect to null if no other system properties are defined
            System.setIn(new NullInputStream());
        }

     // Redirect stdout if applicable.
        redirect = System.getProperty(LAX.STDOUT);
        if (redirect != null) {
            if (redirect.length() > 0) {
                if (redirect.toLowerCase().trim().equals("console") || redirect.toLowerCase().trim().equals("")) {
                    // Redirect to console (in other words, don't redirect at all).
                    // Nothing to do...

                } else{
                    // Redirect to file.
                    try {
                        // FileOutputStream truncates an existing file. Stdout is handled before
                        // stderr, so the fallback message below still goes to the old stderr.
                        System.setOut(new PrintStream(new FileOutputStream(redirect)));
                    }  catch (FileNotFoundException e) {
                        try {
                            // The fallback file is created relative to the current directory.
                            System.setOut(new PrintStream(new FileOutputStream("out.txt")));
                            System.err.println("Error redirecting stdout.  Output will be placed into 'out.txt' instead.");
                        }  catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    } catch (IOException e)   {
                        e.printStackTrace();
                    }
                }
            } else   {

                // Redirect to null.
                System.setOut(new PrintStream(new NullOutputStream()));
            }
        } else   {
            // Always redirect to null if no other properties are defined
            System.setOut(new PrintStream(new NullOutputStream()));
        }

     // Redirect stderr if applicable.
       redirect = System.getProperty(LAX.STDERR);
        if (redirect != null) {
            if (redirect.length() > 0) {
                if (redirect.toLowerCase().trim().equals("console") || redirect.toLowerCase().trim().equals("")) {
                    // Redirect to console (in other words, don't redirect at all).
                    // Nothing to do...

                } else   {
                    // If stderr and stdout are redirected to the same file,
                    // stderr shares the already redirected stdout.
                    if (redirect.equals(System.getProperty(LAX.STDOUT))) {

                        // The raw property strings must match exactly. Sharing System.out also
                        // means stderr follows stdout into "out.txt" if stdout fell back there.
                        System.setErr(System.out);

                    } else {

                        // Redirect to file.
                        try
                        {
                            System.setErr(new PrintStream(new FileOutputStream(redirect)));
                        } catch (FileNotFoundException e) {
                            try
                            {
                                System.setErr(new PrintStream(new FileOutputStream("err.txt")));
                                // System.err was just replaced, so this notice lands in err.txt
                                // itself.
                                System.err.println("Error redirecting stderr.  Output will be placed into 'err.txt' instead.");
                            }  catch (IOException e1)   {
                                e1.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Redirect to null.
                System.setErr(new PrintStream(new NullOutputStream()));
            }
        } else {
            // Always redirect to null if no other properties are defined
            System.setErr(new PrintStream(new NullOutputStream()));
        }
    }


    /**
     * Launches the application by invoking the appropriate class and method.
     */
    public void launch() {
        // Initialize all needed variables.
        Properties props = System.getProperties();
        Class mainClass = null;
        String className = props.getProperty(MAIN_CLASS);
        Method method = null;
        String methodName = props.getProperty(MAIN_METHOD);
        // May be null; tokenizeCommandLine then passes an empty argument array.
        String theArguments = props.getProperty(CMD_LINE_ARGS);

        try {
            // MAIN_CLASS
            try {
                mainClass = Class.forName(className);
            } catch (Throwable t) {
                lastThrowable = t;
                String message = new StringBuffer().append("Unable to locate the application's 'main' class. ").append("The class '").append(className).append("' must be public and have a 'public static void ").append(methodName).append("(String[])' method. (LAX)").toString();
                originalStdErr.println(message);
                showFatalErrorDialog("Unable to Launch Java Application", message, true);
                System.exit(-1);
            }

            // MAIN_METHOD
            try {
                // getMethod finds only public methods, inherited ones included, that take a single
                // String[] parameter. It does not require static; a non-static match fails later
                // at invoke.
                method = mainClass.getMethod(methodName,
                                          (new String[0]).getClass());
            } catch (NoSuchMethodException e) {
                lastThrowable = e;
                String message = new StringBuffer().append("The method to invoke is not accessible. ").append("The class '").append(className).append("' must be public and have a 'public static void ").append(methodName).append("(String[])' method. (LAX)").toString();
                originalStdErr.println(message);
                showFatalErrorDialog("Unable to Launch Java Application", message, true);
                System.exit(-1);
            }

            // Invoke the application's main method.
            try {
                // The String[] is wrapped in an Object[] so it reaches the method as its one
                // parameter instead of being spread out as separate arguments.
                method.invoke(null, new Object[] {
                              tokenizeCommandLine(theArguments)});

            } catch (IllegalAccessException e) {
                lastThrowable = e;
                String message = new StringBuffer().append("The method to invoke is not accessible. ").append("The class '").append(className).append("' must be public and have a 'public static void ").append(methodName).append("(String[])' method. (LAX)").toString();
                originalStdErr.println(message);
                showFatalErrorDialog("Unable to Launch Java Application", message, true);
                System.exit(-1);

            } catch (IllegalArgumentException e) {
                lastThrowable = e;
                String message = new StringBuffer().append("The method to invoke is not accessible. ").append("The class '").append(className).append("' must be public and have a 'public static void ").append(methodName).append("(String[])' method. (LAX)").toString();
                originalStdErr.println(message);
                showFatalErrorDialog("Unable to Launch Java Application", message, true);
                System.exit(-1);

            } catch (InvocationTargetException e) {
                // Reports the application's own exception, not the reflection wrapper.
                lastThrowable = e.getTargetException();
                String message = "Invocation of this Java Application has caused an InvocationTargetException. This application will now exit. (LAX)";
                if (lastThrowable instanceof ExceptionInInitializerError)
                {
                    System.err.println("theException = ExceptionInInitializerError");
                    message = "Invocation of this Java Application has caused an ExceptionInInitializerError. This application will now exit. (LAX)";
                    lastThrowable = ((ExceptionInInitializerError) lastThrowable).getException();
                }
                originalStdErr.println(message);
                originalStdErr.println("\nStack Trace:");
                lastThrowable.printStackTrace(originalStdErr);
                showFatalErrorDialog("This Application has Unexpectedly Quit", message, true);
                System.exit(-1);

            } catch (ExceptionInInitializerError e) {
                // invoke can throw this directly when running the class's static initializer
                // fails.
                lastThrowable = e.getException();

                // Drill down to the source exception (in case there are nested
                // ExceptionInInitializerErrors).
                while (lastThrowable instanceof ExceptionInInitializerError)
                {
                    lastThrowable = ((ExceptionInInitializerError) lastThrowable).getException();
                }

                String message = "Invocation of this Java Application has caused an ExceptionInInitializerError. This application will now exit. (LAX)";
                originalStdErr.println(message);
                originalStdErr.println("\nStack Trace:");
                lastThrowable.printStackTrace(originalStdErr);
                showFatalErrorDialog("This Application has Unexpectedly Quit", message, true);
                System.exit(-1);

            } catch (NullPointerException e) {
                // Method.invoke with a null target throws this when the method found is not
                // static.
                lastThrowable = e;
                String message =
                    "This Java Application has encountered a NullPointerException and will now exit. (LAX)";
                originalStdErr.println(message);
                originalStdErr.println("\nStack Trace:");
                e.printStackTrace(originalStdErr);
                showFatalErrorDialog("This Application has Unexpectedly Quit", message, true);
                System.exit(-1);
            }

        } catch (ThreadDeath e) {
            // Ouch! We've been killed! But that's okay.
            System.exit(-1);

        } catch (Exception e){
            // Every failure path ends in System.exit(-1); a launch only returns when the invoked
            // method returns normally.
            lastThrowable = e;
            String message =
                    "This Java Application has encountered an unexpected exception and will now exit. (LAX)";
            originalStdErr.println(message);
            originalStdErr.println("\nStack Trace:");
            e.printStackTrace(originalStdErr);
            showFatalErrorDialog("This Application has Unexpectedly Quit", message, true);
            System.exit(-1);

        } catch (Throwable e) {
            lastThrowable = e;
            String message =
                    "This Java Application has encountered an unexpected error and will now exit. (LAX)";
            originalStdErr.println(message);
            originalStdErr.println("\nStack Trace:");
            e.printStackTrace(originalStdErr);
            showFatalErrorDialog("This Application has Unexpectedly Quit", message, true);
            System.exit(-1);
        }
    }



    /**
     * Reports a missing property and returns false. The details button is hidden because there is
     * no exception to show.
     */
    private boolean checkPropertyPresent(String property, String propFile) {
        if (System.getProperty(property) == null) {
            String message =
                new StringBuffer().append("The properties files is missing an essential ").append("property: ").append(property).append(". Please make sure it exists ").append("in the properties file: ").append(propFile).toString();
            originalStdErr.println(message);
            showFatalErrorDialog("Unable to Launch Java Application", message,
                                 false);
            return false;
        }
        return true;
    }

    /**
     * Tokenizes a command-line string -- based on spaces (or quoted spaces) -- and returns the
     * result as a String[] array.
     *
     * @return String[] Command line arguments in String[] format.
     */
    private String[] tokenizeCommandLine(String commandLine) {
        // Null or empty input gives an empty array, never null.
        if ((commandLine == null) || (commandLine.length() <= 0)) {
            return new String[0];
        }

        LAXQuotedStreamTokenizer tokenizer = new LAXQuotedStreamTokenizer(new StringReader(commandLine));
        String token = null;
        Vector tokens = new Vector();

        try {
            while ((token = tokenizer.getNextToken()) != null) {
                // All three token types are kept alike; an unterminated quote still becomes an
                // argument.
                if (tokenizer.getType() == LAXQuotedStreamTokenizer.WORDS) {
                    tokens.addElement(token);
                } else if (tokenizer.getType() == LAXQuotedStreamTokenizer.FULL_QUOTED)   {
                    tokens.addElement(token);
                } else if (tokenizer.getType() == LAXQuotedStreamTokenizer.HALF_QUOTED) {
                    tokens.addElement(token);
                }
            }
        } catch (Exception e)  {
            e.printStackTrace(originalStdErr);
        }

        if (tokens.size() <= 0) {
            return new String[0];
        }

        // A special-case convenience: automatically replace a special token
        // with a list of command line arguments.
        for (int i = 0; i < tokens.size(); i++) {
            String str = (String) tokens.elementAt(i);

            // Expands the marker to launchArgs[2] onward, since [0] is the properties file and [1]
            // the temp-file argument. Example: launchArgs {a.lax, t, x, y}, tokens {-v, marker, z}
            // gives {-v, x, y, z}. With two or fewer launch arguments the marker is just removed.
            if (str.equals("$CMD_LINE_ARGUMENTS$")) {

                // Insert each argument
                for (int j = launchArgs.length - 1; j > 1; j--) {
                    // Counting down while inserting at the same index i keeps the arguments in
                    // their original order ahead of the marker.
                    tokens.insertElementAt(launchArgs[j], i);
                }

                tokens.removeElement(str);
            }
        }

        // Convert the tokens into an array.
        String[] args = new String[tokens.size()];

        for (int i = 0; i < tokens.size(); i++) {
            args[i] = (String) tokens.elementAt(i);
        }

        return args;
    }

    private void showFatalErrorDialog(String headline, String msg, boolean detailsVisible)
    {
        try
        {
            iStandardDialog dlg = null;
            if (osName.indexOf("mac") != -1 && osName.indexOf("x") != -1)   {
                dlg = new SwingStandardDialog("Fatal Application Error", headline, msg);
            } else   {
                dlg = new SwingStandardDialog("Fatal Application Error", headline, msg);
            }

            dlg.setDetailsButtonVisible(detailsVisible);
            dlg.setCancelButtonVisible(false);
            dlg.setVisible(true);
            if (dlg.getLastButtonPressed() == 3)  {
                // Show the details of the last exception.
                new StackTraceDialog(lastThrowable).setVisible(true);
            }
        }  catch (Throwable t) {
            originalStdErr.println("GUI-");
            System.err.println();
            t.printStackTrace();
        }
    } // showFatalErrorDialog()

    public static void serviceMainHook(String[] args) {
    }

    /**
     * Main entry point.
     */
    public static void main(String[]  args) {
        try   {
            // The constructor may return early without launching; the property check below catches
            // that case.
            final LAX lax = new LAX(args);  // foo.lax as arg[0]

            // The constructor has already told why a launcher without these properties is aborted.
            if (System.getProperty(MAIN_CLASS) == null || System.getProperty(MAIN_METHOD) == null) {
                System.exit(-1);
            }

            // A separate thread is used only for a Windows service on Java 1.3 but not 1.3.1, e.g.
            // "1.3.0_02" matches and "1.3.1_01" does not. main() then returns while that thread
            // runs.
            if (osName.indexOf("win") != -1 &&
                System.getProperty("lax.nl.win32.service","false").trim().equalsIgnoreCase("true") &&
                (System.getProperty("java.version","").startsWith("1.3") &&
                 !System.getProperty("java.version","").startsWith("1.3.1")))   {

                Thread mainThread = new Thread("LaunchAnywhere Main Thread")    {
                        public void run()   {
                            lax.launch();
                        }
                    };
                mainThread.setPriority(Thread.MAX_PRIORITY);
                mainThread.start();
            }  else    {
                lax.launch();
            }
        } catch (Throwable e) {
            System.err.println("An internal LaunchAnywhere application error has occured and this application cannot proceed. (LAX)");
            System.err.println("\nStack Trace:");
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    } // main()
} // class LAX
