/*
 * Wraps a list row view and finds its name and address TextViews on first request, caching them so
 * repeated calls for the same row skip findViewById.
 */
package com.dorleto.cabmaster;

import android.view.View;
import android.widget.TextView;

class CopyOfContactWrapper {
    private View row=null;
    private TextView name=null;
    private TextView address=null;
    
    CopyOfContactWrapper(View row) {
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
