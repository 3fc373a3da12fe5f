/*
 * Runs the app's main menu and keeps the stored pending bookings in step with the server. On
 * creation it sends a status request (identifier 0xF2) for each pending booking through Comms,
 * then repeats this every minute through a self-reposting Runnable while the screen is visible.
 * Each reply arrives in returnData, which updates the matching Booking row, shows a dialog listing
 * what changed, and calls updateMainMenu. updateMainMenu decides whether the one-button-booking or
 * track-cab button shows and loads local_Fav_ID, which onClick later reads. app and bookingDao
 * must be set in onCreate before any request is sent or reply handled.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dorleto.cabmaster.comms.Comms;
import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.comms.ProcessData;
import com.dorleto.cabmaster.comms.ReceivedDataListener;
import com.dorleto.cabmaster.models.Booking;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrontScreen extends Activity implements View.OnClickListener, ReceivedDataListener
{
	/**
	 * Application object that gives access to the database helpers and to the app-wide
	 * configuration flags.
	 */
	private MyApp app;
	/**
	 * Used only in returnData to find a booking by its server reference and to save the updated
	 * row.
	 */
	private Dao<Booking, Integer> bookingDao;
	/**
	 * Runs JobUpdate on the main thread; onPause removes its pending posts so polling stops while
	 * the screen is hidden.
	 */
	Handler JobUpdateHandler;
	/**
	 * Refreshes pending jobs and then re-posts itself 60000 ms (one minute) later, so it repeats
	 * as long as it stays posted.
	 */
	Runnable JobUpdate;
	/**
	 * Id of the favourite journey used for one-button booking, where -1 means none; set from the
	 * "obb_ID" preference in updateMainMenu and reset to -1 in onClick when that favourite can't
	 * be used.
	 */
	int local_Fav_ID;
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Logs the screen density and size bucket; these values are only logged and affect nothing
        // else.
        DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	Log.i("Screen density",Integer.toString(metrics.densityDpi));
    	Log.i("Screen size: ",Integer.toString(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        super.onCreate(savedInstanceState);
        
        // Must be set before bookingDao and updatePendingJobs below, since both reach the database
        // through app.db.
        app = ((MyApp)getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, MyApp.getExceptionURL()));

        setContentView(R.layout.frontscreen);

		Button book_button = (Button) findViewById(R.id.BookTaxiButton);
		Button details_button = (Button) findViewById(R.id.MyDetailsButton);
		Button my_bookings_button = (Button) findViewById(R.id.MyBookingsButton);
		Button info_button = (Button) findViewById(R.id.InfoButton);
		
		Button[] buttons = new Button[] { book_button, details_button,
				my_bookings_button, info_button };

		// All four menu buttons share this activity's onClick, which tells them apart by view id.
		setupButtons(buttons);
		
        // Set before updatePendingJobs so that any reply reaching returnData can look up and save
        // bookings.
        bookingDao = app.db.getBookingDao();
		
        // Sends a first round of status requests at once instead of waiting for the first timer
        // tick.
        updatePendingJobs();
        
		JobUpdateHandler = new Handler();
    	JobUpdate = new Runnable(){
    		public void run(){
    			updatePendingJobs();
    			JobUpdateHandler.postDelayed(JobUpdate, 60000); 
    			}
    		};
    		JobUpdateHandler.postDelayed(JobUpdate, 60000);
    		
    		
    		final SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
    		// POI data is synced only when the app is configured with "1"; 43200000 ms is 12
    		// hours, and on first run the stored time defaults to 0, so the check passes and a
    		// sync starts.
    		if(MyApp.getSyncPoiOnline().equals("1")) {   		
	    		//Sync data with server if it has been enough time
	    		if(System.currentTimeMillis() - settings.getLong("poi_timeCheck", 0) > 43200000){
	    			app.loadPOI(this);

		    		SharedPreferences.Editor editor = settings.edit();
		    		
		    		Log.i("Time",Long.toString(System.currentTimeMillis()));
		            // The time is stored when the load is started, so the next sync waits 12 hours
		            // from this point.
		            editor.putLong("poi_timeCheck", System.currentTimeMillis());
		            editor.commit();
		            
	    		}
	    		
    		}
    }
    @Override
    public void onResume(){
    	super.onResume();
    	// Rebuilds the menu on each return, since bookings or the chosen favourite may have
    	// changed on other screens.
    	updateMainMenu();
    	if(JobUpdateHandler != null){
    		// The first poll after resuming uses 30000 ms, half the normal period, so statuses
    		// refresh sooner after returning.
    		JobUpdateHandler.postDelayed(JobUpdate, 60000/2); 
    	}
    }
    @Override
    public void onPause(){
    	super.onPause();
    	if(JobUpdateHandler != null){
    	JobUpdateHandler.removeCallbacks(JobUpdate);
    	}
    }
	
	/**
	 * Makes this activity the click handler for each given button; onClick then dispatches on the
	 * view id.
	 */
	public void setupButtons(Button[] btns) {
		for (Button b : btns) {
			b.setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		final int viewid = v.getId();
		if (viewid == R.id.MyDetailsButton) {
			Intent detailsFormIntent = ActivityUtil.createIntent(this, DetailsInput.class);
			startActivity(detailsFormIntent);
		} else if (viewid == R.id.TrackCabButton){

			// Opens the map for the first pending booking whose status is 2; if none has that
			// status the click does nothing.
			List<Booking> pendingBookings = app.db.getBookings(MyBookings.PENDING);
			for (Booking b : pendingBookings){
				if(b.getJobStatus() == 2){//2 = accepted job
					Intent mapIntent = new Intent(this,GPSView.class);
					mapIntent.putExtra("id", b.get_id());
					startActivity(mapIntent);
					break;
				}	
			}
					
		} else if (viewid == R.id.BookTaxiButton || viewid == R.id.OneButtonBookButton) {
			final Intent OBBFormIntent = new Intent(this, ConfirmBooking.class);
			final Intent BookingFormIntent = new Intent(this, BookingForm.class);
			
			
			if (viewid == R.id.OneButtonBookButton){
				
				// Relies on updateMainMenu having loaded local_Fav_ID from preferences before the
				// button became clickable.
				int favJourneyId = local_Fav_ID;
				
		        Dao<FavouriteJourney, Integer> favJnyDao = app.db.getfavJnyDao();
		            
		           FavouriteJourney tempfavourite = null;
		           
		           try {
					// If the query throws, tempfavourite stays null and is treated the same as a
					// missing favourite.
					tempfavourite = favJnyDao.queryForId(favJourneyId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
		           
		           // A favourite with both addresses falls through to the booking-type choice
		           // below; otherwise an error dialog is shown, the "obb_ID" preference and field
		           // are reset to -1, the button is hidden and detached, and the click ends.
		           if (tempfavourite != null && tempfavourite.getFromAddress() != null && tempfavourite.getToAddress() != null){
		           
		           }else{	        	
					
					
					DialogWrapper diag = new DialogWrapper(this,getResources().getString(R.string.oob_Error), getResources().getString(R.string.oob_Text));
					diag.createDialog();
					
					Button obb = (Button) findViewById(R.id.OneButtonBookButton);
					
					SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					
					editor.putInt("obb_ID", -1);
					editor.commit();
					
					local_Fav_ID = -1;
					
					obb.setVisibility(Button.GONE);
					obb.setOnClickListener(null);
					return;
		           }
			}
						
			//check if prepay and/or account is allowed
			final SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
			
			// The preference keys come from string resources; both flags default to false, so with
			// nothing saved only cash booking is offered.
			boolean Account = settings.getBoolean((String) getResources().getText(R.string.add_account), false);
			boolean PP = settings.getBoolean((String) getResources().getText(R.string.add_PP), false);
			
			//presume its not from one button booking
			BookingFormIntent.putExtra("OBB",false);
			
			// Whichever dialog is shown, booking type codes stay 0 for cash, 1 for account and 2
			// for prepaid. The main book button stores the type statically in BookingForm and
			// opens the form, while one-button booking opens ConfirmBooking with the type, the
			// favourite id and rebooking flags as extras.
			if(Account == true && PP == true){
					
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Booking Type");
				String[] items = {"Cash Booking","Account Booking","PrePaid Booking"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					
					
					public void onClick(DialogInterface dialog, int item) {
					   switch(item){
					   case 0:
						   if (viewid == R.id.BookTaxiButton){
							   BookingForm.SetBookingType(0);
						        startActivity(BookingFormIntent);
					   
					   }else{
							OBBFormIntent.putExtra("BOOKINGTYPE", 0);
							OBBFormIntent.putExtra("OBB",true);
							OBBFormIntent.putExtra("OBBID",local_Fav_ID);
							OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
							startActivity(OBBFormIntent);
					   }
							 break;
					   case 1:
						   if (viewid == R.id.BookTaxiButton){
							   BookingForm.SetBookingType(1);
						        startActivity(BookingFormIntent);

					   }else{						   
							OBBFormIntent.putExtra("BOOKINGTYPE", 1);
							OBBFormIntent.putExtra("OBB",true);
							OBBFormIntent.putExtra("OBBID",local_Fav_ID);
							OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
							startActivity(OBBFormIntent);
					   }
							 break;
					   // Covers item 2, the prepaid entry, in the three-option list.
					   default:
						   if (viewid == R.id.BookTaxiButton){
							   BookingForm.SetBookingType(2);
						        startActivity(BookingFormIntent);

					   }else{
							OBBFormIntent.putExtra("BOOKINGTYPE", 2);
							OBBFormIntent.putExtra("OBB",true);
							OBBFormIntent.putExtra("OBBID",local_Fav_ID);
							OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
							startActivity(OBBFormIntent);
					   }
						   
					   
					   
					    }
					}
					
					
				});
				builder.show();
			}else if(Account == true && PP == false){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Booking Type");
				String[] items = {"Cash Booking","Account Booking"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					
					
					public void onClick(DialogInterface dialog, int item) {
					   switch(item){
					   case 0: 
						   if (viewid == R.id.BookTaxiButton){
							   BookingForm.SetBookingType(0);
						        startActivity(BookingFormIntent);
					   
					   }else{
							OBBFormIntent.putExtra("BOOKINGTYPE", 0);
							OBBFormIntent.putExtra("OBB",true);
							OBBFormIntent.putExtra("OBBID",local_Fav_ID);
							OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
							startActivity(OBBFormIntent);
					   }
							 break;
					   default:
					
					   if (viewid == R.id.BookTaxiButton){
						   BookingForm.SetBookingType(1);
					        startActivity(BookingFormIntent);
				
					   }else{
						OBBFormIntent.putExtra("BOOKINGTYPE", 1);
						OBBFormIntent.putExtra("OBB",true);
						OBBFormIntent.putExtra("OBBID",local_Fav_ID);
						OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
						startActivity(OBBFormIntent);
					   }
					   break;
					   
					    }
					}
					
					
				});
				builder.show();
			}else if(Account == false && PP == true){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Booking Type");
				String[] items = {"Cash Booking","PrePaid Booking"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					
					
					public void onClick(DialogInterface dialog, int item) {
					   switch(item){
					   case 0: 
						   if (viewid == R.id.BookTaxiButton){
							   BookingForm.SetBookingType(0);
						        startActivity(BookingFormIntent);
					   
					   }else{
							OBBFormIntent.putExtra("BOOKINGTYPE", 0);
							OBBFormIntent.putExtra("OBB",true);
							OBBFormIntent.putExtra("OBBID",local_Fav_ID);
							OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
							startActivity(OBBFormIntent);
					   }
							 break;
					   default:
					
					   if (viewid == R.id.BookTaxiButton){
						   BookingForm.SetBookingType(2);
					        startActivity(BookingFormIntent);
				
					   }else{
							OBBFormIntent.putExtra("BOOKINGTYPE", 2);
							OBBFormIntent.putExtra("OBB",true);
							OBBFormIntent.putExtra("OBBID",local_Fav_ID);
							OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
							startActivity(OBBFormIntent);
					   }
					   break;
					    }
					}
					
					
				});
				builder.show();
			}else{
				
				// With neither extra option enabled, no dialog is shown and the booking goes ahead
				// as cash, type 0.
				if (viewid == R.id.BookTaxiButton){
				BookingForm.SetBookingType(0);
					        startActivity(BookingFormIntent);
				}else{					
								OBBFormIntent.putExtra("BOOKINGTYPE", 0);
								OBBFormIntent.putExtra("OBB",true);
								OBBFormIntent.putExtra("OBBID",local_Fav_ID);
								OBBFormIntent.putExtra(MyApp.REBOOKING_PARAMETER, true);
								startActivity(OBBFormIntent);
				}
			}
			
			
			
		} else if (viewid == R.id.InfoButton) {
			Intent InfoScreenIntent = new Intent(this, InfoScreen.class);
			startActivity(InfoScreenIntent);
		} else if (viewid == R.id.MyBookingsButton) {
			Intent MyBookingsIntent = new Intent(this, MyBookings.class);
			startActivity(MyBookingsIntent);
		}
	}

	/**
	 * Any options menu item opens the preferences screen; returning true marks the selection as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("menu selected: ", "yes");
		createPreferences();
		return true;
	}

	private void createPreferences() {
		Intent prefsintent = new Intent(this, Preferences.class);
		startActivity(prefsintent);
	}
	
	/**
	 * Runs only when one-button booking is configured as "1". A pending booking with status 2
	 * takes priority: the one-button button is hidden and the track button shown. Otherwise the
	 * saved favourite id decides whether the one-button button appears.
	 */
	public void updateMainMenu(){
		if(MyApp.getOneButtonBooking().equals("1")){
			Button obb = (Button) findViewById(R.id.OneButtonBookButton);
			Button bTrack = (Button) findViewById(R.id.TrackCabButton);
			
			List<Booking> pendingBookings = app.db.getBookings(MyBookings.PENDING);
			for (Booking b : pendingBookings){
				if(b.getJobStatus() == 2){//2 = accepted job
					
					// INVISIBLE keeps the button's layout space, unlike the GONE used when no
					// favourite is saved.
					obb.setVisibility(Button.INVISIBLE);
					bTrack.setVisibility(Button.VISIBLE);
					bTrack.setOnClickListener(this);
					
					return;
				}	
			}
			
			SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
			
			
			// A missing preference gives -1, which hides the one-button button below.
			local_Fav_ID = settings.getInt("obb_ID", -1);
			
			if (local_Fav_ID != -1){
				obb.setVisibility(Button.VISIBLE);
				obb.setOnClickListener(this);
			}else{
				obb.setVisibility(Button.GONE);
				obb.setOnClickListener(null);
			}
		}
	}
	
	/**
	 * Builds one status request per pending booking from the booking reference, a single 255 byte
	 * for the GPS time, and headers carrying identifier 0xF2. If there are no pending bookings,
	 * nothing is sent.
	 */
	private void updatePendingJobs(){
		List<Booking> pendingBookings = app.db.getBookings(MyBookings.PENDING);
		for (Booking booking : pendingBookings){
			ArrayList<byte[]> statusByteArrays = new ArrayList<byte[]>();
			byte[] orderid = MessagePreparation.intToData(booking.getBookingRef(),
					(byte) 1, 4);
			Log.i("Job No: ", Integer.toString(booking.getBookingRef()));
			statusByteArrays.add(orderid);
			// Blank data for GPS time
			byte[] gpstime = { (byte) 255 };
			statusByteArrays.add(gpstime);
			// Form the status message
			byte[] finalStatusMessage = MessagePreparation.addHeaders(
					statusByteArrays, (byte) 0xF2);

			// A separate Comms object per booking, with this activity as both context and
			// listener, so each reply comes back through returnData.
			Comms conn = new Comms(finalStatusMessage, this,this);
			conn.startLongRunningOperation();

		}
	}

	/**
	 * Parses the reply into a map keyed by field numbers as strings. Only 0xF2 status replies
	 * change bookings; any reply, whatever its identifier, ends with a menu refresh.
	 */
	@Override
	public void returnData(byte[] incomingData, byte commsIdentifier) {
		Booking updateBooking = null;
		ProcessData process = new ProcessData();
		HashMap<String, String> variableMap = process.processStream(incomingData,
				commsIdentifier);
		if (commsIdentifier == (byte) 0xF2) {
			int cabmasterId;
			try {

				// Field "1" holds the booking reference; if it is missing or not numeric the reply
				// is dropped without refreshing the menu.
				cabmasterId = Integer.parseInt(variableMap.get("1"));
			} catch (Exception e) {
				return;
			}
			try {

				//get the database row id / _id value
				List<String[]> results = bookingDao.queryRaw(
						"select (_id) from booking where bookingRef="
								+ Integer.toString(cabmasterId)).getResults();

				//Get the booking refenced by the database row
				updateBooking = bookingDao.queryForId(Integer.parseInt(results
						.get(0)[0]));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// check that its the same ID
			Log.i("id is same as received id: ",
					String.format("%s", (cabmasterId == updateBooking
							.getBookingRef())));
			
			// update date and time
			String date = variableMap.get("2");
			String time = variableMap.get("3");
			// Fields "2" and "3" are joined with a space and parsed as "dd/MM/yyyy HH:mm"; on a
			// parse failure the travel time is set to null.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			java.util.Date newDate = null;
			try {
				newDate = format.parse(date + " " + time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			updateBooking.setTravelTime(newDate);

			ArrayList<String> updateMessages = new ArrayList<String>();
			int cost = 0;

			// update fare details
			if(MyApp.getDataCarsQuoting().equals("0")) {
				// Field "8" is the fare in hundredths, so 1250 is shown as 12.5. A notice is added
				// only when quote updates are enabled, the price differs from the stored one, and
				// neither end of the trip is an airport.
				cost = Integer.parseInt(variableMap.get("8"));
				// check if updated but only if there is updated quotes enabled
				if (MyApp.getDisableQuote().equals("0") && (updateBooking.getFarePrice() != cost) && ((updateBooking.isAirportPickup() == false) && (updateBooking.isAirportDropOff() == false)))
					updateMessages.add(String.format(
							getResources().getString(
									R.string.booking_update_notification_cost),
							(cost / 100D)));
			}

			// update status
			int jobStatus = Integer.parseInt(variableMap.get("9"));
			String bookingStatus = getResources().getStringArray(
					R.array.booking_status_codes)[jobStatus];
			if (updateBooking.getJobStatus() != jobStatus) {
				updateMessages.add(String.format(
						getResources().getString(
								R.string.booking_update_notification_status),
						bookingStatus));
			}

			// check if cancelled
			if ((Integer.parseInt(variableMap.get("11")) > 0)
					|| (Integer.parseInt(variableMap.get("12")) > 0)) {
				// Fields "11" or "12" above zero mark the booking cancelled; the notice is added
				// on every reply where either is positive, even when the booking was already
				// cancelled.
				updateMessages
						.add(getResources()
								.getString(
										R.string.booking_update_notification_cancelled));
				updateBooking.setCancelled(true);
			}

			String carReg = variableMap.get("15");
			String carDesc = variableMap.get("16");

			if (carReg != null && carDesc != null) {
				// The car notice appears only the first time a registration arrives, because the
				// stored registration is checked before being overwritten below.
				if (carReg.length() > 0 && updateBooking.getCarReg() == null) {
					updateMessages.add(String.format(
							getResources().getString(
									R.string.booking_update_car), carDesc,
							carReg));
				}
				updateBooking.setCarReg(carReg);
				updateBooking.setCarDesc(carDesc);
			}

			// Saved after all comparisons, so the next reply compares against this status.
			updateBooking.setJobStatus(jobStatus);
			if(MyApp.getDataCarsQuoting().equals("0")) {
				updateBooking.setFarePrice(cost);
			}
			
			String mainMessage = null;
			// A heading is built only when something changed; the configuration decides whether it
			// includes the booking reference or only the two first address lines.
			if (updateMessages.size() > 0) {
				if (MyApp.getNoJobRef().equals("1")){
					
					
					mainMessage =  String.format(
							getResources().getString(
									R.string.booking_update_notification_common_no_ref),
							updateBooking.getFromAddress().getAddressLine1(), updateBooking.getToAddress().getAddressLine1());
					
					
					
				}else{
					mainMessage = String
							.format(
									getResources()
											.getString(
													R.string.booking_update_notification_common),
									updateBooking.getBookingRef(),
									updateBooking.getFromAddress()
											.getAddressLine1(),
									updateBooking.getToAddress()
											.getAddressLine1());
		
				}
			}

			if (mainMessage != null) {
				// The heading goes first and the messages are appended directly after one another
				// to form the dialog text.
				updateMessages.add(0, mainMessage);
				StringBuilder sb = new StringBuilder();
				for (String msg : updateMessages) {
					sb.append(msg);
				}
				if (updateMessages.size() > 0) {
					DialogWrapper dialog = new DialogWrapper(this,getResources()
									.getString(
											R.string.booking_update_notification_common_title),sb.toString());
					dialog.createDialog();
				}
			}
			try {
				// The booking is saved whether or not a dialog was shown; a SQLException is only
				// printed.
				bookingDao.update(updateBooking);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Refreshes the menu after each reply, so the track button appears once any pending
		// booking reaches status 2.
		updateMainMenu();
	}
}
