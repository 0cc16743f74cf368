/*
 * Lists the outbound tpacks found as .tp files under configroot/outbound in an SWT window, with a
 * six-column table, action buttons down the right side, and a status popup on right-click. main
 * loads the tpacks and starts this object as a thread. run builds the shell, reloads the tpacks,
 * fills the table through setupTable, lays the widgets out with a FormLayout, and spins the event
 * loop until the shell is disposed or killme clears the static alive flag. Each row carries a
 * DocumentListTData holding its TransPac, and the sort, refresh, status and pdf code read row
 * state from that object rather than from cell text. translateInvoice, translateCredit and
 * translateOrder convert a source document in two XSLT passes, feeding the second pass parameters
 * looked up by the document's PO number.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.processor.TpackProcessor;
import com.elletra.mapservice.client.qb.Launch;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.ItemCache;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.Transaction;
import com.elletra.mapservice.client.tools.Transactions;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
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
import org.w3c.dom.NodeList;

/**
 * Extends Thread so main can run the whole window on its own thread named ui, and implements
 * StatusWindowSupport through clearStatus and getShell; the window hands itself to StatusWindow
 * through windowRef.
 */
public class OutboundDocWindow extends Thread implements StatusWindowSupport{

    /**
     * Registered for SWT.MouseDown on the table; it acts only for button 3 over a row, and opens
     * or refreshes the single status popup with that row's send outcome.
     */
    Listener statusListener = new Listener() {
    	public void handleEvent(Event event) {
    		// Identify the selected row
    		Point pt = new Point(event.x, event.y);
    		
    		TableItem item = table.getItem(pt);
    		
    		// The MouseEvent is built from the raw Event only to read its button number.
    		MouseEvent me = new MouseEvent(event);
    		
    		int button = me.button;
    		if(button == 3){
    			// A right-click on empty space below the last row hits no item and is ignored.
    			if(item == null)
    				return;
    			int index = table.indexOf(item);
    			DocumentListTData itemData = (DocumentListTData)item.getData();
    			com.elletra.mapservice.common.TransPac tpack = itemData.getTpack(); 
    			// Rows whose data holds no TransPac are logged by their index and skipped.
    			if (tpack==null){
    					Logger.log("no rpack for item:" + index);
    				return;
    			}
    			String number = tpack.getNumber();
    			int stored = tpack.getStored();
    			String successmsg = tpack.getSuccessMsg();
    			String errormsg = tpack.getErrorMsg();
    			String date = tpack.getStoredDate();
    			
    			String[][] args = null;
    			
    			// Stored works as a tri-state. A positive value gives two label/value rows, {Send
    			// on, stored date} and {Reference, success message}. A negative value gives one
    			// {error, error message} row. Zero gives a single pair of nulls.
    			if(stored > 0)
    				args = new String[][] {{"Send on" , date} , {"Reference" , successmsg}};
    			else if(stored < 0)
    				args = new String[][] {{"error" , errormsg}};
    			else
    				args = new String[][]{{null , null}};
    			// At most one StatusWindow is held at a time. The first right-click creates it
    			// with the saved window position and size, passed in x, y, height, width order.
    			// Later right-clicks replace its contents through updateTable. clearStatus resets
    			// the field, so the next right-click creates a new one.
    			if(statusWindow == null){
    				// windowRef is used because inside this anonymous Listener, this refers to the
    				// listener and not to the window.
    				statusWindow= new StatusWindow(windowRef, idw_x, idw_y, idw_h, idw_w); 
    				statusWindow.run(number, args);
    			}
    			else{
    				statusWindow.updateTable(number, args);
    			}
    		}
		}
	};

	/**
	 * Null until the first right-click, and null again after clearStatus; updateStoredFields
	 * pushes updates to it only while it is set.
	 */
	StatusWindow statusWindow;

	private static final String INVOICE = "invoice";
	private static final String ORDER = "order";
	private static final String CREDIT = "credit";

	/**
	 * Column indices of the table. setupTable adds the headers in this same order (Sent, From, To,
	 * Date, Type, Number), and the sort and refresh code address cells by these values, so the two
	 * must stay in step.
	 */
	private static final int STORED = 0;
	private static final int FROM = 1;
	private static final int TO = 2;
	private static final int DATE = 3;
	private static final int TYPE = 4;
	private static final int NUMBER = 5;

    //
    // Members
    //

    // window attributes
    int idw_x;	 // x coord of upper left corner of window
    int idw_y;	 // y coord of upper left corner of window
    int idw_h;	 // window height
    int idw_w;	 // window width
    /**
     * Loaded from TxnProps by readPrefsFile; when true, run switches the tooltips on once the
     * buttons exist.
     */
    boolean infoHelp;
    private String iconFile;
    private String prefsFile;
	
	/**
	 * Set to this in the constructor so anonymous listeners can reach the window.
	 */
	private OutboundDocWindow windowRef;
	
	/**
	 * Called from outside this class when the status popup goes away; the next right-click then
	 * builds a fresh StatusWindow.
	 */
	public void clearStatus(){
		statusWindow = null;
	}

	public Shell getShell(){
		return shell;
	}

	/**
	 * Shared by setupTable and sortTableColumns: tpack dates are read as yyyy-MM-dd and shown as
	 * the full month name, a two-digit day, a comma and a four-digit year. sortDateColumn uses its
	 * own local reader.
	 */
	private SimpleDateFormat dateReader = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateWriter = new SimpleDateFormat("MMMMM dd,yyyy");
	
	private String check;
	/**
	 * The check and xmark images are created in readPrefsFile from the paths held in check and
	 * xmark, and the shell's dispose listener frees them.
	 */
	private Image checkImage;
	private String xmark;
	private Image xmarkImage;
	
	private Display display;

	// Main shell
	Shell shell;
	// Table that contains the document lines
	Table table;
	// Buttons along the right side of the table
	private Button viewButton;
	private Button removeButton;
	private Button sendButton;
	private Button closeButton;
	private Button prefbutton;
	private Button helpbutton;
	// ArrayList contains a list of the table column headers
	private ArrayList columnStrings;
	
	
	// Indicates if the on-line help tooltips are on or off
	private boolean helpon;

	
	//
	// Size of buttons on right side of table
	//
	static final int BUTTON_WIDTH = 100;
	
	String help = "howto_send_documents.htm#inbound_doc_window";							     // file name
	String helpUrl = "http://docs.example/tmail/help/";										     // domain
	
	//
	// Directory the outbound tpacks are read from
	//
	static final String QB_OUTDIR = System.getProperty("configroot") + File.separator + "outbound" + File.separator;
	private static final String TPACK_DIR = System.getProperty("configroot") + File.separator + "tpacks" + File.separator;
	
	//
	// tpackArray - tpacks loaded from the .tp files in the QB_OUTDIR.
	//
	static ArrayList tpackArray;

    //
    // loadTpacks - loads the .tp files in the outbound directory into the tpackArray.
    //
    private static void loadTpacks(){
	// A fresh list replaces any earlier one, so each call rereads the directory. A missing or
	// non-directory path leaves the list empty.
	tpackArray = new ArrayList();
	
	File tpackdir = new File(QB_OUTDIR);
	if(tpackdir.isDirectory()){
	    // File.list returns names in no guaranteed order, and the table first shows the rows in
	    // that order.
	    String[] files = tpackdir.list();
	    for(int i = 0; i < files.length; i++){
	    	// Only names ending in .tp become tpacks; the data and pdf files kept beside them are
	    	// skipped here.
	    	if(files[i].endsWith(".tp")){
	    		// Whatever fromFile returns is added as is, and each table row later takes its
	    		// TransPac from this list.
	    		TransPac tp = TransPac.fromFile(QB_OUTDIR+files[i]);
	    		tpackArray.add(tp);
	    	}	    			
	    }
	}
    }
	
    /**
     * Loads the tpacks, then starts this object as a thread so that run executes on the thread
     * named ui. run calls loadTpacks again, so the list is rebuilt there anyway.
     */
    public static void main(String[] args){
    	// checks the outbound dir and loads all the tpacks into the tpackArray ArrayList.   
    	loadTpacks();
    	
    	OutboundDocWindow w = new OutboundDocWindow();
    	w.setName("ui");
    	w.start();
    }
    
	
    //
    // turnOnTooltips - sets the on-line help tooltips, which are displayed when the mouse is positioned over an eligible component.
    //
    final void turnOnTooltips(){
    	// Returns early when the tooltips are already on, so repeated calls don't set the texts
    	// again.
    	if(helpon)
    	    return;

    	helpon = true;
    	String helpString;

    	helpString = "Open the highlighted document to reconcile " +
    	"line items and names with your company file";
    	viewButton.setToolTipText(helpString);
    	helpString = "Permanently removes document from system";
    	removeButton.setToolTipText(helpString);
    	helpString = "Send documents to Trading Parter";
    	sendButton.setToolTipText(helpString);
    	helpString = "Close the document viewer";
    	closeButton.setToolTipText(helpString);
    	helpString = "Modify your Tclient preferences";
    	prefbutton.setToolTipText(helpString);
    	helpString = "List of inbound documents";
    	// The help button is the only button given no tooltip, here or in turnOffTooltips.
    	table.setToolTipText(helpString);
    }

    
    //
    // turnOffTooltips - removes the on-line help tooltips, which are displayed when the mouse is positioned over an eligible component.
    //
    final void turnOffTooltips(){
    	// There is no early return here. Clearing the flag lets a later turnOnTooltips set the
    	// texts again.
    	helpon = false;
    	
    	viewButton.setToolTipText(null);
    	removeButton.setToolTipText(null);
    	sendButton.setToolTipText(null);
    	closeButton.setToolTipText(null);
    	prefbutton.setToolTipText(null);
    	table.setToolTipText(null);
    }
    
    
    // enableButtons(): enables/disables the buttons
    public final void enableButtons(boolean state){
    	// Applies the same state to all six buttons; the table itself stays enabled.
    	viewButton.setEnabled(state);
    	removeButton.setEnabled(state);
    	sendButton.setEnabled(state);
		closeButton.setEnabled(state);
		prefbutton.setEnabled(state);
		helpbutton.setEnabled(state);
    }
    
    // makeVisible(): makes the window visible/invisible
    public final void makeVisible(boolean f){
    	shell.setVisible(f);
    }

    //
    // saveWindowLocation() - save the window attribute values.
    //
    final void saveWindowLocation(){
		// Copies the shell's current bounds into the idw fields and persists them at once, so the
		// next run restores this position and size.
		Rectangle r = shell.getBounds();
		idw_x = r.x;
		idw_y = r.y;
		idw_w = r.width;
		idw_h = r.height;
		writePrefsFile();
    }

    //
    // Constructor
    //
    public OutboundDocWindow(){
    		// set the preferences file name.
    	String configroot = System.getProperty("configroot");
    	// The path resolves to configroot/config/preferences.dat; the preference values themselves
    	// are read and written through TxnProps.
    	prefsFile = new String (configroot + File.separator + "config" + File.separator + "preferences.dat");

    	windowRef = this;    	
        }

    //
    // readPrefsFile(): reads the window preferences. This is done at preference load time.
    //
    private void readPrefsFile(){
    	// Must run after the shell exists, because the images are created on the shell's display.
    	// It must also run before setupTable, which puts checkImage and xmarkImage into the Sent
    	// column.
    	idw_x = TxnProps.getIdw_x();
        idw_y = TxnProps.getIdw_y();
        idw_h = TxnProps.getIdw_h();
        idw_w = TxnProps.getIdw_w();
        
        infoHelp = TxnProps.getInfoHelp();
        iconFile = TxnProps.getIconFile();
        // qbfile is shown in the label under the table.
        qbfile = TxnProps.getQbFile();
        check = TxnProps.getCheckImageFile();
	    xmark = TxnProps.getXmarkImageFile();
	    checkImage = new Image(shell.getDisplay(), check);
	    xmarkImage = new Image(shell.getDisplay(), xmark);
    }
    
    
    //
    // writePrefsFile(): writes the window preferences.
    //
    private void writePrefsFile() {
		// Stores the four bounds in TxnProps, then asks TxnProps to write its preferences file.
		TxnProps.setIdw_x(idw_x);
		TxnProps.setIdw_y(idw_y);
		TxnProps.setIdw_h(idw_h);
		TxnProps.setIdw_w(idw_w);
		TxnProps.writePrefsFile();
    }
    
        
    // restoreWindowLocation() 
    private final void restoreWindowLocation(){ 
    	// Note the argument order: setBounds takes x, y, width, height, while the fields are kept
    	// as x, y, height, width elsewhere.
    	shell.setBounds(idw_x, idw_y, idw_w, idw_h);
    }
    
    //
    // sortTableColumns - this is called when one of the table column headers is selected for sorting. Each item is
    // moved in front of the first earlier item that sorts after it on the specified column.
    //
    private final void sortTableColumns(int column){
	
    	// Reads the rows as they stand now, so repeated header clicks always sort the current
    	// order again, ascending.
    	TableItem[] sortItems = table.getItems();
    	
    	if(sortItems.length == 0)
    		return;
    	
    	Collator collator = Collator.getInstance(Locale.getDefault());
    	// Selection is remembered by each row's DocumentListTData, which moves along with the row,
    	// and it is reapplied by identity after the sort.
    	ArrayList picked = new ArrayList();	// the user's rows: on GTK a disposed row hands its selection to a neighbour
    	for (TableItem item : table.getSelection())
    		picked.add(item.getData());
    	
    	int i = 1;
    	int j = 0;
    	String value1, value2;
	
    	// A form of insertion sort. Each row i is compared against the rows above it, and it moves
    	// in front of the first one whose text collates after its own. For column values B, C, A:
    	// at i=1, C is not before B, so nothing moves. At i=2, A is before B, so A moves to index
    	// 0, giving A, B, C.
    	for(i = 1; i < sortItems.length; i++){
    		value1 = sortItems[i].getText(column);
	    
    		for(j = 0; j < i; j++){
    			value2 = sortItems[j].getText(column);
    			// The Collator for the default locale orders text by language rules rather than by
    			// raw char codes.
    			if(collator.compare(value1, value2) < 0){		    
    				// switch items
				
    				TableItem newItem = new TableItem(table, SWT.NONE, j);
    				// move the data and the cell contents to the new item
    				
    				
    				DocumentListTData tData = (DocumentListTData)sortItems[i].getData();
    				// The moved row's cells are rebuilt from its TransPac, not copied from the old
    				// cells, so the shown text always follows the tpack fields.
    				com.elletra.mapservice.common.TransPac tp = tData.getTpack(); 	
    				newItem.setData(tData);
				
    				// Clearing the old row's data before it is disposed leaves the new row as the
    				// only holder of this DocumentListTData.
    				sortItems[i].setData(null);
    				
    				newItem.setData(tData);
    				
    				int stored;
    				stored = tp.getStored();
    				
    				// Status 1 shows the check image and -1 the xmark, both indented one step. Any
    				// other value leaves the Sent cell blank.
    				if (stored  == 1){
    					newItem.setImageIndent(1);
    					newItem.setImage(checkImage);
    				}
    				else if (stored  == -1){
    					newItem.setImageIndent(1);
    					newItem.setImage(xmarkImage);
    				}
    				else{
    					newItem.setText(STORED, "");
    				}
    				// FROM
    				String name = tp.getFrom();	
    				// A missing party name is shown as no name, both here and when the table is
    				// built.
    				if (name==null){
    					name = "no name";
    				}
    				newItem.setText(FROM, name);			 
    				
    				// TO
    				String dname = tp.getTo();	
    				if (dname==null){
    					dname = "no name";
    				}
    				newItem.setText(TO, dname);			 			    
    				
    				//Date 
    				String docDate = tp.getDate();
    				if (docDate!=null){
						try {
							// An unparseable date is logged and leaves the Date cell blank,
							// without stopping the sort.
							Date newDate = dateReader.parse(docDate);
							if (docDate != null){
								newItem.setText(DATE, dateWriter.format(newDate));
							}
						}
						catch (ParseException e) {
    						Logger.log("Couldn't parse date:"+docDate,e);
						}
    				}    
    				
    				// DESCRIPTION
    				String description = tp.getType();	
    				if (description!=null){
    					newItem.setText(TYPE, description);  			    			    
    				}	  

    				// tpnumber
    				String id = tp.getNumber();	
    				if (id!=null){
    					newItem.setText(NUMBER, id);
    				}    			    			    	    				
				
    				// Remove the old item
    				sortItems[i].dispose();		    
    				// re-retrieve sortItems
    				sortItems = table.getItems();
    				// Re-fetching keeps sortItems aligned with the table. The moved row now sits
    				// at j, and rows j to i-1 have shifted down one, so the length is unchanged
    				// and the outer loop goes on at i+1.
    				break;
    			}
    		}
    	}
    	// The stored selection is reapplied by matching each row's data object.
    	table.deselectAll();
    	for (TableItem item : table.getItems())
    		if (picked.contains(item.getData())) table.select(table.indexOf(item));
    }
    
    //
    // sortDateColumn - this call is a custom sort for the document date. Each item is
    // moved in front of the first earlier item whose date compares after it.
    //
    static private boolean recentFirst = true;
    
    /**
     * Sorts on the parsed tpack date, because the Date cells hold month names that would not sort
     * in time order. recentFirst picks the direction and is flipped after each complete sort, so
     * header clicks alternate between newest-first and oldest-first. Because recentFirst is
     * static, all instances share the direction.
     */
    private final void sortDateColumn(){
    	
    	try {
    		TableItem[] sortItems = table.getItems();
    		
    		if(sortItems.length == 0)
    			return;
    		
    		// date vars
    		SimpleDateFormat dateReader = new SimpleDateFormat("yyyy-MM-dd");
    		ArrayList picked = new ArrayList();	// the user's rows: on GTK a disposed row hands its selection to a neighbour
    		for (TableItem item : table.getSelection())
    			picked.add(item.getData());
    		
    		int i = 1;
    		int j = 0;
    		
    		com.elletra.mapservice.common.TransPac tpack;
    		DocumentListTData tData;
    		for(i = 1; i < sortItems.length; i++){
    			
    			// Dates come from the TransPac, not from the cell text.
    			tData = (DocumentListTData)sortItems[i].getData();
    			tpack = tData.getTpack();
    			
    			String date = tpack.getDate();
    			
    			// A row with no date is never moved, and as a comparison target it is passed over.
    			if(date == null)
    				continue;
    			
    			// A ParseException here or in the inner loop abandons the rest of the sort. Rows
    			// already moved stay moved, the selection is not restored, and recentFirst is not
    			// flipped.
    			Date value1 = dateReader.parse(date);
    			
    			for(j = 0; j < i; j++){
    				
    				tData = (DocumentListTData)sortItems[j].getData();
    				tpack = tData.getTpack();
    				
    				String date2 = tpack.getDate();
    				
    				if(date2 == null)
    					continue;
    				
    				Date value2 = dateReader.parse(date2);
    				
    				// reverse the sort order
    				if((recentFirst ? value2.compareTo(value1) : value1.compareTo(value2)) < 0){		    
    					// switch items
    					
    					DocumentListTData movedData  = (DocumentListTData)sortItems[i].getData();
    					String[] values = { 																			
    							sortItems[i].getText(FROM),
    							sortItems[i].getText(TO),
    							sortItems[i].getText(DATE),
    							sortItems[i].getText(TYPE),
    							sortItems[i].getText(NUMBER)};
    					
    					TableItem newItem = new TableItem(table, SWT.NONE, j);
    					
    					// copy the data from the movedData (data item) to the object
    	    			com.elletra.mapservice.common.TransPac tp = movedData.getTpack(); 					
    					
    					
    						// Set the object data
    						newItem.setData(movedData);
    					
    						// Clearing the old row's data leaves the new row as the only holder of
    						// this DocumentListTData.
    						sortItems[i].setData(null);
    						
    					// Loops over all six column indices, and the switch rebuilds each cell
    					// from the TransPac, just as setupTable fills a new row.
    					for(int k = 0; k < 6; k++){
    						switch(k){
    							// STATUS
    							case STORED:{
    	    	    				int stored = tp.getStored();
    	    	    	    		if (stored  == 1){
    	    	    	    			newItem.setImageIndent(1);
    	    	    	    			newItem.setImage(checkImage);
    	    	    	    		}
    	    	    	    		else if (stored  == -1){
    	    	    	    			newItem.setImageIndent(1);
    	    	    	    			newItem.setImage(xmarkImage);
    	    	    	    		}
    	    	    	    		else{
    	    	    	    			newItem.setText(STORED, "");
    	    	    	    		}
    						break;
    							}
    							// FROM
    							case FROM:{
    								String name = tp.getFrom();	
    								if (name==null){
    									name = "no name";
    								}
    								newItem.setText(FROM, name);
    								
    								break;
    							}					 
    							// TO
    							case TO:{
    								String dname = tp.getTo();	
    								if (dname==null){
    									dname = "no name";
    								}
    								newItem.setText(TO, dname);			 
    								
    								break;
    							}			    
    							
    							//Date 
    							case DATE:{
    								String docDate = tp.getDate();
    								if (docDate!=null){
										try {
											Date newDate = dateReader.parse(docDate);
											if (docDate != null){
												newItem.setText(DATE, dateWriter.format(newDate));
											}
										}
										catch (ParseException e) {
    										Logger.log("Couldn't parse date:"+docDate,e);
										}
    								}  
    									
    								break;
    							}  			    	
    							
    							// DESCRIPTION
    							case TYPE:{
       								String description = tp.getType();	
    								if (description!=null){
    									newItem.setText(TYPE, description);  			    			    
    								}	  

    								break;
    							}
    							//Numbers 
    							case NUMBER:{
        								String id = tp.getNumber();	
        								if (id!=null){
        									newItem.setText(NUMBER, id);
        								}    			    			    	    				

        								break;
    							}
    						}
    					}
    					
    					// Remove the old item
    					sortItems[i].dispose();		    
    					// re-retrieve sortItems
    					sortItems = table.getItems();
    					break;
    				}
    			}
    		}
    		table.deselectAll();
    		for (TableItem item : table.getItems())
    			if (picked.contains(item.getData())) table.select(table.indexOf(item));
    		// The flip happens only after a complete, successful pass.
    		recentFirst = !recentFirst;
    	}
    	catch(ParseException err){
    		// Parse failures for the whole sort end up here, after logging only.
    		Logger.log("OutboundDocumentUIWindow:sortDateColumn()-date parse failed.",err);
    	}
    }
    
    // cleanupOutboundDocWindow(): cleanup routine
    final void cleanupOutboundDocWindow(){
		// Drops the table and clears the header list.
		table.dispose();
		columnStrings = null;
    }
    
    
    //
    // updateStoredFields() - updates the write-status of the table items and the status window.
    //
    public void updateStoredFields(){
    	
    	// Returns quietly when called before run has built the table.
    	if(table == null)
    		return;
    	
    	TableItem[] items = table.getItems();
			
    	for(int i = 0; i < items.length; i++){
    		// The icons are refreshed from each row's TransPac, so a changed stored value shows up
    		// without rebuilding the table.
    		DocumentListTData itemData = (DocumentListTData)items[i].getData();
    		com.elletra.mapservice.common.TransPac tpack = itemData.getTpack(); 				
    		
			int stored = tpack.getStored();
    		
			// Same icon rule as setupTable: 1 gives the check, -1 the xmark, and anything else
			// sets blank text.
			if (stored  == 1){
				items[i].setImageIndent(1);
				items[i].setImage(checkImage);
    		}
    		else if (stored  == -1){
    			items[i].setImageIndent(1);
    			items[i].setImage(xmarkImage);
    		}
    		else
    			items[i].setText("");    			
    		
			//tpnumber
			String number = tpack.getNumber();
				
			String date = tpack.getStoredDate();
			String smsg = tpack.getSuccessMsg();
			String emsg = tpack.getErrorMsg();
			
			String[][] args = null;
			
			if(stored > 0)
				args = new String[][] {{"Send on" , date} , {"Reference" , smsg}};
			else if(stored < 0)
				args = new String[][] {{"error" , emsg}};
			else
				args = new String[][]{{null , null}};
			// While a status popup is open, the number and args of every row are passed to it in
			// table order; with no popup, this part has no effect.
			if(statusWindow != null)
				statusWindow.updateTable(number, args);
    		}    	
    }

    //
    //	setupTable() - Initialized table and table columns. 
    //
    private Table setupTable(){
	// check to see if the table already exists
	if(this.table != null){
	    // Calling setupTable again disposes the previous table, together with its rows and
	    // listeners, before a new one is built.
	    this.table.dispose();	
	}
	
	// Create the table
	this.table = new Table(shell ,
			       SWT.MULTI | SWT.FULL_SELECTION | 
			       SWT.BORDER | SWT.H_SCROLL | 
			       SWT.V_SCROLL );
	// The header list is created on first use and appended to on every call.
	if(this.columnStrings == null)
	    this.columnStrings = new ArrayList();
    	
	// This order must match the STORED to NUMBER constants, since the switch below and the sort
	// listeners use those constants as column indices.
	columnStrings.add("Sent");
	columnStrings.add("From");
	columnStrings.add("To");
	columnStrings.add("Date");
	columnStrings.add("Type");
	columnStrings.add("Number");

	this.table.setHeaderVisible(true);
	this.table.setLinesVisible(true);
	
	// Create the table columns and set the text
	TableColumn[] tableColumns = new TableColumn[columnStrings.size()];
	for(int i = 0; i < columnStrings.size(); i++){
	    tableColumns[i] = new TableColumn(table, SWT.NONE);
	    tableColumns[i].setText((String)columnStrings.get(i));
	}
	
	// build the table items
	Iterator iter = tpackArray.iterator();
    // One row is added per tpack, in the order of tpackArray.
    while(iter.hasNext()){
    	
		TransPac tpack = (TransPac)iter.next();
		TableItem item = new TableItem(table, SWT.NONE);
    	
		DocumentListTData itemData = new DocumentListTData();
		
		// The switch fills each column according to its index; the indices follow the constants
		// declared at the top.
		for(int j = 0; j < columnStrings.size(); j++){
			switch(j){
				// STATUS
				case STORED:{
					int stored = tpack.getStored();
					if (stored  == 1){
	    				item.setImageIndent(1);
    					item.setImage(checkImage);
	    			}
	    			else if (stored  == -1){
	    				item.setImageIndent(1);
    					item.setImage(xmarkImage);
    				}
	    			else{
	    				item.setText(STORED, "");
					}
				break;
				}
				// FROM
				case FROM:{
					String name = tpack.getFrom();	
					if (name==null){
						name = "no name";
					}
					item.setText(FROM, name);
					
					break;
				}					 
				// TO
				case TO:{
					String dname = tpack.getTo();	
					if (dname==null){
						dname = "no name";
					}
					item.setText(TO, dname);			 
					
					break;
				}			    
				
				//Date 
				case DATE:{
					String docDate = tpack.getDate();
					if (docDate!=null){
						try {
							// The tpack date is read as yyyy-MM-dd. On a ParseException it is
							// logged and the Date cell stays empty.
							Date newDate = dateReader.parse(docDate);
							if (docDate != null){
								item.setText(DATE, dateWriter.format(newDate));
							}
						}
						catch (ParseException e) {
							Logger.log("Couldn't parse date:"+docDate,e);
						}
					}  
						
					break;
				}				    	
				
				// DESCRIPTION
				case TYPE:{
					String description = tpack.getType();	
					if (description!=null){
						item.setText(TYPE, description);
					}	  

					break;
				}
				//Numbers 
				case NUMBER:{
					String id = tpack.getNumber();	
					if (id!=null){
						item.setText(NUMBER, id);
					}    			    			    	    				

					break;
				}
			}
			// Set the object data
			itemData.setTpack(tpack);

			// The DocumentListTData ties the row to its TransPac, and the listeners, the sorts and
			// updateStoredFields all read it back through getData.
			item.setData(itemData);
		}
    }	  
	
	// Packing sizes each column to its content at first; the shell's paint listener later sets
	// fixed widths.
	for (int n=0;n<columnStrings.size();n++){
		table.getColumn(n).pack();
	}	

	//Deselect all of the items in the table
	table.deselectAll();
		
	//attach listener that opens the status window on a right click
	table.addListener(SWT.MouseDown, statusListener);
	
	//attach listener that opens the document's pdf on a double click
	table.addListener(SWT.MouseDoubleClick, new Listener() {
	    // On a double-click, the pdf named by the row's tpack is resolved under the outbound
	    // directory and opened by the system.
	    public void handleEvent(Event event) {
		// Identify the selected row
		Point pt = new Point(event.x, event.y);
		
		TableItem item = table.getItem(pt);
		
		if(item == null)
		    return;
		DocumentListTData itemData = (DocumentListTData)item.getData();
		com.elletra.mapservice.common.TransPac tpack = itemData.getTpack(); 				
		
		// and launch the pdf file
		String pdf = tpack.getPdffile();
		// Both a null value and the literal text null mean no pdf, and either one shows an
		// information box instead.
		if(pdf != null && !pdf.equals("null")){
		    try{
			 // A name that resolves outside the outbound directory returns null, and it is logged
			 // and not opened.
			 File pdfFile = resolveTpackFile(pdf);
			 if(pdfFile == null){
				Logger.log("pdf file is outside the tpack directory: " + pdf);
				return;
			 }
			 // rundll32 with url.dll,FileProtocolHandler hands the file to the Windows default
			 // handler. Using the array form of exec passes the path as a single argument, even
			 // when it contains spaces.
			 Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler",
						   pdfFile.getPath()});
		    }
		    catch(Exception e){
			Logger.log("Exception in InboundDocumentWindow launching pdf",e);
		    }
		}else{
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setText("Acmeware Client");
			messageBox.setMessage("No PDF available for selected documents");
			if (messageBox.open() == SWT.OK) {
			   return;
			}
		}
	    }
	});
	
	// Row selection is handled in OutboundDocWindowTableSelectionListener, which receives the
	// window.
	table.addSelectionListener(new OutboundDocWindowTableSelectionListener(this));	

	// Add the sort listeners to the table columns
	tableColumns[STORED].addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event e) {
			sortTableColumns(STORED);
		}	
	});
	tableColumns[FROM].addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event e) {
			sortTableColumns(FROM);
		}	
	});
	tableColumns[TO].addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event e) {
			sortTableColumns(TO);
		}	
	});
	// The Date header uses the date-aware sort; the other five headers use the text sort on their
	// own column.
	tableColumns[DATE].addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event e) {
			sortDateColumn();
		}	
	});
    tableColumns[TYPE].addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event e) {
			sortTableColumns(TYPE);
		}	
	});
    tableColumns[NUMBER].addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event e) {
			sortTableColumns(NUMBER);
		}	
	});

	return table;
    }
	
    // resolveTpackFile(): resolves a file name inside the tpack directory, or null if it lies outside
    private static File resolveTpackFile(String name) throws IOException{
    	// Both paths are made canonical, which resolves dot segments and symbolic links, before
    	// they are compared.
    	File base = new File(QB_OUTDIR).getCanonicalFile();
    	File f = new File(base, name).getCanonicalFile();
    	// The resolved file must lie strictly below the base plus a separator. For example,
    	// ../other.pdf resolves to the parent of the outbound directory and gives null. A name
    	// that resolves to the base directory itself is also rejected.
    	if(!f.getPath().startsWith(base.getPath() + File.separator))
    		return null;
    	return f;
    }

    // setupViewButton(): Sets up the View button, adds SelectionListener 
    private Button setupViewButton(){
		String buttonString = "View";
		Button viewButton = new Button(shell, SWT.PUSH);
		viewButton.setText(buttonString);
		viewButton.setAlignment(SWT.CENTER);
		viewButton.addSelectionListener(new OutboundDocWindowViewListener(this));
		
		return viewButton;
    }


    // setupRemoveButton(): sets up the Remove button, adds SelectionListener
    private Button setupRemoveButton(){
	String buttonString = "Remove";
	Button removeButton = new Button(shell, SWT.PUSH);
	removeButton.setText(buttonString);
	removeButton.setAlignment(SWT.CENTER);
	removeButton.addSelectionListener(new OutboundDocWindowRemoveListener(this));
    return removeButton;	
    }

    //removeTpack() - removes a tpack and its attached files.
    final void removeTpack(TransPac tp){
		// The index is looked up before any files are deleted; the list entry is removed only if
		// it was found. The table rows are not touched here.
		int index = tpackArray.indexOf(tp);
	// remove the files
		// get the data filename
		String datafile = tp.getDatafile();
		
		String pdffile = tp.getPdffile();
		
		String refNumber = tp.getRefNumber();

		// remove the data file.
		if(datafile != null){
		    // remove it
		    File f = new File(QB_OUTDIR + datafile);
		    if (f.exists()){
			    if((f.delete())==false) 
			    	Logger.log("could not delete:" + f.getAbsolutePath());
			}
		    else 
		    	Logger.log(f.getAbsolutePath() + " does not exist");
		}
		
				
		// remove the pdf file (if there is one)
		if(pdffile != null){
		    // remove it
		    File f = new File(QB_OUTDIR + pdffile);
		    if(f.exists()) {
			    if((f.delete())==false) 
			    	Logger.log("could not delete:" + f.getAbsolutePath());
			}
		    else 
		    	Logger.log(f.getAbsolutePath() + " does not exist");
		}
		
		// now remove the tpack		
		if(datafile !=null){
		    // The .tp name is the data file name with its last four characters replaced, so
		    // doc12.xml becomes doc12.tp. A data file name shorter than four characters throws
		    // StringIndexOutOfBoundsException.
		    String tpFilename = datafile.substring(0, datafile.length() - 4) + ".tp";
		    // remove it 
		    File f = new File(QB_OUTDIR + tpFilename);
		    if(f.exists()){
			    if((f.delete())==false) 
			    	Logger.log("could not delete:" + f.getAbsolutePath());
			}
		    else 
		    	Logger.log(f.getAbsolutePath() + " does not exist");
		}
		// A tpack that was not in the list has its files deleted, but the list is left unchanged.
		if(index >=0){
			tpackArray.remove(index);
		}
    }
    
    
    //setupSendButton()
    private Button setupSendButton(){
    	String sString = "Send";
    	Button sButton = new Button(shell, SWT.PUSH);
    	sButton.setText(sString);
    	sButton.setAlignment(SWT.CENTER);
    	sButton.addSelectionListener(new OutboundDocWindowSendListener(this));
    	return sButton;
	    }
 
    final boolean parseResponse(String res){
    	// Decides whether a response reports success from the three characters after the marker.
    	// For example, ...Status code='200'... gives 200, which starts with 2, so true; 401 gives
    	// false.
    	int index = res.indexOf("Status code='");
    	
    	if(index > 0){
    		// 13 is the length of the marker text, so the substring holds the three characters
    		// right after the quote. Fewer than three characters after the marker throws
    		// StringIndexOutOfBoundsException.
    		String code = res.substring(index+13, index+16);
    			if(code.startsWith("2")) 
    				return true;
    	}
    		return false;
    }
    
    // translateInvoice()
    // translateInvoice - do a little translation.
    //
    final Document translateInvoice(Document doc) throws LiteException{
	// First pass: the invoice map turns the source document into rdoc. If that map is missing,
	// rdoc stays null.
	Document rdoc = null;
	Document xsl = getTranslationDocument(INVOICE);
	
	if(xsl != null){
	    	rdoc = (Document) XmlLite.transform(xsl, doc, null);
		}

	// Second pass: this map is run on rdoc, with parameters taken from the stored Transaction.
	xsl = findMap(xsl_xml_cxml_invoice);

	if(xsl != null){
		
		Hashtable map = null;
		//1st get the PONumber
		String ponum = getPONumber(rdoc);
		// getPONumber returns an empty string rather than null, so this branch always builds a
		// parameter map.
		if (ponum != null) {
			
			Transaction t = Transactions.get(ponum);
						
			if (t != null) {
				Logger.log("ponum:"+ponum);
				
				Logger.log("toAN:"+t.toAN);
				Logger.log("fromAN:"+t.fromAN);
				Logger.log("payloadid:"+t.tid);
				Logger.log("payloadid:"+t.tid);
					
				// With a Transaction found for the PO number, the map carries the PO number, the
				// from and to identifiers, the order payload id and the secret, plus a fresh
				// timestamp and payload id.
				map = new Hashtable();
				map.put("ponum",ponum);
				map.put("from_an",t.fromAN);
				map.put("to_an",t.toAN);
				map.put("orderpayloadid",t.tid);
				map.put("secret",t.secret);
				// Both the timestamp and the payload id are computed anew on every call, so two
				// translations of the same document carry different values.
				String isotime = getISODate();
				map.put("timestamp", isotime);
				String payloadid = getTxnID();
				map.put("payloadid", payloadid);
			} else {
				map = new Hashtable();
				
				String isotime = getISODate();
				map.put("timestamp", isotime);
				String payloadid = getTxnID();
				map.put("payloadid", payloadid);
			}
		}
    	// map stays null when the PO branch is skipped, and then the transform runs without
    	// parameters.
    	rdoc = (Document) XmlLite.transform(xsl, rdoc, map);
    	
    	// fix the cxml - replace each line item's Distribution with the cached one
		String query = "//Request//InvoiceDetailItem";
		// Each invoice line item is matched to the cache by its SupplierPartID.
		NodeList list = XmlLite.getNodeList(rdoc,query);
		for(int i = 0; i < list.getLength();i++){
			Element itemElement = (Element)list.item(i);
			Element nameEl = XmlLite.getElement(itemElement,".//SupplierPartID");
			if (nameEl!=null) {
				String name = XmlLite.getContent(nameEl);
				// The cached Distribution is stored as XML text and parsed into its own document.
				String distString = ItemCache.getItemCache(XmlLite.convertTextClean(name));	// the key as an inbound order stored it
				Logger.log("check cache for:"+name);
				if (distString!=null){
					//construct tree
					Element distEl = XmlLite.pString(distString).getDocumentElement();
					if (distEl!=null) {					
						// importNode copies the element into rdoc, because DOM does not allow
						// inserting a node that belongs to another document.
						distEl = (Element)rdoc.importNode(distEl,true);
						// An existing Distribution on the item is replaced; without one, the
						// cached element is appended as the last child.
						Element oldChild = XmlLite.getElement(itemElement,"Distribution");
						if (oldChild !=null)
							itemElement.replaceChild(distEl, oldChild);
						else
							itemElement.appendChild(distEl);
					}
				}
			}
		}
	}
	return rdoc;
    }
    
        // translateCredit()
       //
       final Document translateCredit(Document doc) throws LiteException{
   	// Follows translateInvoice step for step, using the credit maps and without the transaction
   	// logging.
   	Document rdoc = null;
   	Document xsl = getTranslationDocument(CREDIT);
   	
   	if(xsl != null){
   	   	rdoc = (Document) XmlLite.transform(xsl, doc, null);
   		}

   	xsl = findMap(xsl_xml_cxml_credit);

   	if(xsl != null){
   		
   		Hashtable map = null;
   		//1st get the PONumber
   		String ponum = getPONumber(rdoc);
   		if (ponum != null) {
   			
   			Transaction t = Transactions.get(ponum);
   						
   			if (t != null) {

   				map = new Hashtable();
   				map.put("ponum",ponum);
   				map.put("from_an",t.fromAN);
   				map.put("to_an",t.toAN);
   				map.put("orderpayloadid",t.tid);
   				map.put("secret",t.secret);
   				
   				String isotime = getISODate();
   				map.put("timestamp", isotime);
   				String payloadid = getTxnID();
   				map.put("payloadid", payloadid);
   			} else {
   				map = new Hashtable();
   				
   				String isotime = getISODate();
   				map.put("timestamp", isotime);
   				String payloadid = getTxnID();
   				map.put("payloadid", payloadid);
   			}
   		}
       	rdoc = (Document) XmlLite.transform(xsl, rdoc, map);
       	
       	// fix the cxml - replace each line item's Distribution with the cached one
   		String query = "//Request//InvoiceDetailItem";
   		NodeList list = XmlLite.getNodeList(rdoc,query);
   		for(int i = 0; i < list.getLength();i++){
   			Element itemElement = (Element)list.item(i);
   			Element nameEl = XmlLite.getElement(itemElement,".//SupplierPartID");
   			if (nameEl!=null) {
   				String name = XmlLite.getContent(nameEl);
   				String distString = ItemCache.getItemCache(XmlLite.convertTextClean(name));	// the key as an inbound order stored it
   				if (distString!=null){
   					//construct tree
   					Element distEl = XmlLite.pString(distString).getDocumentElement();
   					if (distEl!=null) {					
   						distEl = (Element)rdoc.importNode(distEl,true);
   						Element oldChild = XmlLite.getElement(itemElement,"Distribution");
   						if (oldChild !=null)
   							itemElement.replaceChild(distEl, oldChild);
   						else
   							itemElement.appendChild(distEl);
   					}
   				}
   			}
   		}
   	}
   	return rdoc;
       }
       
       // translateOrder()
       final Document translateOrder(Document doc) throws LiteException{
      	// Works like translateInvoice with the order maps, but the parameter map has no ponum
      	// entry and the line items get no Distribution step.
      	Document rdoc = null;
      	Document xsl = getTranslationDocument(ORDER);
      	
      	if(xsl != null){
      	   	rdoc = (Document) XmlLite.transform(xsl, doc, null);
      		}

      	xsl = findMap(xsl_xml_cxml_order);

      	if(xsl != null){
      		
      		Hashtable map = null;
      		//1st get the PONumber
      		String ponum = getPONumber(rdoc);
      		if (ponum != null) {
      			
      			Transaction t = Transactions.get(ponum);
      						
      			if (t != null) {

      				map = new Hashtable();
      				
      				// The PO number is used only for the lookup; unlike invoices and credits, it
      				// is not passed to the map.
      				map.put("from_an",t.fromAN);
      				map.put("to_an",t.toAN);
      				map.put("orderpayloadid",t.tid);
      				map.put("secret",t.secret);
      				
      				String isotime = getISODate();
      				map.put("timestamp", isotime);
      				String payloadid = getTxnID();
      				map.put("payloadid", payloadid);
      			} else {
      				map = new Hashtable();
      				
      				String isotime = getISODate();
      				map.put("timestamp", isotime);
      				String payloadid = getTxnID();
      				map.put("payloadid", payloadid);
      			}
      		}
          	rdoc = (Document) XmlLite.transform(xsl, rdoc, map);
          	
      	}
      	
      	return rdoc;
       }
    
    /**
	 *  getISODate -- returns a string containing the current date and time in the format yyyy-MM-ddTHH:mm:ss followed by the time zone
	 */
	public static String getISODate() {
		// All three parts are formatted from one Date, so the date, time and zone describe the
		// same instant.
		SimpleDateFormat dateWriter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String d = dateWriter.format(date); // date

		dateWriter = new SimpleDateFormat("HH:mm:ss");
		String t = dateWriter.format(date); // time
		
		
		dateWriter = new SimpleDateFormat("Z"); // time zone
		String z = dateWriter.format(date);
		
		// The Z pattern gives an offset such as +0100, which becomes +01:00. An offset whose
		// minutes are not 00, such as +0530, keeps its four digits with no colon.
		if (z.endsWith("00")){
			z = z.substring(0,z.length()-2)+":00";
		}
		
		return d+"T"+t+z;
	}
	
    
    /**
	 *  buildDateString -- returns a string containing the current date in the format yyyy-MM-dd
	 */
	static String buildDateString() {
        // Formats today's date in the default time zone.
        SimpleDateFormat dateWriter = new SimpleDateFormat("yyyy-MM-dd");
		return dateWriter.format(new Date());
	}
	
	/**
	 *  getTxnID -- returns a transaction id built from the current date and time
	 */
	public static String getTxnID() {
		// Concatenates yyyyMMdd and HHmmssSSS into 17 digits, then adds the fixed suffix. Two
		// calls within the same millisecond return the same id.
		SimpleDateFormat dateWriter = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String d = dateWriter.format(date); // yyyyMMdd
		dateWriter = new SimpleDateFormat("HHmmssSSS");
		String t = dateWriter.format(date); // HHmmssSSS
		
		return d+t+"@vendor.example";
	}
	
    
    //
    // getPONumber() - searches for the PO number in a qbxml invoice or order.
    //
    private static String getPONumber(Document doc){
		// Takes the first PONumber element anywhere in the document.
		String num = null;
		try {
			Node sNode = XmlLite.getNode(doc,"//PONumber");
			num =  XmlLite.getContent(sNode);
		} catch (LiteException e) {
			Logger.log("could not parse the PO number from the qb document");
		}
		// A LiteException is logged, and both it and a missing value give an empty string, so
		// callers never receive null.
		return num == null ? "" : num;
    }
    
    //
    // getTranslationDocument() - returns the transformation document based on the file type (invoice, order or credit)
    //
    public Document getTranslationDocument(String type) throws LiteException{
	// An unknown type, or a map name that is null, returns null; otherwise the named map is loaded
	// through findMap.
	Document xsl = null;
	
	if (INVOICE.equals(type)){
	    if(xsl_xml_invoice !=null)
		xsl = findMap(xsl_xml_invoice);
	}
	else if (ORDER.equals(type)){
	    if (xsl_xml_order !=null)
		xsl = findMap(xsl_xml_order);
	}
	else if (CREDIT.equals(type)){
	    if (xsl_xml_credit !=null)
		xsl = findMap(xsl_xml_credit);
	}
	return xsl;
    }
    
    /**
     * Map file names, resolved under programroot/qb/queries by findMap. The plain names drive the
     * first pass and the cxml names the second.
     */
    private static String xsl_xml_invoice = "qbtx_invoice.xsl";
    private static String xsl_xml_cxml_invoice = "txcxml_invoice_eplus.xsl";
    
    private static String xsl_xml_credit = "qbtx_credit.xsl";
    
    private static String xsl_xml_order = "qbtx_order.xsl";
    private static String xsl_xml_cxml_order = "txcxml_order.xsl";
    private static String xsl_xml_cxml_credit = "txcxml_credit.xsl";
    /*
     * Loads the named xsl map from the program's qb/queries directory.
     */
    public static Document findMap(String mapName) throws LiteException{
    	
    	// get the location of the xslt files
    	String programroot = System.getProperty("programroot");
    	// Maps are read from programroot/qb/queries; each call parses the file again, with no
    	// caching.
    	String mapDir = new String(programroot+File.separator + "qb" + File.separator + "queries");
    	String xslString = new String(mapDir+File.separator+mapName);
    	Document xslDoc = null;
    	
	try {
	    xslDoc = XmlLite.pFilename(xslString);
		}
	
	catch(LiteException e){
	    Logger.log("LiteException in OutboundDocWindow.findMap(" + mapName + ")",e);
	    // The failure is logged with the map name and then rethrown, so the translate methods stop
	    // at that point.
	    throw e;
	}
	
	return xslDoc;
    }
    
    //
    // setupCloseButton() - sets up the Close button, adds SelectionListener
    //
    private Button setupCloseButton(){
	String buttonString = "Close";
	Button cButton = new Button(shell, SWT.PUSH);
	cButton.setText(buttonString);
	cButton.setAlignment(SWT.CENTER);
	// This gives an initial size of 20 by 10 pixels; run later sets a FormData width of
	// BUTTON_WIDTH for the laid-out button.
	cButton.setSize(BUTTON_WIDTH/5,BUTTON_WIDTH/10);
	cButton.addSelectionListener(new OutboundDocWindowCloseListener(this));
	
	return cButton;
    }
    
    
    //
    // setupPrefButton()
    //
    private Button setupPrefButton(){
        String buttonString = "Preferences";
        Button prefButton = new Button(shell, SWT.PUSH);
        prefButton.setText(buttonString);
        prefButton.setAlignment(SWT.CENTER);
        prefButton.addSelectionListener(new OutboundDocWindowPreferencesListener(this));
        return prefButton;
    }


    //
    // setupHelpButton()
    //
    private Button setupHelpButton(){
        String buttonString = "Help";
        Button button = new Button(shell, SWT.PUSH);
        button.setText(buttonString);
        button.setAlignment(SWT.CENTER);
        button.addSelectionListener(new OutboundDocWindowHelpListener(this));
        return button;
    }

	private String qbfile;

	/**
	 * Builds the window and runs its event loop.
	 */
    public void run(){

        // Initialize variables
		boolean own = Display.findDisplay(Thread.currentThread()) == null;
		// own records whether this thread had no Display before the call; getDefault creates the
		// default display on the calling thread when none exists yet.
		display = Display.getDefault();
		// When the default display belongs to another thread, the whole of run is re-entered on
		// that thread through syncExec. That call blocks this thread until the window's event loop
		// ends.
		if (display.getThread() != Thread.currentThread()) {
			display.syncExec(new Runnable() {
				public void run() {
					try {
						// Failures on the display thread are logged here instead of reaching
						// syncExec.
						OutboundDocWindow.this.run();
					} catch (Throwable t) {
						Logger.log("OutboundDocWindow failed", t);
					}
				}
			});
			return;
		}
		// The shell must exist before readPrefsFile, which creates its images on the shell's
		// display.
		shell = new Shell(display);
		String msg = null;

		try {
			// A non-null result is a message for the user, shown in a modal error box; the window
			// still opens afterwards.
			msg = Launch.getDocuments();
		} catch (ClientException e) {
			Logger.log("ClientException in OutboundDoucmentwindow.run()",e);
		}
		if (msg!=null) {
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.SYSTEM_MODAL);
			messageBox.setText("Acmeware Client");
			messageBox.setMessage(msg);
			if (messageBox.open() == SWT.OK) {
			}
		}
        // Preferences come before loadTpacks and setupTable, because rows need checkImage and
        // xmarkImage.
        readPrefsFile();
        // Reloads the outbound directory on each run, so files added since main started are
        // included.
        loadTpacks();

        // Set window name
        String winTitle = "Acmeware Desktop";
        shell.setText(winTitle);
        // Set icon file
        Image icon = new Image(display, iconFile);
        // A constructor result is never null, so the icon is always set; a bad path would throw an
        // exception while it is being created.
        if(icon != null)
            shell.setImage(icon);

        // Set the button locations using a FormLayout

        FormLayout layout = new FormLayout ();
        // Leaves a 5-pixel margin on every side.
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        shell.setLayout(layout);

		// The table is created before the layout, because form2 attaches the buttons to its right
		// edge.
		table = setupTable();
		
		// column 0 - label pad
		FormAttachment form1 = new FormAttachment (5, 5);
		// column 1 spacing between table and buttons
		FormAttachment form2 = new FormAttachment(table, 20, SWT.RIGHT);
		// column 0 - label pad
		FormAttachment form3 = new FormAttachment (2, 2);
		FormAttachment form4 = new FormAttachment (98, -2);
		// row 0 - label
		FormAttachment fa5 = new FormAttachment (5, 15);
		
    	// title row - blocked
		String tString = "Acmeware";
    	
    	//Draw name label
    	FormData data = new FormData();
    	
    	Label tLabel = new Label(shell ,SWT.NONE);
        tLabel.setText(tString);
        FontData tFontData = new FontData("Arial", 20, SWT.BOLD);
		tLabel.setFont(new Font(Display.getCurrent(), tFontData));

		// The GC measures the average character width of the label's font and is disposed right
		// after.
		GC tgc = new GC(tLabel);
		FontMetrics tfm = tgc.getFontMetrics();
	    int tcw = tfm.getAverageCharWidth();
	    int tsize= tcw * tString.length();
	    tgc.dispose();
	    
        data.top = form1;
        data.left = form3;
        tLabel.setLayoutData(data);

    	// title row - blocked
		String titleString = "Outbound Document Information";
    	
    	//Draw title
    	Label titleLabel = new Label(shell ,SWT.NONE);
        titleLabel.setText(titleString);
        FontData titleFontData = new FontData("Arial", 10, SWT.BOLD);
		titleLabel.setFont(new Font(Display.getCurrent(), titleFontData));

		GC titlegc = new GC(titleLabel);
		FontMetrics titlefm = titlegc.getFontMetrics();
	    int titlecw = titlefm.getAverageCharWidth();
	    int titlesize= titlecw * titleString.length();
	    titlegc.dispose();
	    
	    data = new FormData();
        data.top = fa5;
        // The left edge is placed at half the shell width, minus half the estimated text width.
        // For example, with 29 characters at 7 pixels each, the width is 203, so the label starts
        // 101 pixels left of center.
        data.left = new FormAttachment (50, - titlesize/2);
        titleLabel.setLayoutData(data);
        
        // add a label for directions
        String infoString = "Select one or more documents from the list. Use View and Remove buttons to view or remove selected documents.";
        Label infoLabel = new Label(shell, SWT.NONE);
        infoLabel.setText(infoString);
        data = new FormData();
        data.top = new FormAttachment(titleLabel, 15);
        data.left = form3;      
        infoLabel.setLayoutData(data);
        

		viewButton = setupViewButton();
		removeButton = setupRemoveButton();
		sendButton = setupSendButton(); 
		closeButton = setupCloseButton();
		prefbutton = setupPrefButton();
		helpbutton = setupHelpButton();

		// Row 1, column all - document list
		data = new FormData();
		data.top = new FormAttachment(infoLabel,10);
		// The table ends at 85 percent of the shell height plus 5 pixels, which leaves room for
		// the company file label underneath.
		data.bottom = new FormAttachment(85,5);
		data.left = form3;
		// The right edge at 85 percent of the width leaves the right-hand strip for the buttons.
		data.right = new FormAttachment(85,0);
		table.setLayoutData(data);

        // now add a label
        data = new FormData();
        data.top = new FormAttachment(table, 10);
        data.left = form3;
        Label qblabel = new Label(shell, SWT.NONE);
        qblabel.setText("QuickBooks Company File:");
        qblabel.setLayoutData(data);
       
        data = new FormData();
        data.top = new FormAttachment(table, 10);
        data.left = new FormAttachment(qblabel, 10);
        Label qbFileLabel = new Label(shell, SWT.NONE);
        qbFileLabel.setText(qbfile);
        qbFileLabel.setFont(new Font(display, "Arial",8,SWT.BOLD));
        qbFileLabel.setLayoutData(data);
        // The images and fonts created here and in readPrefsFile are operating-system resources.
        // They are freed together when the shell is disposed.
        shell.addDisposeListener(e -> { icon.dispose(); checkImage.dispose(); xmarkImage.dispose();
            tLabel.getFont().dispose(); titleLabel.getFont().dispose(); qbFileLabel.getFont().dispose(); });
        
        // r1, c3 - Close button
		data = new FormData();
		data.top = form1;
		data.left = form2;
		data.width = BUTTON_WIDTH;
		closeButton.setLayoutData(data);

		// r2, c3 - View button
		data = new FormData();
		// The buttons stack from the top down, each 5 pixels under the previous one: Close, View,
		// Remove, Send.
		data.top = new FormAttachment(closeButton, 5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		viewButton.setLayoutData(data);

		// r4, c3 - Remove button
		data = new FormData();
        data.top = new FormAttachment(viewButton, 5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
        removeButton.setLayoutData(data);

		// r5, c3 - send button
		data = new FormData();
		data.top = new FormAttachment(removeButton, 5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		sendButton.setLayoutData(data);

		data = new FormData();
		// A 50-pixel gap separates the action buttons from Preferences and Help.
		data.top = new FormAttachment(sendButton, 50);	
		data.left = form2;
		data.width = BUTTON_WIDTH;
		prefbutton.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(prefbutton, 5);
		data.left = form2;
		data.width = BUTTON_WIDTH;
		helpbutton.setLayoutData(data);
		
		// turn on in-line help
		if(infoHelp){
		    // This runs only after all buttons exist, since turnOnTooltips uses every button field
		    // except helpbutton.
		    turnOnTooltips();
		}        
		
   	
    	//attach listener for the window
		shell.addControlListener(new OutboundDocWindowBoundsListener(this));

		//attach listener for the window
		shell.addMouseTrackListener(new OutboundDocWindowTooltipListener(this));
		
		//attach listener for the window
		shell.addShellListener(new OutboundDocWindowShellListener(this));

		//attach paint listener for custom redraw of the table, does not apply to buttons		
		shell.addListener(SWT.Paint, new Listener() {
		    // On each repaint, Sent is set to 50 pixels and the rest of the client width is split
		    // evenly among the other five columns. For example, 650 pixels gives (650 - 50) / 5 =
		    // 120 each. Redraw is suspended while the widths change to avoid flicker.
		    public void handleEvent(Event e) {
			    table.setRedraw(false);
			    
			    Rectangle rect = table.getClientArea();
			    for(int j = 0; j < columnStrings.size(); j++){
				    TableColumn column = table.getColumn(j);
				if(j == STORED)
				    column.setWidth(50);
				else
				    column.setWidth((rect.width - 50)/(columnStrings.size() - 1));
			    }
			    
			    table.setRedraw(true);
			    table.update();
		    }
		});
		
    	//set locations for the element constructed before
		shell.setLocation(idw_x, idw_y);
		// pack computes a natural size, and restoreWindowLocation then overrides it with the saved
		// bounds.
		shell.pack();
		restoreWindowLocation();
		shell.setFocus();
    	shell.open ();
    	// Publishes this window to TpackProcessor while it is open; it is cleared once the event
    	// loop ends.
    	TpackProcessor.outboundWindow=this;
		shell.forceActive();

		// The loop ends either when the shell is disposed or when killme clears alive and wakes
		// the display.
		while (!shell.isDisposed() && alive) {
		    if (!display.readAndDispatch()) display.sleep();
		}
		// A display created by this run is disposed along with it; a display owned elsewhere keeps
		// running, and only this shell is closed.
		if (own) display.dispose(); else shell.dispose();
		TpackProcessor.outboundWindow=null;
    }

	
	
	/**
	 * Static, so killme stops the loop of every window of this class.
	 */
	private static boolean alive = true;
	
	/**
	 * Stops the event loop of the window.
	 */
	public void killme(){
		// wake interrupts display.sleep, so the loop checks alive again right away.
		alive = false;
		display.wake();
	}
	
	/**
	 * Prints the exception's stack trace into a buffer and appends it below msg in a modal error
	 * box.
	 */
	private void doErrorMsg(String text, String  msg, Exception e) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(s);
		e.printStackTrace(ps);
		
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.SYSTEM_MODAL);
		messageBox.setText("Acmeware Client");
		messageBox.setMessage(msg + "\n" + s.toString() );
		if (messageBox.open() == SWT.OK) {
			return;
		}
	}
}
