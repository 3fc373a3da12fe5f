/*
 * Handles a tap on a SearchView suggestion by reading the address id from column 0 of the
 * adapter's cursor row at that position. It returns the id to the calling activity under
 * ADDRESS_ID_PARAMETER with RESULT_OK, then finishes that activity.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.CursorAdapter;

import com.actionbarsherlock.widget.SearchView;

public class SearchAdapterSuggestionListener implements 
                                            SearchView.OnSuggestionListener {                                           
    CursorAdapter adapter;
    Context ctx;
	
		SearchAdapterSuggestionListener(CursorAdapter a, Context _ctx) {
			Log.i("suggestion listener: ", "true");
			adapter = a;
			ctx = _ctx;
			
	    }  
	    
	  public boolean onSuggestionClick(int position) {
		  
		  // get the adapter cursor
		  Cursor cur = adapter.getCursor();
		  
		  // get the record where the current index is pointing.
	      
		  cur.moveToPosition(position);	 
	      Bundle result;
	      result  = new Bundle();
	      
	      //Record 0 is the Address ID
	      Log.i("result: ", Integer.toString(cur.getInt(0)));
	      result.putLong(MyApp.ADDRESS_ID_PARAMETER, cur.getInt(0));	
	
	      //passing back the address id
	      ((Activity)ctx).setResult(Activity.RESULT_OK,(new Intent()).putExtras(result));	    
	      
	      ((Activity)ctx).finish();
	      
	      
	      // Returning true marks the click handled, so the SearchView does not apply its own
	      // default action.
	      return true;
	  }

	  public boolean onSuggestionSelect(int position) {
		  // False leaves selection by keys to the SearchView's default handling.
		  return false;
	  }
	
}
