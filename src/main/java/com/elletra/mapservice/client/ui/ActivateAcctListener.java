/*
 * Handles the activate-account button of a setup tab. It copies the form into the tab's current
 * receive account and rejects a reserved username or a missing required userid or secret. It then
 * builds an XML AcctSetup document. Once the user confirms, it posts the document, and a reply
 * containing "200" updates or adds the account's table row and its stored entry. Cancelling
 * instead shows the built document.
 */
package com.elletra.mapservice.client.ui;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

/**
 * Reads and writes the fields of the one SetupTab passed in and keeps no state of its own.
 */
class ActivateAcctListener extends SelectionAdapter {
	private final SetupTab setupTab;
	ActivateAcctListener(SetupTab setupTab){
		this.setupTab = setupTab;
	}
	
	// Escapes a value for use inside the XML activation document
	private static String escapeXml(String s) {
		// A null value passes through, and string concatenation then writes it as the text null.
		// The ampersand is replaced first so the entities added after it keep their own
		// ampersands; if it came last, "<" would end up as "&amp;lt;".
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	// Receive Account Activate Button pushed ---------------
	public void widgetSelected(SelectionEvent event) {
		// Load output from pointer to current rcvacct in table box
        setupTab.storeGUIinAcct();
        // The checks below read currentRcvAcct, so these two calls must run before them.
        setupTab.updateCurrentAcct();
        // double check active box is still checked
        if (setupTab.currentRcvAcct.active) {
	        String u = setupTab.userField.getText();
	        // usernames are compared and sent in lower case
	        u = u.toLowerCase();
	        String p = setupTab.passField.getText();
	        // The name was lowercased, so "QBDemo" is rejected too; the box has only an OK button,
	        // so the method ends here.
	        if (u.equals("qbdemo")) {
	        	MessageBox messageBox = new MessageBox (setupTab.shell,
		        SWT.ICON_INFORMATION | SWT.OK);
		        messageBox.setText ("Elletra Desktop");
		        messageBox.setMessage (u + " is not a legal username");
				int returnmessage = messageBox.open ();
				if (returnmessage == SWT.OK) return;
	        }
			// Each check stops the method only when its flag is set and the value is null; with
			// the flag clear, a null value goes on into the document as the text null.
			if ((setupTab.currentRcvAcct.doUserid) && (setupTab.currentRcvAcct.userid == null)) {
				MessageBox messageBox = new MessageBox (setupTab.shell,
					        SWT.ICON_INFORMATION | SWT.OK);
				messageBox.setText ("Elletra Desktop");
				messageBox.setMessage ("userid can't be null");
				int returnmessage = messageBox.open ();
				if (returnmessage == SWT.OK) return;
			}
			if ((setupTab.currentRcvAcct.doSecret) && (setupTab.currentRcvAcct.secret == null)) {
				MessageBox messageBox = new MessageBox (setupTab.shell,
					        SWT.ICON_INFORMATION | SWT.OK);
				messageBox.setText ("Elletra Desktop");
				messageBox.setMessage ("secret can't be null");
				int returnmessage = messageBox.open ();
				if (returnmessage == SWT.OK) return;
			}

			// Every value taken from the form or account goes through escapeXml; the fixed header
			// and memo texts are written as they stand.
			StringBuffer buf = new StringBuffer();;
			buf.append("<Document>");
			buf.append("<Header>");
			buf.append("<From>");
			buf.append("<Name>" + escapeXml(u) + "</Name>");
			buf.append("<ID type='" + escapeXml(setupTab.currentRcvAcct.userid_label) + "'>" + escapeXml(setupTab.currentRcvAcct.userid) + "</ID>");
			buf.append("</From>");
			buf.append("<To>");
			buf.append("<Name>AcctSetup</Name>");
			buf.append("</To>");
			buf.append("<Sender>");
			buf.append("<Name>TxnClient</Name>");
			buf.append("<Secret>secret</Secret>");
			buf.append("</Sender>");
			buf.append("<Type>AcctSetup</Type>");
			buf.append("<Date>20080716</Date>");
			buf.append("</Header>");
			buf.append("<AcctSetup>");
			buf.append("<Date>20080708</Date>");
			buf.append("<Name>" + escapeXml(u) + "</Name>");
			buf.append("<Email>" + escapeXml(u) + "</Email>");
			buf.append("<Password>" + escapeXml(p) + "</Password>");
			buf.append("<Extrinsic name='Memo'>Elletra thanks you</Extrinsic>");
			buf.append("<Account>");
			buf.append("<Name>" + escapeXml(setupTab.currentRcvAcct.label) + "</Name>");
			buf.append("<UserID type='" + escapeXml(setupTab.currentRcvAcct.userid_label) + "'>" + escapeXml(setupTab.currentRcvAcct.userid) + "</UserID>");
			buf.append("<Secret>" + escapeXml(setupTab.currentRcvAcct.secret) + "</Secret>");
			buf.append("<Extrinsic name='Memo'>Additional configuration with " + escapeXml(setupTab.currentRcvAcct.label) + " may be required to complete setup</Extrinsic>");
			buf.append("</Account>");
			buf.append("</AcctSetup>");
			buf.append("</Document>");
			MessageBox messageBox;

			// Confirm activation
			messageBox = new MessageBox (setupTab.shell,
			        SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			messageBox.setText ("Elletra Desktop");
			messageBox.setMessage ("Activate\n" +
			        		setupTab.currentRcvAcct.label + 
			        		"\nUserID:" + setupTab.currentRcvAcct.userid);
			int returnmessage = messageBox.open ();
	
			if (returnmessage == SWT.OK) {
				// Only OK posts the document; any other answer falls through to showing the
				// document below.
				String response = SetupTab.post(buf.toString());
				// Success is any reply containing "200" anywhere; other replies reach the return
				// below with no message.
				if (response.indexOf("200") != -1) {
					// The same box is reused, so it keeps its question icon and OK and Cancel
					// buttons; only OK goes on to update the table.
					messageBox.setText ("Elletra Desktop");
					messageBox.setMessage (setupTab.currentRcvAcct.label + " configured");
					returnmessage = messageBox.open ();
					if (returnmessage == SWT.OK) {
				        // look through current list of accts
			        	// find a name label match
						String[] savedAcct = SetupTab.getRcvAcct( setupTab.currentRcvAcct.label);
				        if (savedAcct != null) {
		                	// Matching label: replace userid and secret
		                	// Need to update rcvacctdata:
                                        TableItem[] titems = setupTab.table.getItems();
				        	// Every row whose first column equals the label gets columns 1 and 2
				        	// rewritten, with a null secret becoming an empty cell.
				        	for (int i=0; i<titems.length; i++) {
				                String s = titems[i].getText(0);
				                if ( s.equals(setupTab.currentRcvAcct.label) ) {
			                		// UserName:
			                		titems[i].setText(1, setupTab.currentRcvAcct.userid);
			                		// PW:
			                		if (setupTab.currentRcvAcct.secret != null) {
					    				titems[i].setText(2, setupTab.currentRcvAcct.secret);
					    			}
			                		else {
				                		titems[i].setText(2, "");
				                	}
				                }
                                                setupTab.table.setRedraw(true);
				        	}
		        	        // UserName:
		        	       	savedAcct[1] = setupTab.currentRcvAcct.userid;
		        	       	// PW:
		        	       	savedAcct[2] = setupTab.currentRcvAcct.secret;
				        }
				        else {
				        	// No entry has this label, so a new row is added; its password cell
				        	// stays unset when the secret is null.
				        	TableItem item = new TableItem(setupTab.table, SWT.NONE);
						    item.setText(0, setupTab.currentRcvAcct.label);
		                	item.setText(1, setupTab.currentRcvAcct.userid);
					    	// Re-enable the table
					    	setupTab.table.setEnabled(true);
					    	setupTab.table.setRedraw(true);
					    	if (setupTab.currentRcvAcct.secret != null) {
					    		item.setText(2, setupTab.currentRcvAcct.secret);
					    	}

				        	// Each stored entry has three slots: label, userid and secret. Slot 2
				        	// stays null when there is no secret.
				        	String[] a = new String[3];
				        	a[0] = setupTab.currentRcvAcct.label;
				        	a[1] = setupTab.currentRcvAcct.userid;
				        	if (setupTab.currentRcvAcct.secret != null) {
				        		a[2] = setupTab.currentRcvAcct.secret;
				        	}
				        	if (SetupTab.rcvacctdata == null) {
				        		SetupTab.rcvacctdata = new ArrayList<String []>();
				        	}
				        	SetupTab.rcvacctdata.add(a);
				        }
					}
				}
				return;
			}
			// Reached only when the confirmation was not OK; both answers to this box end the
			// method.
			messageBox.setText ("Elletra Desktop");
			messageBox.setMessage (buf.toString());
			returnmessage = messageBox.open ();
			if (returnmessage == SWT.OK){
				return;
			}
        }
	}
	
	// end Activate Account Action Button ---------------------------------------
}
