/*
 * Updates the status window when a table row is selected, showing that row's TransPac details
 * according to its stored state.
 */
package com.elletra.mapservice.client.ui;

import com.elletra.mapservice.common.TransPac;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

// table listener for updating status window while selecting items in table
class OutboundDocWindowTableSelectionListener extends SelectionAdapter {
    private final OutboundDocWindow outer;
    
    OutboundDocWindowTableSelectionListener(OutboundDocWindow outer) {
        this.outer = outer;
    }

    public void widgetSelected(SelectionEvent event){
          TableItem      titem;
          
          // Events whose item is not a TableItem are ignored.
          if (event.item instanceof TableItem) {
              titem = (TableItem)event.item;
              DocumentListTData data = (DocumentListTData)titem.getData();
              TransPac tpack = data.getTpack();
              
              String  number = tpack.getNumber();
              int stored = tpack.getStored();
              String smsg = tpack.getSuccessMsg();
              String errormsg = tpack.getErrorMsg();
              String date = tpack.getStoredDate();
              
              String args[][] = null;
              
              // stored > 0 means sent and gives rows for the send date and the reference; stored <
              // 0 gives a single error row; zero gives one row of nulls. For example, stored -1
              // with "unable to send document" yields {{"error", "unable to send document"}}.
              if(stored > 0){
                      args = new String[][] { {"Send on", date }, { "Reference", smsg }  };
              } else if (stored < 0) {
                      args = new String[][] { {"error", errormsg }  };
              } else {
                      args = new String[][] { { null, null }  };
              }
              // Nothing is shown when the status window does not exist.
              if(outer.statusWindow != null){
                      outer.statusWindow.updateTable(number, args);
              }
              
          }
  
  }
  
}
