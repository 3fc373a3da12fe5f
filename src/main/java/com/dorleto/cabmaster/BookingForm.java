/*
 * Runs the screen where a cab booking is put together: pickup, destination, travel time, passenger
 * count and vehicle type. onCreate fills a Booking from a stored booking id (to edit or rebook),
 * from a favourite journey id, or starts a blank one. Later choices arrive in two ways. Address
 * pickers report back through onActivityResult. The time, passenger and vehicle dialogs call the
 * listener methods, which write into the shared booking field and bkg_VehicleType. The book button
 * runs airport rules, postcode lists, personal details, address and time checks in that order. It
 * then records the addresses as recents and saves the booking in BookingConfirm, which opens
 * FlightDetails or ConfirmBooking.
 */
package com.dorleto.cabmaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.Booking;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.dorleto.cabmaster.models.Recent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each text button passed to setupButtons sends its clicks here, and the picker dialogs call back
 * through onButtonSelectedListener; each of those callbacks dismisses the fragment field it
 * belongs to, so that field must have been set by the matching show method first.
 */
public class BookingForm extends SherlockFragmentActivity implements View.OnClickListener, 
    onButtonSelectedListener {
	TextView toSelectionButton;
	TextView fromSelectionButton;
	TextView numPaxButton;
	TextView vehicleTypeSpin;
	TextView timeSelectionButton;
	TextView bookJnyButton;
	static final int BOOKING_MARGIN = 5;
	DialogFragment datePickerFragment;
	ArrayAdapter<CharSequence> vehicleTypeAdapter;
	Vehicle[] vehicles;
	DialogFragment noPaxPickerFragment;
	DialogFragment vehiclePickerFragment;
	/**
	 * Used both as the request code and as a "requestCode" extra; its value of 4 matches no case
	 * in onActivityResult's switch, so a result from the confirm screen is never taken as an
	 * address choice.
	 */
	static final int BOOKING_CONFIRM = 4;
	/**
	 * Payment types compared with the static BookingType when a new booking is set up in onCreate.
	 */
	private static final int CASHBOOKING = 0;
	private static final int ACCOUNTBOOKING = 1;
	private static final int PREPAIDBOOKING = 2;
	
	/**
	 * A short, to match the type Booking.setNoPassengers takes.
	 */
	private static final short DEFAULT_PASSENGERS = 1;
	/**
	 * Index into the vehicles array, used whenever no vehicle has been chosen.
	 */
	private static final int DEFAULT_VEHICLE = 0;
	static final int ADD_5_MINUTES_MILIS = 325000;
	ArrayAdapter<CharSequence> numPaxAdapter;
	/**
	 * Values stored as the Integer tag of the star images and read back in onClick to decide which
	 * way to toggle.
	 */
	private static final int STAR_ON = 1;
	private static final int STAR_OFF = 0;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to know
	 * which end of the journey an address is for.
	 */
	public static final int FROM_SELECTION = 1;
	public static final int TO_SELECTION = 2;
	public static final int VIA_SELECTION = 3;
	/**
	 * Static, so a value set through SetBookingType stays for every later instance until it is set
	 * again; left unset it is 0, the same as CASHBOOKING.
	 */
	static int BookingType;
	private static MyApp app;
	Booking booking;
	int from_in_poi;
	Context context;
	Dao<Booking, Integer> bookingDao;
	/**
	 * Pattern gives abbreviated weekday, day of month, abbreviated month and 24-hour time, for
	 * both loaded and newly picked times.
	 */
	SimpleDateFormat date_format;
	int to_in_poi;
	Dialog mDateTimeDialog;
	ImageView fromfav;
	ImageView tofav;

	TableLayout firstTableLayout;
	TableLayout secondTableLayout;
	LinearLayout whole_booking_layout;
	/**
	 * 999 means no vehicle has been picked, and BookingConfirm then keeps a loaded booking's vehicle
	 * or uses the first entry of app.getVehicles(). Any other value is an index into that array.
	 */
	int bkg_VehicleType = 999;
	ToggleButton viaToggleButton;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.action_bar_back, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the views inflated from the layout take
		// the Sherlock theme.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		// Only shows the wrong-details dialog here; the result is ignored and the screen still
		// builds. The same check runs again when booking.
		checkDetails(this);
		context = this;
		setContentView(R.layout.bookingform);

		app = (MyApp) getApplicationContext();
		vehicles = app.getVehicles();
		firstTableLayout = (TableLayout) findViewById(R.id.first_booking_table_layout);
		secondTableLayout = (TableLayout) findViewById(R.id.second_booking_table_layout);
		fromSelectionButton = (TextView) findViewById(R.id.from_button);
		fromSelectionButton.requestFocus();
		toSelectionButton = (TextView) findViewById(R.id.to_button);
		timeSelectionButton = (TextView) findViewById(R.id.travel_time_button);
		date_format = new SimpleDateFormat("EEE d MMM HH:mm");
		numPaxButton = (TextView) findViewById(R.id.no_of_pax_button);
		vehicleTypeSpin = (TextView) findViewById(R.id.vehicle_type_button);
		bookJnyButton = (TextView) findViewById(R.id.book_journey_button);
		
		// With "OBB" true the screen was opened for a favourite journey, whose id is read later
		// under "OBBID"; otherwise the extras may carry a booking id and a rebook flag.
		Bundle extras = getIntent().getExtras();
		boolean obb = false;
		if (extras != null) {
			obb = extras.getBoolean("OBB");

			if (!obb) {
				boolean rebook = extras.getBoolean(app.REBOOKING_PARAMETER);
				int bookingId = extras.getInt(app.BOOKING_ID_PARAMETER);

				// getInt returns 0 when the id extra is absent, so only a positive id loads a
				// stored booking.
				if (bookingId > 0) {
					if (bookingDao == null)
						bookingDao = app.db.getBookingDao();
					try {
						booking = bookingDao.queryForId(bookingId);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					fromSelectionButton.setText(booking.getFromAddress()
							.getAddressLine1()); // displays current from
													// location
					toSelectionButton.setText(booking.getToAddress()
							.getAddressLine1()); // displays current to
													// location
					if (!rebook) {
						if (booking.isAsapPickup()) {
							timeSelectionButton.setText(getResources()
									.getString(R.string.asap));
						} else {
							timeSelectionButton.setText(date_format
									.format(booking.getTravelTime()));
						}
					} else {
						// Rebooking keeps the addresses, passengers, vehicle and payment flags,
						// but clears the reference, time, job status, cancellation and
						// registration, so the copy is shown as a fresh ASAP pickup.
						booking.setBookingRef(0);
						booking.setTravelTime(null);
						booking.setAsapPickup(true);
						booking.setRegisteredWithCabmaster(false);
						booking.setJobStatus(0);
						booking.setCancelled(false);
					}
				}
			}
		}
		// Reached for new bookings and favourite journeys; a new booking starts as ASAP so a time
		// only has to be picked for a later pickup.
		if (booking == null) {
			booking = new Booking(); // add empty booking if none initialised
										// above
			booking.setAsapPickup(true);

		}

		// A positive passenger count means a stored booking was loaded, so its own values are
		// shown. Otherwise the defaults are shown, while the booking still holds 0 until a dialog
		// or BookingConfirm sets them.
		if (booking.getNoPassengers() > 0) {
			numPaxButton.setText(Integer.toString(booking.getNoPassengers()));
			vehicleTypeSpin.setText(app.getVehNameFromCode(booking.getVehicleCode()));
		} else {
			numPaxButton.setText(Integer.toString(DEFAULT_PASSENGERS));
			vehicleTypeSpin.setText(vehicles[DEFAULT_VEHICLE].getName());
		}

		// The star images are not in this list, so they only reach onClick if a listener is set on
		// them elsewhere.
		TextView[] buttons = { fromSelectionButton, toSelectionButton,
				timeSelectionButton, bookJnyButton, vehicleTypeSpin,
				numPaxButton };
		setupButtons(buttons);

		// An id of 0 means the booking has not been stored, which covers both blank bookings and
		// favourite journeys.
		if (booking.get_id() == 0) {
			// Any setting containing "0" presets the AS DIRECTED destination here, while
			// startMenuIntent offers that option only when the setting equals "0" exactly; for
			// example "10" passes here but not there.
			if (app.getDisableAsDirected().contains("0")) {
				booking.setToAddress(getAsDirected());
				toSelectionButton.setText(getResources().getString(R.string.as_directed));
			}
			else
				toSelectionButton.setText(getResources().getString(R.string.select_destination));
			
			// Any other BookingType value leaves the payment flags as the new Booking has them.
			if (BookingType == CASHBOOKING) {
				booking.setAccountBooking(false);
				booking.setPrePaidBooking(false);
			} else if (BookingType == ACCOUNTBOOKING) {
				booking.setAccountBooking(true);
				booking.setPrePaidBooking(false);
			} else if (BookingType == PREPAIDBOOKING) {
				booking.setAccountBooking(false);
				booking.setPrePaidBooking(true);
			}

			// obb can only be true when extras was non-null, so reading OBBID here is reached only
			// with extras present.
			if (obb) {
				int favJourneyId = extras.getInt("OBBID");
				Dao<FavouriteJourney, Integer> favJnyDao = app.db.getfavJnyDao();

				FavouriteJourney tempfavourite = null;
				try {
					tempfavourite = favJnyDao.queryForId(favJourneyId);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (tempfavourite != null) {
					booking.setFromAddress(tempfavourite.getFromAddress());
					fromSelectionButton.setText(tempfavourite.getFromAddress()
							.getAddressLine1()); // displays from address
					booking.setToAddress(tempfavourite.getToAddress());
					toSelectionButton.setText(tempfavourite.getToAddress()
							.getAddressLine1()); // displays to address
				}

			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fromSelectionButton.setTextColor(getResources().getColor(
					R.color.textColour));
			toSelectionButton.setTextColor(getResources().getColor(
					R.color.textColour));
			numPaxButton.setTextColor(getResources().getColor(
					R.color.textColour));
			vehicleTypeSpin.setTextColor(getResources().getColor(
					R.color.textColour));
			timeSelectionButton.setTextColor(getResources().getColor(
					R.color.textColour));
		}

	}

	public void Resume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void setupButtons(TextView[] btns) {
		for (TextView b : btns)
			b.setOnClickListener(this);
	}

	/**
	 * The id tests are separate ifs, but view ids differ, so at most one branch acts per click.
	 */
	public void onClick(View v) {
		int viewid = v.getId();

		if (viewid == R.id.liststar) {
			// The star tag holds an Integer, STAR_OFF or STAR_ON. The cast needs the tag to have
			// been set before the click.
			if ((Integer) fromfav.getTag() == STAR_OFF) {
				fromfav.setImageResource(R.drawable.btn_star_big_on);
				fromfav.setTag(STAR_ON);
			} else {
				fromfav.setImageResource(android.R.drawable.btn_star_big_off);
				fromfav.setTag(STAR_OFF);
			}
		}

		if (viewid == 10) {
			if ((Integer) tofav.getTag() == STAR_OFF) {
				tofav.setImageResource(R.drawable.btn_star_big_on);
				tofav.setTag(STAR_ON);
			} else {
				tofav.setImageResource(android.R.drawable.btn_star_big_off);
				tofav.setTag(STAR_OFF);
			}
		}

		if (viewid == R.id.from_button)
			startMenuIntent(FROM_SELECTION);
		if (viewid == R.id.travel_time_button)
			showTimeDialog();
		if (viewid == R.id.to_button)
			startMenuIntent(TO_SELECTION);
		if (viewid == R.id.no_of_pax_button)
			showPaxDialog();

		if (viewid == R.id.vehicle_type_button)
			showVehicleDialog();
		// Each failed check shows a dialog and returns, so the booking is saved only when every
		// check in order passes: airport rules, account-only postcodes, return postcodes, personal
		// details, both addresses, then time.
		if (viewid == R.id.book_journey_button) {
			
			// Airport pickups may not be ASAP, must be at least two hours ahead and may not go to
			// an as-directed destination. For example, at 10:00 a pickup at 11:30 is below the
			// 12:00 limit and is refused.
			if (booking.isAirportPickup()) {
				if (booking.isAsapPickup()) {
					DialogWrapper dialog = new DialogWrapper(this, (String) getResources().getText(R.string.flightASAPTitle), 
														(String) getResources().getText(R.string.flightASAPText));
					dialog.createDialog();
					return;
					
				} else {
					Date now = new Date();
					now.setTime(System.currentTimeMillis() + 120*60*1000);  // 2hrs
				  	if (booking.getTravelTime().getTime() < now.getTime()) {
				  		
						DialogWrapper dialog = new DialogWrapper(this, (String) getResources().getText(R.string.flightTwoHourTitle), 
															(String) getResources().getText(R.string.flightTwoHourText));
						dialog.createDialog();
						return;

				  	} else if(booking.getToAddress() != null && booking.getToAddress().isAsDirected()) {

						DialogWrapper dialog = new DialogWrapper(this, (String) getResources().getText(R.string.flightAsDirectedTitle), 
								(String) getResources().getText(R.string.flightAsDirectedText));
						dialog.createDialog();
						return;

					}
				}
			}

			// With the setting "1", a booking that is not on account needs a pickup postcode
			// containing one of the listed entries; the match is a substring, so an entry "X1"
			// matches "X12". With no pickup set this check is skipped and checkJourney reports it.
			if (app.getAccountOnlyPostcodes().equals("1")) {
				if(!booking.isAccountBooking()) {
					if(booking.getFromAddress() != null) {
				    	boolean found = false;
				        String pickUpPostCode = booking.getFromAddress().getPostcode();
				    	String[] postCodes = getResources().getStringArray(R.array.account_only_postcodes);

						for (String s : postCodes) {
							if (pickUpPostCode.contains(s)) {
								found = true;
								break;
							}
						}
						
						if (!found) {
							DialogWrapper dialog = new DialogWrapper(this, (String) getResources().getText(R.string.book_invalid_locations_title), 
																(String) getResources().getText(R.string.return_postcodes));
							dialog.createDialog();
							return;
						}
					}
				}
			}
			
			// With the setting "1", either the pickup or the destination postcode must contain a
			// listed entry. The check runs only once both addresses are set; otherwise
			// checkJourney reports the missing one.
			if (app.getReturnPostcodes().equals("1")) {
				if ((booking.getFromAddress() != null) && (booking.getToAddress() != null)) {
					boolean found = false;
					String[] postCodes = getResources().getStringArray(R.array.return_postcodes);
					String pickUpPostCode = booking.getFromAddress().getPostcode();

					for (String s: postCodes) {
						if (pickUpPostCode.contains(s)) {
							found = true;
							break;
						}
					}

					if (!found) {
						String destinationPostCode = booking.getToAddress().getPostcode();
						for (String s : postCodes) {
							if (destinationPostCode.contains(s)) {
								found = true;
								break;
							}
						}
					}

					if (!found) {
						DialogWrapper dialog = new DialogWrapper(this, (String) getResources().getText(R.string.book_invalid_locations_title), 
																(String) getResources().getText(R.string.return_postcodes));
						dialog.createDialog();
						return;
					}
				}
			}

			// Details are checked again here because they may have been changed since onCreate
			// ran.
			boolean chkdetails = checkDetails(this);
			if (chkdetails) {
				boolean checkJourney = checkJourney();
				if (checkJourney) {
					boolean chkTime = checkTime();
					if (chkTime) {
						// Each chosen address gets a Recent row, reused if one already points at
						// it, with its date refreshed; createOrUpdate inserts new rows and updates
						// old ones. The AS DIRECTED destination is never stored.
						Dao<Recent, Integer> RecentDao = app.db.getRecentDao();
						Recent fromRecent = checkExistingRecent(
								booking.getFromAddress(), RecentDao);
						Recent toRecent = null;
						fromRecent.setAddress(booking.getFromAddress());
						fromRecent.setDateAdded(new Date());
						if (!booking.getToAddress().isAsDirected()) {
							toRecent = checkExistingRecent(
									booking.getToAddress(), RecentDao);
							toRecent.setAddress(booking.getToAddress());
							toRecent.setDateAdded(new Date());
						}

						try {
							RecentDao.createOrUpdate(fromRecent);
							// dont bother putting as directed in recents table
							if (!booking.getToAddress().isAsDirected()) {
								RecentDao.createOrUpdate(toRecent);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}

						BookingConfirm();
					}
				}
			}
		}
	}

	/**
	 * Looks up Recent rows by the address_id column and returns the first match, or a new unsaved
	 * Recent when none exists. It returns null only if the query throws.
	 */
	private Recent checkExistingRecent(Address address,
			Dao<Recent, Integer> recentDao) {
		Recent recent = null;
		QueryBuilder<Recent, Integer> queryBuilder;
		List<Recent> recentList;
		try {
			queryBuilder = recentDao.queryBuilder();
			queryBuilder.where().eq("address_id", address.getID());
			recentList = recentDao.query(queryBuilder.prepare());
			if (recentList.size() > 0)
				recent = recentList.get(0);
			else
				recent = new Recent();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return recent;
	}

	/**
	 * Offers the as-directed option only for the destination and only when the setting equals "0",
	 * and the nearby option only for the pickup. requestType is passed as the request code so
	 * onActivityResult knows which address to fill.
	 */
	public void startMenuIntent(final int requestType) {
		boolean hasAsDirected = false;
		boolean hasNearBy = false;
		if (app.getDisableAsDirected().equals("0") && requestType == TO_SELECTION) {
			hasAsDirected = true;
		}
		if (requestType == FROM_SELECTION) {
			hasNearBy = true;
		}
		final List<Map<String, String>> locationButtonsMap = app
				.getJSONMap(MyApp.MENU_JSON, hasAsDirected, hasNearBy);
		final ArrayList<String> locationTypesList = app.createStringList(
				locationButtonsMap, "text_name");
		String[] menuItems = new String[locationTypesList.size()];
		locationTypesList.toArray(menuItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select");
		// The tapped position is used as an index into locationButtonsMap, so the labels list must
		// keep the map's order. Any query type other than asDirected, search or nearby opens
		// POIListView with that type and its text.
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				String query_type = locationButtonsMap.get(item).get(
						"query_type");
				String query_text = locationButtonsMap.get(item).get(
						"query_text");
				if (query_type.equals("asDirected")) {
					booking.setToAddress(getAsDirected());
					toSelectionButton.setText(getResources().getString(R.string.as_directed));
				} else if (query_type.equals("search")) {
					Intent searchIntent = new Intent(context,
							AddressSearch.class);
					if (requestType == FROM_SELECTION)
						searchIntent.putExtra("is_pickup", "true");
					else
						searchIntent.putExtra("is_pickup", "false");
					startActivityForResult(searchIntent, requestType);
				} else if (query_type.equals("nearby")) {
					Intent searchGPSIntent = new Intent(context,
							SearchGPS.class);
					startActivityForResult(searchGPSIntent, requestType);

				} else {

					Intent favouritesViewIntent = new Intent(context,
							POIListView.class);
					favouritesViewIntent
							.putExtra("query_type",
									query_type);
					favouritesViewIntent
							.putExtra("query_text",
									query_text);
					favouritesViewIntent.putExtra("single_entry",
							"false");
					if (requestType == FROM_SELECTION)
						favouritesViewIntent.putExtra("is_pickup", "true");
					else
						favouritesViewIntent.putExtra("is_pickup", "false");
					startActivityForResult(favouritesViewIntent, requestType);
				}
			}
		});
		builder.show();
	}

	/**
	 * Reuses the single stored address whose first line is "AS DIRECTED", so repeated picks share
	 * one row; if there is none, one is created, flagged as directed, with the postcode "xxxx".
	 */
	protected Address getAsDirected() {
		Dao<Address, Integer> addressDao = app.db.getAddressDao();
		Address asDirAddress = null;
		List<Address> addressList = null;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("addressLine1", "AS DIRECTED");
		try {
			addressList = addressDao.queryForFieldValuesArgs(map);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		if (addressList.size() > 0)
			asDirAddress = addressList.get(0);
		else {
			asDirAddress = new Address();
			asDirAddress.setAddressLine1("AS DIRECTED");
			asDirAddress.setPostcode("xxxx");
			asDirAddress.setAsDirected(true);
			try {
				addressDao.create(asDirAddress);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return asDirAddress;
	}
	
	/**
	 * Airport pickups go to FlightDetails with the pickup time in milliseconds. That time is set
	 * there, because the airport checks in onClick refuse ASAP pickups before this method is
	 * reached.
	 */
	private void BookingConfirm() {
		Intent nextIntent;
		
		if(booking.isAirportPickup()) {
			nextIntent = new Intent(this, FlightDetails.class);
			nextIntent.putExtra("PickupTimeFlight", booking.getTravelTime().getTime());
		} else {
			nextIntent = new Intent(this, ConfirmBooking.class);
		}
		
		// Set passengers and vehicle type
		if(booking.getNoPassengers() == 0) 
			booking.setNoPassengers(DEFAULT_PASSENGERS);
		
		
		// A vehicle picked on this screen wins; otherwise a loaded booking keeps its code, and
		// only a booking with no code gets the first vehicle.
		if(bkg_VehicleType != 999)
			booking.setVehicleCode(app.getVehicles()[bkg_VehicleType].getCabmasterCode());
		else if(booking.getVehicleCode() == null)
			booking.setVehicleCode(app.getVehicles()[DEFAULT_VEHICLE].getCabmasterCode()); // set as first in vehicles_list

		if (bookingDao == null)
			bookingDao = app.db.getBookingDao();
		try {
			// A new row is created and its id read back with getLastId; an existing row is
			// updated. Both branches send the id as a long so the next screen reads one type.
			if (booking.get_id() == 0) {
				bookingDao.create(booking);
				nextIntent.putExtra(app.BOOKING_ID_PARAMETER, getLastId());

			} else {
				bookingDao.update(booking);
				nextIntent.putExtra(app.BOOKING_ID_PARAMETER, (long) booking.get_id());
			}

			nextIntent.putExtra("requestCode", BOOKING_CONFIRM);
			startActivityForResult(nextIntent, BOOKING_CONFIRM);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads max(_id) from the booking table as text and parses it, so it relies on the row just
	 * created having the highest id. It returns 0 if the query throws.
	 */
	private long getLastId() {
		String[] resultArray;
		Dao<Booking, Integer> bookingDao = app.db.getBookingDao();
		long lastId = 0;
		try {
			GenericRawResults<String[]> results = bookingDao
					.queryRaw("select max(_id) from booking");
			resultArray = results.getResults().get(0);
			lastId = Integer.parseInt(resultArray[0]);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lastId;
	}

	/**
	 * A set time must be strictly later than five minutes from now: at 10:00 a 10:05 pickup is
	 * refused and 10:06 passes. A refused time is cleared back to ASAP, and no time at all counts
	 * as ASAP and passes.
	 */
	private boolean checkTime() {
		boolean valid = true;
		if (booking.getTravelTime() != null) {
			Date now = new Date();
			Log.i("now: ", new Date(now.getTime() + 5 * 60 * 1000).toString());
			Log.i("booked: ", booking.getTravelTime().toString());
			if (!booking.getTravelTime().after(
					new Date(now.getTime() + 5 * 60 * 1000))) {
				DialogWrapper dialog = new DialogWrapper(this,
						(String) getResources().getText(
								R.string.book_time_in_past_title),
						(String) getResources().getText(
								R.string.book_time_in_past_message));
				dialog.createDialog();
				booking.setTravelTime(null);
				booking.setAsapPickup(true);
				valid = false;
			}
		} else {
			booking.setAsapPickup(true);
		}

		return valid;
	}

	/**
	 * Both addresses must be chosen; the empty branch means a complete journey passes without
	 * change.
	 */
	private boolean checkJourney() {
		boolean valid = true;
		if ((booking.getFromAddress() != null)
				&& (booking.getToAddress() != null)) {

		} else {

			valid = false;
			DialogWrapper dialog = new DialogWrapper(this,
					(String) getResources().getText(
							R.string.book_invalid_locations_title),
					(String) getResources().getText(
							R.string.book_invalid_locations_message));
			dialog.createDialog();

		}
		return valid;
	}

	/**
	 * Loads the stored personal details and validates them; on failure the dialog carries the
	 * BOOK_WRONG_DETAILS code and uses ctx for its resources.
	 */
	public boolean checkDetails(Context ctx) {
		PersonalDetails details = new PersonalDetails(this);
		details.getDetails();
		boolean isValid = details.isValid();
		if (!isValid) {
			DialogWrapper dialog = new DialogWrapper(ctx,
					(String) ctx.getResources().getText(
							R.string.book_wrong_details_title),
					(String) ctx.getResources().getText(
							R.string.book_wrong_details_message),
					DialogWrapper.BOOK_WRONG_DETAILS);

			dialog.createDialog();
		}

		return isValid;
	}

	/**
	 * Only RESULT_OK results are used. The address id arrives as a long and is narrowed to int for
	 * the DAO. A pickup in category "AIRPORTS" turns on the airport rules and the FlightDetails
	 * step. VIA_SELECTION changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// An address id and a favourite journey id are handled independently; if both arrive,
			// the favourite is applied last and its addresses win.
			if (data.hasExtra(app.ADDRESS_ID_PARAMETER)) {
				Dao<Address, Integer> addressDao = app.db.getAddressDao();
				Address tempAddress = null;
				try {
					tempAddress = addressDao
							.queryForId((int) data.getLongExtra(
									app.ADDRESS_ID_PARAMETER, 0));

				} catch (SQLException e) {
					e.printStackTrace();
				}

				switch (requestCode) {
				case FROM_SELECTION:
					booking.setFromAddress(tempAddress);
					// The category is null-checked first, and any pickup not in "AIRPORTS" clears
					// the airport flag set by an earlier choice.
					if(tempAddress.getCategory() != null && tempAddress.getCategory().equals("AIRPORTS")) {
						booking.setAirportPickup(true);
					} else {
						booking.setAirportPickup(false);
					}
					fromSelectionButton.setText(tempAddress.getAddressLine1()); // displays
																				// from
																				// address
					break;
				case TO_SELECTION:
					booking.setToAddress(tempAddress);
					toSelectionButton.setText(tempAddress.getAddressLine1()); // displays
																				// to
																				// address
					break;
				case VIA_SELECTION:
					break;
				}
			}

			if (data.hasExtra(app.FAV_JNY_ID_PARAMETER)) {
				Dao<FavouriteJourney, Integer> favJnyDao = app.db.getfavJnyDao();
				FavouriteJourney tempfavourite = null;
				try {
					tempfavourite = favJnyDao.queryForId((int) data
							.getLongExtra(app.FAV_JNY_ID_PARAMETER, 0));
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (tempfavourite != null) {

					booking.setFromAddress(tempfavourite.getFromAddress());
					fromSelectionButton.setText(tempfavourite.getFromAddress()
							.getAddressLine1()); // displays from address
					booking.setToAddress(tempfavourite.getToAddress());
					toSelectionButton.setText(tempfavourite.getToAddress()
							.getAddressLine1()); // displays to address
				}

			}

		}

	}

	/**
	 * Passes 0 when no time is set, which is the case for ASAP bookings.
	 */
	void showTimeDialog() {
		long bkgtime = 0;
		if (booking.getTravelTime() != null) {
			bkgtime = booking.getTravelTime().getTime();
		}

		Log.i("bkgtime: ", Long.toString(bkgtime));
		datePickerFragment = TimePickDialog.newInstance(
				R.string.timepickerdialogtitle, bkgtime);
		datePickerFragment.show(getSupportFragmentManager(), "Time Dialog");
	}

	/**
	 * Passes the current passenger count and the picked vehicle index, which is 999 when none has
	 * been picked.
	 */
	void showVehicleDialog() {
		vehiclePickerFragment = VehiclePickDialog
				.newInstance(R.string.vehiclepickerdialogtitle,
						booking.getNoPassengers(), bkg_VehicleType);
		vehiclePickerFragment.show(getSupportFragmentManager(),
				"Vehicle Dialog");
	}

	/**
	 * The dialog gets a zero-based position: 3 passengers gives 2, and a new booking still at 0
	 * gives -1.
	 */
	void showPaxDialog() {
		noPaxPickerFragment = PassengersPickDialog.newInstance(
				R.string.paxpickerdialogtitle, booking.getNoPassengers() - 1);
		noPaxPickerFragment.show(getSupportFragmentManager(),
				"Passengers Dialog");
	}

	/**
	 * Only the vehicle wheel is handled; the picked position is stored as the index BookingConfirm
	 * turns into a vehicle code.
	 */
	public void onWheelSelected(int position, int viewId) {
		if (viewId == R.id.VehiclePickWheel) {
			Vehicle[] carTypes = app.getVehicles();
			vehicleTypeSpin.setText(carTypes[position].getName());
			bkg_VehicleType = position;// sets global booking vehicle_type to the
										// index selected in VehiclePickDialog
			vehiclePickerFragment.dismiss();
			refreshLayout();
		}
	}

	/**
	 * Starts from the current moment, sets hour and minute, then adds the days, so Calendar rolls
	 * over month and year ends. Seconds and milliseconds stay from now. For example, days 1, hours
	 * 14 and mins 30 gives tomorrow at 14:30.
	 */
	public void onButtonSelected(int days_after_today, int hours, int mins,
			int viewId) {

		if (viewId == R.id.TimePickerSelectButton) {

			Calendar selected_date = Calendar.getInstance();
			selected_date.set(Calendar.HOUR_OF_DAY, hours);
			selected_date.set(Calendar.MINUTE, mins);
			selected_date.add(Calendar.DATE, days_after_today);

			booking.setTravelTime(selected_date.getTime());
			booking.setAsapPickup(false);
			timeSelectionButton.setText(date_format.format(selected_date
					.getTime()));
			refreshLayout();
			datePickerFragment.dismiss();
		}

		// The vehicle index was already stored by onWheelSelected, so this only closes the dialog.
		if (viewId == R.id.VehiclePickWheel) {
			vehiclePickerFragment.dismiss();
			refreshLayout();
		}
	}

	/**
	 * Requests a new layout of both tables when a spinner item is chosen; choosing nothing does
	 * nothing.
	 */
	public class MyOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			firstTableLayout.requestLayout();
			secondTableLayout.requestLayout();

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Closes the screen without saving; the booking is only written in BookingConfirm.
	 */
	public void backSelected(MenuItem menu) {
		this.finish();
	}

	/**
	 * Picks the first vehicle, in array order, whose capacity covers the count. With capacities 4,
	 * 6 and 8 and 5 passengers, index 1 is chosen; if none fits, the previous choice stays.
	 */
	@Override
	public void onButtonSelected(int noPassengers) {
		numPaxButton.setText(Integer.toString(noPassengers));
		booking.setNoPassengers((short) noPassengers);
		for (int i = 0; i < vehicles.length; i++) {// double check vehicle type
													// wheel is showing the
													// smallest type for
													// selected number of
													// passengers
			if (vehicles[i].getMaxPassengers() >= booking.getNoPassengers()) {
				bkg_VehicleType = i;
				vehicleTypeSpin.setText(vehicles[i].getName());
				break;
			}
		}
		noPaxPickerFragment.dismiss();
		refreshLayout();
	}

	/**
	 * Clears any picked time so checkTime and the airport rules treat the booking as ASAP.
	 */
	@Override
	public void onButtonSelected(boolean asap) {
		timeSelectionButton.setText(R.string.asap);
		booking.setAsapPickup(true);
		booking.setTravelTime(null);
		datePickerFragment.dismiss();
		refreshLayout();
	}

	/**
	 * Re-measures both tables so changed button texts are laid out again.
	 */
	private void refreshLayout() {
		firstTableLayout.requestLayout();
		secondTableLayout.requestLayout();
	}

	/**
	 * Sets the picked index straight from the dialog button, with no check against the passenger
	 * count.
	 */
	@Override
	public void onVehicleButtonSelected(int vehicleType) {
		vehicleTypeSpin.setText(vehicles[vehicleType].getName());
		bkg_VehicleType = vehicleType;
		vehiclePickerFragment.dismiss();
		refreshLayout();
	}

	/**
	 * Must be called before the screen is created for a new booking to take effect, since only
	 * onCreate reads BookingType.
	 */
	public static void SetBookingType(int i) {
		BookingType = i;
	}

}
