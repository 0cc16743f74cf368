/*
 * Builds a preferences page for choosing how document items that match nothing are handled:
 * reconcile them, report the mismatch, or add them as inventory or non-inventory items with
 * default accounts. init loads saved settings through readPrefsFile, lays out the radio buttons,
 * account combos and check box, and restores the saved choice. Each radio listener enables only
 * the controls its mode uses. okButtonPressed copies the chosen mode and combo texts back into the
 * fields, may ask for confirmation when the mode changes, and saves through writePrefsFile. init
 * must run before okButtonPressed, since the buttons it reads are created in init.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ItemTab extends Composite {
    /**
     * Joined with help to form the page that helpButtonPressed opens.
     */
    private String helpUrl = "http://vendor.example/help/";
	private String help = "Preferences_General.htm";
	
	private String appPath;
	private Shell shell;

	/**
	 * Enabled only in the two insert modes; okButtonPressed copies its selection into doItemMods.
	 */
	private Button doItemModsButton;

	/**
	 * Selecting either of these radios disables every account control and the modify check box.
	 */
	private Button recButton;
	private Button nrecButton;

	private Button insertInvItemButton;
	private Button insertNonInvItemButton;

	/**
	 * Each account has a label, a combo and a String; the String holds the saved value used to
	 * preselect the combo, and okButtonPressed sets it from the combo text.
	 */
	private Label iAcctLabel;
	private Combo incomeAcct;
	private String incomeAccount;

	private Label aAcctLabel;
	private Combo assetAcct;
	private String assetAccount;

	private Label cAcctLabel;
	private Combo cogsAcct;
	private String cogsAccount;

	private Label eAcctLabel;
	private Combo expenseAcct;
	private String expenseAccount;

	private Label non_iAcctLabel;
	private Combo non_incomeAcct;
	private String non_incomeAccount;

	/**
	 * Compared against "recon", "norecon", "insertInvItem" and "insertNonInvItem"; any other
	 * value, null included, leaves every radio unselected at start.
	 */
	private String itemhandling;
    private boolean infoHelp;
    private String iconFile;
	private boolean doItemMods;
	
	/**
	 * Keeps the shell so init can set its icon and okButtonPressed can parent message boxes on it.
	 */
	public ItemTab(Shell s, int style) {
	   super(s,style);
	   shell = s;
	}
	
	/**
	 * Places the page inside a tab folder, but still uses the given shell for the icon and
	 * dialogs.
	 */
	public ItemTab(Shell s, CTabFolder tabFolder, int style) {
	   super(tabFolder,style);
	   shell = s;
	}
	
	/**
	 * accts is treated as a list of account-name Strings; when it is null every control ends up
	 * disabled. Always returns true.
	 */
	public boolean init(final ArrayList accts) {
        // Must come first, because iconFile and the saved mode and account values are used below.
        readPrefsFile();
		Display display = Display.getDefault();
    	// Freed by the dispose listener registered further down.
    	Image icon = new Image(display,iconFile);
		if (icon != null) shell.setImage(icon);
		FormLayout layout = new FormLayout();
		setLayout(layout);
		
		FormData data = new FormData();
        data.top = new FormAttachment(0,12);
        data.left = new FormAttachment(2,5);

	    String tString = "Acmeware";
		Label tLabel = new Label(this,SWT.NONE);
		tLabel.setText(tString);
		FontData tFontData  = new FontData("Arial", 20, SWT.BOLD);
		tLabel.setFont(new Font(Display.getCurrent(), tFontData));

		GC tgc= new GC(tLabel);
		FontMetrics tfm= tgc.getFontMetrics();
		int tcw= tfm.getAverageCharWidth();
		int tsize= tcw * tString.length();
		tgc.dispose();
		tLabel.setLayoutData(data);
		
		String titleString = "Manage how item records are added to QuickBooks";
		Label titleLabel = new Label(this,SWT.NONE);
		titleLabel.setText(titleString);
		FontData titleFontData  = new FontData("Arial", 10, SWT.BOLD);
		titleLabel.setFont(new Font(Display.getCurrent(), titleFontData));
		// The title width is estimated as average character width times length, e.g. 7 px × 47
		// chars = 329, so the left edge at 50% minus 164 roughly centres the label.
		GC titlegc= new GC(titleLabel);
		FontMetrics titlefm= titlegc.getFontMetrics();
		int titlecw= titlefm.getAverageCharWidth();
		int titlesize= titlecw * titleString.length();
		titlegc.dispose();
			
		data = new FormData();
        data.top = new FormAttachment(0,20);
        data.left = new FormAttachment(50,-titlesize/2);
		titleLabel.setLayoutData(data);
		
		// The group font takes the system font's name at 8 pt bold.
		String fname = Display.getCurrent().getSystemFont().getFontData()[0].getName();
		Font gfont = new Font(Display.getCurrent(),new FontData(fname, 8, SWT.BOLD));
		// Fonts and images are not freed along with their widgets, so the icon and the three fonts
		// made here are released when this page is disposed.
		addDisposeListener(e -> { icon.dispose(); gfont.dispose(); tLabel.getFont().dispose(); titleLabel.getFont().dispose(); });

    	data = new FormData();
        data.top = new FormAttachment(tLabel,25);
        data.left = new FormAttachment(0,5);
        data.width = 550;
		Group igroup = new Group(this,SWT.NONE);
		igroup.setText("Manage how Item records are added to QuickBooks");
		igroup.setFont(gfont);
		igroup.setLayoutData(data);
		// The group reuses this composite's FormLayout instance rather than a new one.
		igroup.setLayout(getLayout());

		data = new FormData();
        data.top = new FormAttachment(0,5);
        data.left = new FormAttachment(2,5);
		recButton = new Button(igroup,SWT.RADIO);
		recButton.setText("Reconcile inbound document items against existing QuickBooks items");
		recButton.setLayoutData(data);
		
		recButton.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				aAcctLabel.setEnabled(false);
				assetAcct.setEnabled(false);
				iAcctLabel.setEnabled(false);
				incomeAcct.setEnabled(false);
				cAcctLabel.setEnabled(false);
				cogsAcct.setEnabled(false);
				doItemModsButton.setEnabled(false);
				non_iAcctLabel.setEnabled(false);
				non_incomeAcct.setEnabled(false);
				eAcctLabel.setEnabled(false);
				expenseAcct.setEnabled(false);			
			}
		});
		
		data = new FormData();
        data.top = new FormAttachment(recButton,5);
        data.left = new FormAttachment(2,5);
		nrecButton = new Button(igroup,SWT.RADIO);
		String buttonString = "Pop up errors messages when items fail to match";
		nrecButton.setText(buttonString);
		nrecButton.setLayoutData(data);
		
		nrecButton.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				aAcctLabel.setEnabled(false);
				assetAcct.setEnabled(false);
				iAcctLabel.setEnabled(false);
				incomeAcct.setEnabled(false);
				cAcctLabel.setEnabled(false);
				cogsAcct.setEnabled(false);
				doItemModsButton.setEnabled(false);
				non_iAcctLabel.setEnabled(false);
				non_incomeAcct.setEnabled(false);
				eAcctLabel.setEnabled(false);
				expenseAcct.setEnabled(false);			
			}
		});
		
		data = new FormData();
        data.top = new FormAttachment(nrecButton,5);
        data.left = new FormAttachment(2,5);
		insertInvItemButton = new Button(igroup,SWT.RADIO);
		buttonString = "Add unmatched Inventory Items to QuickBooks";
		insertInvItemButton.setText(buttonString);
		insertInvItemButton.setLayoutData(data);
		
		// Refills the three inventory combos from accts, shows each saved account or else the
		// first entry, and turns the non-inventory controls off.
		insertInvItemButton.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				if (accts != null) {
					// refill from scratch so repeated selection doesn't duplicate entries
					assetAcct.removeAll();
					cogsAcct.removeAll();
					incomeAcct.removeAll();
					for (Iterator iter = accts.iterator(); iter.hasNext();) {
						String a = (String)iter.next();
						assetAcct.add(a);
						cogsAcct.add(a);
						incomeAcct.add(a);
					}
				} else {
				    Logger.log("accounts are null");
				}
				aAcctLabel.setEnabled(true);
				assetAcct.setEnabled(true);
				// On a DROP_DOWN combo setText puts the value in the edit field even if the list
				// lacks it; select(0) does nothing on an empty list.
				if (assetAccount != null &&	!assetAccount.equals("")) {
					assetAcct.setText(assetAccount);
				} else {
					assetAcct.select(0);
				}
				cAcctLabel.setEnabled(true);
				cogsAcct.setEnabled(true);
				if (cogsAccount != null && !cogsAccount.equals("")) {
					cogsAcct.setText(cogsAccount);	
				} else {
					cogsAcct.select(0);
				}
				iAcctLabel.setEnabled(true);
				incomeAcct.setEnabled(true);
				if (incomeAccount != null && !incomeAccount.equals("")) {
					incomeAcct.setText(incomeAccount);	
				} else {
					incomeAcct.select(0);
				}
				doItemModsButton.setEnabled(true);
				non_iAcctLabel.setEnabled(false);
				non_incomeAcct.setEnabled(false);
				eAcctLabel.setEnabled(false);
				expenseAcct.setEnabled(false);			
			}		
		});
		
		// Each label attaches 10 or 15 px below the control above it, and each combo 8 px below
		// the one above it, so label and combo rows stay level.
		data = new FormData();
        data.top = new FormAttachment(insertInvItemButton,10);
        data.left = new FormAttachment(10,5);
		aAcctLabel = new Label(igroup,SWT.NONE);
		aAcctLabel.setText("Asset Account for inventory items:");
		aAcctLabel.setLayoutData(data);
		aAcctLabel.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(insertInvItemButton,8);
        // Inventory combos start 20 px left of centre, while the non-inventory ones below start at
        // centre.
        data.left = new FormAttachment(50,-20);
        data.width = 200;
		assetAcct = new Combo(igroup,SWT.DROP_DOWN|SWT.BORDER);
		assetAcct.setLayoutData(data);
		assetAcct.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(aAcctLabel,15);
        data.left = new FormAttachment(10,5);
		cAcctLabel = new Label(igroup,SWT.NONE);
		cAcctLabel.setText("COGS Account for inventory items:");
		cAcctLabel.setLayoutData(data);
		cAcctLabel.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(assetAcct,8);
        data.left = new FormAttachment(50,-20);
        data.width = 200;
		cogsAcct = new Combo(igroup,SWT.DROP_DOWN|SWT.BORDER);
		cogsAcct.setLayoutData(data);
		cogsAcct.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(cAcctLabel,15);
        data.left = new FormAttachment(10,5);
		iAcctLabel = new Label(igroup,SWT.NONE);
		iAcctLabel.setText("Income Account for inventory items:");
		iAcctLabel.setLayoutData(data);
		iAcctLabel.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(cogsAcct,8);
        data.left = new FormAttachment(50,-20);
        data.width = 200;
		incomeAcct = new Combo(igroup,SWT.DROP_DOWN|SWT.BORDER);
		incomeAcct.setLayoutData(data);
		incomeAcct.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(iAcctLabel,15);
        data.left = new FormAttachment(2,5);
		insertNonInvItemButton = new Button(igroup,SWT.RADIO);
		buttonString = "Add unmatched Non-Inventory Items to QuickBooks";
		insertNonInvItemButton.setText(buttonString);
		insertNonInvItemButton.setLayoutData(data);
		
		// Mirrors the inventory listener for the expense and non-inventory income combos, and
		// turns the inventory controls off.
		insertNonInvItemButton.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				if (accts != null) {
					// refill from scratch so repeated selection doesn't duplicate entries
					expenseAcct.removeAll();
					non_incomeAcct.removeAll();
					for (Iterator iter = accts.iterator(); iter.hasNext();) {
						String a = (String)iter.next();
						expenseAcct.add(a);
						non_incomeAcct.add(a);
					}
				} else {
	                 Logger.log("accounts are null");
				}
				eAcctLabel.setEnabled(true);
				expenseAcct.setEnabled(true);
				if (expenseAccount != null &&	!expenseAccount.equals("")) {
					expenseAcct.setText(expenseAccount);
				} else {
					expenseAcct.select(0);
				}
				non_iAcctLabel.setEnabled(true);
				non_incomeAcct.setEnabled(true);
				if (non_incomeAccount != null && !non_incomeAccount.equals("")) {
					non_incomeAcct.setText(non_incomeAccount);	
				} else {
					non_incomeAcct.select(0);
				}
				doItemModsButton.setEnabled(true);
				cAcctLabel.setEnabled(false);
				cogsAcct.setEnabled(false);
				iAcctLabel.setEnabled(false);
				incomeAcct.setEnabled(false);
				aAcctLabel.setEnabled(false);
				assetAcct.setEnabled(false);			
			}		
		});
		
		data = new FormData();
        data.top = new FormAttachment(insertNonInvItemButton,10);
        data.left = new FormAttachment(10,5);
		eAcctLabel = new Label(igroup,SWT.NONE);
		eAcctLabel.setText("Expense Account for non-inventory items:");
		eAcctLabel.setLayoutData(data);
		eAcctLabel.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(insertNonInvItemButton,8);
        data.left = new FormAttachment(50,0);
        data.width = 200;
		expenseAcct = new Combo(igroup,SWT.DROP_DOWN|SWT.BORDER);
		expenseAcct.setLayoutData(data);
		expenseAcct.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(eAcctLabel,15);
        data.left = new FormAttachment(10,5);
		non_iAcctLabel = new Label(igroup,SWT.NONE);
		non_iAcctLabel.setText("Income Account for non-inventory items:");
		non_iAcctLabel.setLayoutData(data);
		non_iAcctLabel.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(expenseAcct,8);
        data.left = new FormAttachment(50,0);
        data.width = 200;
		non_incomeAcct = new Combo(igroup,SWT.DROP_DOWN|SWT.BORDER);
		non_incomeAcct.setLayoutData(data);
		non_incomeAcct.setEnabled(false);

		data = new FormData();
        data.top = new FormAttachment(non_iAcctLabel,18);
        data.left = new FormAttachment(2,5);
		
		// Created after the listeners that use it; that works because those listeners run only on
		// user selection, after init has returned.
		doItemModsButton = new Button(igroup,SWT.CHECK);
		buttonString = "Modify existing QuickBooks Items with data from inbound orders";
		doItemModsButton.setText(buttonString);
		doItemModsButton.setLayoutData(data);
		doItemModsButton.setEnabled(false);
		
		// Restores the saved mode. In the two reconcile modes the combos stay disabled and hold no
		// list entries; in the insert modes the combos are filled here once, so no removeAll is
		// needed on these new widgets.
		if ("recon".equals(itemhandling)) {
			if (assetAccount != null && !assetAccount.equals("")) {
				assetAcct.setText(assetAccount);
			} else {
				assetAcct.select(0);
			}
			if (cogsAccount != null && !cogsAccount.equals("")) {
				cogsAcct.setText(cogsAccount);
				
			} else {
				cogsAcct.select(0);
			}
			if (incomeAccount != null && !incomeAccount.equals("")) {
				incomeAcct.setText(incomeAccount);
			} else {
				incomeAcct.select(0);
			}			
			recButton.setSelection(true);
		} else if ("norecon".equals(itemhandling)) {
			if (assetAccount != null && !assetAccount.equals("")) {
				 assetAcct.setText(assetAccount);
			} else {
				assetAcct.select(0);
			}
			if (cogsAccount != null && !cogsAccount.equals("")) {
				cogsAcct.setText(cogsAccount);
			} else {
				cogsAcct.select(0);
			}
			if (incomeAccount != null && !incomeAccount.equals("")) {
				incomeAcct.setText(incomeAccount);
			} else {
				incomeAcct.select(0);
			}
			nrecButton.setSelection(true);
		} else if ("insertInvItem".equals(itemhandling)) {
			insertInvItemButton.setSelection(true);
			if (accts != null) {
				for (Iterator iter = accts.iterator(); iter.hasNext();) {
					String a = (String)iter.next();
					assetAcct.add(a);
					cogsAcct.add(a);
					incomeAcct.add(a);
				}
			} else {
				Logger.log("no accounts found");
			}
			doItemModsButton.setEnabled(true);
			aAcctLabel.setEnabled(true);
			assetAcct.setEnabled(true);
			if (assetAccount != null &&	!assetAccount.equals("")) {
				assetAcct.setText(assetAccount);
			} else {
				assetAcct.select(0);
			}
			cAcctLabel.setEnabled(true);
			cogsAcct.setEnabled(true);
			if (cogsAccount != null && !cogsAccount.equals("")) {
				cogsAcct.setText(cogsAccount);	
			} else {
				cogsAcct.select(0);
			}
			iAcctLabel.setEnabled(true);
			incomeAcct.setEnabled(true);
			if (incomeAccount != null && !incomeAccount.equals("")) {
				incomeAcct.setText(incomeAccount);	
			} else {
				incomeAcct.select(0);
			}
		} else if ("insertNonInvItem".equals(itemhandling)) {
			insertNonInvItemButton.setSelection(true);
			if (accts != null) {
				for (Iterator iter = accts.iterator(); iter.hasNext();) {
					String a = (String)iter.next();
					expenseAcct.add(a);
					non_incomeAcct.add(a);
				}
			} else {
				Logger.log("no accounts found");
			}
			doItemModsButton.setEnabled(true);
			eAcctLabel.setEnabled(true);
			expenseAcct.setEnabled(true);
			if (expenseAccount != null &&	!expenseAccount.equals("")) {
				expenseAcct.setText(expenseAccount);
			} else {
				expenseAcct.select(0);
			}
			non_iAcctLabel.setEnabled(true);
			non_incomeAcct.setEnabled(true);
			if (non_incomeAccount != null && !non_incomeAccount.equals("")) {
				non_incomeAcct.setText(non_incomeAccount);	
			} else {
				non_incomeAcct.select(0);
			}
		}
		// Shows the saved flag whatever the mode, even while the box is disabled.
		doItemModsButton.setSelection(doItemMods);

		// With no account list the whole page becomes read-only, but the saved radio stays shown
		// as selected.
		if (accts == null){ 
			recButton.setEnabled(false);
			nrecButton.setEnabled(false);
			
			insertInvItemButton.setEnabled(false);
			insertNonInvItemButton.setEnabled(false);
			
			cAcctLabel.setEnabled(false);
			cogsAcct.setEnabled(false);
			
			iAcctLabel.setEnabled(false);
			incomeAcct.setEnabled(false);
			
			aAcctLabel.setEnabled(false);
			assetAcct.setEnabled(false);
			
			doItemModsButton.setEnabled(false);
			non_iAcctLabel.setEnabled(false);
			non_incomeAcct.setEnabled(false);
			
			eAcctLabel.setEnabled(false);
			expenseAcct.setEnabled(false);
		}
		return true;
    }	


	/**
	 * Copies saved settings from TxnProps into the fields that init reads to restore the widgets.
	 */
	private void readPrefsFile() {
	    appPath = TxnProps.getAppPath();
	    iconFile = TxnProps.getIconFile();
	    doItemMods = TxnProps.doItemMods();
	    itemhandling = TxnProps.getItemhandling();
	    cogsAccount = TxnProps.getCogsacct();
	    assetAccount = TxnProps.getAssetacct();
	    incomeAccount = TxnProps.getIncomeacct();
	    expenseAccount = TxnProps.getExpenseacct();
	    non_incomeAccount = TxnProps.getNonIncomeacct();
	}

	/**
	 * Mode and flag are always stored; accounts are stored only for the matching insert mode, and
	 * the non-inventory income account only when it is non-null. TxnProps.writePrefsFile then
	 * saves the whole set.
	 */
	private void writePrefsFile() {
			
		TxnProps.setItemMods(doItemMods);
		TxnProps.setItemhandling(itemhandling);

		if ("insertInvItem".equals(itemhandling)) {
			TxnProps.setCogsacct(cogsAccount);
			TxnProps.setIncomeacct(incomeAccount);
			TxnProps.setAssetacct(assetAccount);
		} else if ("insertNonInvItem".equals(itemhandling)) {
			TxnProps.setExpenseacct(expenseAccount);
			if (non_incomeAccount != null) {
				TxnProps.setNonIncomeacct(non_incomeAccount);
			}
		}
		
	    TxnProps.writePrefsFile();
	}

	/**
	 * Changes nothing and always lets the dialog close.
	 */
	public boolean cancelButtonPressed() {
            return true;
	}

	/**
	 * Returns false when the user answers anything but Yes, leaving the mode and accounts
	 * unchanged and nothing written; doItemMods has already been updated by then. Otherwise
	 * returns true after saving.
	 */
	public boolean okButtonPressed()  {
		doItemMods = doItemModsButton.getSelection();
		if (recButton.getSelection()) {
			// Asks for confirmation only when switching into reconcile mode from another mode.
			if (!"recon".equals(itemhandling)) {  
	           MessageBox messageBox = new MessageBox(shell,SWT.YES|SWT.NO|SWT.ICON_QUESTION);
	            messageBox.setText("Acmeware Desktop");
	            messageBox.setMessage("Reconciling each item requires synchronization with QuickBooks each time the Acmeware Desktop is launched.\nThis may take several minutes or more depending on the number of items you have in your QuickBooks company file.\n\nDo you wish to continue?");
	            int rc = messageBox.open();
	            if (rc != SWT.YES)
	                return false;
                itemhandling = "recon";
                writePrefsFile();
			}
		} else if (nrecButton.getSelection()) {
			itemhandling = "norecon";
			writePrefsFile();
		} else if (insertInvItemButton.getSelection()) {
			if (!"insertInvItem".equals(itemhandling)) {
		           MessageBox messageBox = new MessageBox(shell,SWT.YES|SWT.NO|SWT.ICON_QUESTION);
		            messageBox.setText("Acmeware Desktop");
		            messageBox.setMessage("Inventory items will be added to QuickBooks with these default account settings.\n\nDo you wish to continue?");
		            int rc = messageBox.open();
		            if (rc != SWT.YES)
		                return false;
			}
			// Account values come from the combo edit fields, so typed text is stored as well as
			// picked entries.
			itemhandling = "insertInvItem";
			incomeAccount = incomeAcct.getText();
			cogsAccount = cogsAcct.getText();
			assetAccount = assetAcct.getText();
			writePrefsFile();
		} else if (insertNonInvItemButton.getSelection()) {
			if (!"insertNonInvItem".equals(itemhandling)) {
		           MessageBox messageBox = new MessageBox(shell,SWT.YES|SWT.NO|SWT.ICON_QUESTION);
		            messageBox.setText("Acmeware Desktop");
		            messageBox.setMessage("Non-Inventory items will be added to QuickBooks with these default account settings.\n\nDo you wish to continue?");
		            int rc = messageBox.open();
		            if (rc != SWT.YES)
		                return false;
				}
			itemhandling = "insertNonInvItem";
			non_incomeAccount = non_incomeAcct.getText();
			expenseAccount = expenseAcct.getText();
			writePrefsFile();
		}
		
		// Also saves when reconcile was already the mode or no radio is selected, as the branches
		// above write nothing in those cases.
		writePrefsFile();
		return true;
	}

	/**
	 * Opens the help page through the Windows rundll32 URL handler, which hands it to the default
	 * browser; any failure to launch is ignored.
	 */
	public void helpButtonPressed() { 
		try {
		  Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+helpUrl+help);
		} catch (Exception ex)
		{
		}
	}
}
