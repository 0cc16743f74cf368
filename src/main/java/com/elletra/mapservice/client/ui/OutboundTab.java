/*
 * Builds a preferences tab with two groups, customers and vendors, each holding a source list on
 * the left, a chosen list on the right and two arrow buttons that copy the selected source entries
 * across or remove selected chosen entries. init() must run first, since it reads the saved
 * preferences and creates every list widget. init(ArrayList, ArrayList) then fills the source
 * lists from its arguments and the chosen lists from the saved entries. okButtonPressed() sends
 * the chosen lists back through TxnProps and writes them; cancelButtonPressed() saves nothing.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.tools.TxnProps;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class OutboundTab extends Composite
{
	// Help
	private String helpUrl = "http://vendor.example/tmail/help/"; //$NON-NLS-1$
	private String	help = "Preferences_General.htm"; //$NON-NLS-1$
	private String appPath;
	
	/**
	 * Saved chosen customers loaded by readPrefsFile(); they seed tList in init(ArrayList,
	 * ArrayList) and are skipped there when null.
	 */
	private ArrayList txncustomers;
	private ArrayList txnvendors;
	
	private Shell shell;
		
	private Label cLabel;
	/**
	 * Package-private so the anonymous listeners below can reach it; null until init() has built
	 * the widgets.
	 */
	List cList;
	private Label tLabel;
	List tList;
	private Label vLabel;
	List vList;
	private Label tvLabel;
	List tvList;
	
	private boolean infoHelp;
	
	private String iconFile;
	
	/**
	 * Keeps the shell so init() can set its window icon.
	 */
	public OutboundTab(Shell s, int style)
	{
		super(s, style);
		
		shell = s;
	}

	/**
	 * The parent is the tab folder, so the owning shell is passed separately for the icon.
	 */
	public OutboundTab(Shell s, CTabFolder tabFolder, int style)
	{
		super(tabFolder, style);
		
		shell = s;
	}

	/**
	 * Must follow init(), or the list fields are still null. Source entries are added as given,
	 * while saved entries skip any string already shown; for example, a saved list of A, A, B
	 * yields A and B in tList.
	 */
	public void init(ArrayList customerslist, ArrayList vendorslist)
	{
		if (customerslist != null)
		{
			for(Iterator i=customerslist.iterator(); i.hasNext(); /* none */)
			{
				String c = (String)i.next();
				cList.add(c);
			}
		}
		
		// The indexOf check keeps a saved entry from appearing twice in the chosen list.
		if (txncustomers != null)
		{
			for(Iterator i=txncustomers.iterator(); i.hasNext(); /* none */)
			{
				String c = (String)i.next();
				if (tList.indexOf(c) == -1)
					tList.add(c);
			}
		}
		
		if (vendorslist != null)
		{	
			for(Iterator i=vendorslist.iterator(); i.hasNext(); /* none */)
			{
				String c = (String)i.next();
				vList.add(c);
			}
		}

		if (txnvendors != null)
		{
			for(Iterator i=txnvendors.iterator(); i.hasNext(); /* none */)
			{
				String c = (String)i.next();
				if (tvList.indexOf(c) == -1)
					tvList.add(c);
			}
		}
	}
	
	/**
	 * Preferences are read first because the icon path comes from them. Always returns true once
	 * the widgets are built.
	 */
	public boolean init()
	{	
		readPrefsFile();
		
		Display display = org.eclipse.swt.widgets.Display.getDefault();
		
		// SWT's Image constructor throws when the file cannot be loaded, so a bad icon path stops
		// the tab from being built.
		Image icon = new Image(display, iconFile);
		if (icon != null)
			shell.setImage(icon);
	
		/* Set the layout */
		FormLayout layout = new FormLayout();
		setLayout(layout);
		FormData data = new FormData();

		data.top = new FormAttachment(0,12);
		data.left = new FormAttachment(2,5);
		String tString = "Elletra";
		Label txnLabel = new Label(this, SWT.NONE);
		txnLabel.setText(tString);
		FontData tFontData = new FontData("Arial", 20, SWT.BOLD);
		txnLabel.setFont(new Font(Display.getCurrent(), tFontData));
		// A GC is opened on the label only to read its font metrics, and it is disposed right
		// after.
		GC tgc = new GC(txnLabel);
		FontMetrics tfm = tgc.getFontMetrics();
		int tcw = tfm.getAverageCharWidth ();
		int tsize = tcw * tString.length();
		tgc.dispose();
		txnLabel.setLayoutData(data);

		/* Title Message */
		String titleString = "Manage Outbound Document selection from QuickBooks";
		Label titleLabel = new Label(this, SWT.NONE);
		titleLabel.setText(titleString);
		FontData titleFontData = new FontData("Arial", 10, SWT.BOLD);
		titleLabel.setFont(new Font(Display.getCurrent(), titleFontData));
		GC titlegc = new GC(titleLabel);
		FontMetrics titlefm = titlegc.getFontMetrics();
		int titlecw = titlefm.getAverageCharWidth ();
		// Approximate text width is the average character width times the character count; a
		// 7-pixel average and 50 characters give 350.
		int titlesize = titlecw * titleString.length();
		titlegc.dispose();

		data = new FormData();
		data.top = new FormAttachment(0,20);
		// Offsets the title by half its estimated width from the 50% point to centre it; with 350
		// pixels the left edge sits 175 pixels left of centre.
		data.left = new FormAttachment(50,(-titlesize/2));
		titleLabel.setLayoutData(data);
		
		// Takes the system font's family so the group captions match the platform while using
		// 8-point bold.
		String fname = Display.getCurrent().getSystemFont().getFontData()[0].getName();
		
		Font gfont = new Font(Display.getCurrent(), new FontData(fname, 8, SWT.BOLD));
		// SWT fonts and images hold native resources that are not freed by garbage collection, so
		// everything created here is released when the tab is disposed.
		addDisposeListener(e -> { icon.dispose(); gfont.dispose(); txnLabel.getFont().dispose(); titleLabel.getFont().dispose(); });
		
		/* Create a Group for the Customer List Controls */
		data = new FormData();
		// Each group has a fixed 550 by 140 size; the customer group sits 25 pixels below the
		// large heading label.
		data.top = new FormAttachment(txnLabel, 25);
		data.left = new FormAttachment(0,5);
		data.width = 550;
		data.height = 140;
		Group cgroup = new Group(this, SWT.SHADOW_ETCHED_OUT);
		cgroup.setText("Add customers to Elletra list");
		cgroup.setFont(gfont);
		cgroup.setLayoutData(data);
		// The group reuses the tab's own FormLayout instance rather than a new one.
		cgroup.setLayout(getLayout());


		/* List of Customers Label */
		data = new FormData();
		data.top = new FormAttachment(0,5);
		data.left = new FormAttachment(0,10);
		cLabel = new Label(cgroup, SWT.NONE);
		cLabel.setText("List of Customers in QuickBooks");
		cLabel.setLayoutData(data);
		
		/* List of Customers */
		data = new FormData();
		data.top = new FormAttachment(cLabel, 15);
		// The source list spans 10% to 45% of the group's width and stops 5 pixels above its
		// bottom edge.
		data.left = new FormAttachment(10, 0);
		data.right = new FormAttachment(45, 0);
		data.bottom = new FormAttachment(100, -5);
		cList = new List(cgroup, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		cList.setLayoutData(data);

		/* Add Selected Customers Button */
		data = new FormData();
		data.top = new FormAttachment(cLabel, 40);
		data.left = new FormAttachment(50, -10);
		Button mbutton = new Button(cgroup, SWT.ARROW | SWT.RIGHT);
		// Copies the selected customer strings to the end of tList; the source list is left
		// unchanged.
		mbutton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				String[] c = cList.getSelection();
				for(int i=0; i<c.length; i++)
				{
					tList.add(c[i]);
				}
			}
		});
		mbutton.setLayoutData(data);

		/* Remove Selected Customers Button */
		data = new FormData();
		data.top = new FormAttachment(mbutton, 10);
		data.left = new FormAttachment(50, -10);
		Button umbutton = new Button(cgroup, SWT.ARROW | SWT.LEFT);
		umbutton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// List.remove(String) deletes the first item equal to each selected string.
				String[] c = tList.getSelection();
				for(int i=0; i<c.length; i++)
				{
					tList.remove(c[i]);					
				}	
			}
		});
		umbutton.setLayoutData(data);
		
		/* List of Elletra Customers Label */
		data = new FormData();
		data.top = new FormAttachment(0,5);
		data.left = new FormAttachment(60,0);
		tLabel = new Label(cgroup, SWT.NONE);
		tLabel.setText("Customers in Elletra list");
		tLabel.setLayoutData(data);
		
		/* Elletra Customers */
		data = new FormData();
		data.top = new FormAttachment(tLabel, 15);
		// The chosen list spans 55% to 90%, leaving the middle band for the arrow buttons at the
		// 50% mark.
		data.left = new FormAttachment(55, 0);
		data.right = new FormAttachment(90, 0);
		data.bottom = new FormAttachment(100, -5);
		tList = new List(cgroup, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		tList.setLayoutData(data);		
		
		/* Create a Group for the Vendors List Controls */
		data = new FormData();
		// Attached below the customer group, so the vendor controls follow it down the tab.
		data.top = new FormAttachment(cgroup, 25);
		data.left = new FormAttachment(0,5);
		data.width = 550;
		data.height = 140;
		Group vgroup = new Group(this, SWT.SHADOW_ETCHED_OUT);
		vgroup.setText("Add vendors to Elletra list");
		vgroup.setFont(gfont);
		vgroup.setLayoutData(data);
		vgroup.setLayout(getLayout());
		
		/* List of Vendors Label */
		data = new FormData();
		data.top = new FormAttachment(0,5);
		data.left = new FormAttachment(0,10);
		vLabel = new Label(vgroup, SWT.NONE);
		vLabel.setText("List of Vendors in QuickBooks");
		vLabel.setLayoutData(data);
		
		/* List of Vendors */
		data = new FormData();
		data.top = new FormAttachment(vLabel, 15);
		data.left = new FormAttachment(10, 0);
		data.right = new FormAttachment(45, 0);
		data.bottom = new FormAttachment(100, -5);
		vList = new List(vgroup, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		vList.setLayoutData(data);
		vList.showSelection();
		
		/* Add Vendors Button */
		data = new FormData();
		data.top = new FormAttachment(vLabel, 40);
		data.left = new FormAttachment(50, -10);
		Button mvbutton = new Button(vgroup, SWT.ARROW | SWT.RIGHT);
		// Copies the selected vendor strings to the end of tvList, leaving vList unchanged.
		mvbutton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				String[] c = vList.getSelection();
				for(int i=0; i<c.length; i++)
				{
					tvList.add(c[i]);
				}
			}
		});
		mvbutton.setLayoutData(data);
		
		/* Remove Selected Vendors Button */
		data = new FormData();
		data.top = new FormAttachment(mvbutton, 10);
		data.left = new FormAttachment(50, -10);
		Button umvbutton = new Button(vgroup, SWT.ARROW | SWT.LEFT);
		umvbutton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Each selected vendor string removes its first matching item from tvList.
				String[] c = tvList.getSelection();
				for(int i=0; i<c.length; i++)
				{
					tvList.remove(c[i]);
				}
			}
		});
		umvbutton.setLayoutData(data);

		/* List of Elletra Vendors Label */
		data = new FormData();
		data.top = new FormAttachment(0,5);
		data.left = new FormAttachment(60,0);
		tvLabel = new Label(vgroup, SWT.NONE);
		tvLabel.setText("Vendors in Elletra list");
		tvLabel.setLayoutData(data);

		/* Elletra Vendors */
		data = new FormData();
		data.top = new FormAttachment(tvLabel, 15);
		data.left = new FormAttachment(55, 0);
		data.right = new FormAttachment(90, 0);
		data.bottom = new FormAttachment(100, -5);
		tvList = new List(vgroup, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		tvList.setLayoutData(data);

		return true;
	}

	/**
	 * Pulls the application path, icon file and both saved lists from TxnProps' static accessors.
	 */
	private void readPrefsFile()
	{
		appPath = TxnProps.getAppPath();
		iconFile = TxnProps.getIconFile();
		txncustomers = TxnProps.getTxnCustomers();
		txnvendors = TxnProps.getTxnVendors();
	}

	/**
	 * Copies the current items of both chosen lists into new ArrayLists. Both setters run before
	 * TxnProps.writePrefsFile() so the written file holds the new lists.
	 */
	private void writePrefsFile()
	{
		String[] clist = tList.getItems();
		
		ArrayList carray = new ArrayList();
		
		for(int i=0; i<clist.length; i++)
		{
			carray.add(clist[i]);
		}

		String[] vlist = tvList.getItems();
		
		ArrayList varray = new ArrayList();
		
		for(int i=0; i<vlist.length; i++)
		{
			varray.add(vlist[i]);
		}
		
		TxnProps.setTxnCustomers(carray);
		TxnProps.setTxnVendors(varray);
		TxnProps.writePrefsFile();	
	}
	
	/**
	 * Nothing is saved, so edits to the chosen lists are dropped.
	 */
	public boolean cancelButtonPressed()
	{
		return true;		
	}
	
	/**
	 * Saves the chosen lists, then returns true.
	 */
	public boolean okButtonPressed()
	{
		writePrefsFile();
		
		return true;		
	}
	
	public void helpButtonPressed()
	{
		try
		{
			// Passes the base URL plus page name to the Windows URL handler through rundll32. Any
			// exception is swallowed, so a failed launch gives the user no message.
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + helpUrl + help); //$NON-NLS-1$
		} catch (Exception e) { /* none */
		}
	}
}
