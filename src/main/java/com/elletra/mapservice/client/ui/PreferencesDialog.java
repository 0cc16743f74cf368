/*
 * Opens the preferences dialog and keeps its tabs in step until OK or Cancel. It first fetches the
 * lists the tabs offer, then builds the General, Setup, Customer and Item tabs, and the Outbound
 * tab only when the menu type is inbound/outbound. OK asks each tab in a fixed order to save and
 * closes only when all of them agree; Cancel and the close box tell every tab to undo. Called from
 * a window it blocks in its own event loop; run as the tray's thread it may instead run on the
 * thread that owns the display, and afterwards fires the closing event.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.event.Event;
import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.processor.TpackProcessor;
import com.elletra.mapservice.client.qb.Launch;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The preferences dialog: the General, Setup, Customer and Item tabs, and the
 * Outbound tab with the inbound/outbound menu, with OK / Cancel / Help.
 * The tray runs it as a thread (start(), killme()); windows open it with launch(shell).
 */
public class PreferencesDialog extends Thread {

    /**
     * The source name of the closing event fired after the dialog ends in run.
     */
    private static final String CLOSING_SOURCE = "preferences"; //$NON-NLS-1$

    private Display display;
    private Shell shell;
    private CTabFolder folder;
    private Control shownTab;
    /**
     * Cleared by killme so the event loop in open ends even when no event closes the shell.
     */
    private boolean alive = true;
    /**
     * Set only by okPressed; launch reads it to refresh the inbound window.
     */
    private boolean ok;

    private GeneralTab generalTab;
    private SetupTab setupTab;
    private CustomerTab customerTab;
    private ItemTab itemTab;
    private OutboundTab outboundTab;

    /**
     * Filled by loadData before any tab is built; a list whose fetch failed, or was never tried,
     * is passed to the tabs as null.
     */
    private ArrayList accounts;
    private ArrayList terms;
    private ArrayList customers;
    private ArrayList vendors;

    /**
     * open the dialog over a window; called on the UI thread
     * @param parent the window's shell
     */
    public static void launch(Shell parent) {
        launch(parent, null);
    }

    /**
     * open the dialog over the inbound window, which rereads its settings after OK
     * @param parent the window's shell
     * @param window the inbound window
     */
    public static void launch(Shell parent, InboundDocumentUIWindow window) {
        // The lists are fetched before the dialog opens, and open blocks until the dialog closes,
        // so the window is updated only after a confirmed OK.
        PreferencesDialog p = new PreferencesDialog();
        p.display = parent.getDisplay();
        p.loadData();
        p.open(parent);
        if (p.ok && window != null)
            window.updateWindow();
    }

    /**
     * the tray's thread: the dialog runs on the program's Display; when it closes
     * the tray is told, which resumes the timer and the tray menu
     */
    public void run() {
        // True when this thread has no Display yet, in which case Display.getDefault makes one
        // here.
        boolean own = Display.findDisplay(Thread.currentThread()) == null;
        display = Display.getDefault();
        loadData();
        // If the display belongs to another thread, syncExec runs the dialog there and this thread
        // waits until it has closed.
        if (display.getThread() != Thread.currentThread()) {
            display.syncExec(new Runnable() {
                    public void run() {
                        try {
                            open(null);
                        } catch (Throwable t) {
                            Logger.log("PreferencesDialog failed", t);
                        }
                    }
                });
        } else {
            open(null);
            // The display is disposed only when this thread created it.
            if (own)
                display.dispose();
        }
        try {
            // Fired after the dialog has closed by either path, even when open failed.
            EventManager.fireEvent(new Event(CLOSING_SOURCE, Event.INBOUND_UI_CLOSING_EVENT));
        } catch (ClientException e) {
            Logger.log("could not fire the closing event of the preferences", e);
        }
    }

    /**
     * close the dialog from another thread
     */
    public void killme() {
        // Set first, so the loop in open stops even if the dispose below has not run yet.
        alive = false;
        if (display != null && !display.isDisposed()) {
            // The shell may only be touched on the display's thread, so the dispose is queued
            // there; a disposed shell does not send a Close event, so the tabs are not told to
            // cancel.
            display.asyncExec(new Runnable() {
                    public void run() {
                        if (shell != null && !shell.isDisposed())
                            shell.dispose();
                    }
                });
        }
    }

    /**
     * the QuickBooks lists the tabs offer; without QuickBooks they are null
     */
    private void loadData() {
        try {
            accounts = Launch.getAccounts();
            terms = Launch.getTerms();
            customers = Launch.getCustomers();
            // Vendors are fetched only for the inbound/outbound menu type, the only case in which
            // the Outbound tab can show.
            if (TxnProps.getMenuType() == TxnProps.INBOUND_OUTBOUND)
                vendors = Launch.getVendors();
        } catch (ClientException e) {
            Logger.log("ClientException in PreferencesDialog.loadData()", e);
        }
    }

    private void open(Shell parent) {
        // Without a parent the dialog is a top-level window; with one it blocks input to the whole
        // application until it closes.
        if (parent == null)
            shell = new Shell(display, SWT.DIALOG_TRIM);
        else
            shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText("Elletra Desktop Preferences");
        shell.setLayout(new FormLayout());

        folder = new CTabFolder(shell, SWT.BORDER | SWT.TOP);

        generalTab = new GeneralTab(shell, folder, SWT.NONE);
        // generalTab.init resets the TabPrefs temporary values from storage, which the menu type
        // check below relies on.
        generalTab.init();
        addTab("General", generalTab);

        setupTab = new SetupTab(shell, folder, SWT.NONE);
        setupTab.init();
        addTab("Setup", setupTab);

        customerTab = new CustomerTab(shell, folder, SWT.NONE);
        customerTab.init(terms);
        customerTab.initclist(customers);
        // its outbound list holds the stored customers, also while they are off
        if (TxnProps.getTxnCustomers() != null)
            customerTab.tList.setItems((String[])TxnProps.getTxnCustomers().toArray(new String[0]));
        addTab("Customer", customerTab);

        itemTab = new ItemTab(shell, folder, SWT.NONE);
        itemTab.init(accounts);
        addTab("Item", itemTab);

        // The Outbound tab follows the stored menu type, so a change made in the General tab shows
        // it only the next time the dialog opens.
        if (TabPrefs.getMenuType() == TxnProps.INBOUND_OUTBOUND) {
            outboundTab = new OutboundTab(shell, folder, SWT.NONE);
            outboundTab.init();
            outboundTab.init(customers, vendors);
            addTab("Outbound", outboundTab);
        }

        folder.setSelection(0);
        // Remembers the tab being left, so a switch can copy the outbound customers from it before
        // it is replaced.
        shownTab = generalTab;
        folder.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    copyCustomers(shownTab);
                    shownTab = folder.getSelection().getControl();
                    // customerdocs_static follows the General tab's boxes as they are clicked, so
                    // the Customer tab is enabled to match them each time it is shown.
                    if (shownTab == customerTab)
                        customerTab.enable(GeneralTab.customerdocs_static);
                }
            });

        Button okButton = button("OK");
        okButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    okPressed();
                }
            });
        Button cancelButton = button("Cancel");
        cancelButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    shell.close();
                }
            });
        Button helpButton = button("Help");
        helpButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    helpPressed();
                }
            });
        // Cancel and the close box leave the settings as they were
        shell.addListener(SWT.Close, new Listener() {
                public void handleEvent(org.eclipse.swt.widgets.Event event) {
                    cancelPressed();
                }
            });

        FormData data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(0, 5);
        data.right = new FormAttachment(100, -5);
        // The folder fills the dialog down to 10 pixels above the buttons.
        data.bottom = new FormAttachment(okButton, -10);
        folder.setLayoutData(data);

        data = new FormData();
        // The buttons are chained from the right edge, each 80 wide with 5 between: Help, then
        // Cancel, then OK.
        data.right = new FormAttachment(100, -5);
        data.bottom = new FormAttachment(100, -5);
        data.width = 80;
        helpButton.setLayoutData(data);
        data = new FormData();
        data.right = new FormAttachment(helpButton, -5);
        data.bottom = new FormAttachment(100, -5);
        data.width = 80;
        cancelButton.setLayoutData(data);
        data = new FormData();
        data.right = new FormAttachment(cancelButton, -5);
        data.bottom = new FormAttachment(100, -5);
        data.width = 80;
        okButton.setLayoutData(data);
        shell.setDefaultButton(okButton);

        shell.pack();
        Rectangle dispRect = display.getBounds();
        Rectangle shellRect = shell.getBounds();
        // Centres the dialog on the whole display, e.g. a 600-pixel-wide dialog on a 1920-pixel
        // display starts at 960 - 300 = 660.
        shell.setLocation(dispRect.width/2 - shellRect.width/2, dispRect.height/2 - shellRect.height/2);
        shell.open();

        // Runs until the shell is disposed by OK, Cancel or killme, or until killme clears alive.
        while (!shell.isDisposed() && alive) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        // Reached with the shell still open only when alive was cleared.
        if (!shell.isDisposed())
            shell.dispose();
    }

    private void addTab(String text, Control tab) {
        CTabItem item = new CTabItem(folder, SWT.NONE);
        item.setText(text);
        item.setControl(tab);
    }

    private Button button(String text) {
        Button b = new Button(shell, SWT.PUSH);
        b.setText(text);
        return b;
    }

    /**
     * the Customer and Outbound tabs both edit the outbound customers: keep them alike
     */
    private void copyCustomers(Control from) {
        // With no Outbound tab there is only one list to keep; leaving any tab other than these
        // two copies nothing.
        if (outboundTab == null)
            return;
        if (from == customerTab)
            outboundTab.tList.setItems(customerTab.tList.getItems());
        else if (from == outboundTab)
            customerTab.tList.setItems(outboundTab.tList.getItems());
    }

    private void okPressed() {
        // The list last edited is copied before saving, so both tabs save the same customers.
        copyCustomers(shownTab);
        // The tabs save in this order and the first false stops the chain with the dialog left
        // open; tabs already asked have written their settings by then.
        if (!itemTab.okButtonPressed() || !generalTab.okButtonPressed() || !setupTab.okButtonPressed()
                || !customerTab.okButtonPressed()
                || (outboundTab != null && !outboundTab.okButtonPressed()))
            return;
        TpackProcessor.doLoginError();  // a user or password the server refuses shows at the next poll
        ok = true;
        // dispose rather than close, so no Close event fires and the saved settings are not
        // undone.
        shell.dispose();
    }

    private void cancelPressed() {
        // Every tab is told, so a cancel undoes all of them whichever tab is showing.
        generalTab.cancelButtonPressed();
        setupTab.cancelButtonPressed();
        customerTab.cancelButtonPressed();
        itemTab.cancelButtonPressed();
        if (outboundTab != null)
            outboundTab.cancelButtonPressed();
    }

    private void helpPressed() {
        // Help shows the page of whichever tab is selected.
        Control tab = folder.getSelection().getControl();
        if (tab == generalTab)
            generalTab.helpButtonPressed();
        else if (tab == setupTab)
            setupTab.helpButtonPressed();
        else if (tab == customerTab)
            customerTab.helpButtonPressed();
        else if (tab == itemTab)
            itemTab.helpButtonPressed();
        else if (tab == outboundTab)
            outboundTab.helpButtonPressed();
    }
}
