/*
 * Shows one document of an array of ReconPacs at a time. Each fix node whose value has no matching
 * option becomes a table row, and for each row the user can pick an option name and ask for it to
 * be remembered. On Save, the picks go to the nodes and the pack's fix kits run. Row state is held
 * in four places: nodes and kits are indexed by table row, and choices and remember are keyed by
 * FixNode. showPack rebuilds all four, so a row index is only valid until the next showPack.
 * Switching documents through the navigator, and closing the shell, both go through askSave first.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.recon.FixKit;
import com.elletra.mapservice.client.recon.FixNode;
import com.elletra.mapservice.client.recon.Option;
import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.recon.Thesaurus;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Fix dialog of the inbox: lists the values of a document that QuickBooks
 * does not know (the fix nodes of its ReconPac without a matching option), lets
 * the user pick a QuickBooks name for each (and remember it in the Thesaurus),
 * and on Save writes the names into the document. The navigator moves between
 * the documents of the inbox.
 */
public class ReconDialog {

	/**
	 * Column indexes into each TableItem; they follow the order of the titles array in setupTable,
	 * and STATUS is the image-only column.
	 */
	private static final int STATUS = 0, FIELD = 1, VALUE = 2, DESCRIPTION = 3, QBNAME = 4;

	private Display display;
	private Shell shell;
	private Table table;
	private List optionList;
	private Button rememberCheck;
	private Button saveButton;
	private Button closeButton;
	private Label docLabel;
	private Label optionLabel;
	private Image redImage;
	private Image greenImage;
	private Image icon;
	private Font titleFont;
	private Font labelFont;

	private DocumentListNavigator navigator;
	private ReconPac[] rpacks;
	private int current;
	private InboundDocumentUIWindow window;

	/**
	 * nodes and kits are appended together in showPack, so index i of both describes the same
	 * table row, which is the index table.getSelectionIndex returns.
	 */
	private ArrayList nodes = new ArrayList();		// FixNode of each table row
	private ArrayList kits = new ArrayList();		// FixKit of each table row
	/**
	 * Both maps are keyed by the FixNode object itself, so entries only ever match nodes of the
	 * pack being shown.
	 */
	private HashMap choices = new HashMap();		// FixNode -> QuickBooks name chosen, not saved yet
	private HashMap remember = new HashMap();		// FixNode -> Boolean.TRUE: remember in the thesaurus

	public ReconDialog() {
	}

	/**
	 * Opens the dialog on packs[selected] and returns when it is closed.
	 * Runs on the UI thread, with its own event loop.
	 */
	public void doReconDialog(Shell parent, ReconPac[] packs, int selected, InboundDocumentUIWindow w) {
		rpacks = packs;
		window = w;
		// With no packs, no images, fonts or shell are created and the call returns at once.
		if (rpacks.length == 0)
			return;

		display = parent.getDisplay();
		// These images and the two fonts below are created on each call and freed together in the
		// shell's dispose listener.
		redImage = new Image(display, TxnProps.getRedImageFile());
		greenImage = new Image(display, TxnProps.getGreenImageFile());
		icon = new Image(display, TxnProps.getIconFile());

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText("Elletra Desktop");
		shell.setImage(icon);
		FormLayout layout = new FormLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		shell.setLayout(layout);

		// A FormAttachment of (n, offset) means n percent of the parent plus offset pixels; form4
		// at 98% minus 2 px is the right edge shared by most controls.
		FormAttachment form1 = new FormAttachment(5, 5);
		FormAttachment form3 = new FormAttachment(2, 2);
		FormAttachment form4 = new FormAttachment(98, -2);
		FormAttachment form5 = new FormAttachment(5, 15);

		// title
		Label tLabel = new Label(shell, SWT.NONE);
		tLabel.setText("Elletra");
		titleFont = new Font(display, new FontData("Arial", 20, SWT.BOLD));
		tLabel.setFont(titleFont);
		FormData data = new FormData();
		data.top = form1;
		data.left = form3;
		tLabel.setLayoutData(data);

		String titleString = "Fix Unmatched Document Data";
		Label titleLabel = new Label(shell, SWT.NONE);
		titleLabel.setText(titleString);
		labelFont = new Font(display, new FontData("Arial", 10, SWT.BOLD));
		titleLabel.setFont(labelFont);
		// The title's width is estimated as average character width times length, and its left
		// edge is moved half of that left of the 50% line. For example, 27 characters at 7 px
		// gives 189 px, so left is 50% minus 94 px.
		GC gc = new GC(titleLabel);
		int titlesize = gc.getFontMetrics().getAverageCharWidth() * titleString.length();
		gc.dispose();
		data = new FormData();
		data.top = form5;
		data.left = new FormAttachment(50, -titlesize / 2);
		titleLabel.setLayoutData(data);

		// navigator between the documents of the inbox
		data = new FormData();
		data.top = form1;
		data.right = form4;
		navigator = new DocumentListNavigator();
		// The navigator receives the pack count and a 1-based position (selected + 1), and calls
		// back into the resetDocumentListTo* methods below.
		Composite nav = navigator.showDocumentListNavigator(shell, data, rpacks.length, selected + 1, this);
		nav.setLayoutData(data);

		docLabel = new Label(shell, SWT.NONE);
		docLabel.setFont(labelFont);
		data = new FormData();
		data.top = new FormAttachment(tLabel, 10);
		data.left = form3;
		data.right = form4;
		docLabel.setLayoutData(data);

		table = setupTable();
		data = new FormData();
		data.top = new FormAttachment(docLabel, 10);
		data.left = form3;
		data.right = form4;
		data.height = 150;
		table.setLayoutData(data);

		optionLabel = new Label(shell, SWT.NONE);
		data = new FormData();
		data.top = new FormAttachment(table, 10);
		data.left = form3;
		data.right = form4;
		optionLabel.setLayoutData(data);

		optionList = new List(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		optionList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				int row = table.getSelectionIndex();
				int sel = optionList.getSelectionIndex();
				// This ignores the click when no row or no list item is selected, for example
				// after showOptions(-1) left the list empty.
				if (row < 0 || sel < 0)
					return;
				// A pick only goes into choices and refreshes the row's image and name; the node
				// itself is untouched until save.
				choices.put(nodes.get(row), optionList.getItem(sel));
				updateRow(row);
			}
		});
		data = new FormData();
		data.top = new FormAttachment(optionLabel, 5);
		data.left = form3;
		data.right = new FormAttachment(70, 0);
		data.bottom = new FormAttachment(100, -5);
		optionList.setLayoutData(data);

		rememberCheck = new Button(shell, SWT.CHECK);
		rememberCheck.setText("Remember");
		rememberCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				int row = table.getSelectionIndex();
				if (row < 0)
					return;
				// The flag is stored for the selected row's node. Unticking removes the entry
				// instead of storing false, so askSave's isEmpty test sees no pending change.
				if (rememberCheck.getSelection())
					remember.put(nodes.get(row), Boolean.TRUE);
				else
					remember.remove(nodes.get(row));
			}
		});
		data = new FormData();
		data.top = new FormAttachment(optionLabel, 5);
		data.left = new FormAttachment(optionList, 10);
		rememberCheck.setLayoutData(data);

		closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// This closes through shell.close rather than dispose, so the shell listener's
				// askSave can still keep the dialog open.
				shell.close();
			}
		});
		data = new FormData();
		data.bottom = new FormAttachment(100, -5);
		data.right = form4;
		data.width = InboundDocumentUIWindow.BUTTON_WIDTH;
		closeButton.setLayoutData(data);

		saveButton = new Button(shell, SWT.PUSH);
		saveButton.setText("Save");
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				save();
			}
		});
		data = new FormData();
		data.bottom = new FormAttachment(closeButton, -5);
		data.right = form4;
		data.width = InboundDocumentUIWindow.BUTTON_WIDTH;
		saveButton.setLayoutData(data);

		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				// Setting doit to false cancels the close. This covers the window's close box as
				// well as the Close button.
				e.doit = askSave();
			}
		});
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				navigator.disposeImages();
				redImage.dispose();
				greenImage.dispose();
				icon.dispose();
				titleFont.dispose();
				labelFont.dispose();
			}
		});

		// The table is filled before the shell is sized and opened.
		showPack(selected);

		shell.setSize(760, 600);
		Rectangle parentRect = parent.getBounds();
		Rectangle dispRect = display.getBounds();
		// The 760x600 shell is centred on the parent, then clamped into the display. For example,
		// a parent at x=100 with width 400 gives 100 + 200 - 380 = -80, which is clamped to 0.
		int x = parentRect.x + parentRect.width / 2 - 380;
		int y = parentRect.y + parentRect.height / 2 - 300;
		shell.setLocation(Math.max(0, Math.min(x, dispRect.width - 760)), Math.max(0, Math.min(y, dispRect.height - 600)));
		shell.open();

		// This is a local event loop: doReconDialog only returns once the shell has been disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * The columns are created in STATUS to QBNAME order. Selecting a row refills the option list
	 * for that row.
	 */
	private Table setupTable() {
		Table t = new Table(shell, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		t.setHeaderVisible(true);
		t.setLinesVisible(true);
		String[] titles = { "", "Field", "Document value", "Description", "QuickBooks name" };
		int[] widths = { 30, 110, 170, 210, 180 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(t, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		t.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				showOptions(table.getSelectionIndex());
			}
		});
		return t;
	}

	/*
	 * show the document rpacks[index]: one row for each fix node whose
	 * value is not a QuickBooks name
	 */
	private void showPack(int index) {
		// current is set first because save and askSave both act on rpacks[current].
		current = index;
		ReconPac rpack = rpacks[index];
		rpack.reconcile();		// refresh the nodes' values, selections and thesaurus matches
		// Pending picks belong to the previously shown nodes, so they are dropped here; callers
		// that need them kept run askSave beforehand.
		choices.clear();
		remember.clear();
		nodes.clear();
		kits.clear();
		table.removeAll();

		ArrayList fixKits = rpack.getFixKits();
		if (fixKits != null) {
			Iterator iter = fixKits.iterator();
			while (iter.hasNext()) {
				FixKit kit = (FixKit) iter.next();
				// A kit that does not ask to be shown, or has no nodes, adds no rows.
				if (!kit.showFix() || kit.getFixNodes() == null)
					continue;
				Iterator niter = kit.getFixNodes().iterator();
				while (niter.hasNext()) {
					FixNode node = (FixNode) niter.next();
					// A node whose value already matches an option needs no fix, so there can be
					// fewer rows than fix nodes.
					if (node.findOptionMatch(node.getValue()) != null)
						continue;
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(FIELD, text(kit.getFixName()));
					item.setText(VALUE, text(node.getValue()));
					item.setText(DESCRIPTION, text(node.getRefValue()));
					nodes.add(node);
					kits.add(kit);
					// updateRow reads nodes by row index, so it runs only after the node has been
					// appended.
					updateRow(nodes.size() - 1);
				}
			}
		}

		docLabel.setText("Document " + text(rpack.getNumber()) + "     From: " + text(rpack.getFrom())
			+ "     Type: " + text(rpack.getType()) + "     Date: " + text(rpack.getDate()));
		// Selecting the first row fills the option list. With no rows, showOptions(-1) disables
		// the list and the checkbox.
		if (nodes.size() > 0) {
			table.select(0);
			showOptions(0);
		} else
			showOptions(-1);
	}

	/**
	 * SWT's setText rejects null, so every model string goes through this helper.
	 */
	private static String text(String s) {
		return s == null ? "" : s;
	}

	// the QuickBooks name of a node: chosen here, else the model's selection or thesaurus match
	private String getChoice(FixNode node) {
		// An unsaved pick wins over the node's selection, which wins over its thesaurus match. For
		// example, a node with only a match shows that match in green.
		String name = (String) choices.get(node);
		if (name == null)
			name = node.getSelection();
		if (name == null)
			name = node.getMatch();
		return name;
	}

	private void updateRow(int row) {
		String name = getChoice((FixNode) nodes.get(row));
		TableItem item = table.getItem(row);
		// Red marks a row whose node has no name from any of the three sources; green marks a row
		// that has one.
		item.setImage(STATUS, name == null ? redImage : greenImage);
		item.setText(QBNAME, text(name));
	}

	// list the QuickBooks names of the row's fix kit
	private void showOptions(int row) {
		// The list is rebuilt on each row change, so its items always belong to the selected row's
		// kit.
		optionList.removeAll();
		if (row < 0) {
			optionLabel.setText("QuickBooks names:");
			optionList.setEnabled(false);
			rememberCheck.setSelection(false);
			rememberCheck.setEnabled(false);
			return;
		}
		FixKit kit = (FixKit) kits.get(row);
		FixNode node = (FixNode) nodes.get(row);
		optionLabel.setText("QuickBooks names for " + kit.getFixName() + " \u2018" + text(node.getValue()) + "\u2019:");
		String name = getChoice(node);
		ArrayList options = kit.getOptions();
		if (options != null) {
			Iterator iter = options.iterator();
			while (iter.hasNext()) {
				String value = ((Option) iter.next()).getValue();
				// Options with a null value are skipped and never shown.
				if (value == null)
					continue;
				optionList.add(value);
				// This preselects the item equal to the row's current name. If no item equals it,
				// nothing is selected.
				if (value.equals(name))
					optionList.select(optionList.getItemCount() - 1);
			}
		}
		optionList.showSelection();
		optionList.setEnabled(true);
		rememberCheck.setEnabled(true);
		// The checkbox shows the flag stored for this node, not the state left by the previous
		// row.
		rememberCheck.setSelection(remember.get(node) != null);
	}

	/*
	 * hand the names chosen to the fix nodes, remember those asked for,
	 * execute the fix kits (which writes the document) and refresh
	 */
	private boolean save() {
		ReconPac rpack = rpacks[current];
		for (int i = 0; i < nodes.size(); i++) {
			FixNode node = (FixNode) nodes.get(i);
			String name = (String) choices.get(node);
			// Only rows with a pick made here get setSelection; other nodes keep whatever the
			// model already had.
			if (name != null)
				node.setSelection(name);
			// Remembering uses getChoice, so a flagged row with no new pick still stores its
			// existing selection or match against the document value.
			if (remember.get(node) != null && getChoice(node) != null)
				Thesaurus.updateThesaurus(getChoice(node), node.getValue());
		}
		try {
			// executeFixKits writes the document. On ClientException the picks stay in the maps
			// and false is returned, which keeps the dialog on this document.
			rpack.executeFixKits();
		} catch (ClientException e) {
			Logger.log("ClientException in ReconDialog.save()", e);
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Elletra Desktop");
			messageBox.setMessage("Document " + rpack.getNumber() + " could not be saved:\n" + e.getMessage());
			messageBox.open();
			return false;
		}
		// After a successful write, the parent window is refreshed and the pack is reloaded. The
		// reload clears both maps and drops rows that now match.
		window.updateReconFields();
		showPack(current);
		return true;
	}

	// false if the user cancels; names chosen and not saved are saved or dropped first
	private boolean askSave() {
		// With no pending picks or flags, there is nothing to ask about.
		if (choices.isEmpty() && remember.isEmpty())
			return true;
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
		messageBox.setText("Elletra Desktop");
		messageBox.setMessage("Save the QuickBooks names chosen for document " + rpacks[current].getNumber() + "?");
		int buttonID = messageBox.open();
		// Yes returns save's result, so a failed save also cancels the close or the move.
		if (buttonID == SWT.YES)
			return save();
		if (buttonID == SWT.NO) {
			choices.clear();
			remember.clear();
			return true;
		}
		// Cancel, or any other result from the message box, keeps the current state.
		return false;
	}

	// ************************ DocumentListNavigator callbacks ************************

	public boolean resetDocumentListToBegin() {
		return resetDocumentListToIndex(0);
	}

	/**
	 * index is 0-based into rpacks. The method returns false, leaving the current document shown,
	 * when askSave is cancelled or its save fails.
	 */
	public boolean resetDocumentListToIndex(int index) {
		if (!askSave())
			return false;
		showPack(index);
		return true;
	}

	public boolean resetDocumentListToEnd() {
		return resetDocumentListToIndex(rpacks.length - 1);
	}
}
