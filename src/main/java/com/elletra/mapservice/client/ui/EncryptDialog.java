/*
 * Shows a password prompt for local file security, returns the entered text, and passes it
 * together with the remember choice to TxnProps.setEpass. All state is static: settings are read
 * from TxnProps once at class load, and the widgets and the last answer sit in static fields
 * shared by every call. getPassword builds the shell and runs the SWT event loop until ok()
 * disposes it, then returns enteredpassword. Calls from a thread other than the display's are
 * forwarded to the display thread and wait for the answer.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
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

public final class EncryptDialog {
	private static Shell shell;
	private static Display display;
	private static String windowString;
	private static Button savedata;
	private static Label passLabel;
	private static Text passText;
	private static Button saveCheck;
	private static Button doitCheck;
	/**
	 * Set only when Enter is pressed and kept between calls, so closing the window without Enter
	 * returns the previous call's value, or null on the first call.
	 */
	private static String enteredpassword;
	private static String username;

	private static boolean encrypt;
	private static String password;
	private static String iconFile;
	/**
	 * Checkbox state captured together with the password; read back through getRemember.
	 */
	private static boolean remember;

	static {
		// Runs once, so the settings used by every dialog are those TxnProps held when the class
		// was loaded.
		readPrefsFile();
	}

	/**
	 * Loads the settings from TxnProps when the class is loaded.
	 */
	private static void readPrefsFile() {
		encrypt = TxnProps.getEncrypt();
		password = TxnProps.getPassword();
		username = TxnProps.getUsername();
		iconFile = TxnProps.getIconFile();
	}

	private static void writePrefsFile() {
	}

	public static boolean getRemember() {
		return remember;
	}
	public static String getPassword() {
		return getPassword(null, true);
	}
	/**
	 * initialPassword prefills the field and ticks the remember checkbox. With enabled false, both
	 * the field and the checkbox are greyed out, leaving only Enter.
	 */
	public static String getPassword(String initialPassword, boolean enabled) {

		display = Display.getCurrent();
		// own is true when this thread had no current display, and only then is the display
		// disposed after the dialog closes.
		boolean own = display == null;
		if(display == null) display = Display.getDefault();
		// On a foreign thread, syncExec blocks until the display thread reruns this method. The
		// one-element array carries the result out of the Runnable, and any Throwable there is
		// logged and null returned.
		if (display.getThread() != Thread.currentThread()) {
			final String[] answer = new String[1];
			display.syncExec(new Runnable() {
				public void run() {
					try {
						answer[0] = getPassword(initialPassword, enabled);
					} catch (Throwable t) {
						Logger.log("EncryptDialog failed", t);
					}
				}
			});
			return answer[0];
		}
		shell = new Shell(display);
		String winTitle = "Elletra Desktop";
		shell.setText(winTitle);		
		// The icon is loaded from the iconFile path read at class load and disposed once the event
		// loop ends.
		Image icon = new Image(display, iconFile);
		if(icon != null) shell.setImage(icon);
		shell.setBounds(0, 0, 400, 400);
		FormLayout progressLayout = new FormLayout();
		progressLayout.marginWidth = 1;
		progressLayout.marginHeight = 1;
		shell.setLayout(progressLayout);
		FormData data = new FormData();
		
		Group logonGroup = new Group(shell, SWT.NONE);
		logonGroup.setText("Elletra Desktop Security Information");
		logonGroup.setLayout(progressLayout);
		data = new FormData();
		data.top = new FormAttachment(0,15);
		data.left = new FormAttachment(0,2);
		data.width = 400;
		logonGroup.setLayoutData(data);
		 
		passLabel = new Label(logonGroup, SWT.NONE);
		passLabel.setText("Enter password for local file security");
		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(2, 5);
		passLabel.setLayoutData(data);

		passText = new Text(logonGroup, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		if(initialPassword != null) passText.setText(initialPassword);
		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(passLabel, 2);
		data.width = 120;
		passText.setLayoutData(data);
		passText.setEnabled(enabled);

		saveCheck = new Button(logonGroup, SWT.CHECK);
		saveCheck.setText("remember this");
		saveCheck.setSelection(initialPassword != null);
		data = new FormData();
		data.top = new FormAttachment(passText, 15);
		data.left = new FormAttachment(2, 5);
		saveCheck.setLayoutData(data);
		saveCheck.setEnabled(enabled);

		Button okButton = new Button(logonGroup, SWT.PUSH);
		okButton.setText("Enter");
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				enteredpassword = passText.getText();
				remember = saveCheck.getSelection();
				ok();
			}
		});
		data = new FormData();
		data.top = new FormAttachment(saveCheck, 20);
		data.left = new FormAttachment(0, 150);
		data.width = 100;
		okButton.setLayoutData(data);

		shell.setDefaultButton(okButton);
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent event) {
			}
			public void shellIconified(ShellEvent event) {
			}
			public void shellDeiconified(ShellEvent event) {
			}
		});


		Rectangle dispRect = display.getBounds();
		shell.setLocation(dispRect.width / 2 - 251, dispRect.height / 2 - 275);
		shell.pack();
		shell.open();

		// Blocks here until ok() or the window's close button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		icon.dispose();
		if (own) display.dispose();

		// Reached on every exit, including a close without Enter, with whatever values the static
		// fields then hold.
		TxnProps.setEpass(enteredpassword, remember);
		return enteredpassword;
	}

	/**
	 * Closes and disposes the shared shell, which ends the event loop in getPassword.
	 */
	public static void ok() {
		shell.close();
		shell.dispose();

	}
		
	/**
	 * Opens the prompt prefilled with a sample password and prints the result.
	 */
	public static void main(String[] args) {
		System.out.println(getPassword("abc", true));
	}

}
