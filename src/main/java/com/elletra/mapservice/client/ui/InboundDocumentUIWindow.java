/*
 * Shows received documents in an SWT window on its own thread and lets the user view, fix, remove
 * and save them. run builds the shell and reads preferences through TxnProps. loadRpacks then
 * turns each .tp file in TPACK_DIR that has a matching .txt into a ReconPac, and setupTable shows
 * one row per ReconPac, keeping each in a DocumentListTData attached to its row. Listeners and the
 * button handler classes act on those rows; the sort methods rebuild rows in a new order while
 * keeping the row data and the selection. doItemRecon and doAcceptField decide which optional
 * columns exist, and FILE tracks where the Fix column lands, so both must be settled before
 * setupTable runs.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.event.EventManager;
import com.elletra.mapservice.client.processor.TpackProcessor;
import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.Transactions;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs as a Thread whose run method owns the shell and its event loop; windowRef lets anonymous
 * listeners pass this window on to StatusWindow.
 */
public class InboundDocumentUIWindow extends Thread implements StatusWindowSupport 
{

	//SWT stuff
	Listener statusListener = new Listener() 
	{

		public void handleEvent(Event event)
		{
			Point pt = new Point(event.x, event.y);
			TableItem item = table.getItem(pt);
			MouseEvent me = new MouseEvent(event);
			int button = me.button;
			if (button == 3)
			{
				if(item==null)
				{
					return;
				}
				int colNumber = table.indexOf(item);
				
				DocumentListTData itemData = (DocumentListTData)item.getData();
				ReconPac rpack = itemData.getRpack();

				TransPac tpack = rpack.getTpack();
				String number = rpack.getNumber();
				int stored  = rpack.getStored();
				String successmsg = rpack.getSuccessMsg();
				String errormsg = rpack.getErrorMsg();
				String date = rpack.getStoredDate();

				// The first right click builds the StatusWindow at the saved window bounds; later
				// clicks reuse it until clearStatus drops the reference.
				if (statusWindow == null)
				{ 
					statusWindow = new StatusWindow(windowRef,idw_x,idw_y,idw_h,idw_w);

					String values[][] = null;
					// Rows for the status table: a positive stored value gives the save date and
					// reference, a negative one gives the error text, and zero gives a single
					// empty row.
					if (stored > 0)
					{
						String v1[] = {"Stored on",date};
						String v2[] = {"QB reference",successmsg};
						values = new String[][]{v1,v2};
					}
					else if (stored < 0)
					{
						String v1[] = {"Error",errormsg};
						values = new String[][]{v1};
					}
					else
					{
						values = new String[][]{new String[0]};
					}



					statusWindow.run(number,values);
				}
				else
				{
					String values[][] = null;
					if (stored > 0)
					{
						String v1[] = {"Stored on",date};
						String v2[] = {"QB reference",successmsg};
						values = new String[][]{v1,v2};
					}
					else if (stored < 0)
					{
						String v1[] = {"Error",errormsg};
						values = new String[][]{v1};
					}
					else
					{
						values = new String[][]{new String[0]};
					}
					// The existing status window is refilled in place instead of a second one
					// being opened.
					statusWindow.updateTable(number,values);
				}
			}
		}
	};
	
	
	public Shell getShell()
	{
		return shell;
	}
	
	/**
	 * Forgets the status window so the next right click builds a new one; the StatusWindow object
	 * itself is not disposed here.
	 */
	public void clearStatus()
	{
		statusWindow = null;
	}

	/**
	 * Shows a message box with the row's number, its stored flag and the error text when there is
	 * one; a click that hits no row does nothing.
	 */
	Listener hoverlistener = new Listener()
	{
		public void handleEvent(Event event)
		{
			Point pt = new Point(event.x, event.y);
			TableItem item = table.getItem(pt);
			if(item==null)
			{
				return;
			}
			int colNumber = table.indexOf(item);
			DocumentListTData itemData = (DocumentListTData)item.getData();
			ReconPac rpack = itemData.getRpack();
			TransPac tpack = rpack.getTpack();
			String number = rpack.getNumber();
			int stored = rpack.getStored();
			String errormsg = rpack.getErrorMsg();
			MessageBox messageBox = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setText("Halvren Desktop");
			if (errormsg != null)
			{
				// stored is printed as a boolean that is true only for exactly 1, so 2 and -1 both
				// show false.
				messageBox.setMessage("Document:" + number + "\nstored:" + (stored == 1) + "\nerror:" + errormsg);
			}
			else
			{
				messageBox.setMessage("Document:" + number + "\nstored:" + (stored == 1));
			}
			if (messageBox.open() == SWT.OK)
			{
				return;
			}
		}
	};

	/**
	 * Reads document dates as year-month-day; parse(String) reads from the start of the text, so
	 * any time text after the day is ignored.
	 */
	private SimpleDateFormat dateReader = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Writes the full month name, a two-digit day and the year for the Date column.
	 */
	private SimpleDateFormat dateWriter = new SimpleDateFormat("MMMMM dd,yyyy");

	/**
	 * Image file paths from TxnProps; red and green mark the Fix column's recon state, and check
	 * and xmark mark the Saved column.
	 */
	private String red;
	private String green;
	private String check;
	private String xmark;
	private Image redImage;
	private Image greenImage;
	Image checkImage;
	Image xmarkImage;
	private Image trashImage;
	private Image prefsImage;
	private Image helpImage;
	private Image closeImage;
	private Image saveImage;
	private Image viewImage;
	private Image fixImage;

	private Display display;
	/**
	 * Shell, table and buttons exist only from run until its event loop ends; reconButton stays
	 * null unless doItemRecon was on when the window opened.
	 */
	Shell shell;
	Table table;
	private Button viewButton;
	private Button reconButton;
	private Button removeButton;
	private Button saveButton;
	private Button closeButton;
	private Button prefButton;
	private Button helpButton;
	
    // preference data
	private boolean helpon = false;
	/**
	 * Fixed pixel width given to each button in the right-hand column that run lays out.
	 */
	static final int BUTTON_WIDTH = 100;
	String help = "howto_recv_documents.htm#inbound_doc_window";
	String helpUrl = "http://help.example/help/";

	// end Preference data
	
	// document data
	static final String TPACK_DIR = 
		new StringBuffer().append(System.getProperty("configroot"))
		.append(File.separator).append("tpacks").append(File.separator).toString();

	private static final String QB_INDIR = 
		new StringBuffer().append(System.getProperty("configroot"))
		.append(File.separator).append("inbound").append(File.separator).toString();
	/**
	 * ReconPacs loaded from TPACK_DIR; setupTable builds rows from it and removeRpack deletes from
	 * it, while the table rows hold their own references through DocumentListTData.
	 */
	ArrayList rpackArray;
	// end document data
	
	// local data
	private String qbfile;
	/**
	 * True only when the item handling preference equals "recon"; it adds the Fix button and
	 * column and is passed on to ReconProcessor.
	 */
	boolean doItemRecon = false;
	/**
	 * Set by setupTable as soon as any loaded document has a nonzero accepted value, which adds
	 * the Accepted column.
	 */
	private boolean doAcceptField = false;
	/**
	 * Column count: six, plus one for Accepted and one for Fix when those are on, so six to eight.
	 */
	private int columns;
	StatusWindow statusWindow;
	
	/**
	 * The same object as this; it is needed inside anonymous listeners, where this means the
	 * listener.
	 */
	InboundDocumentUIWindow windowRef;
	// end local data

	private Font accept_Font;
	
	// *********************************************** Methods *****************************************
	
    ArrayList loadRpacks() throws ClientException
    {	
        // Builds one ReconPac per .tp file that has a .txt of the same root, and a missing
        // directory gives an empty list. It reads doItemRecon and may open message boxes on shell,
        // so readPrefsFile and the shell must come first.
        int tpfilecount= 0; // # of .tp files
        int rpackcount=0; // # of rpacks generated
        
        ArrayList rpacks = new ArrayList();
        
    	File tpackdir = new File(TPACK_DIR);
        if (tpackdir.isDirectory())
        {
			String[] files = tpackdir.list();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].endsWith(".tp"))
				{
					tpfilecount+=1;
					// A .tp file with no matching .txt is deleted from disk, not just skipped.
					if (!validateTransPacName(files[i],files))
					{
						File tpfile = new File(tpackdir,files[i]);
				        Logger.log("no data file found for tp file:"+tpfile.getAbsolutePath());
				        Logger.log("file deleted:"+tpfile.delete());
					}
					else
					{
						TransPac tp = TransPac.fromFile
						(new StringBuffer().append(TPACK_DIR).append(files[i]).toString());
						
						ReconPac rp = null;
						
							try
							{
								// A null ReconPac is left out of the list without a log entry.
								rp = ReconProcessor.getReconPac(tp,TPACK_DIR,doItemRecon);
								if(rp!=null)
								{
									rpacks.add(rp);
									rpackcount += 1;
								}
							}
							catch(ClientException e)
							{
								Logger.log("Could not reconcile document",e);
								// On failure a plain ReconPac is built from the same TransPac. If
								// it validates, the user is told and the document stays off the
								// list; if it does not, its .tp file is deleted so the next load
								// skips it.
								rp = new ReconPac(tp,TPACK_DIR);
								if(rp.validate())
								{
									MessageBox messageBox = new MessageBox(shell,SWT.ICON_ERROR);
									messageBox.setText("Halvren Desktop");
									messageBox.setMessage("There was a problem with document:" + rp.getNumber());
									if (messageBox.open() == SWT.OK) {}
								}
								else
								{
									File file = new File(TPACK_DIR + files[i]);
									if( file.exists())
									{
										Logger.log("try to delete a .tp file that's cause grief:" + file.getAbsolutePath());
										file.delete();
									}
								}
							}
					}
				}
			}
		}
        Logger.log("There were " + tpfilecount + " .tp files. Created " + rpackcount + " rpacks in return array");
        return rpacks;
    }
    
	/**
	 * Pairs a .tp name with its data file by swapping the three-character ".tp" for ".txt" (ab.tp
	 * needs ab.txt), then scans the directory listing for an exact, case-sensitive match.
	 */
	private boolean validateTransPacName(String tp, String[] files)
	{
		int i=0;
		String root = tp.substring(0,tp.length()-3);
		String dat = new String(root + ".txt");
		while (i<files.length)
		{
			if (dat.equals(files[i]))
			{
				return true;
			}
			else
			{
				i++;
			}
		}
		Logger.log(dat +" doesn't exist");
		return false;
	}
    
	
    
	
	/**
	 * Starts the window on a new thread named "ui", which run renames at once.
	 */
	public static void main(String[] args) 
	{
		InboundDocumentUIWindow w = new InboundDocumentUIWindow();
		w.setName("ui");
		w.start();
	}
	

	/**
	 * Returns at once when tooltips are already on; the Fix button only gets text when it exists,
	 * and the help button gets none.
	 */
	final void turnOnTooltips()
	{
		if(helpon)
		{
			return;
		}
		helpon = true;
		String helpString;
		
		helpString = "View the highlighted documents";
		viewButton.setToolTipText(helpString);
		
		if(doItemRecon)
		{
			helpString = "Fix unmatched data in document";
			reconButton.setToolTipText(helpString);
		}
		
		helpString = "Permanently removes document from Halvren inbox";
		removeButton.setToolTipText(helpString);
		helpString = "Save documents to QuickBooks";
		saveButton.setToolTipText(helpString);
		helpString = "Close the Halvren inbox viewer";
		closeButton.setToolTipText(helpString);
		helpString = "Modify your Halvren Desktop preferences";
		prefButton.setToolTipText(helpString);					
		helpString = "List of inbound documents";
		table.setToolTipText(helpString);
	}
	
	/**
	 * Clears every tooltip set by turnOnTooltips; unlike that method it has no early return.
	 */
	final void turnOffTooltips()
	{
		helpon = false;
		viewButton.setToolTipText(null);
		if(doItemRecon)
		{
			reconButton.setToolTipText(null);
		}
		removeButton.setToolTipText(null);
		saveButton.setToolTipText(null);
		closeButton.setToolTipText(null);
		prefButton.setToolTipText(null);
		table.setToolTipText(null);
	}
	
	/**
	 * Enables or disables every button; the Fix button is skipped when doItemRecon is off because
	 * it was never created.
	 */
	public final void enableButtons(boolean state)
	{
		viewButton.setEnabled(state);
		if(doItemRecon)
		{
			reconButton.setEnabled(state);
		}
		removeButton.setEnabled(state);
		saveButton.setEnabled(state);
		closeButton.setEnabled(state);
		prefButton.setEnabled(state);
		helpButton.setEnabled(state);
	}
	
	public final void makeVisible(boolean f)
	{
		shell.setVisible(f);
		// the status window follows this window's visibility
		if(statusWindow!=null)
		{
			statusWindow.makeVisible(f);
		}
	}

	/**
	 * Copies the shell bounds into the idw fields and persists them through TxnProps, so the next
	 * opening and the status window use the new size.
	 */
	final void saveWindowLocation()
	{
		Rectangle r = shell.getBounds(); 
		
		idw_x = r.x;
		idw_y = r.y;
		idw_w = r.width;
		idw_h = r.height;
		writePrefsFile();
	}
	
    /**
     * Only records the self reference; all widgets are made later in run.
     */
    public InboundDocumentUIWindow()
    {
    	windowRef = this;
    }
    

	/**
	 * Loads the bounds, table settings, icon and company file names from TxnProps and creates
	 * every image. It therefore needs a live shell and must run before loadRpacks and setupTable,
	 * which read doItemRecon and the images.
	 */
	private void readPrefsFile()
	{
		idw_x = TxnProps.getIdw_x();
		idw_y = TxnProps.getIdw_y();
		idw_h = TxnProps.getIdw_h();
		idw_w = TxnProps.getIdw_w();
		tableFields = TxnProps.getInboundTableFields();
		infoHelp = TxnProps.getInfoHelp();
		iconFile = TxnProps.getIconFile();
		qbfile = TxnProps.getQbFile();

		red = TxnProps.getRedImageFile();
		green = TxnProps.getGreenImageFile();
		check = TxnProps.getCheckImageFile();
		xmark = TxnProps.getXmarkImageFile();
		redImage = new Image(shell.getDisplay(),red);
		greenImage = new Image(shell.getDisplay(),green);
		checkImage = new Image(shell.getDisplay(),check);
		xmarkImage = new Image(shell.getDisplay(),xmark);
		
		String programroot = System.getProperty("programroot");
		// Button icons come from the res folder under the programroot system property.
		String resDir  = new String(programroot 
				                    + File.separator 
				                    + "res" + File.separator);
		trashImage = new Image(shell.getDisplay(), resDir + "trash.gif");
		prefsImage = new Image(shell.getDisplay(), resDir + "prefs.gif");
		helpImage = new Image( shell.getDisplay(), resDir + "help.gif");
		closeImage = new Image(shell.getDisplay(), resDir + "close.gif");
		saveImage = new Image(shell.getDisplay(), resDir + "save.gif");
		viewImage = new Image(shell.getDisplay(), resDir + "view.gif");
		fixImage = new Image(shell.getDisplay(), resDir + "fix.gif");
		
		String itemReconString = TxnProps.getItemhandling();
		doItemRecon = ("recon".equals(itemReconString)) ? true : false;
	}
	
	/**
	 * Only the four bounds are written back; other preferences stay as TxnProps holds them.
	 */
	private void writePrefsFile()
	{
		TxnProps.setIdw_x(idw_x);
		TxnProps.setIdw_y(idw_y);
		TxnProps.setIdw_h(idw_h);
		TxnProps.setIdw_w(idw_w);
		TxnProps.writePrefsFile();
	}
	
	/**
	 * Applies the saved bounds; setBounds takes width before height, which matches the order here.
	 */
	final void restoreWindowLocation()
	{
		shell.setBounds(idw_x,idw_y,idw_w,idw_h);
	}
	
	/**
	 * Saved window bounds in pixels, read from and written back through TxnProps.
	 */
	int idw_x;
	int idw_y;
	int idw_h;
	int idw_w;
    private String tableFields;
    /**
     * When true, run turns tooltips on as the window opens.
     */
    boolean infoHelp;
    private String iconFile;
	
	/**
	 * Sorts rows ascending by the text in one column with an insertion sort. Each row is compared
	 * to the rows above it; at the first one whose text it precedes under the locale Collator, a
	 * copy is inserted there and the old row is disposed. Example: for texts B, C, A, C stays put,
	 * then A precedes B, so it is copied to index 0, giving A, B, C. A second click never reverses
	 * the order.
	 */
	private final void sortTableColumns(int column) 
	{
		TableItem[] sortItems = table.getItems();
		if(sortItems.length == 0) 
		{
			return;
		}
		Collator collator = Collator.getInstance(Locale.getDefault());
		ArrayList picked = new ArrayList();	// the user's rows: on GTK a disposed row hands its selection to a neighbour
		for (TableItem item : table.getSelection())
			picked.add(item.getData());

		// Rows before i are already sorted, so inserting at the first larger row keeps them
		// sorted.
		for(int i = 1; i < sortItems.length; i++) 
		{
			DocumentListTData tData1 = (DocumentListTData)sortItems[i].getData();
			ReconPac rpack1 = tData1.getRpack();
			TransPac tpack1 = rpack1.getTpack();
			String value1 = sortItems[i].getText(column);
			for(int j = 0; j < i; j++) 
			{
				String value2 = sortItems[j].getText(column);
				if(collator.compare(value1, value2) < 0) 
				{
					// SWT rows cannot be moved, so the row is rebuilt at index j with its image,
					// texts, colour and font copied from the old one.
					TableItem newItem = new TableItem(table, SWT.NONE, j);
					DocumentListTData tData = (DocumentListTData)sortItems[i].getData();
					// The row data is pointed at the new row and attached to it below, so code
					// holding the DocumentListTData follows the move and the reselection can match
					// it.
					tData.setItem(newItem);
                    int stored = rpack1.getStored();
                    if (stored == 1)
                    {
						newItem.setImage(STORED, checkImage);
                    }
                    else if (stored < 0)
                    {
                    	newItem.setImage(STORED,xmarkImage);
                    }
                    else
                    {
                    	newItem.setText("");
                    }
                    newItem.setText(FROM, sortItems[i].getText(FROM)); // from
                    newItem.setText(TO, sortItems[i].getText(TO)); // to
                    newItem.setText(DATE, sortItems[i].getText(DATE)); // date
                    newItem.setText(TYPE, sortItems[i].getText(TYPE)); // type
                    newItem.setText(NUMBER, sortItems[i].getText(NUMBER)); // number
                    if (doAcceptField)
                    {
                    	String text = sortItems[i].getText(ACCEPTED);
                    	if("OK".equals(text))
                        {
                            newItem.setForeground(ACCEPTED,Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
                        }
                    	else
                    	{
                            newItem.setForeground(ACCEPTED,Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    	}
                    	newItem.setFont(ACCEPTED,accept_Font);
                   		newItem.setText(ACCEPTED, text); // accepted
                    }
                    if(doItemRecon)
                    {
                    	newItem.setText(FILE, sortItems[i].getText(FILE)); // fix
                    }
					newItem.setData(tData);
					sortItems[i].dispose();
					// After the insert the old row sits at i+1, and disposing it restores the
					// original length, so i+1 is again the next unsorted row.
					sortItems = table.getItems();
					break;
				}
			}
		}
		// Reselects the rows the user had picked, matched by their row data because the row
		// objects were replaced.
		table.deselectAll();
		for (TableItem item : table.getItems())
			if (picked.contains(item.getData())) table.select(table.indexOf(item));
		// Rebuilt rows carry no Fix image, so the Fix column is redrawn from each ReconPac.
		updateReconFields();
	}

	/**
	 * Column indices. ACCEPTED and FIX name positions that exist only when those columns are on,
	 * and FIX is also the switch label that setupTable maps the Fix column to.
	 */
	private static final int STORED = 0, FROM = 1, TO = 2, DATE = 3, TYPE = 4, NUMBER = 5, ACCEPTED = 6,  FIX = 7;
	/**
	 * setupTable sets this to 6 when there is no Accepted column and to 7 when there is one.
	 */
	private int FILE = FIX;	// index of the Fix column: the last one

	
	/**
	 * Direction of the next date sort: false gives oldest first, and sortDateColumn flips it after
	 * a pass, so clicks alternate.
	 */
	private boolean recentFirst = false;
	/**
	 * Uses the same insertion scheme as sortTableColumns, but compares rows by the TransPac date
	 * instead of the shown text. Only the part before any T is kept, so a timestamp compares as
	 * its day.
	 */
	private final void sortDateColumn()
	{
		//only sorts on date - used for DATE column
		Logger.log("SORT DATE:"+recentFirst);
		try
		{
		TableItem[] sortItems = table.getItems();
		if(sortItems.length == 0) 
		{
			return;
		}
		
		SimpleDateFormat dateReader = new SimpleDateFormat("yyyy-MM-dd");
		ArrayList picked = new ArrayList();	// the user's rows: on GTK a disposed row hands its selection to a neighbour
		for (TableItem item : table.getSelection())
			picked.add(item.getData());

		for(int i = 1; i < sortItems.length; i++) 
		{
			DocumentListTData tData1 = (DocumentListTData)sortItems[i].getData();
			ReconPac rpack1 = tData1.getRpack();
			TransPac tpack1 = rpack1.getTpack();
			
 			String date = tpack1.getDate();
 			// A row with no date stays where it is, and rows with no date are skipped as
 			// comparison targets.
 			if(date == null)
 			{
 				continue;
 			}
 			if(date.indexOf("T")>-1)
 			{
				date = date.substring(0,date.indexOf("T"));
 			}
 			Date value1 = dateReader.parse(date);
			for(int j = 0; j < i; j++) 
			{
				DocumentListTData tData2 = (DocumentListTData)sortItems[j].getData();
				ReconPac rpack2 = tData2.getRpack();
				TransPac tpack2 = rpack2.getTpack();

 				String date2 = tpack2.getDate();
 				if(date2 == null)
 				{
 					continue;
 				}
 				if(date2.indexOf("T")>-1)
 				{
 					date2 = date2.substring(0,date2.indexOf("T"));
 				}
				Date value2 = dateReader.parse(date2);

				// With recentFirst the comparison is reversed, so a later date moves above an
				// earlier one.
				if((recentFirst ? value2.compareTo(value1) : value1.compareTo(value2)) < 0) 
				{
					//swap places
					DocumentListTData tData = (DocumentListTData)sortItems[i].getData();
					TableItem newItem = new TableItem(table, SWT.NONE, j);
					tData.setItem(newItem);
                    int stored = rpack1.getStored();
                    if (stored == 1)
                    {
						newItem.setImage(STORED, checkImage);
                    }
                    else if (stored < 0)
                    {
                    	newItem.setImage(STORED,xmarkImage);
                    }
                    else
                    {
                    	newItem.setText("");
                    }
                    newItem.setText(FROM, sortItems[i].getText(FROM)); // from
                    newItem.setText(TO, sortItems[i].getText(TO)); // to
                    newItem.setText(DATE, sortItems[i].getText(DATE)); // date
                    newItem.setText(TYPE, sortItems[i].getText(TYPE)); // type
                    newItem.setText(NUMBER, sortItems[i].getText(NUMBER)); // number
                    if (doAcceptField)
                    {
                    	String text = sortItems[i].getText(ACCEPTED);
                    	if("OK".equals(text))
                        {
                            newItem.setForeground(ACCEPTED,Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
                        }
                    	else
                    	{
                            newItem.setForeground(ACCEPTED,Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    	}
                    	newItem.setFont(ACCEPTED,accept_Font);
                   		newItem.setText(ACCEPTED, text); // accepted
                    }
                    if(doItemRecon)
                    {
                    	newItem.setText(FILE, sortItems[i].getText(FILE)); // fix
                    }
					newItem.setData(tData);
					sortItems[i].dispose();
					sortItems = table.getItems();
					break;
				}
			}
		}
		table.deselectAll();
		for (TableItem item : table.getItems())
			if (picked.contains(item.getData())) table.select(table.indexOf(item));
		updateReconFields();
		}
		catch(ParseException err)
		{
			// The catch wraps both loops, so one unparsable date ends the pass where it occurs and
			// skips the reselection and the Fix refresh.
			Logger.log("OutboundDocumentUIWindow:sortDateColumn()-date parse failed.",err);
		}
		// Reached after a full pass or a parse failure, but not after the empty-table return
		// above.
		recentFirst = !recentFirst;
	}
	
	/**
	 * Disposes the table and the red and green images; run calls it when loading fails, before the
	 * shell is closed.
	 */
	final void cleanupInboundDocumentUIWindow()
	{
		if (table != null)
		{
			table.dispose();
		}
		if (redImage != null)
		{
			redImage.dispose();
		}
		if (greenImage != null)
		{
			greenImage.dispose();
		}
	}
	
	/**
	 * Rereads rpackArray from disk, keeping the old list if loading throws. Then each row's own
	 * ReconPac is reloaded from TPACK_DIR and, with recon on, its fix kits are cleared and it is
	 * queued with ReconProcessor again; no rows are added or removed.
	 */
	void resetReconPacs()
	{
		if (table == null)
		{
			return;
		}
		
		// need to re-read the rpackArray, then readd to recon process.
		try
		{
			rpackArray = loadRpacks();
			
		}catch(ClientException e)
		{
			
		}
	
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++)
		{
			DocumentListTData itemData = (DocumentListTData)items[i].getData();
			itemData.getRpack().reload(TPACK_DIR);
			if (doItemRecon)
			{
				try
				{
					itemData.getRpack().clearFixKits();
					ReconProcessor.addRecon(itemData.getRpack());
				}
				catch(ClientException e)
				{}
			}
		}
	}
	
	// updates the recon images for documents currently in the table
	public void updateReconFields()
	{
		// Does nothing before setupTable has made the table.
		if (table == null)
		{
			return;
		}
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++)
		{
			DocumentListTData itemData = (DocumentListTData)items[i].getData();
			ReconPac rpack = itemData.getRpack();
			Image img = null;
			// Without recon every row shows green, since reconcile is not run.
			if (doItemRecon)
			{
				if (rpack.reconcile())
				{
					img = greenImage;
				}
				else
				{
					img = redImage;
				}
			}
			else
			{
				img = greenImage;
			}
			items[i].setImage(FILE, img);
		}
	}
	
	/**
	 * Replaces any existing table with a new one built from rpackArray. It first decides the
	 * optional columns, then fills one row per ReconPac, sizes the columns and wires the mouse,
	 * selection, key and header listeners. rpackArray and doItemRecon must already be set.
	 */
	Table setupTable()
	{
		if (table != null)
		{
			table.dispose();
		}
		table = new Table(shell, SWT.MULTI |
								 SWT.BORDER  |
								 SWT.H_SCROLL|
								 SWT.V_SCROLL|
								 SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		Iterator iterr = rpackArray.iterator();
		while (iterr.hasNext())
		{
			ReconPac rpack = (ReconPac)iterr.next();
			TransPac tpack = rpack.getTpack();
			// One nonzero accepted value is enough to turn the Accepted column on for every row.
			int a = tpack.getAccepted();
			if (a != 0)
			{
				doAcceptField = true;
				break;
			}
		}
		
		columns = 6;
		if (doAcceptField)
		{
			columns += 1;
		}
		// FILE is fixed before the Fix column is counted, so it lands right after the last other
		// column: 6 without Accepted, 7 with it.
		FILE = columns;
		if (doItemRecon)
		{
			columns += 1;
		}

		TableColumn tableColumns[] = new TableColumn[columns];
		for (int i = 0; i < columns; ++i)
		{
			tableColumns[i] = new TableColumn(table, SWT.NONE);
		}
		
		tableColumns[STORED].setText("Saved"); 
		tableColumns[FROM].setText("From");
		tableColumns[TO].setText("To");
		tableColumns[DATE].setText("Date");
		tableColumns[TYPE].setText("Type");
		tableColumns[NUMBER].setText("Number");
		if (doAcceptField)
		{
			tableColumns[ACCEPTED].setText("Accepted");
		}
		
		if (doItemRecon)
		{
			tableColumns[FILE].setText("Fix");
		}
		
		String name;
		String description; 
		String id;
		ReconPac rpack;
		TransPac tpack;
		Iterator iter = rpackArray.iterator();
		while (iter.hasNext())
		{
			rpack = (ReconPac)iter.next();
			tpack = rpack.getTpack();
			TableItem item = new TableItem(table, SWT.NONE);

			DocumentListTData itemData = new DocumentListTData(item);
			for (int j = 0; j <  columns; ++j)
			{
				// The Fix column is mapped to the FIX label so it is never handled as ACCEPTED.
				// Example: recon on without Accepted gives 7 columns and FILE 6, so j 6 takes the
				// FIX case; with both on, j 6 is ACCEPTED and j 7 is FIX.
				switch (j == FILE ? FIX : j)
				{
					case STORED:
                    	// The Saved column shows a check for exactly 1, a cross for any negative
                    	// value and nothing otherwise.
                    	int stored = tpack.getStored();
                    	if (stored == 1)
                    	{
    						item.setImage(STORED, checkImage);
                    	}
                    	else if (stored < 0)
                    	{
                    		item.setImage(STORED,xmarkImage);
                    	}
                    	else
                    	{
                    		item.setText("");
                    	}						
						break;
					case FROM:
						name = tpack.getFrom();
						if(name==null)
						{
							name = "no name";
						}
						item.setText(FROM, name);
						break;
					case TO:
						name = tpack.getTo();
						if(name==null)
						{
							name = "no name";
						}
						item.setText(TO, name);
						break;
					case DATE:
					{
						String docDate = tpack.getDate();
						Date newDate;
						if(docDate!=null)
						{
							try
							{
								// A date that fails to parse is logged and leaves the cell blank.
								newDate = dateReader.parse(docDate);
								if(docDate!=null)
								{
								item.setText(DATE, dateWriter.format(newDate));
								}
							}
							catch(ParseException e)
							{
								Logger.log("Couldn't parse date:"+docDate,e);
							}
						}
						break;
					}
					case TYPE:
						description = tpack.getType();
						if (description != null)
						{
							item.setText(TYPE, description);
						}
						break;
					case NUMBER:
						id = tpack.getNumber();
						if (id != null)
						{
							item.setText(NUMBER, id);
						}
						break;
					case ACCEPTED:
                		int acc = tpack.getAccepted();
                		// Zero, or any value other than 1 and -1, leaves the Accepted cell empty.
                		if (acc == 1)
                		{
                            item.setForeground(ACCEPTED,Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
                            item.setFont(ACCEPTED,accept_Font);
                       		item.setText(ACCEPTED, "OK"); // accepted
                		}
                		else if (acc == -1)
                		{
                            item.setForeground(ACCEPTED,Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                            item.setFont(ACCEPTED,accept_Font);
                       		item.setText(ACCEPTED, "!OK"); // accepted
                		}
						break;
					case FIX:
						Image img = null;
						// reconcile picks the Fix image the same way updateReconFields does.
						if(rpack.reconcile())
						{
							img = greenImage;
						}
						else
						{
							img = redImage;
						}
						item.setImage(FILE, img);
						break;
				}
				itemData.setRpack(rpack);
				item.setData(itemData);
	            
				// get PayLoad//TransactionData
				try
				{
					Document doc = rpack.getDocument();
					// j is 0 once per row, so each document's transaction data is read once rather
					// than once per column.
					if(doc!=null && j == 0)		// once for each document
					{
						readTransactionData(doc);
					}
				}
				catch(LiteException e)
				{
					
				}
			}
		}
		for (int n = 0; n < columns; ++n)
		{
			table.getColumn(n).pack();;
		}
		
		table.deselectAll();
		
		// Right-click handling for the status window; see statusListener.
		table.addListener(SWT.MouseDown, statusListener);
		
		// Opens the row's PDF from TPACK_DIR with the Windows shell's default handler. A missing
		// name, the literal text "null" or a missing file shows a notice instead.
		table.addListener (SWT.MouseDoubleClick, new Listener () 
		{
			public void handleEvent(Event event)
			{
				Point pt = new Point(event.x, event.y);
				TableItem item = table.getItem(pt);
				MouseEvent me = new MouseEvent(event);
				int button = me.button;
				if (item == null)
				{	
					return;
				}
				
				int colNumber = table.indexOf(item);
				DocumentListTData itemData = (DocumentListTData)item.getData();
				ReconPac rpack = itemData.getRpack();
				TransPac tpack = rpack.getTpack();

				
				String pdf = tpack.getPdffile();
				if (pdf != null && (!pdf.equals("null")))
				{
					File pdf_file = new File
						(TPACK_DIR + File.separator + pdf);
					if (!pdf_file.exists())
					{
						MessageBox messageBox = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
						messageBox.setText("Halvren Desktop");
						messageBox.setMessage("No PDF available for selected documents");
						if (messageBox.open() == SWT.OK)
						{
							return;
						}
					}
			    	try
			    	{
			    		Logger.log("view pdf file:" + TPACK_DIR+File.separator + pdf);
			    		// rundll32 with url.dll's FileProtocolHandler opens the file in whatever
			    		// program Windows associates with it; launch errors are only logged.
			    		Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", TPACK_DIR+File.separator+pdf});
			    	}
			    	catch(Exception e)
			    	{
			    		Logger.log("Exception in InboundDocumentWindow launching pdf", e);
			    	}
				}
				else
				{
					MessageBox messageBox = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText("Halvren Desktop");
					messageBox.setMessage("No PDF available for selected documents");
					if (messageBox.open() == SWT.OK) {}
					return;
				}
			}
		});
		
		// Selection and key handling live in handler classes that receive this window.
		table.addSelectionListener(new InboundDocumentUIWindowTableSelectionListener(this));
		
		table.addKeyListener(new InboundDocumentUIWindowSelectAllListener(this));

		
		
		// Header clicks sort by the text in that column. The Date header uses sortDateColumn so
		// that dates order by value, not by their written month names.
		tableColumns[STORED].addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				sortTableColumns(STORED);
			}
		});
		tableColumns[FROM].addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				sortTableColumns(FROM);
			}
		});
		tableColumns[TO].addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				sortTableColumns(TO);
			}
		});
		tableColumns[DATE].addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				sortDateColumn();
			}
		});
		tableColumns[TYPE].addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				sortTableColumns(TYPE);
			}
		});
		tableColumns[NUMBER].addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				sortTableColumns(NUMBER);
			}
		});
		if (doAcceptField)
		{
			tableColumns[ACCEPTED].addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					sortTableColumns(ACCEPTED);
				}
			});
		}
		if(doItemRecon)
		{
			tableColumns[FILE].addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					sortTableColumns(FILE);
				}
			});
		}
		return table;
	}
	
   /**
    * Finds a TransactionData element anywhere in the document and records its PONumber, FromAN,
    * ToAN, Secret and PayloadID contents through Transactions.add. Returns the element, or null
    * when there is none; a read error is logged and whatever was found is still returned.
    */
   private static Element readTransactionData(Node node)
    {
        Element data;
        String name, sec, ponum,from, to, id;
        Element elm = null;
        
        try
        {
            elm = (Element)XmlLite.getNode(node, "//TransactionData");
            
            if (elm == null)
            {
                return null;
            }
            
            data = XmlLite.getElement(elm, "PONumber");
            ponum = XmlLite.getContent(data);
            
            data = XmlLite.getElement(elm, "FromAN");
            from = XmlLite.getContent(data);
            
            data = XmlLite.getElement(elm, "ToAN");
            to = XmlLite.getContent(data);
            
            data = XmlLite.getElement(elm, "Secret");
            sec = XmlLite.getContent(data);
            
            data = XmlLite.getElement(elm, "PayloadID");
            id = XmlLite.getContent(data);
            
            Transactions.add(ponum, from, to, sec, id);
        }
        catch (LiteException e)
        {
            Logger.log("LiteException in TxnDocument.readTransactionData()");
        }
        
        return elm;
    }

	/**
	 * Each setup button method makes a left-aligned push button with an icon and a label and
	 * attaches its handler class, which receives this window.
	 */
	private Button setupViewButton()
	{
		String buttonString = "View";
		Button viewButton = new Button(shell, SWT.PUSH);
		viewButton.setText(buttonString);
		viewButton.setImage(viewImage);
		viewButton.setAlignment(SWT.LEFT);
		
		viewButton.addSelectionListener(new InboundDocumentUIWindowViewListener(this));
		return viewButton;
	}

	/**
	 * Only called when doItemRecon is on.
	 */
	private Button setupReconButton()
	{
		String buttonString = "Fix";
		Button reconButton = new Button(shell, SWT.PUSH);
		reconButton.setText(buttonString);
		reconButton.setImage(fixImage);
		reconButton.setAlignment(SWT.LEFT);
		reconButton.addSelectionListener(new InboundDocumentUIWindowReconListener(this));
		return reconButton;
	}
	
	private Button setupRemoveButton()
	{
		String buttonString = "Remove";
		Button removeButton = new Button(shell, SWT.PUSH);
		removeButton.setText(buttonString);
		removeButton.setImage(trashImage);
		removeButton.setAlignment(SWT.LEFT);
		removeButton.addSelectionListener(new InboundDocumentUIWindowRemoveListener(this));
		return removeButton;
	}
	
	private void autoArchive(){
		File tpackdir = new File(TPACK_DIR);
        if (tpackdir.isDirectory())
        {
			String[] files = tpackdir.list();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].endsWith(".tp"))
				{
					TransPac tp = TransPac.fromFile(TPACK_DIR + files[i]);
					
				}
			}
		}
	}

	/**
	 *     Removes rpack from the list and deletes its files
	 */
	final void removeRpack(ReconPac t)
	{
		int index;
		// The index is taken before any deletion so the list entry can be dropped at the end; it
		// is -1 when the pack is not in rpackArray. Table rows are not touched here.
		index = rpackArray.indexOf(t);
		
		TransPac tp = t.getTpack();
		
		String datafile = tp.getDatafile();
		String pdffile = tp.getPdffile();

		// Each missing or undeletable file is only logged, so removal carries on to the next file.
		if (datafile!=null)
		{
			File f = new File(TPACK_DIR + datafile);
			if(f.exists())
			{
				if(!f.delete())
				{
					Logger.log("could not delete:" +f.getAbsolutePath());
				}
			}
			else
			{
				Logger.log(f.getAbsolutePath()+" does not exist");
			}
		}

		if (pdffile!=null)
		{
			File f = new File(TPACK_DIR + pdffile);
			if(f.exists())
			{
				if(!f.delete())
				{
					Logger.log("could not delete:"+f.getAbsolutePath());
				}
			}
			else
			{
				Logger.log(f.getAbsolutePath()+" does not exist");
			}
		}
		
		if(datafile==null)
		{
			//do nothing
		}
		else
		{
			// The .tp name is rebuilt from the data file by dropping its four-character extension
			// (ab.txt gives ab.tp), the same pairing that loadRpacks checks.
			String tpFilename = datafile.substring(0, datafile.length()-4) + ".tp";
			File f = new File(TPACK_DIR + tpFilename);
			if(f.exists())
			{
				if(!f.delete())
				{
					Logger.log("could not delete:" +f.getAbsolutePath());
				}
			}
			else
			{
				Logger.log(f.getAbsolutePath()+" does not exist");
			}

		}

		
		// may not be in the list
		if (index >= 0)
		{
			rpackArray.remove(index);
		}
	}

	private Button setupSaveButton()
	{
		String sString = "Save";
		Button sButton = new Button(shell, SWT.PUSH);
		sButton.setText(sString);
		sButton.setImage(saveImage);
		sButton.setAlignment(SWT.LEFT);
		sButton.addSelectionListener(new InboundDocumentUIWindowSaveListener(this));
		return sButton;
	}
	
	private Button setupCloseButton()
	{
		String buttonString = "Close";
		Button cButton = new Button(shell, SWT.PUSH);
		cButton.setText(buttonString);
		cButton.setImage(closeImage);
		cButton.setAlignment(SWT.LEFT);
		cButton.setSize(20,10);
		cButton.addSelectionListener(new InboundDocumentUIWindowCloseListener(this));
		return cButton;
	}

	private Button setupPrefButton()
	{
		String buttonString = "Preferences";
		Button prefButton = new Button(shell, SWT.PUSH);
		prefButton.setImage(prefsImage);
		prefButton.setText(buttonString);
		prefButton.setAlignment(SWT.LEFT);
		prefButton.addSelectionListener(new InboundDocumentUIWindowPreferencesListener(this));
		return prefButton;
	}

	/**
	 * Rereads preferences after they change. Recon can be turned off while the window is open, but
	 * not on: if it was off and the preference now says recon, doItemRecon stays false. The packs
	 * are reset and the Fix images redrawn only when recon was on before.
	 */
	public void updateWindow()
	{
		boolean current = doItemRecon;
		readPrefsFile();
		// the Fix button and column are made when the window opens: recon chosen now waits for the next opening
		doItemRecon = doItemRecon && current;
		
		if(current)
		{
			resetReconPacs();
			updateReconFields();
		}

	}
	
	private Button setupHelpButton()
	{
		String buttonString = "Help";
		Button button = new Button(shell, SWT.PUSH);
		button.setImage(helpImage);
		button.setText(buttonString);
		button.setAlignment(SWT.LEFT);
		button.addSelectionListener(new InboundDocumentUIWindowHelpListener(this));
		return button;
	}

	
	// *********************************** Main Loop ****************************
	public void run() 
	{
		// Sets up the display, loads the documents, builds the window and then runs the event loop
		// until the shell is disposed or killme is called.
		Thread.currentThread().setName("InboundDocumentUIWindow");
		// own is true when no display is bound to this thread yet; with the check below, it marks
		// the case where getDefault creates the display here, and that display is disposed when
		// the loop ends.
		boolean own = Display.findDisplay(Thread.currentThread()) == null;
		display = Display.getDefault();
		// When the default display belongs to another thread, all widget work must happen there.
		// run is therefore called again on that thread through syncExec, which blocks this thread
		// until the window closes; errors there are logged.
		if (display.getThread() != Thread.currentThread())
		{
			display.syncExec(new Runnable() {
				public void run() {
					try {
						InboundDocumentUIWindow.this.run();
					} catch (Throwable t) {
						Logger.log("InboundDocumentUIWindow failed", t);
					}
				}
			});
			return;
		}
		shell = new Shell(display);
		
		// for preferences
		readPrefsFile();
		
		// Preferences were read first because the images need the shell and loadRpacks reads
		// doItemRecon; a list already set on this object is reused.
		try
		{
			if(rpackArray == null)
			{
				rpackArray = loadRpacks();
			}
		
		}catch(ClientException e)
		{
			// documents could not be loaded, so the window is not opened
			cleanupInboundDocumentUIWindow();
			shell.close();
			shell.dispose();
			shell = null;
			try
			{
				// The closing event is still fired, so listeners learn the window is gone.
				EventManager.fireEvent(new com.elletra.mapservice.client.event.Event("0",com.elletra.mapservice.client.event.Event.INBOUND_UI_CLOSING_EVENT));
			}
			catch(ClientException ex)
			{
				Logger.log("could not fire closing_ui event in inbound",ex);
			}
			return;
		}
		shell.forceActive();
		String winTitle = "Halvren Desktop";
		shell.setText(winTitle);
		Image icon = new Image(display, iconFile);
		if (icon != null)
		{ 
			shell.setImage(icon);
		}
		FormLayout layout = new FormLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		shell.setLayout(layout);
		
		table = setupTable();
		
		// FormAttachment(n, offset) places an edge at n percent of the shell plus offset pixels.
		// form2 instead places an edge 20 pixels past the table's right side, which puts the
		// buttons in a column beside it.
		FormAttachment form1 = new FormAttachment(5,5);
		FormAttachment form2 = new FormAttachment(table,20,SWT.RIGHT);
		FormAttachment form3 = new FormAttachment(2,2);
		FormAttachment form4 = new FormAttachment(98,-2);
		FormAttachment form5 = new FormAttachment(5,15);

		String tString = "Halvren"; 
		Label tLabel = new Label(shell, SWT.NONE);  
		tLabel.setText(tString);
		FontData tFontData = new FontData("Arial", 20, SWT.BOLD);
		tLabel.setFont(new Font(Display.getCurrent(), tFontData));
		GC tgc = new GC(tLabel);
		FontMetrics tfm = tgc.getFontMetrics();
		int tcw = tfm.getAverageCharWidth();
		int tsize = tcw * tString.length();

		FormData tdata = new FormData();		
		tdata.top = form1;
		tdata.left = form3;
		tLabel.setLayoutData(tdata);
		
		String titleString = "Halvren Document Inbox";
		Label titleLabel = new Label(shell, SWT.NONE);
		titleLabel.setText(titleString);
		FontData titleFontData = new FontData("Arial", 10, SWT.BOLD);
		titleLabel.setFont(new Font(Display.getCurrent(), titleFontData));
		GC titlegc = new GC(titleLabel);
		FontMetrics titlefm = titlegc.getFontMetrics();
		int titlecw = titlefm.getAverageCharWidth();
		int titlesize = titlecw * titleString.length();
		
		FormData data = new FormData();
		data.top = form5;
		// Centres the title by estimate: the average character width times the length, halved.
		// Example: 7-pixel characters and a 22-character title give 154, so the left edge sits 77
		// pixels left of the middle.
		data.left = new FormAttachment(50,-titlesize/2);
		titleLabel.setLayoutData(data);

		String infoString =  
		"Click to select a document, or use Shift and Ctrl to select multiple documents. \n"
		+"\u2018Save\u2019 adds selected documents to QuickBooks.  \u2018View\u2019 opens selected documents in Adobe Reader.";
		Label infoLabel = new Label(shell, SWT.NONE);
		infoLabel.setText(infoString);
		
		viewButton = setupViewButton();
		if(doItemRecon)
		{
			reconButton = setupReconButton();
		}
		removeButton = setupRemoveButton();
		saveButton = setupSaveButton();
 
		closeButton = setupCloseButton();
		
		prefButton = setupPrefButton();
		
		helpButton = setupHelpButton();
		
		data = new FormData();
		data.top = new FormAttachment(titleLabel,15);
		data.left = form3;
		infoLabel.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(infoLabel,10);
		// The table spans from 2% to 85% across and down to 90% of the height, leaving room for
		// the company file label and the buttons.
		data.bottom = new FormAttachment(90,0);
		data.left = form3;
		data.right = new FormAttachment(85,0);
		table.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(table,10);
		data.left = form3;
		Label qblabel = new Label(shell, SWT.NONE);	
		qblabel.setText("QuickBooks Company File:");
		qblabel.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(table,10);
		data.left = new FormAttachment(qblabel,10);
		Label qbFileLabel = new Label(shell, SWT.NONE);	
		qbFileLabel.setFont(new Font(display,"Arial",8,SWT.BOLD));
		qbFileLabel.setText(qbfile);
		qbFileLabel.setLayoutData(data);
       
		data = new FormData();
		data.top = form1;
		data.left = form2;
		data.width = BUTTON_WIDTH;
		closeButton.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(closeButton,5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		viewButton.setLayoutData(data);
		
		// This layout data is for the slot under View. The Fix button takes it when recon is on
		// and fresh data is made for Remove; otherwise Remove takes it directly.
		data = new FormData();
		data.top = new FormAttachment(viewButton,5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		if(doItemRecon)
		{
			reconButton.setLayoutData(data);
		
			data = new FormData();
			data.top = new FormAttachment(reconButton,5);
			data.left = form2;
			data.width = BUTTON_WIDTH;
		}
		removeButton.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(removeButton,5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		saveButton.setLayoutData(data);
		
		data = new FormData();
		// A 50-pixel gap separates the preference and help buttons from the document actions.
		data.top = new FormAttachment(saveButton,50);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		prefButton.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(prefButton,5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		helpButton.setLayoutData(data);
		
		if (infoHelp)
		{
			turnOnTooltips();
		}
		shell.addControlListener(new InboundDocumentUIWindowBoundsListener(this));
		
        shell.addMouseTrackListener(new InboundDocumentUIWindowTooltipListener(this));
                
        shell.addShellListener(new InboundDocumentUIWindowShellListener(this));
        			
		// Column widths are recomputed on every shell paint. Saved, Date and Type take fixed
		// widths, Accepted and Fix add theirs when present, and the space left is split evenly
		// among the other columns. Example: an 800-pixel client area with neither extra column
		// gives (800 - 230) / 3 = 190 pixels each for From, To and Number.
		shell.addListener(SWT.Paint, new Listener()
			{
				public void handleEvent(Event e)
				{
					// Redraw is held off while the widths change and turned back on below.
					table.setRedraw(false);
					
					// fixedCols always ends at 3: it starts at columns - 3 and loses one for each
					// optional column that columns gained.
					int fixedCols = columns - 3;
					int fixedColWidth = (50 + 120 + 60);  // for three 'fixed' columns
					if(doAcceptField)
					{
						fixedColWidth += 70;
						fixedCols -= 1;
					}
					if(doItemRecon)
					{
						fixedColWidth += 40;
						fixedCols -= 1;						
					}

					Rectangle rect = table.getClientArea();
					int otherColWidth = (rect.width - fixedColWidth) /fixedCols; 
					for (int i = 0; i < columns; i++)
					{
						TableColumn column = table.getColumn(i);
                        if (i == STORED)
                        {
                        	int w = checkImage.getImageData().width;
                        	
                        	column.setWidth(50);
                        }
                        else if (i == DATE)
                        {
                        	column.setWidth(110);
                        }
                        else if (i == TYPE)
                        {
                        	column.setWidth(70);
                        }
                        else if (i == ACCEPTED && doAcceptField)
                        {
                        	column.setWidth(70);
                        }
                        else if (i == FILE)
                        {
                        	column.setWidth(40);
                        }
                        else
                        {
                        	column.setWidth(otherColWidth);
                        }
					}
					table.setRedraw(true);
                    table.update();	
				}
			});

		// Packing and centring run first; then the saved width and height replace the packed size
		// and the window is centred again, so the saved x and y are not used at opening.
		shell.pack();
		Rectangle dispRect = display.getBounds();
		Rectangle shellRect = shell.getBounds();
		shell.setLocation(dispRect.width/2 -shellRect.width/2,
						  dispRect.height/2-shellRect.height/2);
	    shell.setSize(idw_w, idw_h);
		shell.setLocation(dispRect.width/2 - idw_w/2,
				  dispRect.height/2 - idw_h/2);

		shell.setFocus();
		shell.open();

		// the processor refers to this window while it is open
		TpackProcessor.inboundWindow = this;
		// The loop ends when the shell is disposed, or when killme clears alive and wakes the
		// display so that sleep returns and the condition is checked.
		while (!shell.isDisposed() && alive)
		{
			if (!display.readAndDispatch()) 
			{
				display.sleep();
			}
		}

		// Only a display created on this thread is disposed; otherwise just the shell goes, and
		// the display stays alive for its owner.
		if (own) display.dispose(); else shell.dispose();
        TpackProcessor.inboundWindow = null;
        
	}
	
	/**
	 * Static, so one killme call stops the loop of every window instance.
	 */
	private static boolean alive = true;
	
	/**
	 * Meant for callers on another thread: it clears the flag and wakes the display so the event
	 * loop checks it again.
	 */
	public void killme ()
	{
		alive = false;
		display.wake();
	}
		            
	/**
	 * Shows a system-modal error box with the message followed by the full stack trace text of e.
	 */
	private void doErrorMsg(String text, String msg, Exception e)
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(s);
			
		e.printStackTrace(ps);
		MessageBox messageBox = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK | SWT.SYSTEM_MODAL);
		messageBox.setText("Halvren Desktop");
		messageBox.setMessage(msg + "\n" + s.toString());
		if (messageBox.open() == SWT.OK) {}
		
	}

}
