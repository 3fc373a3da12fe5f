/*
 * Address search screen with two paths to results. Typing in the text box autocompletes from the
 * local database through SearchAdapter, whose filter provider re-queries on each constraint.
 * Pressing the search button sends the typed text as a single Postcode to PostcoderQueryer, which
 * fills addressesList. The intent extras (pickup flag and click listener type) are handed to both
 * the adapter and the queryer so a chosen address is routed to the right caller.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.sql.SQLException;
import java.util.ArrayList;

public class AddressSearch extends SherlockActivity implements View.OnClickListener {
	private AutoCompleteTextView search_text_view;
	private String search_text;
	private MyApp app;
	ArrayList <Postcode>pcodelist;
	private ListView addressesList;
	ImageButton search_button;
	RelativeLayout rootview;
	/**
	 * Taken from the CLICK_LISTENER_BUNDLE extra, with values defined by the constants below;
	 * stays 0 when the intent has no extras.
	 */
	int PostcoderClickListenerType;
	boolean isPickup;
	
	public static final String CLICK_LISTENER_BUNDLE = "clickListener";
    public static final int BOOKING_ADDRESS_SEARCH=1;
    public static final int FAVOURITES_ADDRESS_SEARCH=2;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		  MenuInflater inflater = getSupportMenuInflater();
		  inflater.inflate(R.menu.action_bar_back, menu);
		  return true;
		}
   
    public void onCreate(Bundle savedInstanceState) {
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			// The pickup flag arrives as a string; Boolean.parseBoolean gives false for null
    			// or any text other than "true" in any case.
    			isPickup = Boolean.parseBoolean(extras.getString("is_pickup"));
    			PostcoderClickListenerType = extras.getInt(CLICK_LISTENER_BUNDLE);
    		}
    		setTheme(R.style.Theme_Sherlock);
    		setTitle(R.string.search);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.addresssearch);
            
            app = (MyApp)getApplicationContext();
            
            search_button = (ImageButton)findViewById(R.id.postcoder_address_search_button);
            rootview = (RelativeLayout)findViewById(R.id.address_search_root);
            search_button.setOnClickListener(this);
            search_text_view = (AutoCompleteTextView) findViewById(R.id.address_search_text);
            search_text_view.setOnItemClickListener(new MyClickListener(search_text_view));
            addressesList = (ListView)findViewById(R.id.json_output);
            addressesList.setOnItemSelectedListener(new listChangeRowColourOnSelection(this));
            
            Cursor c = null;
            try {
            	// If the query throws, c stays null and the adapter starts with no rows until the
            	// filter supplies a cursor.
            	c = app.db.autocomplete_query();
            } catch (SQLException e) {
            	e.printStackTrace();
            }
            
            // Ties the cursor to the activity lifecycle so it is deactivated, requeried and closed
            // along with the screen.
            this.startManagingCursor(c);
            
            // The addressLine1 column fills the dropdown_text view of each dropdown row.
            String[] from = {"addressLine1"};
            int[] to = {R.id.dropdown_text};
            SearchAdapter adapter =  new SearchAdapter(this, R.layout.dropdown_item, c, from, to, PostcoderClickListenerType);
            // Runs for each filter request: a null constraint reloads every row, otherwise the
            // text is wrapped in percent signs, e.g. "high" becomes "%high%", before being passed
            // to the database helper.
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                	Cursor cursor = null;
                	if (constraint == null) {
						try {
							cursor = app.db.autocomplete_query();
						} catch (SQLException e) {
							e.printStackTrace();
						}
                	}
					else {
						String s = '%' + constraint.toString() + '%';
						try {
							cursor = app.db.autocomplete_query(s);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
                	return cursor;
                }
             });
            
            // From API level 11 the text colour comes from the textColour resource; older versions
            // keep the layout's colour.
            if (Build.VERSION.SDK_INT >= 11) 
            	search_text_view.setTextColor(getResources().getColor(R.color.textColour));
            
            search_text_view.setAdapter(adapter);
            // The listener is an inner class of SearchAdapter, so it is created from this adapter
            // instance and can reach its state.
            SearchAdapter.SearchAdapterItemClickListener listener = adapter.new SearchAdapterItemClickListener();
			
			search_text_view.setOnItemClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.postcoder_address_search_button) {
			search_text = search_text_view.getText().toString();
			// An empty box starts no lookup.
			if (search_text.length() > 0 )
				startPostcoderQuery();
		}
		
	}
	
	/**
	 * Creates a new one-item list for each search, pairing the typed text with an empty second
	 * value, and passes the result list, root view and pickup flag to the queryer.
	 */
	private void startPostcoderQuery() {
		pcodelist = new ArrayList<Postcode>();
		pcodelist.add(new Postcode(search_text,""));
		//start asynch download
		PostcoderQueryer single_query = new PostcoderQueryer(PostcoderClickListenerType, addressesList, 
				pcodelist, this, rootview, isPickup);
		single_query.startLongRunningOperation();
	}
	
	 public void backSelected(MenuItem menu) {
	        finish();
	    }
	 
	 
	 /**
	  * Only logs a click; the view passed to the constructor is not kept.
	  */
	 private class MyClickListener implements AdapterView.OnItemClickListener {
		MyClickListener (AutoCompleteTextView actv) {
	        super();
	    }
	     
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	        Log.i("item Click  ", "yes");
	    }
	}
	 
	/**
	 * When a row is chosen, convertToString supplies that row's addressLine1 value as the text
	 * placed in the box.
	 */
	class MyCursorAdapter extends SimpleCursorAdapter {
        public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            }

        @Override 
        public CharSequence convertToString(Cursor cursor) {
            // Get the label for this row out of the "addressLine1" column
            final int columnIndex = cursor.getColumnIndex("addressLine1");
            return cursor.getString(columnIndex);

        }
    } 
	 
}
