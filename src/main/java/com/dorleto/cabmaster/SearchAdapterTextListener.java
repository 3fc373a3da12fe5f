/*
 * Submits a SearchView query as a postcode lookup: the query becomes a one-item Postcode list
 * handed to a PostcoderQueryer, which is started straight away with the stored ListView, Context
 * and pickup flag.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;

public class SearchAdapterTextListener implements 
                                            SearchView.OnQueryTextListener {
      
    boolean isPickup;
	ListView list;
	RelativeLayout rootLayout;
	Context ctx;
	PostcoderQueryer queryer;
	
	SearchAdapterTextListener(ListView l, Context _ctx, boolean _isPickup) {
		 list = l;
		 ctx = _ctx;
		 isPickup = _isPickup;
	}

	SearchAdapterTextListener(ListView l, Context _ctx, RelativeLayout _rootLayout, boolean _isPickup) {
		list = l;
		ctx = _ctx;
		rootLayout = _rootLayout;
		isPickup = _isPickup;
	}  

	  
	 public boolean onQueryTextChange(String newText){
		
		// Typing does nothing here; false lets the SearchView handle the change itself.
		return false;		
	 }
	  
     public boolean onQueryTextSubmit(String query){
    	 ArrayList<Postcode> pcodelist;
    	 pcodelist = new ArrayList<Postcode>();
    	 // The second Postcode field is left empty; only the typed text is looked up.
    	 Postcode p = new Postcode(query, "");
    	 pcodelist.add(p);
    	 
    	 // rootLayout is only set by the four-argument constructor; otherwise the queryer is built
    	 // without it.
    	 if(rootLayout==null){
    	 // look up the postcode
    	 queryer = new PostcoderQueryer(1, list ,pcodelist, ctx, isPickup);
    	 
    	 }
    	 else{
    		 // look up the postcode, passing the root layout as well
    		 queryer = new PostcoderQueryer(1, list ,pcodelist, ctx, rootLayout, isPickup);
        	
    	 }
    	 queryer.startLongRunningOperation();
    	 
    	 return true;		
	 } 	 
	  
	
}
