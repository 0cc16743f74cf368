/*
 * Opens the PDF files of the selected documents with the operating system's default handler. An
 * empty selection, and a selection with no PDFs, each bring up an information box. A launch
 * failure shows an error box for that file and the loop goes on. The selection is cleared at the
 * end when at least one PDF was found.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.common.TransPac;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

class OutboundDocWindowViewListener extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowViewListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent evt){
               
               int[] selected = outer.table.getSelectionIndices();
               // With nothing selected, the information box is shown, and the method returns once
               // the box reports OK.
               if(selected.length == 0){
                                              
                       MessageBox messageBox = new MessageBox( outer.shell, SWT.OK | SWT.ICON_INFORMATION);
                       messageBox.setText("Northwind Client");
                       messageBox.setMessage("No documents are selected");
                       int result = messageBox.open();
                       
                       switch (result) {
                               case SWT.OK:
                                       return;
                        }                    

               }

               // Set when any selected row has a PDF name, whether or not the file then opens.
               boolean pdfFound = false;
                   //open all selected pdf files one by one
           for (int i=0; i< selected.length; i++)
           {
                      // Get TableItem and TransPac
                       TableItem    item    = outer.table.getItem(selected[i]);
                       DocumentListTData data = (DocumentListTData)item.getData();
                       TransPac     tpack   = data.getTpack();
                          
                       // Get filename of PDF
                       String pdf = tpack.getPdffile();
                       // A null name or the literal text "null" means the row has no PDF, and it
                       // is skipped.
                       if(pdf == null || pdf.equals("null")){
                               continue;                               
                       }
      
                     pdfFound = true;
                                       
                       try {
                               
                           // The command is passed as an array, so spaces in the path stay within
                           // one argument; the path is QB_OUTDIR with the file name appended
                           // directly.
                           Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", outer.QB_OUTDIR + pdf});
                           // The three-second pause happens only for index i == 0; if the first
                           // selected row has no PDF, no pause happens at all.
                           if (i == 0)  
                               Thread.sleep(3000);
                           //wait 3 seconds after the first file to let it open
                           
                     } catch (Exception e){
                             // The stack trace goes to standard error and the user sees the file
                             // name and message; the remaining files are still tried.
                             e.printStackTrace();
                             MessageBox messageBox = new MessageBox( outer.shell, SWT.OK | SWT.ICON_ERROR);
                             messageBox.setText("Northwind Client");
                             messageBox.setMessage("Could not open " + pdf + ": " + e.getMessage());
                             messageBox.open();
                       } 
              
           }
           // Shown when no selected row had a PDF name.
           if(!pdfFound){
               
               MessageBox messageBox = new MessageBox( outer.shell, SWT.OK | SWT.ICON_INFORMATION);
               messageBox.setText("Northwind Client");
               messageBox.setMessage("No PDF available for selected documents");
               int result = messageBox.open();
               
               switch (result) {
                       case SWT.OK:
                               return;
                }                    

       }
       // Clears the selection once the PDFs have been handed to the handler.
       outer.table.deselectAll();   
       }
}
