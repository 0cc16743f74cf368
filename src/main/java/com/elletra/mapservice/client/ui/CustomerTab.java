/*
 * An SWT preferences page that edits the default terms for new customer records, whether inbound
 * orders modify existing customers, an outbound customer list built from a source list, and a date
 * filter for customer documents. init must run first: it loads settings through TxnProps into
 * fields and creates every widget that initclist, enable and okButtonPressed later use. initclist
 * fills the two lists, and the refresh button calls it again. okButtonPressed copies widget state
 * back into the fields, and writePrefsFile then stores them through TxnProps. The static flag
 * GeneralTab.customerdocs_static, owned by another tab, decides whether the outbound list is
 * reloaded and saved.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.qb.Launch;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Preferences tab for managing customer records and the outbound customer list.
 */
public class CustomerTab extends Composite {

    /**
     * Joined with help in helpButtonPressed to form the page that is opened.
     */
    private String helpUrl = "http://help.example/tmail/help/"; //$NON-NLS-1$
    private String help = "Preferences_General.htm"; //$NON-NLS-1$

    private String appPath;

    Shell shell;

    private Label cLabel;
    /**
     * Source list on the left; items are copied from it, never moved out of it.
     */
    List cList;

    private Label tLabel;
    /**
     * Outbound list on the right, kept free of duplicates by the add button and initclist; its
     * items are what writePrefsFile saves.
     */
    List tList;

    private Label txLabel;
    private Button mbutton;
    private Button umbutton;
    private Button refresh;
    private Button doCustomerModsButton;


    private Combo termsCombo;
    private Label termsLabel;
    private String terms;

    private Group sogroup;
    private Group cgroup;
    private Group dgroup;

    // info buttons
    private boolean infoHelp;


    // use sales orders?
    private boolean doSalesOrders;

    private String iconFile;
 
    /**
     * Raw list of customer name Strings, loaded by readPrefsFile when outbound documents are on
     * and by initclist when the static flag is set.
     */
    private ArrayList txncustomers;

    private boolean doCustomerMods;

    private boolean doOutboundCustomerDocs;
    private String dateMacro;
    private Combo dateCombo;

    /**
     * Choices for dateCombo; whatever text the combo holds on OK becomes dateMacro, and index 0 is
     * the default when no macro is saved.
     */
    private String dateFilterList[] = {
            "All",
            "Today",
            "ThisWeek",
            "ThisWeekToDate",
            "ThisMonth",
            "ThisMonthToDate",
            "ThisCalendarQuarter",
            "ThisCalendarQuarterToDate",
            "ThisFiscalQuarter",
            "ThisFiscalQuarterToDate",
            "ThisCalendarYear",
            "ThisCalendarYearToDate",
            "ThisFiscalYear",
            "ThisFiscalYearToDate",
            "Yesterday",
            "LastWeek",
            "LastWeekToDate",
            "LastMonth",
            "LastMonthToDate",
            "LastCalendarQuarter",
            "LastCalendarQuarterToDate",
            "LastFiscalQuarter",
            "LastFiscalQuarterToDate",
            "LastCalendarYear",
            "LastCalendarYearToDate",
            "LastFiscalYear",
            "LastFiscalYearToDate",
            "NextWeek",
            "NextFourWeeks",
            "NextMonth",
            "NextCalendarQuarter",
            "NextCalendarYear",
            "NextFiscalQuarter",
            "NextFiscalYear"

    };


    /**
     * @param s shell
     * @param style style
     **/
    public CustomerTab(Shell s, int style) {
        // The shell is kept so init can set its icon and the refresh handler can parent its error
        // dialog.
        super(s, style);
        shell = s;
    }

    /**
     * @param s shell
     * @param tabFolder folder
     * @param style style
     **/
    public CustomerTab(Shell s, CTabFolder tabFolder, int style) {
        // The widget's parent is the tab folder, while the separate shell is still used for the
        // icon and dialogs.
        super(tabFolder, style);
        shell = s;
    }


    /**
     * initialize customers list and txn customers list
     * @param customerslist list presented on left
     */
    public void initclist(ArrayList customerslist) {
        // A null list leaves cList as it is; otherwise it is cleared and rebuilt, so [A, B, A]
        // shows as A, B.
        if( customerslist != null ) {
            cList.removeAll();
            Iterator i = customerslist.iterator();
            while( i.hasNext() ) {
                String c = (String)i.next();
                if( cList.indexOf( c ) == -1 )
                    cList.add( c );
            }
        }
        // Re-reading the outbound file replaces any unsaved moves in tList with the stored list.
        if( GeneralTab.customerdocs_static ) {
            TxnProps.readOutboundDatFile();
            txncustomers = TxnProps.getTxnCustomers( );
        }
        // Null leaves tList unchanged, which happens when neither the file nor the preferences
        // supplied a list.
        if( txncustomers != null ) {
            tList.removeAll();
            Iterator i = txncustomers.iterator();
            while( i.hasNext() ) {
                String c = (String)i.next();
                if( tList.indexOf( c ) == -1 )
                    tList.add( c );
            }
        }
        // Enabling follows the static flag here, whereas init uses doOutboundCustomerDocs.
        enable( GeneralTab.customerdocs_static );
    }

    /**
     * initialize dialog
     * @param termslist list of terms from QB
     * @return true
     */
    public boolean init(ArrayList termslist) {

        // Load property file settings
        readPrefsFile();

        Display display = Display.getDefault();

        // iconFile is only set by the readPrefsFile call just above, so that call must stay first.
        Image icon = new Image(display, iconFile);
        if( icon != null )
            shell.setImage(icon);

        FormLayout layout = new FormLayout();
        setLayout(layout);


        // Instructions and buttons at the top
        FormData data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(2, 5);

        // Heading

        String tString = "Examplesoft"; //$NON-NLS-1$
        Label tLabel = new Label(this, SWT.NONE);
        tLabel.setText(tString);
        FontData tFontData = new FontData("Arial", 20, SWT.BOLD ); //$NON-NLS-1$
        tLabel.setFont( new Font( Display.getCurrent(), tFontData ) );
        GC tgc = new GC( tLabel );
        FontMetrics tfm = tgc.getFontMetrics();
        int tcw = tfm.getAverageCharWidth();
        int tsize = tcw * tString.length();
        tgc.dispose();
        tLabel.setLayoutData(data);

        String titleString = "Manage how Customer records are added to QuickBooks"; //$NON-NLS-1$
        Label titleLabel = new Label(this, SWT.NONE);
        titleLabel.setText(titleString);
        FontData titleFontData = new FontData("Arial", 10, SWT.BOLD ); //$NON-NLS-1$
        titleLabel.setFont( new Font( Display.getCurrent(), titleFontData ) );
        // The title's width is estimated as average character width times character count, so it
        // is approximate for proportional fonts.
        GC titlegc = new GC( titleLabel );
        FontMetrics titlefm = titlegc.getFontMetrics();
        int titlecw = titlefm.getAverageCharWidth();
        int titlesize = titlecw * titleString.length();
        titlegc.dispose();
        data = new FormData();
        data.top = new FormAttachment(0, 20);
        // Centres the title by putting its left edge half its width left of the midpoint; for
        // example, a width of 7 and 51 characters gives 357, an offset of -178.
        data.left = new FormAttachment(50,-titlesize/2);
        titleLabel.setLayoutData(data);

        String fname = Display.getCurrent().getSystemFont().getFontData()[0].getName();

        Font gfont = new Font(Display.getCurrent(), new FontData(fname, 8, SWT.BOLD));
        // SWT fonts and images are operating system resources, so each one created here is
        // disposed with this composite; the labels and buttons named are all created before the
        // composite can be disposed.
        addDisposeListener(e -> { icon.dispose(); gfont.dispose(); tLabel.getFont().dispose(); titleLabel.getFont().dispose();
            cLabel.getFont().dispose(); refresh.getFont().dispose(); txLabel.getFont().dispose(); });

        // top group
        data = new FormData();
        data.top = new FormAttachment(tLabel,  25);
        data.left = new FormAttachment(0, 5);
        data.width = 550;
        sogroup = new Group(this, SWT.SHADOW_ETCHED_OUT);
        sogroup.setText("Managing customer entries"); //$NON-NLS-1$
        sogroup.setFont(gfont);
        sogroup.setLayoutData(data);

        // The groups are given the same FormLayout object that this composite uses.
        sogroup.setLayout(getLayout());


        String buttonString = null;

        // Terms for Customer

        data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(2, 5);
        termsLabel = new Label(sogroup, SWT.NONE);
        termsLabel.setText("Default Terms for new Customer record:");
        termsLabel.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 4);
        data.left = new FormAttachment(42, 18);
        data.width = 200;
        termsCombo = new Combo(sogroup, SWT.BORDER | SWT.DROP_DOWN);
        termsCombo.setLayoutData(data);

        if (termslist != null) {
            // Inserts "none" at index 0 of the caller's own list, so the combo's first entry is
            // always "none" when a list is given.
            termslist.add(0, "none"); //$NON-NLS-1$

            Iterator iter = termslist.iterator();
            while (iter.hasNext()) {
                String a = (String) iter.next();
                termsCombo.add(a);
            }
        } else {
            termsLabel.setEnabled(false);
            termsCombo.setEnabled(false);
        }
        // A saved terms value is shown as text, whether or not it is in the list; otherwise index
        // 0 ("none") is selected, or nothing when the combo is empty.
        if (terms != null && !terms.equals("")) //$NON-NLS-1$
            termsCombo.setText(terms);
        else
            termsCombo.select(0);


        // modify existing customers

        data = new FormData();
        data.top = new FormAttachment(termsLabel, 15);
        data.left = new FormAttachment(2, 5);
        doCustomerModsButton = new Button(sogroup, SWT.CHECK);
        buttonString = "Modify existing QuickBooks Customers with data from inbound orders";
        // Shows the stored preference; it is read back only in okButtonPressed.
        doCustomerModsButton.setSelection(doCustomerMods);
        doCustomerModsButton.setText(buttonString);
        doCustomerModsButton.setLayoutData(data);



        // group to hold the dual list

        data = new FormData();
        data.top = new FormAttachment(sogroup,  25);
        data.left = new FormAttachment(0, 5);
        data.width = 550;
        data.height = 250;
        cgroup = new Group(this, SWT.SHADOW_ETCHED_OUT);
        cgroup.setText("Add customers to outbound list");
        cgroup.setFont(gfont);
        cgroup.setLayoutData(data);

        cgroup.setLayout(getLayout());

        // List of choices label

        data = new FormData();
        data.top = new FormAttachment(0, 15);
        data.left = new FormAttachment(10, 0);

        cLabel = new Label(cgroup, SWT.NONE);
        cLabel.setFont( new Font( Display.getCurrent(), titleFontData ) );
        cLabel.setText("List of Customers in QuickBooks");
        cLabel.setLayoutData(data);

        // list of choices

        data = new FormData();
        // The source list fills 10% to 45% of the group's width and stops 20 pixels above its
        // bottom edge.
        data.top = new FormAttachment(cLabel, 10);
        data.left = new FormAttachment(10, 0);
        data.right = new FormAttachment(45, 0);
        data.bottom = new FormAttachment(100, -20);

        cList = new List(cgroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        cList.setLayoutData(data);


        // refresh button

        data = new FormData();
        data.top = new FormAttachment(cLabel, 200);
        data.left = new FormAttachment(27, -20);
        data.width = 40;
        data.height = 20;


        refresh = new Button(cgroup, SWT.PUSH );
        refresh.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Refresh has no effect unless the static flag is set; it fetches customers
                    // through Launch.getCustomers(true), and initclist then also reloads tList
                    // from the file.
                    if( GeneralTab.customerdocs_static ) {
                        try {
                            Logger.log("prefs dialog calling getCustomers()");
                            ArrayList customerslist = Launch.getCustomers(true);
                            initclist( customerslist );
                        }
                        catch (ClientException ex) {
                            // A ClientException from the fetch is shown to the user in an error
                            // dialog, and the lists stay as they were.
                            MessageBox messageBox =
                                    new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            messageBox.setText("Examplesoft Desktop"); //$NON-NLS-1$
                            messageBox.setMessage(ex.getMessage());
                            if ( messageBox.open() == SWT.OK) {
                            }
                        }
                    }
                }
        });
        FontData refreshFont = new FontData("Arial", 6, SWT.NONE); //$NON-NLS-1$
        refresh.setFont( new Font( Display.getCurrent(), refreshFont ) );
        refresh.setText("Refresh");
        refresh.setLayoutData(data);

        // action buttons

        data = new FormData();
        data.top = new FormAttachment(cLabel, 40);
        data.left = new FormAttachment(50, -10);

        mbutton = new Button(cgroup, SWT.ARROW | SWT.RIGHT );
        mbutton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Copies each selected source name into tList unless it is already there;
                    // cList itself is not changed.
                    String c[] = cList.getSelection();
                    for (int i = 0; i < c.length; i++)
                        if (tList.indexOf(c[i]) == -1)
                            tList.add(c[i]);
                }
            });
        mbutton.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(mbutton, 10);
        data.left = new FormAttachment(50, -10);

        umbutton = new Button(cgroup, SWT.ARROW | SWT.LEFT);
        umbutton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Removes by string, which is correct because tList never holds duplicates.
                    String c[] = tList.getSelection();
                    for (int i = 0; i < c.length; i++) {
                        tList.remove(c[i]);
                    }
                }
            });
        umbutton.setLayoutData(data);

        // outbound list label

        data = new FormData();
        data.top = new FormAttachment(0, 15);
        data.left = new FormAttachment(57, 0);

        txLabel = new Label(cgroup, SWT.NONE);
        txLabel.setFont( new Font( Display.getCurrent(), titleFontData ) );
        txLabel.setText("Customers in Examplesoft list");
        txLabel.setLayoutData(data);

        // destination list

        data = new FormData();
        data.top = new FormAttachment(txLabel, 10);
        data.left = new FormAttachment(55, 0);
        data.right = new FormAttachment(90, 0);
        data.bottom = new FormAttachment(100, -20);
    
        tList = new List(cgroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        tList.setLayoutData(data);


        // group to hold the dates

        data = new FormData();
        data.top = new FormAttachment(cgroup,  25);
        data.left = new FormAttachment(0, 5);
        data.width = 550;
        data.height = 75;
        dgroup = new Group(this, SWT.SHADOW_ETCHED_OUT);
        dgroup.setText("Select date filter for customer documents");
        dgroup.setFont(gfont);
        dgroup.setLayoutData(data);

        dgroup.setLayout(getLayout());

        // date filter choices

        data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(0, 10);
        data.width = 200;
        dateCombo = new Combo(dgroup, SWT.BORDER | SWT.DROP_DOWN);
        dateCombo.setLayoutData(data);
        {
            if( dateFilterList != null ) {

                for( int i=0; i<dateFilterList.length; i++) {
                    String a = dateFilterList[i];
                    dateCombo.add(a);
                }
            }
            // dateMacro stays null when outbound documents are off or no macro was saved, so "All"
            // is selected; a saved value is shown as text even if it is not one of the choices.
            if( dateMacro == null )
                dateCombo.select(0);
            else
                dateCombo.setText(dateMacro);
        }


        // This repeats the earlier disabling and also disables the modify checkbox, since without
        // a terms list nothing in this group can be used.
        if( termslist == null ) {
            termsLabel.setEnabled(false);
            termsCombo.setEnabled(false);
            doCustomerModsButton.setEnabled(false);
        }
        // Disables the list and date widgets when outbound customer documents are off.
        enable(doOutboundCustomerDocs);
        return true;
    }

    /**
     * enable or disable group
     * @param f true or false
     */
    public void enable(boolean f) {
        // Affects only the dual list, the refresh and arrow buttons, and the date filter; the
        // terms widgets and checkbox are left alone.
        cLabel.setEnabled( f );
        cList.setEnabled( f );
        refresh.setEnabled( f );
        mbutton.setEnabled( f );
        umbutton.setEnabled( f );
        txLabel.setEnabled( f );
        tList.setEnabled( f );
        cgroup.setEnabled( f );
        dgroup.setEnabled( f );
        dateCombo.setEnabled( f );
    }

    /**
     * read the preference files.
     */
    private void readPrefsFile() {
        appPath = TxnProps.getAppPath();

        doSalesOrders = TxnProps.doSalesOrders();

        iconFile = TxnProps.getIconFile();


        doCustomerMods = TxnProps.doCustomerMods();
        terms = TxnProps.getCustomerTerms();

        //for customer dialog box (tab in prefs)
        doOutboundCustomerDocs = TxnProps.doOutboundCustomerDocs( );
        // The outbound list and date macro are read only when outbound documents are on; otherwise
        // they keep their initial null values.
        if( doOutboundCustomerDocs ) {
            txncustomers = TxnProps.getTxnCustomers( );
            dateMacro = TxnProps.getCDateMacro();
        }
	}

    /**
     * write the preference file
     */
    private void writePrefsFile() {

        // Writes the fields, not the widgets, so okButtonPressed must copy widget state into them
        // first.
        TxnProps.setCustomerMods( doCustomerMods );
        TxnProps.setCustomerTerms( terms );

        // The list is saved when either flag is set and is rebuilt from tList's items in display
        // order.
        if (doOutboundCustomerDocs | GeneralTab.customerdocs_static ) {
            TxnProps.setCDateMacro(dateMacro);
            if( tList != null ) {
                String clist[] = tList.getItems();
                ArrayList carray = new ArrayList();
                for( int i=0; i<clist.length; i++)
                    carray.add(clist[i]);

                TxnProps.setTxnCustomers( carray );
            }
        }
        // Only this call persists the values; the setter calls above only stage them in TxnProps.
        TxnProps.writePrefsFile();
    }

    /**
     * cancel, don't save changes.
     * @return true
     */
    public boolean cancelButtonPressed() {
        // Nothing is written, so edits made in the widgets are dropped and TxnProps keeps its
        // earlier values.
        return true;
    }

    /**
     * Called upon "ok"
     * @return true
     */
    public boolean okButtonPressed() {

        // Widget values are copied into fields here because writePrefsFile reads only the fields.
        doCustomerMods = doCustomerModsButton.getSelection();

        if (doOutboundCustomerDocs | GeneralTab.customerdocs_static ) {
            if( dateCombo != null ) {
                // The date is taken only when customer documents are enabled, by either flag.
                String t = dateCombo.getText();
                if( t != null )
                    dateMacro = dateCombo.getText();
            }
        }

        // The combo is editable, so terms can be free text that is not in the list.
        terms = termsCombo.getText();

        writePrefsFile();

        return true;
    }

    /**
     * open the help page in the browser
     */
    public void helpButtonPressed() {
        try {
            // Opens the page through the Windows rundll32 URL handler; any exception is ignored,
            // so a failure to launch gives no message.
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + helpUrl + help); //$NON-NLS-1$
        } catch (Exception e) {
        }

    }

}
