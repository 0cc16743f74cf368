package com.elletra.mapservice.client.processor;

import com.elletra.mapservice.client.tools.CipherFile;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates a screen to accept user name and password and checks them against
 * the saved preferences, or saves them if none are stored yet.
 *
 */
public final class LogonThread extends Thread
{
	/**
	 * Shown in the label centred under the logon group.
	 */
	private static final String versionString = "Elletra Desktop 1.2";
	private Shell splashShell;

	private Image splashImage;
	private Label 	splashImageLabel;

	private Display  display;


	/**
	 * string of window title
	 */
	private String windowString;

	/**
	 * Gives user feedback on when long processes are occurring.
	 */
	private Cursor appLoadingCursor;

	private Button savedata;

	private Text passText;

	private Text userText;

	private static LogonThread LogonScreen = null;

	private static String  username;  // saved username

	private static boolean encrypt;	    // whether the saved password is hashed

	private static String password;	 // saved password





	static{
		// read the saved user name and password

		readPrefsFile();

	}


	/**
	 * Runs once, from the static initializer. dologon compares against these copies as they were
	 * at class load, not against TxnProps.
	 */
	private static void readPrefsFile(){

		encrypt = TxnProps.getEncrypt();
		password = TxnProps.getPassword();
		username = TxnProps.getUsername();
	}
	private static void writePrefsFile(){}

	/**
	 * Loads splash image from a file
	 */
	private void createImages()
	{
		// If the programroot property is unset, the path starts with "null". SWT throws if the
		// image cannot be read, after the shell exists but before any widget is added.
		String programroot = System.getProperty("programroot");

		splashImage = new Image(display, programroot+File.separator+"res"+
				File.separator+ "splash_screen.jpg");


	}

	private void imageDispose()
	{
		if (splashImage != null) {
			splashImage.dispose();
			splashImage = null;
		}
	}

	/**
	 * makes the splash screen which is a shell and a picture image fill that shell
	 */
	public void run() {

		Thread.currentThread().setName("LogonThread");
		// Checked before getDefault, which can create a display on this thread. Only a display
		// that no thread owned before is disposed at the end.
		boolean own = Display.findDisplay(Thread.currentThread()) == null;
		display = Display.getDefault();
		// SWT widgets must be built on the display's thread. When the default display belongs to
		// another thread, the whole run is replayed there, and this thread waits until the logon
		// shell is gone.
		if (display.getThread() != Thread.currentThread()) {
			display.syncExec(new Runnable() {
				public void run() {
					try {
						LogonThread.this.run();
					} catch (Throwable t) {
						// Errors in the replayed run are logged, not passed back to this thread.
						Logger.log("LogonThread failed", t);
					}
				}
			});
			return;
		}

		splashShell = new Shell(display, SWT.ON_TOP);

		FormLayout progressLayout = new FormLayout();

		// hard coded values are used!
		progressLayout.marginWidth = 1;
		progressLayout.marginHeight = 1;
		splashShell.setLayout(progressLayout);
		FormData data = new FormData();


		createImages();

		// the label
		splashImageLabel = new Label(splashShell, SWT.BORDER | SWT.SHADOW_IN);
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);

		// The label takes the image's size, so the shell width follows the picture.
		Rectangle rt = splashImage.getBounds();
		data.width = rt.width;
		data.height = rt.height;

		splashImageLabel.setLayoutData(data);
		splashImageLabel.setImage(splashImage);



		//group
		Group logonGroup = new Group(splashShell,SWT.NULL);
		logonGroup.setText("Security Information");
		// Shares the shell's layout object and its 1-pixel margins.
		logonGroup.setLayout(progressLayout);

		data = new FormData();
		data.top = new FormAttachment(splashImageLabel,5);
		// A single-argument attachment means 9% of the parent's width.
		data.left = new FormAttachment(9);
		data.width= 410;

		logonGroup.setLayoutData(data);
		//username
		Label userLabel = new Label(logonGroup, SWT.NULL);
		FontData tFontData = new FontData("Arial",10,SWT.BOLD);
		userLabel.setFont(new Font(Display.getCurrent(),tFontData));


		userLabel.setText("username");
		data = new FormData();
		data.top = new FormAttachment(0, 10);   // hard coded
		data.left = new FormAttachment(2,5);
		userLabel.setLayoutData(data);

		userText = new Text(logonGroup, SWT.BORDER | SWT.SINGLE);
		if(username != null && username.length() > 0)		// prefill the saved username
		{
			userText.setText(username);
		}


		data = new FormData();
		data.top = new FormAttachment(0,10);
		data.left = new FormAttachment(userLabel,2);
		data.width = 100;		  // hard coded
		userText.setLayoutData(data);


		//password
		Label passLabel = new Label(logonGroup,SWT.NULL);
		passLabel.setFont(new Font(Display.getCurrent(),tFontData));
		passLabel.setText("password");
		data = new FormData();
		data.top  = new FormAttachment(0,10); // hard coded
		data.left = new FormAttachment(userText,25);
		passLabel.setLayoutData(data);

		passText = new Text(logonGroup,SWT.BORDER|SWT.SINGLE|SWT.PASSWORD);
		data = new FormData();
		data.top = new FormAttachment(0,10);
		data.left = new FormAttachment(passLabel,2);
		data.width = 100;
		passText.setLayoutData(data);

		//group again
		if(!encrypt)	// in latter event, we don't show this
		{
			// default it TRUE
			savedata = new Button(logonGroup,SWT.CHECK);
			// The checkbox exists only when encrypt is false. The Enter button layout and dologon
			// read it only on that path.
			savedata.setText("Log me in automatically from now on");
			savedata.setSelection(true);
			data = new FormData();
			data.top = new FormAttachment(userText,15);
			data.left = new FormAttachment(5);
			savedata.setLayoutData(data);
		}

		Button okButton = new Button(logonGroup,SWT.PUSH);
		okButton.setText("Enter");
		okButton.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent e){
				dologon();
			}

		});
		data = new FormData();
		// Attach under the checkbox when it exists, otherwise directly under the username field.
		if(!encrypt){
				data.top = new FormAttachment(savedata,10); // hard coded
		}
		else
		{
			data.top = new FormAttachment(userText,10); // hard coded
		}
		data.left = new FormAttachment(40,2);
		data.width = 100;
		okButton.setLayoutData(data);

		// Pressing Return in either field triggers dologon.
		splashShell.setDefaultButton(okButton);

		Label appVersionLabel = new Label(splashShell, SWT.NULL);
		appVersionLabel.setAlignment(SWT.CENTER);
		appVersionLabel.setText(versionString);
		data = new FormData();
		data.top = new FormAttachment(logonGroup, 10);
		data.left = new FormAttachment(40, 2);
		appVersionLabel.setLayoutData(data);

		// center Splash Screen
		//
		Rectangle dispRect = display.getBounds();
		// The offsets are fixed, not taken from the packed size: on a 1920x1080 display the
		// top-left corner lands at (709, 265).
		splashShell.setLocation((dispRect.width / 2) - 251, (dispRect.height / 2) - 275);

		splashShell.pack();
		splashShell.open();

		// Blocks until the shell is disposed. dologon is the only method here that disposes it.
		while (!splashShell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		if (own) display.dispose();
	}

	/**
	 * Runs on the UI thread when Enter is pressed. Any failed check returns and leaves the screen
	 * open, with nothing shown to the user.
	 */
	final void dologon(){

		String pass = passText.getText();
		String user = userText.getText();
		// Fields are not trimmed, so a single space counts as input.
		if(user.length() == 0 || pass.length() == 0)
		{
    		return;
    	}
	
		// nothing saved yet: store the entered credentials
		if(username.trim().length() == 0 || password.trim().length() == 0){
			// Runs when either saved value is blank after trimming. Both saved copies must be
			// non-null, since trim is called on them.
			TxnProps.setUsername(user);
			// The static copies are not updated, so a later logon in the same run takes this
			// branch again.
			TxnProps.setPassword(encrypt ? CipherFile.hashit(pass) : pass);	// compared as stored below
			TxnProps.writePrefsFile();
		}
		else
		{
			// The username must match exactly, case included.
			if(!user.equals(username))
			{
				Logger.log("bad username,saved:"+username+"\tentered:"+user);
				return;
			}
			else if(encrypt)
			{
				// hash the pass
				String hash = CipherFile.hashit(pass);
				// The stored value is compared with the hash of what was typed.
				if(!password.equals(hash))
				{
					Logger.log("bad password");
					return;
				}
			}
			else //OK now we compare passwords
			{
				if(!password.equals(pass))
				{
					Logger.log("bad password");
					return;
				}


				// get the save flag
				boolean save = savedata.getSelection();
				Logger.log("save:"+save);
			}


		}

		// ok user and pass checked out, close the logon screen
		imageDispose();
    	splashShell.close();
    	splashShell.dispose();
	}

	/**
	 * Quick test
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		LogonThread sst = new LogonThread();
		sst.start();
	}
}
