/*
 * Shows addresses of one chosen type (POIs, search results, favourites, recent addresses,
 * favourite journeys or nearby results) and returns the picked row to the caller through
 * setResult. The intent extras query_type and query_text choose the first query. The matching
 * entry of the menu JSON map is moved to the front of an action-bar dropdown, so dropdown
 * positions index the reordered map. Each dropdown choice runs a new query and passes it to
 * checkListVars, which either swaps the cursor in the current MyCursorAdapter or builds a new
 * adapter when the row layout must change. "nearby" gets a GPS fix on a background HandlerThread,
 * and a usable fix hands off to NearbyQueryer on the main thread. The static ShowAdd flag switches
 * the menu between search and add actions.
 */
package com.dorleto.cabmaster;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class POIListView extends SherlockActivity implements SectionIndexer,
		AdapterView.OnItemClickListener, ActionBar.OnNavigationListener {

	/**
	 * Compared with the fix time minus the current time, both in milliseconds.
	 */
	protected static final long MAX_GPS_TIME_ERROR = 108000000;
	/**
	 * Used when a fix reports no accuracy; at 100 it is under the 250 cutoff, so such fixes always
	 * pass the accuracy test.
	 */
	protected static final float DEFAULT_ACCURACY = (float) 100.0;
	private ListView list;
	private Handler mHandler = null;
	private MyApp app;
	private getGPSFix myLocation;
	/**
	 * Cursor reopened in onResume and closed in onPause; it is not attached to the list.
	 */
	Cursor c;
	String[] from_all = new String[] { "addressLine1", "addressLine2",
			"favourite._id" };
	String query_type;
	String query_text;
	boolean noDropDown;
	boolean isPickup;
	private String[] locationTypesArray;
	List<Map<String, String>> locationButtonsMap;
	private ProgressDialog myProgressDialog;
	Cursor db_cursor;
	int[] to_all = new int[] { R.id.listtext };
	int[] to_allstreet = new int[] { R.id.listtextStreet };
	protected static final int FINISHED = 1;
	SearchView search;
	/**
	 * Position of the current dropdown choice in the reordered locationButtonsMap; showAddDialog
	 * reads it.
	 */
	int itemIndex;
	/**
	 * Static, so it is shared by every instance of this screen; only onNavigationItemSelected
	 * changes it.
	 */
	static Boolean ShowAdd = false;

	/**
	 * When ShowAdd is set the search item is hidden and the add item shown; otherwise the menu
	 * stays as inflated. invalidateOptionsMenu rebuilds it after each dropdown change.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.location_chooser_menu, menu);

		if (ShowAdd == true) {
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.Add_Menu).setVisible(true);
		}

		return true;
	}

	/**
	 * When the activity loses focus, stop managing the cursor. This will cause
	 * it to be re-queried if the activity returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopManagingCursor(c);
		c.close();
		c = null;
	}

	/**
	 * When the activity is destroyed, close any open cursor, then carry on.
	 */
	@Override
	public void onDestroy() {
		if (c != null) {
			stopManagingCursor(c);
			c.close();
			c = null;
		}
		super.onDestroy();
	}

	/**
	 * When the activity restarts, re-query for data if there is no cursor
	 * currently defined.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (c == null) {
			try {
				c = app.db.autocomplete_query();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			startManagingCursor(c);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.Theme_Sherlock);
		// The dropdown set up at the end of onCreate takes the title's place.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		super.onCreate(savedInstanceState);

		// The extras must be present and query_type must be non-null, as it is compared with
		// equals. "single_entry" and "is_pickup" arrive as strings, and parseBoolean gives false
		// for anything but "true", including null.
		final Bundle extras = getIntent().getExtras();
		query_type = extras.getString("query_type");
		query_text = extras.getString("query_text");
		noDropDown = Boolean.parseBoolean(extras.getString("single_entry"));
		isPickup = Boolean.parseBoolean(extras.getString("is_pickup"));

		app = (MyApp) getApplicationContext();

		setContentView(R.layout.poilist);
		app = (MyApp) getApplicationContext();

		locationButtonsMap = MyApp.getJSONMap(MyApp.MENU_JSON, false, false);

		list = (ListView) findViewById(R.id.poilist);

		list.setFastScrollEnabled(true);

		list.setOnItemClickListener(this);

		if (query_type.equals("poi")
				|| query_type.equals("search")) {
			try {
				db_cursor = app.db.type_query(query_text);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (query_type.equals("favourite")) {
			db_cursor = app.db.favourites_query();

		} else if (query_type.equals("recent")) {
			db_cursor = app.db.recent_query();

		} else if (query_type.equals("fav_journey")) {
			Log.i("This works", "yes");
			setupFavJnyList();

		} else if (query_type.equals("nearby")) {

		} else {
			list.setAdapter(new MyCursorAdapter(this,
					R.layout.favouriteslistitem, db_cursor, from_all, to_all,
					list, null));
		}

		// Managing ties the cursor to the activity lifecycle; it stays null for "nearby" and when
		// a query fails.
		if (db_cursor != null) {
			startManagingCursor(db_cursor);
		}

		// Set up the navigation drop down, with the selected type first
		int selected_location = findArrayPosition(query_type, query_text);
		// Example: a match at index 3 moves that entry to index 0 and shifts entries 0 to 2 down
		// by one. With no match, index 0 is removed and re-added, so the order is unchanged.
		Map<String, String> moveMap = locationButtonsMap
				.get(selected_location);
		locationButtonsMap.remove(selected_location);
		locationButtonsMap.add(0, moveMap);
		ArrayList<String> locationTypesList;
		int size;
		// With a single entry, only position 0 can be chosen, and that is the moved entry.
		if (noDropDown) {
			locationTypesList = new ArrayList<String>();
			locationTypesList.add(moveMap
					.get("text_name"));
			size = 1;
		} else {
			locationTypesList = MyApp.createStringList(locationButtonsMap,
					"text_name");
			size = locationButtonsMap.size();
		}
		locationTypesArray = new String[size];
		locationTypesList.toArray(locationTypesArray);

		Context context = getSupportActionBar().getThemedContext();
		ArrayAdapter<String> actionlist = new ArrayAdapter<String>(context,
				R.layout.sherlock_spinner_item, locationTypesArray);
		actionlist
				.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		// Selections call onNavigationItemSelected with a position into locationTypesArray, whose
		// order matches locationButtonsMap.
		getSupportActionBar().setListNavigationCallbacks(actionlist, this);
	}

	private void setupFavJnyList() {

		// Replaces db_cursor and the list adapter, and sets a listener that returns a journey id
		// instead of an address id.
		db_cursor = app.db.fav_jnys_query();
		String[] from_fav_jny = new String[] { "nickName", "fromAddress",
				"toAddress" };

		int[] to_fav_jny = new int[] { R.id.name, R.id.fromAddress,
				R.id.toAddress };

		list.setAdapter(new MyCursorAdapter(this, R.layout.fav_journey_row,
				db_cursor, from_fav_jny, to_fav_jny, list, null));
		list.setOnItemClickListener(new favJourneyOnItemClickListener());

	}

	/**
	 * Returns the first index whose "query_type" and "query_text" both match, or 0 if none do;
	 * every entry must hold both keys.
	 */
	private int findArrayPosition(String query_type, String query_text) {
		int i;
		for (i = 0; i < locationButtonsMap.size(); i++) {
			if (locationButtonsMap.get(i)
					.get("query_type").equals(query_type)
					&& locationButtonsMap.get(i)
							.get("query_text")
							.equals(query_text))
				return i;
		}
		return 0;
	}

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and its
	 * posts run on the UI thread.
	 */
	Handler mainHandler = new Handler() {

	};

	getGPSFix.LocationResult locationResult = new getGPSFix.LocationResult() {
		private float accuracy;

		@Override
		public void gotLocation(final Location location) {
			Log.i("location: ", location.toString());
			// Example: a reported accuracy of 120 becomes 180 and passes the test below 250; 200
			// becomes 300 and fails unless the time test passes.
			if (location.hasAccuracy())
				accuracy = 1.5f * location.getAccuracy();
			else
				accuracy = DEFAULT_ACCURACY;

			// Positive only when the fix's timestamp is ahead of the device clock.
			long timediff = location.getTime() - System.currentTimeMillis();
			// we have two tests
			if ((accuracy < 250)
					|| (timediff > MAX_GPS_TIME_ERROR)) {
				// FINISHED goes to mHandler, which dismisses the progress dialog on the GPS
				// thread.
				mHandler.sendMessage(mHandler.obtainMessage(FINISHED));
				// NearbyQueryer is built on the UI thread because it is given the list view.
				mainHandler.post(new Runnable() {
					public void run() {
						NearbyQueryer nearbyQuery = new NearbyQueryer(list,
								location, accuracy, POIListView.this);
						nearbyQuery.startLongRunningOperation();
					}
				});
			} else {
				// We display a GPS error condition.
				if (!isFinishing()) {
					mHandler.sendMessage(mHandler.obtainMessage(FINISHED));
					new DialogWrapper(POIListView.this, 
					    	getResources().getString(R.string.location_fail_dialog_title),
					    	getResources().getString(R.string.internet_fail_dialog_title),DialogWrapper.LOCATION_FAIL).createDialog();
				}

			}
		}
	};

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		// Picking a postcode starts a further address lookup for that postcode instead of
		// returning. Rows from other adapters return the address id in column 0, as the list's
		// id is the last "_id" column (the favourite or recent id).
		if (parent.getAdapter() instanceof PostcodeAdapter) {
			ArrayList<Postcode> pcodelist = new ArrayList<Postcode>();
			Postcode postcode = (Postcode) parent.getAdapter().getItem(position);
			// Only the chosen postcode's value is carried into a one-element list for the
			// follow-up lookup.
			pcodelist.add(new Postcode(postcode
					.getPostcode(), ""));
			PostcoderQueryer queryer = new PostcoderQueryer(AddressSearch.BOOKING_ADDRESS_SEARCH, list, pcodelist, this, isPickup);
			queryer.startLongRunningOperation();
		}
		else {	
			final Bundle result = new Bundle();
			result.putLong(MyApp.ADDRESS_ID_PARAMETER, ((Cursor) parent.getAdapter().getItem(position)).getLong(0));
			setResult(RESULT_OK, new Intent().putExtras(result));
			finish();
		}
	}

	/**
	 * ShowAdd is cleared first and set again only for "favourite" and "fav_journey". Returns false
	 * for every choice.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		ShowAdd = false;
		itemIndex = itemPosition;
		Cursor newCursor;
		if (locationButtonsMap.get(itemPosition)
				.get("query_type").equals("poi")
				|| locationButtonsMap.get(itemPosition)
						.get("query_type")
						.equals("search")) {
			try {
				newCursor = app.db.type_query(locationButtonsMap
						.get(itemPosition)
						.get("query_text"));
				checkListVars(false, false, list.getAdapter(), newCursor);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			if (locationButtonsMap.get(itemPosition)
					.get("query_type")
					.equals("nearby")) {
				// The list is not changed here; it is filled later by NearbyQueryer once a fix
				// arrives.
				startGPS();
			}

			else {

				if (locationButtonsMap.get(itemPosition)
						.get("query_type")
						.equals("favourite")) {
					ShowAdd = true;
					newCursor = app.db.favourites_query();
					checkListVars(false, false, list.getAdapter(), newCursor);
				}

				else {

					if (locationButtonsMap.get(itemPosition)
							.get("query_type")
							.equals("recent")) {
						newCursor = app.db.recent_query();
						checkListVars(false, false, list.getAdapter(),
								newCursor);
					}

					else {
						if (locationButtonsMap.get(itemPosition)
								.get("query_type")
								.equals("fav_journey")) {
							ShowAdd = true;
							// No cursor is passed because setupFavJnyList runs its own query.
							checkListVars(false, true, list.getAdapter(), null);
						}
					}
				}
			}
		}

		// Rebuilds the menu so onCreateOptionsMenu applies the new ShowAdd value.
		invalidateOptionsMenu();

		return false;

	}

	/**
	 * Decides whether the new data fits the current adapter. With no adapter, it builds the
	 * matching list. A PostcodeAdapter with isNearby false is replaced by a standard list. A
	 * favourite-journey list and a standard list are rebuilt when the row layout differs;
	 * otherwise only the cursor is swapped.
	 */
	private void checkListVars(boolean isNearby, boolean isFavJny,
			ListAdapter adapter, Cursor newCursor) {

		// checks if adapter is null, sets up correct list
		if (adapter == null && isFavJny == true) {
			setupFavJnyList();
			// adapter is null and not fav journey, sets up standard list
		} else if (adapter == null && isFavJny == false) {
			setupStandardList(newCursor);
		} else if (isNearby == false && adapter instanceof PostcodeAdapter)
			setupStandardList(newCursor);
		else {

			if (isNearby == false && isFavJny == true) {
				if (adapter instanceof PostcodeAdapter) {
					// Do nothing
				} else if (((MyCursorAdapter) adapter).rowLayout == R.layout.favouriteslistitem) {
					setupFavJnyList();
				}
			} else {
				if (isNearby == false && isFavJny == false) {
					if (adapter instanceof PostcodeAdapter) {
						// Do nothing
					} else if (((MyCursorAdapter) adapter).rowLayout == R.layout.fav_journey_row) {
						setupStandardList(newCursor);
					} else
						//update the list's cursor with an up-to-date cursor
						((MyCursorAdapter) list.getAdapter()).changeCursor(newCursor);
				}
			}
		}

	}

	/**
	 * A new adapter each call; this activity is set again as the click listener because
	 * setupFavJnyList had replaced it.
	 */
	private void setupStandardList(Cursor newCursor) {
		list.setAdapter(new MyCursorAdapter(this, R.layout.favouriteslistitem,
				newCursor, from_all, to_all, list, null));

		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);
	}

	/**
	 * The id is the row id from the favourite journeys cursor.
	 */
	private class favJourneyOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(final AdapterView<?> parent, final View v,
				final int pos, final long id) {
			if (noDropDown
					&& MyApp.getOneButtonBooking().equals(
							"1")) {
				// With a single entry and getOneButtonBooking() returning "1", the journey's
				// details screen is opened instead of returning the id.
				openFavJouOBBScreen((int) id);
			} else {
				Log.i("id = ", Long.toString(id));

				Bundle result = new Bundle();
				result.putLong(MyApp.FAV_JNY_ID_PARAMETER, id);
				setResult(RESULT_OK, new Intent().putExtras(result));
				finish();
			}
		}
	}

	/**
	 * RESULT_OK from a started screen is forwarded unchanged to this screen's caller;
	 * RESULT_REFRESH reloads favourites into the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			setResult(RESULT_OK, new Intent().putExtras(extras));
			finish();
		}
		else if(resultCode == MyApp.RESULT_REFRESH){
			Cursor newCursor = app.db.favourites_query();
			checkListVars(false, false, list.getAdapter(), newCursor);
		}
	}

	public void backSelected(MenuItem menu) {
		finish();
	}

	/**
	 * Starts AddressSearch for a booking address; its RESULT_OK result is passed on by
	 * onActivityResult.
	 */
	public void showSearchDialog(MenuItem menu) {
		Intent searchIntent = new Intent(this, AddressSearch.class);

		searchIntent.putExtra(AddressSearch.CLICK_LISTENER_BUNDLE, AddressSearch.BOOKING_ADDRESS_SEARCH);
		searchIntent.putExtra("is_pickup", Boolean.toString(isPickup));
		startActivityForResult(searchIntent, 0);
	}

	/**
	 * The add action depends on the current dropdown choice: an address search for favourites, or
	 * the new favourite journey screen. Any other type does nothing.
	 */
	public void showAddDialog(MenuItem menu) {

		if (locationButtonsMap.get(itemIndex)
				.get("query_type").equals("favourite")) {
			Intent searchIntent = new Intent(this, AddressSearch.class);

			searchIntent.putExtra(AddressSearch.CLICK_LISTENER_BUNDLE, AddressSearch.FAVOURITES_ADDRESS_SEARCH);
			searchIntent.putExtra("is_pickup", Boolean.toString(isPickup));
			startActivityForResult(searchIntent, 0);
		} else {

			if (locationButtonsMap.get(itemIndex)
					.get("query_type")
					.equals("fav_journey")) {
				Intent FavJourneysIntent = new Intent(this,
						NewFavouriteJourney.class);

				startActivity(FavJourneysIntent);
			}
		}
	}

	/**
	 * Shows a progress dialog, then runs the fix request on a new "GPS" HandlerThread;
	 * locationResult later posts FINISHED to dismiss the dialog.
	 */
	public void startGPS() {

		myProgressDialog = ProgressDialog.show(this, "Please wait...",
				"Getting location Fix", true);

		HandlerThread t = new HandlerThread("GPS");
		t.start();
		// Bound to the HandlerThread's looper, so handleMessage runs on the GPS thread, not the UI
		// thread.
		mHandler = new Handler(t.getLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == FINISHED) {
					if (!isFinishing()) {
						myProgressDialog.dismiss();
					}
				}
			}
		};

		mHandler.post(new Runnable() {

			public void run() {
				getGPS();
			}
		});
	}

	private void openFavJouOBBScreen(int id) {

		Intent ScreenIntent = new Intent(this, FavJourneyDetails.class);
		ScreenIntent.putExtra("FAV_OBB_ID", id);

		startActivity(ScreenIntent);
	}

	// This method gets the users GPS position.

	private void getGPS() {
		myLocation = new getGPSFix();
		myLocation.getLocation(this, locationResult);
	}

	/**
	 * The SectionIndexer methods supply no sections: null for the list and 0 for every position.
	 */
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
}
