/*
 * Wraps a list row view and finds its name and address TextViews on first request, caching each so
 * later calls skip findViewById.
 */
package com.dorleto.cabmaster;

import android.view.View;
import android.widget.TextView;

class ContactWrapper {
    private View row=null;
    private TextView name=null;
    private TextView address=null;
    
    ContactWrapper(View row) {
      this.row=row;
    }
    
    TextView getName() {
      if (name==null) {
        name=(TextView)row.findViewById(R.id.contact_pick_name);
      }
      
      return(name);
    }
    
    View getRow() {
    	return row;
    }
    
    TextView getAddress() {
        if (address==null) {
          address=(TextView)row.findViewById(R.id.contact_pick_address);
        }
        
        return(address);
      }
  }
