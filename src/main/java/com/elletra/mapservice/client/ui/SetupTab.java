/*
 * Builds a preferences tab with fields for an account's user, password and server, and a table of
 * receive accounts, all filled from TxnProps when init runs. Selecting a table row copies that row
 * into the editing fields below it. Those fields, and the Activate button, are enabled only while
 * the checkbox is ticked. The Activate button is given this tab through an ActivateAcctListener,
 * and storeGUIinAcct, updateCurrentAcct, post and getRcvAcct are package-level helpers around
 * currentRcvAcct and rcvacctdata. rcvacctdata is static, so every instance shares the list loaded
 * last. OK writes the fields and every receive account back through TxnProps; Cancel writes
 * nothing.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.connections.Https;
import com.elletra.mapservice.client.tools.TxnProps;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Preferences tab for the Elletra account (user, password, server) and the
 * receive accounts, which are activated at the MapService (ActivateAcctListener).
 */
public class SetupTab extends Composite {

    /**
     * helpButtonPressed joins this base with the page name below to form the help page address.
     */
    private String helpUrl = "http://vendor.example/tmail/help/"; //$NON-NLS-1$
    private String help = "Preferences_General.htm"; //$NON-NLS-1$

    // the id of a receive account is its network id
    private static final String USERID_LABEL = "NetworkID"; //$NON-NLS-1$

    /**
     * A receive account as the Setup tab edits it.
     */
    static class RcvAcct {
        /**
         * doUserid and doSecret tell whether the account needs each credential; updateCurrentAcct
         * sets them.
         */
        String label;
        boolean active;
        boolean doUserid;
        String userid;
        boolean doSecret;
        String secret;
        String userid_label;
    }

    /** the receive accounts shown in the table: label, userid, secret */
    static ArrayList<String[]> rcvacctdata;

    Shell shell;

    Text userField;
    Text passField;
    Text serverField;

    Table table;
    /**
     * A single object is reused for every edit; storeGUIinAcct and updateCurrentAcct overwrite its
     * fields in place.
     */
    RcvAcct currentRcvAcct = new RcvAcct();

    Text acctField;
    Button activeButton;
    Text rcvUserField;
    Text rcvSecretField;
    Button activateButton;

    private String iconFile;
    /**
     * Filled by readPrefsFile. okButtonPressed replaces user, password and server with the field
     * texts before writePrefsFile.
     */
    private String user;
    private String password;
    private String server;

    /**
     * @param s shell
     * @param tabFolder folder
     * @param style style
     **/
    public SetupTab(Shell s, CTabFolder tabFolder, int style) {
        // No widgets are built here; init has to be called before the tab shows anything.
        super(tabFolder, style);
        shell = s;
    }

    /**
     * initialize the tab from the preferences
     * @return true
     */
    public boolean init() {

        // This must run first, because the fields below are filled from user, password and server,
        // and the table is filled from rcvacctdata.
        readPrefsFile();

        Label tLabel = GeneralTab.header(this, shell, iconFile, "Elletra account and receive accounts"); //$NON-NLS-1$

        String fname = Display.getCurrent().getSystemFont().getFontData()[0].getName();
        // The group font uses the system font's name at 8 pt bold. As an OS resource, it is freed
        // when this tab is disposed.
        Font gfont = new Font(Display.getCurrent(), new FontData(fname, 8, SWT.BOLD));
        addDisposeListener(e -> gfont.dispose());

        // Elletra account

        Group agroup = GeneralTab.group(this, tLabel, "Elletra account", gfont); //$NON-NLS-1$

        // Each field is placed below the one before it; null puts the first field at the top of
        // the group.
        userField = field(agroup, null, "User ID:", user, SWT.BORDER);
        passField = field(agroup, userField, "Password:", password, SWT.BORDER | SWT.PASSWORD);
        serverField = field(agroup, passField, "Server:", server, SWT.BORDER);
        ((FormData)serverField.getLayoutData()).bottom = new FormAttachment(100, -5);

        // receive accounts

        Group rgroup = GeneralTab.group(this, agroup, "Receive accounts", gfont); //$NON-NLS-1$

        FormData data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(2, 5);
        data.right = new FormAttachment(98, 0);
        data.height = 80;
        // The table is 80 px tall and spans the group from 2% plus 5 px to 98%, with three 170 px
        // columns.
        table = new Table(rgroup, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(data);
        String[] titles = { "Account", "User ID", "Secret" };
        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(titles[i]);
            column.setWidth(170);
        }
        if (rcvacctdata != null) {
            Iterator<String[]> i = rcvacctdata.iterator();
            while (i.hasNext()) {
                String[] a = i.next();
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(0, a[0]);
                // Each row is label, user id and secret. A null user id or secret is shown as an
                // empty cell.
                item.setText(1, a[1] != null ? a[1] : "");
                item.setText(2, a[2] != null ? a[2] : "");
            }
        }
        table.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Selecting a row fills the editing fields. While the checkbox is unticked,
                    // those fields stay disabled, so the copy is only shown.
                    TableItem item = (TableItem)event.item;
                    acctField.setText(item.getText(0));
                    rcvUserField.setText(item.getText(1));
                    rcvSecretField.setText(item.getText(2));
                }
            });

        data = new FormData();
        data.top = new FormAttachment(table, 10);
        data.left = new FormAttachment(2, 5);
        activeButton = new Button(rgroup, SWT.CHECK);
        activeButton.setText("Activate a receive account");
        activeButton.setLayoutData(data);
        activeButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Ticking or unticking the checkbox enables or disables the three editing
                    // fields and the Activate button together.
                    enableAcct(activeButton.getSelection());
                }
            });

        acctField = field(rgroup, activeButton, "Account:", "", SWT.BORDER);
        rcvUserField = field(rgroup, acctField, "User ID:", "", SWT.BORDER);
        rcvSecretField = field(rgroup, rcvUserField, "Secret:", "", SWT.BORDER);

        data = new FormData();
        data.top = new FormAttachment(rcvSecretField, 8);
        data.left = new FormAttachment(30, 0);
        data.bottom = new FormAttachment(100, -5);
        data.width = 100;
        activateButton = new Button(rgroup, SWT.PUSH);
        activateButton.setText("Activate");
        activateButton.setLayoutData(data);
        activateButton.addSelectionListener(new ActivateAcctListener(this));

        // Everything starts disabled, to match the unticked checkbox.
        enableAcct(false);
        return true;
    }

    private Text field(Group group, Control above, String label, String value, int style) {
        FormData data = new FormData();
        // The label sits 8 px and the text 5 px below above (or below the group top), at 2% plus 5
        // px and at 30% respectively. The text box is 250 px wide, and a null value shows as
        // empty.
        data.top = (above == null) ? new FormAttachment(0, 8) : new FormAttachment(above, 8);
        data.left = new FormAttachment(2, 5);
        Label l = new Label(group, SWT.NONE);
        l.setText(label);
        l.setLayoutData(data);

        data = new FormData();
        data.top = (above == null) ? new FormAttachment(0, 5) : new FormAttachment(above, 5);
        data.left = new FormAttachment(30, 0);
        data.width = 250;
        Text t = new Text(group, style);
        t.setText(value != null ? value : "");
        t.setLayoutData(data);
        return t;
    }

    private void enableAcct(boolean f) {
        acctField.setEnabled(f);
        rcvUserField.setEnabled(f);
        rcvSecretField.setEnabled(f);
        activateButton.setEnabled(f);
    }

    /**
     * store what the receive account fields show in the current account
     */
    void storeGUIinAcct() {
        currentRcvAcct.label = acctField.getText();
        currentRcvAcct.active = activeButton.getSelection();
        // Empty fields become null, so an account with no secret holds null rather than an empty
        // string.
        currentRcvAcct.userid = rcvUserField.getText().length() > 0 ? rcvUserField.getText() : null;
        currentRcvAcct.secret = rcvSecretField.getText().length() > 0 ? rcvSecretField.getText() : null;
    }

    /**
     * the current account needs a user id; its secret is optional
     */
    void updateCurrentAcct() {
        currentRcvAcct.doUserid = true;
        currentRcvAcct.doSecret = false;
        currentRcvAcct.userid_label = USERID_LABEL;
    }

    /**
     * post an account activation to the MapService
     * @param xml the AcctSetup document
     * @return the reply
     */
    static String post(String xml) {
        // Each call creates a new Https and returns whatever postTxn replies.
        return new Https().postTxn(xml);
    }

    /**
     * @param label account label
     * @return the receive account of that label in rcvacctdata, or null
     */
    static String[] getRcvAcct(String label) {
        // The label must match exactly and case-sensitively, and the first of several equal labels
        // is returned. Null also comes back while rcvacctdata is unset.
        if (rcvacctdata != null) {
            Iterator<String[]> i = rcvacctdata.iterator();
            while (i.hasNext()) {
                String[] a = i.next();
                if (a[0].equals(label))
                    return a;
            }
        }
        return null;
    }

    /**
     * read the preference files.
     */
    private void readPrefsFile() {
        iconFile = TxnProps.getIconFile();
        user = TxnProps.getUsername();
        password = TxnProps.getPassword();
        server = TxnProps.getServer();

        // a copy, so that Cancel leaves the stored accounts as they were
        rcvacctdata = new ArrayList<String[]>();
        // TxnProps may return null, which leaves rcvacctdata empty rather than null once this
        // method has run.
        ArrayList accts = TxnProps.getRcvAccts();
        if (accts != null) {
            Iterator i = accts.iterator();
            while (i.hasNext())
                rcvacctdata.add(((String[])i.next()).clone());
        }
    }

    /**
     * write the preference file
     */
    private void writePrefsFile() {
        TxnProps.setUsername(user);
        TxnProps.setPassword(password);
        TxnProps.setServer(server);

        // Every row goes back as a fresh clone through setRcvAcct, and only then does the single
        // writePrefsFile call save everything.
        Iterator<String[]> i = rcvacctdata.iterator();
        while (i.hasNext())
            TxnProps.setRcvAcct(i.next().clone());

        TxnProps.writePrefsFile();
    }

    /**
     * cancel, don't save changes.
     * @return true
     */
    public boolean cancelButtonPressed() {
        // Nothing is passed to TxnProps, so the stored preferences keep their earlier values.
        return true;
    }

    /**
     * Called upon "ok"
     * @return true
     */
    public boolean okButtonPressed() {
        // The fields are read only when OK is pressed, so edits made in them are lost on Cancel.
        user = userField.getText();
        password = passField.getText();
        server = serverField.getText();

        writePrefsFile();

        return true;
    }

    /**
     * open the help page in the browser
     */
    public void helpButtonPressed() {
        try {
            // The page address goes to the Windows rundll32 URL handler, which opens it in the
            // default browser. If starting it fails, the exception is caught and nothing is shown.
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + helpUrl + help); //$NON-NLS-1$
        } catch (Exception e) {
        }
    }

}
