/*
 * Removes the selected documents from the table after a yes/no confirmation, calling removeTpack
 * on the outer window for each one and disposing its row data. Buttons are disabled for the whole
 * operation. The finally block re-enables them on every path, including the early returns for an
 * empty selection or a declined confirmation.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.common.Logger;
import com.elletra.mapservice.common.TransPac;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

class OutboundDocWindowRemoveListener extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowRemoveListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent evt){
           // Get selected table items
           outer.enableButtons(false);
           
           try {
               // Indices are captured once and used both for the per-item work and for the final
               // bulk remove.
               int[]        selected    = outer.table.getSelectionIndices();
               
               if(selected.length < 1){
                   return;
               }
               
               //We need a confirmation
               int val = SWT.NO;

               MessageBox messageBox = new MessageBox( outer.shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
               messageBox.setText("Confirm Document Delete");
               messageBox.setMessage("Are you sure you want to remove these docs from the working directory?");
               val = messageBox.open();
               // Anything other than YES, including closing the dialog, cancels the removal.
               if(val != SWT.YES){
                   return;
               }
               
               //OK, go delete them
               for(int i = 0; i < selected.length; i++){
                       // Get TableItem and TransPac
                       TableItem    item    = outer.table.getItem(selected[i]);
                       // Each row's data must be a DocumentListTData that holds the row's
                       // TransPac.
                       DocumentListTData data = (DocumentListTData)item.getData();
                       TransPac     tpack   = data.getTpack();
                       
                       // The document is removed from the outer window before its row data is
                       // disposed.
                       outer.removeTpack(tpack);                               
                       
                       data.dispose();
               }              

               // Rows are removed after the loop so the indices stay valid while items are read;
               // removing inside the loop would shift the later indices.
               outer.table.remove(selected);
               outer.table.deselectAll();

           } catch(SWTException err){
                   // An SWTException, such as one from a destroyed table, is logged and ends the
                   // operation; the finally block still re-enables the buttons.
                   Logger.log("removeButton.getSelectionIndex() IDW table has been destroyed", err);
                   return;
           } finally{
                   outer.enableButtons(true);
           }
   }
   
}
