/*
 * Builds the General preferences tab and moves its settings between the stored preferences and the
 * widgets. init first loads the stored values into fields and TabPrefs, then builds the widgets
 * from them. While the dialog is open, enableOutbound keeps the outbound boxes and
 * customerdocs_static in step with the menu choice. okButtonPressed copies the widgets back into
 * the fields and writes them out, and cancelButtonPressed puts the TabPrefs values back. The
 * static header and group helpers lay out the top and the boxed groups of the other preferences
 * tabs too.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Preferences tab for the general settings: polling interval, menu type with the
 * outbound customer/vendor documents (kept in TabPrefs until OK), info help,
 * launch on start, beep, flash and encrypted data.
 */
public class GeneralTab extends Composite {

    /**
     * Joined with help in helpButtonPressed to form the page that is opened.
     */
    private String helpUrl = "http://vendor.example/tmail/help/"; //$NON-NLS-1$
    private String help = "Preferences_General.htm"; //$NON-NLS-1$

    /** the outbound customer documents box as it is now ticked (read by CustomerTab) */
    public static boolean customerdocs_static;

    /**
     * The dialog's shell, which header gives the window icon.
     */
    Shell shell;

    /**
     * These widgets are created in init and stay null until it runs, so okButtonPressed needs init
     * to have run first.
     */
    Spinner intervalSpinner;
    Button inboundButton;
    Button inboundOutboundButton;
    Button customerDocsButton;
    Button vendorDocsButton;
    Button infoHelpButton;
    Button launchButton;
    Button beepButton;
    Button flashButton;
    Button encryptButton;

    /**
     * These fields hold the stored values from readPrefsFile until okButtonPressed replaces them
     * with the widget values; writePrefsFile always writes the fields, never the widgets.
     */
    private String iconFile;
    private int interval;
    private boolean infoHelp;
    private boolean launch;
    private boolean beep;
    private boolean flash;
    private boolean encrypt;

    /**
     * @param s shell
     * @param tabFolder folder
     * @param style style
     **/
    public GeneralTab(Shell s, CTabFolder tabFolder, int style) {
        // Only the composite is made here; widgets and values come from init.
        super(tabFolder, style);
        shell = s;
    }

    /**
     * lays out the top of a preferences tab: the window icon, the "Elletra" label and the centered title
     * @return the "Elletra" label, under which the tab's groups go
     */
    static Label header(Composite tab, Shell shell, String iconFile, String titleString) {
        // The icon, like the two fonts below, is not freed with the label it is set on, so the
        // dispose listener at the end frees all three together with the tab.
        Image icon = new Image(Display.getDefault(), iconFile);
        if( icon != null )
            shell.setImage(icon);

        tab.setLayout(new FormLayout());

        FormData data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(2, 5);

        Label tLabel = new Label(tab, SWT.NONE);
        tLabel.setText("Elletra"); //$NON-NLS-1$
        FontData tFontData = new FontData("Arial", 20, SWT.BOLD ); //$NON-NLS-1$
        tLabel.setFont( new Font( Display.getCurrent(), tFontData ) );
        tLabel.setLayoutData(data);

        Label titleLabel = new Label(tab, SWT.NONE);
        titleLabel.setText(titleString);
        FontData titleFontData = new FontData("Arial", 10, SWT.BOLD ); //$NON-NLS-1$
        titleLabel.setFont( new Font( Display.getCurrent(), titleFontData ) );
        GC titlegc = new GC( titleLabel );
        FontMetrics titlefm = titlegc.getFontMetrics();
        // An estimate of the title's width from the average character width, e.g. a 40-character
        // title at 7 pixels a character gives 280.
        int titlesize = titlefm.getAverageCharWidth() * titleString.length();
        titlegc.dispose();
        data = new FormData();
        data.top = new FormAttachment(0, 20);
        // Starts the title at the middle of the tab less half its estimated width; with 280 the
        // left edge sits 140 pixels left of the middle.
        data.left = new FormAttachment(50,-titlesize/2);
        titleLabel.setLayoutData(data);
        tab.addDisposeListener(e -> { icon.dispose(); tLabel.getFont().dispose(); titleLabel.getFont().dispose(); });
        return tLabel;
    }

    /**
     * a group of settings of a preferences tab, under the control above
     */
    static Group group(Composite tab, Control above, String text, Font font) {
        // Each group hangs 25 pixels below the control above it with a fixed width of 550, so the
        // groups stack down the tab in the order they are created.
        FormData data = new FormData();
        data.top = new FormAttachment(above, 25);
        data.left = new FormAttachment(0, 5);
        data.width = 550;
        Group group = new Group(tab, SWT.SHADOW_ETCHED_OUT);
        group.setText(text);
        group.setFont(font);
        group.setLayoutData(data);
        group.setLayout(new FormLayout());
        return group;
    }

    /**
     * initialize the tab from the preferences
     * @return true
     */
    public boolean init() {

        // Has to come first: header needs iconFile, and the widgets below take their starting
        // values from the fields and TabPrefs set here.
        readPrefsFile();

        Label tLabel = header(this, shell, iconFile, "General settings of the Elletra Desktop"); //$NON-NLS-1$

        String fname = Display.getCurrent().getSystemFont().getFontData()[0].getName();
        // A bold, 8-point version of the system font for the group titles, freed when the tab is
        // disposed.
        Font gfont = new Font(Display.getCurrent(), new FontData(fname, 8, SWT.BOLD));
        addDisposeListener(e -> gfont.dispose());

        // menu type and outbound documents

        Group mgroup = group(this, tLabel, "Documents", gfont); //$NON-NLS-1$

        FormData data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(2, 5);
        inboundButton = new Button(mgroup, SWT.RADIO);
        inboundButton.setText("Receive inbound documents only");
        inboundButton.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(inboundButton, 5);
        data.left = new FormAttachment(2, 5);
        inboundOutboundButton = new Button(mgroup, SWT.RADIO);
        inboundOutboundButton.setText("Receive inbound and send outbound documents");
        inboundOutboundButton.setLayoutData(data);
        // SWT also sends a selection event to a radio button that loses its selection, so this one
        // listener updates the outbound boxes whichever menu type is picked.
        inboundOutboundButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    enableOutbound();
                }
            });

        data = new FormData();
        data.top = new FormAttachment(inboundOutboundButton, 5);
        data.left = new FormAttachment(10, 5);
        customerDocsButton = new Button(mgroup, SWT.CHECK);
        customerDocsButton.setText("Send customer documents (invoices, credit memos)");
        customerDocsButton.setLayoutData(data);
        // Ticking or clearing this box must update customerdocs_static straight away; the vendor
        // box has no listener because nothing reads it before OK.
        customerDocsButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    enableOutbound();
                }
            });

        data = new FormData();
        data.top = new FormAttachment(customerDocsButton, 5);
        data.left = new FormAttachment(10, 5);
        // Tying the last control to the bottom of the group makes the group tall enough to hold
        // all four buttons.
        data.bottom = new FormAttachment(100, -5);
        vendorDocsButton = new Button(mgroup, SWT.CHECK);
        vendorDocsButton.setText("Send vendor documents (purchase orders)");
        vendorDocsButton.setLayoutData(data);

        // If the stored menu type is neither constant, no radio button is selected and
        // enableOutbound disables both boxes.
        inboundButton.setSelection(TabPrefs.getMenuType() == TxnProps.INBOUND);
        inboundOutboundButton.setSelection(TabPrefs.getMenuType() == TxnProps.INBOUND_OUTBOUND);
        customerDocsButton.setSelection(TabPrefs.getOutboundCustomerDocs());
        vendorDocsButton.setSelection(TabPrefs.getOutboundVendorDocs());
        // Run once here so the enabled state and customerdocs_static match the loaded values
        // before the user clicks anything.
        enableOutbound();

        // other settings

        Group ogroup = group(this, mgroup, "Desktop", gfont); //$NON-NLS-1$

        data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(2, 5);
        Label intervalLabel = new Label(ogroup, SWT.NONE);
        intervalLabel.setText("Check for new documents every (minutes):");
        intervalLabel.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(intervalLabel, 10);
        intervalSpinner = new Spinner(ogroup, SWT.BORDER);
        // Selection is the stored interval, allowed from 1 to 1440 minutes, with no decimal
        // digits, a step of 1 and a page step of 10.
        intervalSpinner.setValues(interval, 1, 1440, 0, 1, 10);
        intervalSpinner.setLayoutData(data);

        // Each box is placed under the one before, so the order of these calls is the order on
        // screen.
        infoHelpButton = check(ogroup, intervalSpinner, "Show information help (tooltips)", infoHelp);
        launchButton = check(ogroup, infoHelpButton, "Launch the Elletra Desktop when the computer starts", launch);
        beepButton = check(ogroup, launchButton, "Beep when new documents arrive", beep);
        flashButton = check(ogroup, beepButton, "Flash the tray icon when new documents arrive", flash);
        encryptButton = check(ogroup, flashButton, "Encrypt document data on this computer", encrypt);
        ((FormData)encryptButton.getLayoutData()).bottom = new FormAttachment(100, -5);

        // Never fails, so the dialog's OK chain never stops on this tab.
        return true;
    }

    /**
     * A check box 8 pixels under the control above, starting with the given state.
     */
    private Button check(Group group, org.eclipse.swt.widgets.Control above, String text, boolean value) {
        FormData data = new FormData();
        data.top = new FormAttachment(above, 8);
        data.left = new FormAttachment(2, 5);
        Button b = new Button(group, SWT.CHECK);
        b.setText(text);
        b.setSelection(value);
        b.setLayoutData(data);
        return b;
    }

    /**
     * outbound documents only with the inbound/outbound menu
     */
    private void enableOutbound() {
        // The customer and vendor boxes are usable only with the inbound/outbound menu type; for
        // example, with inbound/outbound chosen and customers ticked, customerdocs_static is true,
        // and after switching to inbound only it is false even though the box stays ticked.
        boolean f = inboundOutboundButton.getSelection();
        customerDocsButton.setEnabled(f);
        vendorDocsButton.setEnabled(f);
        customerdocs_static = f && customerDocsButton.getSelection();
    }

    /**
     * read the preference files.
     */
    private void readPrefsFile() {
        // The icon path is needed by header before any widget exists.
        iconFile = TxnProps.getIconFile();

        // Loads the stored TabPrefs values; the temporary copies set below are what the widgets
        // show and what OK changes.
        TabPrefs.readPrefsFile();
        // start from the stored values, not from what an earlier dialog left
        TabPrefs.setMenuTypeTemp(TabPrefs.menuType);
        TabPrefs.setOutboundCustomerDocsTemp(TabPrefs.doOutboundCustomerDocs);
        TabPrefs.setOutboundVendorDocsTemp(TabPrefs.doOutboundVendorDocs);

        // The Desktop group's values are held in this tab's fields rather than in TabPrefs.
        interval = TxnProps.getInterval();
        infoHelp = TxnProps.getInfoHelp();
        launch = TxnProps.getLaunch();
        beep = TxnProps.getBeep();
        flash = TxnProps.getFlash();
        encrypt = TxnProps.getEncrypt();
    }

    /**
     * write the preference file
     */
    public void writePrefsFile() {
        // Writes the fields, so it saves the widget values only after okButtonPressed has copied
        // them in.
        TxnProps.setInterval(interval);
        TxnProps.setInfoHelp(infoHelp);
        TxnProps.setLaunch(launch);
        TxnProps.setBeep(beep);
        TxnProps.setFlash(flash);
        TxnProps.setEncrypt(encrypt);

        // Saves the menu type and outbound settings kept in TabPrefs.
        TabPrefs.writePrefsFile();
    }

    /**
     * cancel, don't save changes: the TabPrefs values go back to what they were.
     * @return true
     */
    public boolean cancelButtonPressed() {
        // Nothing in this tab's fields needs undoing, because they are written only on OK.
        TabPrefs.restorePrefs();
        return true;
    }

    /**
     * Called upon "ok"
     * @return true
     */
    public boolean okButtonPressed() {

        // Neither radio selected saves INBOUND; both outbound boxes are saved as they are ticked
        // even while they are disabled.
        TabPrefs.setMenuTypeTemp(inboundOutboundButton.getSelection() ? TxnProps.INBOUND_OUTBOUND : TxnProps.INBOUND);
        TabPrefs.setOutboundCustomerDocsTemp(customerDocsButton.getSelection());
        TabPrefs.setOutboundVendorDocsTemp(vendorDocsButton.getSelection());

        // The widget values replace the loaded ones here, just before they are written.
        interval = intervalSpinner.getSelection();
        infoHelp = infoHelpButton.getSelection();
        launch = launchButton.getSelection();
        beep = beepButton.getSelection();
        flash = flashButton.getSelection();
        encrypt = encryptButton.getSelection();

        // Writing now means these settings are stored even if a later tab in the dialog's OK chain
        // returns false.
        writePrefsFile();

        return true;
    }

    /**
     * open the help page in the browser
     */
    public void helpButtonPressed() {
        try {
            // Hands the page address to the Windows URL handler, which opens it in the default
            // browser.
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + helpUrl + help); //$NON-NLS-1$
        } catch (Exception e) {
        }
    }

}
