/*
 * Shows address rows from a Cursor and turns a tapped row into an activity result. When queryType
 * is TO_JNY_FAV, the inner click listener stores the tapped address as a new Favourite and returns
 * RESULT_REFRESH. Otherwise it returns the row id under ADDRESS_ID_PARAMETER with RESULT_OK. Both
 * paths finish the Context, which must be an Activity.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.dorleto.cabmaster.models.Favourite;

public class SearchAdapter extends SimpleCursorAdapter {
	
	Context ctx;
	public final static int FROM_JNY_FAV = 1;
	public final static int TO_JNY_FAV = 2;
	private MyApp app;
	/**
	 * Stays 0 with the first constructor, so such adapters always take the return-the-id path.
	 */
	int queryType;

	public SearchAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		this.ctx = context;
		this.app =(MyApp)ctx.getApplicationContext();
		
	}
  /**
   * Class constructor.
   */
   public SearchAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int queryType) {
		super(context, layout, c, from, to);
		this.ctx = context;
		this.app =(MyApp)ctx.getApplicationContext();
		this.queryType = queryType;
		
	}
 
	/**
	 * Gives the addressLine1 column as the row's text when the adapter converts a row to a string,
	 * as in filtering and completion.
	 */
	public CharSequence convertToString(Cursor cursor) {
		
     int columnIndex = cursor.getColumnIndex("addressLine1");
     return cursor.getString(columnIndex);
  }    

  
  public class SearchAdapterItemClickListener implements 
                                             AdapterView.OnItemClickListener {

	 
      public SearchAdapterItemClickListener() { 
      	
      }
      
      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      	
      	Bundle result;
      	
      	if (queryType == TO_JNY_FAV){
      		//adding favourite address so save to DB
     	 
      		Favourite favourite = new Favourite();
        	
        	try {
         	  com.j256.ormlite.dao.Dao<com.dorleto.cabmaster.models.Address, Integer> addressDao = app.db.getAddressDao();
         	  // The row id is narrowed to int to match the Dao's Integer key.
         	  com.dorleto.cabmaster.models.Address address = addressDao.queryForId((int)id);         	  
         	  favourite.setAddress(address);
         	  
         	  com.j256.ormlite.dao.Dao<Favourite, Integer> favdao = app.db.getFavouriteDao();
         	  favdao.create(favourite);
        		
        	  } catch (Exception e) {
        			// A failed lookup or insert is only logged; the activity still closes with
        			// RESULT_REFRESH.
        			e.printStackTrace();		
        		}		
        		
        	// exit the activity
        	((Activity)ctx).setResult(MyApp.RESULT_REFRESH, null);	    
        	((Activity)ctx).finish();
        	
      	}
      	else {      		
      		Log.i("pos & id:", (Integer.toString(pos)) + Long.toString(id));
      		// return address id to search_address intent
      		result  = new Bundle();
      		result.putLong(MyApp.ADDRESS_ID_PARAMETER, id);	
      		((Activity)ctx).setResult(Activity.RESULT_OK,(new Intent()).putExtras(result));	    
      		((Activity)ctx).finish();
      	}
      } 	
  }

}
