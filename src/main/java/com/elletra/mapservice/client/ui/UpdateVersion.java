/*
 * Shows a small centered notice window that compares the installed version with a newer one and
 * offers "Later" or "Install", then optionally runs a downloaded installer after the window is
 * gone. The constructor takes the two version strings and the installer location, and `run` builds
 * the window on the SWT display thread and blocks in its event loop. The Install handler downloads
 * the installer and records its path in `installer` and the choice in `execInstall`. `run` reads
 * both fields once the loop ends. The two fields carry the user's choice from the button handlers
 * back to `run`.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.connections.Https;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class UpdateVersion {
    private String iconFile;
    private Button closeButton;
    private Button installButton;
    /**
     * Package-private, and null until `run` builds the window.
     */
    Shell shell;
    private String current;
    private String version;
    String download;
    private String downloadUrl = "http://orvex.example/tmail/";

    static public void main(String[] args) throws Exception {
	// Each value is fetched before the window is built, so a failing lookup throws out of `main`
	// and no window appears.
	UpdateVersion v = new UpdateVersion(TxnProps.getVersion(), new Https().checkVersion(), new Https().getDownload());
	v.run();
    }

    public Shell getShell() {
	return shell;
    }

    private void readPrefsFile() {
	iconFile = TxnProps.getIconFile();
    }

    public UpdateVersion(String current, String version, String download) {
	this.current = current;
	this.version = version;
	this.download = download;
	// Reads the icon path now so that `run` can load the image later.
	readPrefsFile();
    }

    /**
     * Fixed window size in pixels, centered on the display: on a 1920x1080 screen the origin is
     * (960-155, 540-90) = (805, 450).
     */
    private static final int WIDTH = 310;
    private static final int HEIGHT = 180;

    public void run() {
	// True when this thread had no display before `getDefault` may create one; only then does
	// `run` dispose the display at the end.
	boolean own = Display.findDisplay(Thread.currentThread()) == null;
	Display display = Display.getDefault();
	// Widgets may only be built on the display's thread, so a call from any other thread re-enters
	// `run` there and blocks until the window and any installer run have finished. On re-entry the
	// display already exists, so `own` is false and the shared display is not disposed.
	if (display.getThread() != Thread.currentThread()) {
	    display.syncExec(new Runnable() {
	        public void run() {
	            try {
	                UpdateVersion.this.run();
	            } catch (Throwable t) {
	                Logger.log("UpdateVersion failed", t);
	            }
	        }
	    });
	    return;
	}
	Color green = display.getSystemColor(SWT.COLOR_DARK_GREEN);
	shell = new Shell(display, SWT.BORDER);
	shell.forceActive();
	shell.setBackground(green);

	// Places the title label at 1% of the height plus 2 and 2% of the width plus 2 from the
	// top-left.
	FormAttachment form1 = new FormAttachment(1,2);
	FormAttachment form2 = new FormAttachment(20,SWT.RIGHT);
	FormAttachment form3 = new FormAttachment(2,2);
	FormAttachment form4 = new FormAttachment(98,-2);
	FormAttachment form5 = new FormAttachment(5,15);

	FormLayout layout = new FormLayout();
	layout.marginWidth = 5;
	layout.marginHeight = 5;
	shell.setLayout(layout);

	Rectangle rect = Display.getCurrent().getBounds();
	shell.setBounds(rect.width/2 - WIDTH/2, rect.height/2 - HEIGHT/2,
			WIDTH,HEIGHT);
	shell.setText("Orvex Desktop");
	Image icon = new Image(display, iconFile);
	if (icon != null) {
	    shell.setImage(icon);
	}

	String tString = "Orvex";
	Label tLabel = new Label(shell,SWT.NULL);
	tLabel.setText(tString);
	FontData tFontData = new FontData("Arial", 16, SWT.BOLD);
	tLabel.setFont(new Font(Display.getCurrent(), tFontData));
	GC tgc = new GC(tLabel);
	FontMetrics tfm = tgc.getFontMetrics();
	int tcw = tfm.getAverageCharWidth();
	int tsize = tcw * tString.length();
	FormData tdata = new FormData();
	tdata.top = form1;
	tdata.left = form3;
	tLabel.setLayoutData(tdata);
	tLabel.setBackground(green);

	String infoString = "A new version of the Orvex Desktop is available";
	Label infoLabel = new Label(shell,SWT.NULL);
	infoLabel.setText(infoString);
	FontData labelFontData = new FontData("Arial", 10, SWT.NORMAL);
	infoLabel.setFont(new Font(Display.getCurrent(), labelFontData));
	GC gc = new GC(infoLabel);
	FontMetrics fm = gc.getFontMetrics();
	// Centers the label from an estimated width, average char width times length: with a 6 px
	// average, 43 chars give 258 px, so the left edge sits at 50% minus 129.
	int cw = fm.getAverageCharWidth();
	int size = cw * infoString.length();
	FormData data = new FormData();
	data.top = new FormAttachment(tLabel,5);
	data.left = new FormAttachment(50,-size/2);
	infoLabel.setLayoutData(data);
	infoLabel.setBackground(green);

	Table table = new Table(shell, SWT.NULL);
	// The shell bounds are already set, so the client area reflects the 310x180 window minus its
	// trim and margins.
	Rectangle area = shell.getClientArea();
	Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	// Half the usable width, split 2:1 between the columns so the parts always sum to it: 151
	// gives 151/3 = 50, so 101 and 50.
	int width = (area.width - 2 * table.getBorderWidth())/2;
	table.setHeaderVisible(false);
	table.setLinesVisible(false);
	TableColumn tableColumn1 = new TableColumn(table, SWT.NONE);
	TableColumn tableColumn2 = new TableColumn(table, SWT.NONE);
	int c1w = width - width/3;
	int c2w = width/3;
	tableColumn1.setWidth(c1w);
	tableColumn2.setWidth(c2w);

	TableItem cItem = new TableItem(table, SWT.NONE);
	cItem.setText(0, "Current Version");
	cItem.setText(1, current);

	TableItem nItem = new TableItem(table, SWT.NONE);
	nItem.setText(0, "New Version");
	nItem.setText(1, version);

	data = new FormData();
	data.top = new FormAttachment(infoLabel, 10);
	data.left = new FormAttachment(50,-width/2);
	table.setLayoutData(data);
	table.setBackground(green);

	// Matches the link's visible text without the anchor tags, so its length drives the centering
	// estimate.
	String cString = "Click here to learn more";
	Link learnLabel = setupLearnLabel();
	gc = new GC(learnLabel);
	fm = gc.getFontMetrics();
	cw = fm.getAverageCharWidth();
	size = cw * cString.length();
	data = new FormData();
	data.top = new FormAttachment(table, 5);
	data.left = new FormAttachment(50,-size/2);
	learnLabel.setLayoutData(data);
	learnLabel.setBackground(green);

	closeButton = setupCloseButton();
	data = new FormData();
	data.top = new FormAttachment(learnLabel,15);
	// Later spans 100 to 50 px left of center and Install 50 to 100 px right of it, so the pair is
	// symmetric with a 100 px gap.
	data.left = new FormAttachment(50,-100);
	data.width = 50;
	data.height = 20;
	closeButton.setLayoutData(data);
	closeButton.setBackground(green);

	installButton = setupInstallButton();
	data = new FormData();
	data.top = new FormAttachment(learnLabel,15);
	data.left = new FormAttachment(50,50);
	data.width = 50;
	data.height = 20;
	installButton.setLayoutData(data);
	installButton.setBackground(green);

	shell.addShellListener(new ShellAdapter() {
		public void shellClosed(ShellEvent e) {
		}
	    });

	shell.setFocus();
	shell.open();
	shell.setVisible(true);
	// Returns only after a button handler disposes the shell.
	while (!shell.isDisposed()) {
	    if (!display.readAndDispatch())
		display.sleep();
	}
	if (own) display.dispose();
	// installer stays null when the download failed
	if (execInstall && installer != null) {
	    try {
		// Marks the file executable, then runs the path as a command and waits for it to exit
		// before deleting it. If `exec` throws, the file is left in place and only the message is
		// logged.
		new File(installer).setExecutable(true);
		Process proc = Runtime.getRuntime().exec(installer);
		proc.waitFor();
		File file = new File(installer);
		if (file.exists()) {
		    file.delete();
		}
	    } catch (IOException e) {
		Logger.log("could not download/execute installer file:"+installer);
	    } catch (InterruptedException e) {
		Logger.log("could not download/execute installer file:"+installer);
	    }
	}
    }

    /**
     * Dismisses the window without setting `execInstall`, so `run` ends without installing.
     */
    private Button setupCloseButton() {
	String buttonString = "Later";

	Button cButton = new Button(shell,SWT.PUSH);
	cButton.setText(buttonString);
	cButton.setAlignment(SWT.CENTER);
	cButton.setSize(20,10);

	cButton.addSelectionListener(
	       new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent event) {
			shell.close();
			shell.dispose();
		    }
		});
	return cButton;
    }

    /**
     * Written by the Install handler and read by `run`, both on the display thread.
     */
    boolean execInstall = false;

    /**
     * Path returned by the download; it stays null when the download throws.
     */
    String installer;

    /**
     * The download runs synchronously on the display thread behind a progress popup, which
     * `finally` closes even on failure.
     */
    private Button setupInstallButton() {
	String buttonString = "Install";

	Button button = new Button(shell,SWT.PUSH);
	button.setText(buttonString);
	button.setAlignment(SWT.CENTER);
	button.setSize(20,10);

	button.addSelectionListener(
	       new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent event) {
			ProgressIndicator.popup("Downloading "+download);
			try {
			    Https http = new Https();
			    installer = http.downloadInstaller(download);
			} catch (Exception e) {
			    Logger.log("could not download installer:"+download, e);
			} finally {
			    ProgressIndicator.end();
			}
			// Disposing here ends the loop in `run` only after this handler returns. The flag set
			// after disposal is therefore seen, and it is set even after a failed download,
			// leaving the null check in `run` to skip execution.
			shell.close();
			shell.dispose();
			execInstall=true;
		    }
		});
	return button;
    }

    private Link setupLearnLabel() {
	String linkText = "Click <A>here</A> to learn more";
	Link learnLabel = new Link(shell,SWT.NULL);
	learnLabel.setText(linkText);
	// opens the product page in the default browser
	learnLabel.addSelectionListener(
	       new SelectionAdapter() { 
		   // Both default selection and plain selection of the link run the same command.
		   public void defaultWidgetSelected(SelectionEvent event) { 
		       try {
			   Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.orvex.example/tmail"); 
		       } catch (Exception e) { 
			   e.printStackTrace();
		       }
		   }
		   public void widgetSelected(SelectionEvent event) { 
		       try {
			   Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.orvex.example/tmail"); 
		       } catch (Exception e) { 
			   e.printStackTrace();
		       }
		   }
	       });
	return learnLabel;
    }

    /**
     * Works only after `run` has created the shell; before that `shell` is null and this throws.
     */
    public final void makeVisible(boolean f) {
	shell.setVisible(f);
    }
}
