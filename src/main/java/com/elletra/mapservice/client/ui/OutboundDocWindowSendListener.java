/*
 * Sends the selected outbound documents. For each table row it decrypts the TransPac's data file
 * from QB_OUTDIR, translates it according to the document type, posts it over HTTPS, and records
 * the outcome in the TransPac, which is then saved as a .tp file. A progress popup is shown for
 * each document and is ended on every path. Failures are counted in errs; after the loop, any
 * error produces a summary box, then the stored fields are refreshed and the selection is cleared.
 * The outer finally block re-enables the buttons.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.client.connections.Https;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;

/**
 * This is the send button selection listener.
 * 
 */
class OutboundDocWindowSendListener extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowSendListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent evt){
           try {
               // Counts documents whose decryption, translation or send failed; the count only
               // decides whether the summary box appears.
               int errs = 0;  // tracks number of errors
               int[]        selected    = outer.table.getSelectionIndices();
               // An empty selection returns at once, and the finally block still runs.
               if(selected.length == 0){
                       return;
               }
               for(int i = 0; i < selected.length; i++){
                       // Get TableItem and TransPac
                       TableItem    item    = outer.table.getItem(selected[i]);
                       DocumentListTData itemData = (DocumentListTData)item.getData();
                       TransPac     tpack   = itemData.getTpack();
                          
                       String number = tpack.getNumber();
                       // One popup per document; the inner finally block ends it after each
                       // document, and the outer finally block ends it again.
                       ProgressIndicator.popup("Transmitting document .." + number);
                       
                       // The .tp name joins to, type and number with underscores and turns every
                       // colon into an underscore: to "A:1", type "order" and number "7" give
                       // "A_1_order_7", saved as "A_1_order_7.tp".
                       String datafileName = (tpack.getTo() +
                                               "_" +
                                               tpack.getType() +
                                               "_" +
                                               tpack.getNumber()).replace(':', '_');

                       // Read the Datafile
                       String datafile = tpack.getDatafile();
                       String type = tpack.getType();  // get type, order, invoice, credit
                   
                       // The data file name is appended directly to QB_OUTDIR, so QB_OUTDIR must
                       // end with a path separator for the file to be found.
                       File data = new File(outer.QB_OUTDIR + datafile);
                   
                       // A missing data file is only logged and is not counted in errs.
                       if(data.exists()){
                               
                               //Trys to decrypt the encrypted px data file
                               try{
                                   Document doc = XmlLite.pEncrypted(data.getAbsolutePath());
                                   // A null result from decryption skips the document without
                                   // counting an error.
                                   if(doc != null){
                                           Document    tdoc = null;
                                           //Translates the doc to a supported DOC
                                           try{
                                               // Only "invoice", "order" and "credit" are
                                               // translated; any other type leaves tdoc null, so
                                               // that document is not sent, saved or counted.
                                               if("invoice".equals(type)){
                                                       tdoc = outer.translateInvoice(doc);
                                               } else if("order".equals(type)){
                                                       tdoc = outer.translateOrder(doc);               
                                               } else if("credit".equals(type)){
                                                       tdoc = outer.translateCredit(doc);
                                               }
                                               if(tdoc != null){
                                                    Https clientHttps = new Https();
                                                    
                                                    String response = null;
                                                    try {
                                                        response = clientHttps.postForward(tdoc);
                                                    } catch (ClientException e){
                                                        // A failed post ends the popup and shows the
                                                        // exception message; when the box returns OK, the
                                                        // loop moves to the next document without updating
                                                        // or saving the TransPac.
                                                        ProgressIndicator.end();
                                                        MessageBox messageBox = new MessageBox( outer.shell, SWT.OK | SWT.ICON_ERROR);
                                                        messageBox.setText("Northwind Client");
                                                        messageBox.setMessage(e.getMessage());
                                                        int val = messageBox.open();
                                                        
                                                        switch (val) {
                                                                case SWT.OK:
                                                                        // This continue applies to the enclosing for loop,
                                                                        // not to the switch.
                                                                        continue;  // to next document in for loop
                                                         }                    

                                                        
                                                    }
                                                    
                                                    Logger.log("response:" + response);
                                                  
                                                    // An accepted response stamps the current date and
                                                    // sets stored to 1; a rejected one sets stored to -1
                                                    // with a fixed error message.
                                                    boolean ok = outer.parseResponse(response);
                                                    if(!ok) {
                                                        errs++;
                                                        tpack.setStored(-1);
                                                        tpack.setErrorMsg("unable to send document");
                                                    } else {

                                                        tpack.setStoredDate(outer.buildDateString());  // set current date
                                                        tpack.setStored(1);
                                                    }
                                                    
                                                    // The file is written on both outcomes, so a failure
                                                    // state persists alongside a success.
                                                    tpack.toFile(outer.QB_OUTDIR + datafileName + ".tp");  // save tpack in Outdir
                                               }
                                           } catch(LiteException e){
                                               // A translation failure is counted, recorded in the
                                               // TransPac with its message, saved to the .tp file,
                                               // and shown to the user.
                                               ProgressIndicator.end();
                                               String msg = e.getMessage();
                                               
                                               errs++;
                                               tpack.setStored(-1);
                                               tpack.setErrorMsg(msg);
                                               tpack.toFile(outer.QB_OUTDIR + datafileName + ".tp");  // save the failure in Outdir
                                               MessageBox messageBox = new MessageBox( outer.shell, SWT.OK | SWT.ICON_ERROR);
                                               messageBox.setText("Northwind Client");
                                               messageBox.setMessage(msg);
                                               int val = messageBox.open();
                                               
                                               switch (val) {
                                                       case SWT.OK:
                                                               continue;  // to next document in for loop
                                                }                    

                                           }
                                   }
                               } catch(LiteException e){
                                       // A LiteException that escapes the inner handler, such as
                                       // one from decryption, is counted and logged but not
                                       // recorded in the TransPac.
                                       errs++;
                                       Logger.log("LiteException in OutboundDocWindow.sendbutton(),unable to translate the outbound document");
                               } finally{
                                       // Ends this document's popup however its processing
                                       // finished.
                                       ProgressIndicator.end();
                               }
                       } else {
                               Logger.log("data doesn't exist");
                       }
               }    
            
               String msg = null;
               // With no errors, the message is built but not shown, and the code goes straight to
               // the refresh.
               if(errs == 0) {
                   msg = "Documents transmitted with no errors";
               } else {
                   msg = "One or more documents could not be transmitted";
                   // The summary box is created with only an icon style; unless open returns
                   // SWT.OK, the method returns before refreshing the stored fields and clearing
                   // the selection.
                   MessageBox messageBox = new MessageBox( outer.shell, SWT.ICON_INFORMATION);
                   messageBox.setText("Northwind Client");
                   messageBox.setMessage(msg);
                   int val = messageBox.open();
                   
                   if(val != SWT.OK) {
                       return;
                   }                    
               }

               // The refresh runs after every document is processed, so the table shows the stored
               // flags set above.
               outer.updateStoredFields();
               outer.table.deselectAll();

           } catch(SWTException err){
                   // An SWTException, such as one from a destroyed table, is logged and ends the
                   // send.
                   Logger.log("removeButton.getSelectionIndex() IDW table has been destroyed", err);
                   return;
           } finally{
                   // Runs on every path, including the empty-selection return, and ends any popup
                   // still showing.
                   outer.enableButtons(true);
                   ProgressIndicator.end();
           }
   }
}
