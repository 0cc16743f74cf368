/*
 * Shows a small bordered child window of a supporting owner. The window holds a title, a caption,
 * a two-column table with a number row and label/value rows, and a close button. run builds the
 * window and must come before setSize, updateTable or makeVisible, which use the shell or table it
 * creates. updateTable refills the table without rebuilding it, and closing by button or window
 * manager calls the owner's clearStatus.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class StatusWindow {

	public static void main (String[] args) {
	}
	
	public Shell getShell() {
		return shell;
	}
	
	/**
	 * Supplies the parent shell in run and is told through clearStatus when the window closes.
	 */
	StatusWindowSupport parent;
	Shell shell;
	private Button closeButton;
	private String currentNumber;
	private Table table;
	private StatusWindow windowRef;
	/**
	 * Anchor rectangle from the constructor; run places the window just below it.
	 */
	private int idw_x;
	private int idw_y;
	private int idw_w;
	private int idw_h;
	
    
	/**
	 * Parameters come as x, y, height, width, with height before width.
	 */
	public StatusWindow(StatusWindowSupport parent,int x, int y, int h, int w) {
		this.parent = parent;
		idw_x = x;
		idw_y = y;
		idw_h = h;
		idw_w = w;
		windowRef = this;
    }
    
    public void run(String number, String[][] args) {

        
    	// A new shell is created on each call to run, as a child of the owner's shell.
    	shell = new Shell(parent.getShell(), SWT.BORDER);
    	shell.forceActive();
        
        FormAttachment form1,form2,form3,form4,form5;
        // Each attachment is a percentage of the shell plus a pixel offset. For example, form1 is
        // 5% down plus 5 pixels and form4 is 98% across minus 2.
        form1 = new FormAttachment( 5,5 );
        form2 = new FormAttachment(20,SWT.RIGHT);
        form3 = new FormAttachment( 2,2 );
        form4 = new FormAttachment(98,-2 );
        form5 = new FormAttachment( 5,15 );
         
        FormLayout fl = new FormLayout();
        fl.marginWidth = 5;
        fl.marginHeight = 5;
        shell.setLayout(fl);
        
        // The window is 150 pixels tall and as wide as the anchor; with x 100, y 200, height 30
        // and width 400 it sits at (100, 230), 400 by 150.
        shell.setBounds (idw_x, idw_y + idw_h, idw_w, 150);
        
        shell.setImage(null);
        
       // Create the title label
       String tString = "Elletra";
       Label tLabel = new Label(shell, SWT.NONE);
       tLabel.setText(tString);
       
       // Prepare label font
       FontData tFontData = new FontData("Arial", 20, SWT.BOLD);
       tLabel.setFont(new Font(Display.getCurrent(), tFontData));
       
       // measure the string width
       GC tgc = new GC(tLabel);
       FontMetrics tfm = tgc.getFontMetrics();
       int tcw = tfm.getAverageCharWidth();
       int tsize = tcw * tString.length();
       tgc.dispose();
       
       // Set label position:
       FormData tdata = new FormData();
       tdata.top = form1;
       tdata.left = form3;
       tLabel.setLayoutData(tdata);
       
       
       // Create the info label
       String infoString = "Extended Document Information";
       Label infoLabel = new Label(shell, SWT.NONE);
       infoLabel.setText(infoString);
       
       // Prepare label font
       FontData labelFontData = new FontData("Arial", 10, SWT.BOLD);
       infoLabel.setFont(new Font(Display.getCurrent(), labelFontData));
       
       // measure the string width to center it
       GC gc = new GC(infoLabel);
       FontMetrics fm = gc.getFontMetrics();
       int cw = fm.getAverageCharWidth();
       int size = cw * infoString.length();
       gc.dispose();
       // Both label fonts are created in run, so they are released when the shell is disposed.
       shell.addDisposeListener(e -> { tLabel.getFont().dispose(); infoLabel.getFont().dispose(); });
       
       // Set label position:
       FormData data = new FormData();
       data.top = form5;
       // Centres the caption using an estimated width of average character width times length. At
       // 7 pixels, 7 × 29 = 203, so its left edge sits 101 pixels left of the middle.
       data.left = new FormAttachment( 50, -size/2);
       infoLabel.setLayoutData(data);

       
       table = setupTable(number,args);
       // Position the table below the title
       data = new FormData();
       data.top = new FormAttachment(tLabel,10);
       data.right = form4;
       data.left = form3;
       table.setLayoutData(data);
       
       // close button
       closeButton = setupCloseButton();
       // Add Button to Form 
       data = new FormData();
       // The 50-pixel button sits 5 pixels below the table and is shifted left by half its width
       // to centre it.
       data.top = new FormAttachment(table,5);
       data.left = new FormAttachment(50,-25);
       data.width = 50;
       data.height = 20;
       closeButton.setLayoutData(data);
       
       // Closing through the window manager notifies the owner, as the close button does.
       shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				parent.clearStatus();
			}
		});
   
       shell.setFocus();
       shell.open();
       
       shell.setVisible (true);
       
   }
    
    /**
     * Same x, y, height, width order as the constructor. On an 800-high screen with y 700 and
     * height 30, 880 exceeds 800 and 700 - 150 = 550 is not negative, so the window goes above, at
     * y 550. This needs the shell from run, and the stored anchor stays unchanged.
     */
    public void setSize (int x, int y, int h, int w) {
    	Rectangle rect = Display.getCurrent().getBounds();
    	if (y+h+150 > rect.height) {
    		if (y - 150 < 0) shell.setBounds (rect.width/2-w/2, rect.height/2-38, w, 150);	// center
    		else shell.setBounds (x, y - 150, w, 150);	// above
    	}
    	else shell.setBounds (x, y + h, w, 150);	// below
    }

    
	public String getCurrentNumber() {
		return currentNumber;
	}

	Table setupTable(String number, String[][] args) {
	    currentNumber = number;   
	    
	    // A second call replaces the earlier table rather than adding another.
	    if (table != null) table.dispose();
	    
		table = new Table(shell, SWT.H_SCROLL);
		
		Rectangle area = shell.getClientArea();
	    Point size = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    int width = area.width - 2*table.getBorderWidth();
	    
	    table.setHeaderVisible(false);
	    table.setLinesVisible(true);
	    
	    TableColumn tableColumn1 = new TableColumn(table, SWT.NONE);
	    TableColumn tableColumn2 = new TableColumn(table, SWT.NONE);

	    // The first column gets a tenth of the client width less 50, and the second gets nine
	    // times that; a 390-pixel area gives 34 and 306.
	    int c1w = (area.width-50)/10;
	    int c2w = c1w*9;
	    tableColumn1.setWidth(c1w);
	    tableColumn2.setWidth(c2w);
	    
	    // bold font
	    FontData tFontData = new FontData("Arial", 20, SWT.BOLD);
	    Font cellBoldFont = new Font(Display.getCurrent(), tFontData);
	    // The font belongs to this table and is released with it.
	    table.addDisposeListener(e -> cellBoldFont.dispose());

	    // Three starting rows: the number row and two label/value rows that updateTable fills or
	    // extends.
	    for (int i=0;i<3;i++) {
	        TableItem tableItem = new TableItem (table,SWT.NONE);
	    }
	    
	    updateTable(number,args);
	    
	    return table;
	}

	/**
	 * Row 0 shows Number and the given number, and args[i] fills row i+1.
	 */
	public void updateTable(String number, String[][] args) {
		currentNumber = number;
		TableItem[] items = table.getItems();
		items[0].setText(0,"Number");
		items[0].setText(1,number);
		
		if (args != null) {
			for (int i=0;i<args.length;i++) {
				// The second cell is filled only when a row has exactly two entries, so longer
				// rows show it blank. Null cells are written as empty text because SWT rejects
				// null text.
				String col1 = args[i].length > 0 ? args[i][0] : "";
				String col2 = args[i].length == 2 ? args[i][1] : "";
				// items was read before any rows were added. With 3 rows and 4 args, args[0] and
				// args[1] reuse rows 1 and 2, and args[2] and args[3] append rows 3 and 4.
				if (i<items.length-1) {
					if (col1 != null)
						items[i+1].setText(0,col1);
					else
						items[i+1].setText(0,"");
					if (col2 != null)
						items[i+1].setText(1,col2);
					else
						items[i+1].setText(1,"");
				} else {
					TableItem newItem = new TableItem(table,SWT.NONE);
					if (col1 != null)
						newItem.setText(0,col1);
					else
						newItem.setText(0,"");
					if (col2 != null)
						newItem.setText(1,col2);
					else
						newItem.setText(1,"");
				}
			}
		}
		
		// clear rows left over from a previous, longer update
		int argCount = args != null ? args.length : 0;
		// Rows are blanked, not removed: with 5 rows and 2 args, rows 3 and 4 are emptied.
		if (items.length > argCount+1) {
			for (int i=items.length-1;i>argCount;i--) {
				items[i].setText(0,"");
				items[i].setText(1,"");
			}
		}
	}
	
	private Button setupCloseButton() {
	      String buttonString = "Close";      
	      Button cButton = new Button(shell, SWT.PUSH);
	      cButton.setText (buttonString);   
	      cButton.setAlignment (SWT.CENTER);
	      cButton.setSize(20,10);
		  cButton.addSelectionListener(new SelectionAdapter() {
			  public void widgetSelected(SelectionEvent event) {
				// After the dispose, only a new call to run shows the window again.
				shell.close();
				shell.dispose();
				parent.clearStatus();
			  }
		  });
		
	      return cButton;
	}

    /**
     * Hides or shows without disposing, so the table keeps its contents.
     */
    public final void makeVisible(boolean f) {
        shell.setVisible (f);
    }

    
}
