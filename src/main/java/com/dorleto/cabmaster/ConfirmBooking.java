/*
 * Shows a pending journey booking for final confirmation, fills in a fare estimate, and submits
 * the booking as a tagged byte message. onCreate either loads a saved Booking by id or builds a
 * new one from a favourite journey. It then picks how the cost line is shown: a fixed text, a
 * server quote from calcFareCabmaster, or a local price from calculateFare once GoogleQueryer
 * posts a distance to the static handler. Confirming may first need a PIN dialog for account or
 * prepaid bookings, after which sendBookingMessage sends the fields. Replies to both outgoing
 * message kinds come back through returnData, which tells them apart by identifier 0xF1 (fare) or
 * 0xF0 (booking).
 */
package com.dorleto.cabmaster;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.comms.Comms;
import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.comms.ProcessData;
import com.dorleto.cabmaster.comms.ReceivedDataListener;
import com.dorleto.cabmaster.models.Booking;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;

/**
 * Acts as the click listener for its own buttons and dialog buttons, as the
 * onButtonSelectedListener for time-picker callbacks, and as the ReceivedDataListener that Comms
 * calls with server replies.
 */
public class ConfirmBooking extends SherlockFragmentActivity implements View.OnClickListener,onButtonSelectedListener,ReceivedDataListener{

	TextView fromtext;
	TextView totext;
	TextView timetext;
	TextView passengerstext;
	TextView vehicletypetext;
	TextView costtext;
	TextView isAccounttext;
	TextView isAccountTitletext;
	/**
	 * Set in onCreate and used to reach the ORMLite DAOs; being static, it is shared by every
	 * instance of this screen.
	 */
	private static MyApp app;
	/**
	 * Compared with the "BOOKINGTYPE" extra on the favourite-journey path; any other value leaves
	 * the account and prepaid flags at the new Booking's defaults.
	 */
	private static final int CASHBOOKING = 0;
	private static final int ACCOUNTBOOKING = 1;
	private static final int PREPAIDBOOKING =2;
	/**
	 * Holds whichever dialog was opened last; ShowInput and ShowError both overwrite it, and
	 * onClick reads the PIN field from it, so it must still be the PIN dialog when Inputbutton1 is
	 * clicked.
	 */
	Dialog d;
	TextView pickupDetails;
	private Booking booking;
	/**
	 * Static and shared, so onCreate clears it before deciding whether to build a new one;
	 * GoogleQueryer posts the looked-up distance to it.
	 */
	static Handler bookingformHandler;
	/**
	 * Converts the distance in kilometres to miles in calculateFare, e.g. 10 km becomes 6.214
	 * miles.
	 */
	public static float KM_MILES_CONSTANT = 0.6214f;
	/**
	 * Created when the change-time button is clicked; the onButtonSelected time callbacks dismiss
	 * it, so they assume it has been shown.
	 */
	DialogFragment datePickerFragment;
	/**
	 * Filled from msg.arg1 by the handler and read by calculateFare, which treats it as
	 * kilometres.
	 */
	int distance;
	/**
	 * Display pattern with abbreviated weekday, day, month and 24-hour time; the time-picker
	 * callback uses it to refresh timetext.
	 */
	SimpleDateFormat date_format;
	private Calendar mCalendar;
	/**
	 * Last fare from calculateFare as {pounds, pence} strings.
	 */
	String[] price;

	/**
	 * Inflates the back-arrow action bar menu; returning true makes it visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.action_bar_back, menu);
	    return true;
	} 


	/**
	 * The lint suppression covers the anonymous Handler created below, which keeps a reference to
	 * this activity.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate (Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock);
		super.onCreate (savedInstanceState);
		setContentView (R.layout.confirmbooking);
		app = (MyApp) getApplicationContext();
		// The extras are read without a null check, so this screen must always be started with an
		// intent carrying them.
		final Bundle extras = getIntent().getExtras(); 
		Dao<Booking, Integer> bookingDao = app.db.getBookingDao();
		Log.i("booking ID: ", Integer.toString((int)extras.getLong(MyApp.BOOKING_ID_PARAMETER)));
		// The favourite-journey flag picks where the booking comes from and, further down, which
		// button set is shown.
		boolean obb = extras.getBoolean("OBB");
		if(obb==true)
		{
			int favJourneyId = extras.getInt("OBBID");
			Dao<FavouriteJourney, Integer> favJnyDao = app.db.getfavJnyDao();
			FavouriteJourney tempfavourite = null;
			try {
				tempfavourite = favJnyDao.queryForId(favJourneyId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(tempfavourite != null)
			{
				// Builds an unsaved booking from the favourite: ASAP pickup, the first entry of
				// MyApp.getVehicles() as the vehicle, and one passenger; it is stored only when
				// the server accepts it in returnData.
				booking = new Booking();
				booking.setAsapPickup(true);
				booking.setFromAddress(tempfavourite.getFromAddress());
				booking.setToAddress(tempfavourite.getToAddress());
				booking.setVehicleCode(MyApp.getVehicles()[0].getCabmasterCode());
				booking.setNoPassengers((short) 1);
				int BookingType = extras.getInt("BOOKINGTYPE");
				if (BookingType==CASHBOOKING)
				{
					booking.setAccountBooking(false);
					booking.setPrePaidBooking(false);
				}
				else if (BookingType==ACCOUNTBOOKING)
				{
					booking.setAccountBooking(true);
					booking.setPrePaidBooking(false);
				}
				else if (BookingType==PREPAIDBOOKING)
				{
					booking.setAccountBooking(false);
					booking.setPrePaidBooking(true);
				}
			}

		}
		else
		{
			try {
				// The id travels as a long extra but the DAO is keyed by Integer, hence the cast;
				// a failed query only logs, leaving booking null.
				booking = bookingDao.queryForId((int)extras.getLong(MyApp.BOOKING_ID_PARAMETER));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Clears any handler left by an earlier instance so the quote branch below creates one
		// whose callback touches this instance's views.
		if(bookingformHandler!= null)
		{
			bookingformHandler = null;
		}
		// Airport pickup details are not read from the stored row but copied from the extras each
		// time; AIRPORT_PICKUP_TIME is a millisecond timestamp.
		if(booking.isAirportPickup()==true)
		{		
			Date temp = new Date();
			temp.setTime(extras.getLong("AIRPORT_PICKUP_TIME"));
			booking.setAirportArrivalTime(temp);
			booking.setAirportArrivingFrom(extras.getString("AIRPORT_ARRIVAL"));
			booking.setAirportFlightNo(extras.getString("AIRPORT_FLIGHT_NO"));
		}
		pickupDetails = (TextView) findViewById(R.id.pickup_details_prompt);
		fromtext = (TextView) findViewById(R.id.booking_confirm_from);
		totext = (TextView) findViewById(R.id.booking_confirm_to);
		timetext = (TextView) findViewById(R.id.booking_confirm_time);
		passengerstext = (TextView) findViewById(R.id.booking_confirm_passengers);
		vehicletypetext = (TextView) findViewById(R.id.booking_confirm_vehicle);
		costtext = (TextView) findViewById(R.id.booking_confirm_cost);
		isAccounttext = (TextView) findViewById(R.id.booking_confirm_is_account);
		isAccountTitletext = (TextView) findViewById(R.id.booking_confirm_is_accounttitle);

		date_format = new SimpleDateFormat("EEE d MMM HH:mm");

		boolean rebooking = false;							// When rebooking, reset values carried over from the previous booking
		if(extras.containsKey(MyApp.REBOOKING_PARAMETER)){ 
			rebooking = extras.getBoolean(MyApp.REBOOKING_PARAMETER); 
		}
		// Fields are reset in memory only; the changed booking is written to the database only
		// after a successful reply in returnData.
		if(rebooking){
			booking.setAsapPickup(true);
			booking.setRegisteredWithCabmaster(false);
			booking.setBookingRef(0);
			booking.setTravelTime(null);
			booking.setAsapPickup(true);               // set to ASAP by default
			booking.setRegisteredWithCabmaster(false);
			booking.setJobStatus(0);
			booking.setCancelled(false);
		}

		// The cost line is chosen in order: account booking, "as directed" destination, airport
		// pickup, then a quote; in every branch DisableQuote "1" hides both the label and the
		// value.
		if(booking.isAccountBooking()){
			if(MyApp.getDisableQuote().equals("1"))
			{
				TextView costLabel = (TextView) findViewById(R.id.confirm_booking_cost_label);
				costLabel.setVisibility(TextView.GONE); 
				costtext.setVisibility(TextView.GONE); 
			}
			else
			{
				costtext.setText(getResources().getString(R.string.account_booking));
			}
		}
		else if(booking.getToAddress().isAsDirected()){
			if(MyApp.getDisableQuote().equals("1"))
			{
				TextView costLabel = (TextView) findViewById(R.id.confirm_booking_cost_label);
				costLabel.setVisibility(TextView.GONE); 
				costtext.setVisibility(TextView.GONE); 
			}
			else
			{
				costtext.setText(getResources().getString(R.string.fare_not_calculated));
			}
		}
		else if(booking.isAirportPickup()){
			if(MyApp.getDisableQuote().equals("1"))
			{
				TextView costLabel = (TextView) findViewById(R.id.confirm_booking_cost_label);
				costLabel.setVisibility(TextView.GONE); 
				costtext.setVisibility(TextView.GONE); 
			}
			else
			{
				costtext.setText(getResources().getString(R.string.see_fare_guide));
			}
		}
		else
		{ 
			if(MyApp.getDisableQuote().equals("1"))
			{
				TextView costLabel = (TextView) findViewById(R.id.confirm_booking_cost_label);
				costLabel.setVisibility(TextView.GONE); 
				costtext.setVisibility(TextView.GONE); 
			}
			else if(MyApp.getDataCarsQuoting().equals("1")&&(bookingformHandler==null))
			{
				bookingformHandler = new Handler() { 
					public void handleMessage(Message msg) { 
						if(msg.what==GoogleQueryer.UPDATE_UI) { 
							distance = msg.arg1;
							price = calculateFare();
							costtext = (TextView) findViewById (R.id.booking_confirm_cost);
							// The price array holds pounds and pence strings, so {"13","40"} is
							// shown as "£13.40 approx.".
							costtext.setText(String.format(Locale.UK,"\u00A3%s.%s approx.", price[0],price[1]));
							costtext.setVisibility(TextView.VISIBLE);
						}
					} 
				};
				startGoogleQuery();
			}
			else if(MyApp.getDataCarsQuoting().equals("1")&&(bookingformHandler!=null))
			{
				startGoogleQuery();
			}
			else{
				calcFareCabmaster();
			}
		}

		// Normal bookings get one confirm button; favourite-journey bookings swap in a second
		// container holding confirm and change-time buttons.
		if(!obb)
		{
			Button confirm_button = (Button) findViewById (R.id.confirm_booking_button);
			Button[] buttons = {confirm_button};
			setupButtons(buttons);
		}
		else
		{
			LinearLayout toHide = (LinearLayout) findViewById(R.id.standard_button_container);
			LinearLayout toShow = (LinearLayout) findViewById(R.id.obb_button_container);
			toHide.setVisibility(LinearLayout.GONE);
			toShow.setVisibility(LinearLayout.VISIBLE);
			Button confirm_button = (Button) findViewById (R.id.buttoncon_booking_button);
			Button time_button = (Button) findViewById (R.id.buttoncon_ChangeTime_button);
			Button[] buttons = {confirm_button,time_button};
			setupButtons(buttons);
		}
		

		Calendar.getInstance();  

		fromtext.setText(booking.getFromAddress().getAddressLine1());
		if(booking.getToAddress().isAsDirected()){
			totext.setText(getResources().getString(R.string.as_directed));
		}
		else
		{
			totext.setText(booking.getToAddress().getAddressLine1());
		}
		if(booking.isAsapPickup()){
			timetext.setText(getResources().getString(R.string.asap_text));
		}
		else
		{
			// A local pattern identical to the field, used here to show the scheduled pickup time.
			SimpleDateFormat date_format = new SimpleDateFormat("EEE d MMM HH:mm");
			timetext.setText(date_format.format(booking.getTravelTime()));
		}
		passengerstext.setText(Integer.toString(booking.getNoPassengers()));
		vehicletypetext.setText(MyApp.getVehNameFromCode(booking.getVehicleCode()));

		// Prepaid is checked first and also retitles the row; an account booking keeps the default
		// title.
		if(booking.isPrePaidBooking()){
			isAccountTitletext.setText(R.string.is_ppaccount);
			isAccounttext.setText("Yes");
		}
		else if(booking.isAccountBooking())
		{
			isAccounttext.setText("Yes");
		}
		else
		{
			isAccounttext.setText("No");
		}
	}

	/**
	 * Registers this activity for every given button, so onClick dispatches on the view id.
	 */
	public void setupButtons(Button[] btns){
		for (Button b : btns) {
			b.setOnClickListener(this);
		}
	}

	/**
	 * Replaces d with an error dialog; its OK button (button1) is handled in onClick, which just
	 * dismisses it.
	 */
	private void ShowError(boolean PrePaid)
	{
		d = new Dialog(ConfirmBooking.this,R.style.yellowdialog);
		d.setContentView(R.layout.customdialog2);
		TextView tit = (TextView)d.findViewById(R.id.alertTitle); 
		TextView text = (TextView)d.findViewById(R.id.message2);
		Button okbtn = (Button) d.findViewById(R.id.button1);
		if(!PrePaid)
		{
			tit.setText(getResources().getString(R.string.wrong_pin_error_title));
			text.setText(getResources().getString(R.string.wrong_pin_error_msg));
		}
		else
		{
			tit.setText(getResources().getString(R.string.wrong_pin_error_title_pp));
			text.setText(getResources().getString(R.string.wrong_pin_error_msg_pp));
		}
		okbtn.setText("OK");
		okbtn.setOnClickListener(this);
		d.show();
	}

	/**
	 * Replaces d with a PIN entry dialog; its OK button (Inputbutton1) triggers the PIN comparison
	 * in onClick.
	 */
	private void ShowInput(boolean PrePaid)
	{
		d = new Dialog(ConfirmBooking.this,R.style.yellowdialog);
		d.setContentView(R.layout.customdialog3);
		TextView tit = (TextView)d.findViewById(R.id.alertTitleInput); 
		TextView text = (TextView)d.findViewById(R.id.messageInput);
		Button okbtn = (Button) d.findViewById(R.id.Inputbutton1);
		if(PrePaid)
		{
			tit.setText(getResources().getString(R.string.enter_pp_pin_title));
			text.setText(getResources().getString(R.string.enter_pp_pin_message));
		}
		else
		{
			tit.setText(getResources().getString(R.string.enter_account_pin_title));
			text.setText(getResources().getString(R.string.enter_account_pin_message));
		}
		okbtn.setText("OK");
		okbtn.setOnClickListener(this);
		d.show();
	}

	@Override
	public void onClick(View v) 
	{

		// Account bookings ask for the account PIN, prepaid ones for the prepaid PIN, and cash
		// bookings are sent at once; if both flags were set, account wins.
		if(v.getId() == R.id.confirm_booking_button || v.getId() == R.id.buttoncon_booking_button   ) 
		{  
			if(checkTime()){
				if(booking.isAccountBooking()){
					ShowInput(false);
				}
				else if(booking.isPrePaidBooking()){
					ShowInput(true);
				}
				else{
					sendBookingMessage(); 
				}
			}
		}  
		else if(v.getId() == R.id.buttoncon_ChangeTime_button)
		{

			// The picker gets the current scheduled time in milliseconds, or 0 when the booking is
			// ASAP and has none.
			long bkgtime;
			if(booking.getTravelTime() != null)
			{
				bkgtime = booking.getTravelTime().getTime();
			}
			else
			{
				bkgtime = 0;
			}
			Log.i("bkgtime: ",Long.toString(bkgtime));
			datePickerFragment = TimePickDialog.newInstance(R.string.timepickerdialogtitle, bkgtime);
			datePickerFragment.show(getSupportFragmentManager(), "Time Dialog");
		}
		// The entered text is compared with the value saved in the "preferences" file under the
		// resource-named key; a match dismisses the dialog and sends, a mismatch swaps it for the
		// matching error dialog.
		if(v.getId() == R.id.Inputbutton1) 
		{
			EditText edit = (EditText)d.findViewById(R.id.Input1);
			String enteredPin = edit.getText().toString();
			SharedPreferences settings =getSharedPreferences("preferences", Context.MODE_PRIVATE);
			if(booking.isAccountBooking()){
				String PW = settings.getString((String) getResources().getText(R.string.account_pwd), "");
				if(enteredPin.equals(PW))
				{
					d.dismiss();
					sendBookingMessage();
				}
				else
				{
					d.dismiss();
					ShowError(false);
				}
			}
			else if(booking.isPrePaidBooking()){

				String PW = settings.getString((String) getResources().getText(R.string.prepaid_pwd), "");
				if(enteredPin.equals(PW))
				{
					d.dismiss();
					sendBookingMessage();
				}
				else
				{
					d.dismiss();
					ShowError(true);
				}
			}

		}
		// OK on the error dialog only closes it; the user must press confirm again to retry.
		if(v.getId() == R.id.button1) 
		{  
			d.dismiss();
		} 
	}  


	/**
	 * Builds one tagged field per item with MessagePreparation, ends the list with a 0xFF byte,
	 * wraps it with identifier 0xF0, and sends it; the reply arrives in returnData.
	 */
	private void sendBookingMessage(){
		SharedPreferences settings =getSharedPreferences("preferences", Context.MODE_PRIVATE); 
		ArrayList<byte[]> bookingByteArrays = new ArrayList<byte[]>();

		// Reference 0, as on a new or rebooked booking, leaves the reference field out.
		if(booking.getBookingRef()>0)
		{
			byte[] data =MessagePreparation.intToData(booking.getBookingRef(),  (byte) 1, 4);
			Log.i("id: ",Integer.toString(booking.getBookingRef()));
			bookingByteArrays.add(data);
		}

		// A scheduled pickup sends date (dd/MM/yyyy), hour and minute as separate fields; 14:05
		// gives hour byte 14 and minute byte 5, and an ASAP booking sends none of them.
		if(booking.isAsapPickup()==false)
		{
			SimpleDateFormat date_format = new SimpleDateFormat("dd/MM/yyyy");
			byte[] data1=MessagePreparation.stringToData(date_format.format(booking.getTravelTime()), (byte) 2);
			Log.i("date: ",date_format.format(booking.getTravelTime()));
			bookingByteArrays.add(data1);

			SimpleDateFormat date_format1 = new SimpleDateFormat("HH");
			// Byte.parseByte is enough here because hours run 0–23 and minutes 0–59.
			byte bHour = Byte.parseByte(date_format1.format(booking.getTravelTime()));
			byte[] data2 = MessagePreparation.intToData(bHour,(byte) 3, 1);
			Log.i("hour: ",date_format1.format(booking.getTravelTime()));
			bookingByteArrays.add(data2);
			SimpleDateFormat date_format2 = new SimpleDateFormat("mm");
			byte bmin = Byte.parseByte(date_format2.format(booking.getTravelTime()));
			byte[] data3 = MessagePreparation.intToData(bmin, (byte) 4, 1);
			Log.i("minute: ",date_format2.format(booking.getTravelTime()));
			bookingByteArrays.add(data3);
		}
		// Name, mobile and email come from shared preferences and are sent as empty strings when
		// unset.
		byte[] data4=MessagePreparation.stringToData(settings.getString((String) getResources().getText(R.string.name), ""), (byte) 5);
		Log.i("name: ",settings.getString((String) getResources().getText(R.string.name), ""));
		bookingByteArrays.add(data4);
		byte[] data5=MessagePreparation.stringToData(settings.getString((String) getResources().getText(R.string.mobile_no), ""), (byte) 6);
		Log.i("mobile: ",settings.getString((String) getResources().getText(R.string.mobile_no), ""));
		bookingByteArrays.add(data5);
		byte[] data6=MessagePreparation.stringToData(settings.getString((String) getResources().getText(R.string.email), ""), (byte) 7);
		Log.i("email: ",settings.getString((String) getResources().getText(R.string.email), ""));
		bookingByteArrays.add(data6);
		// An address without a positive code is sent as its first line, postcode, easting and
		// northing; one with a code is sent by code further down, so each address is described
		// exactly one way.
		if(booking.getFromAddress().getCabmasterCode()<=0){
			byte[] data7 = MessagePreparation.stringToData(booking.getFromAddress().getAddressLine1(), (byte) 8);
			Log.i("from Address: ",booking.getFromAddress().getAddressLine1());
			bookingByteArrays.add(data7);
			byte[] data8 = MessagePreparation.stringToData(booking.getFromAddress().getPostcode(), (byte) 9);
			Log.i("from Postcode: ",booking.getFromAddress().getPostcode());
			bookingByteArrays.add(data8);
			byte[] data9 = MessagePreparation.intToData(booking.getFromAddress().getEasting(), (byte) 10, 4);
			Log.i("from Easting: ",Integer.toString(booking.getFromAddress().getEasting()));
			bookingByteArrays.add(data9);
			byte[] data10 = MessagePreparation.intToData(booking.getFromAddress().getNorthing(), (byte) 11, 4);
			Log.i("from Northing: ",Integer.toString(booking.getFromAddress().getNorthing()));
			bookingByteArrays.add(data10);
		}
		if(booking.getToAddress().getCabmasterCode()<=0){
			byte[] data11 = MessagePreparation.stringToData(booking.getToAddress().getAddressLine1(), (byte) 12);
			Log.i("to Address: ",booking.getToAddress().getAddressLine1());
			bookingByteArrays.add(data11);
			byte[] data12 = MessagePreparation.stringToData(booking.getToAddress().getPostcode(), (byte) 13);
			Log.i("to Postcode: ",booking.getToAddress().getPostcode());
			bookingByteArrays.add(data12);
			byte[] data13 = MessagePreparation.intToData(booking.getToAddress().getEasting(), (byte) 14, 4);
			Log.i("to Easting: ",Integer.toString(booking.getToAddress().getEasting()));
			bookingByteArrays.add(data13);
			byte[] data14 = MessagePreparation.intToData(booking.getToAddress().getNorthing(), (byte) 15, 4);
			Log.i("to Northing: ",Integer.toString(booking.getToAddress().getNorthing()));
			bookingByteArrays.add(data14);
		}
		if(booking.isAccountBooking()){
			Log.i("account Number: ",settings.getString((String) getResources().getText(R.string.account_no), ""));
			// The stored account number must be numeric, or Integer.parseInt throws
			// NumberFormatException and nothing is sent; it is packed into two bytes.
			byte[] data15 = MessagePreparation.intToData(Integer.parseInt(settings.getString((String) getResources().getText(R.string.account_no), "")), (byte) 16, 2);
			Log.i("account Number: ",settings.getString((String) getResources().getText(R.string.account_no), ""));
			bookingByteArrays.add(data15); 
			byte[] AccUserName = MessagePreparation.stringToData(settings.getString((String) getResources().getText(R.string.account_ref), ""), (byte) 17);
			Log.i("account Ref: ",settings.getString((String) getResources().getText(R.string.account_ref), ""));
			bookingByteArrays.add(AccUserName);
			byte[] data16 = MessagePreparation.stringToData(settings.getString((String) getResources().getText(R.string.account_pwd), ""), (byte) 18);
			bookingByteArrays.add(data16);
		}

		byte[] data17 = MessagePreparation.stringToData(booking.getVehicleCode(), (byte) 19);
		Log.i("Vehicle code: ",booking.getVehicleCode());
		bookingByteArrays.add(data17);

		// The vehicle record is found by turning the code into a name and looking that name up; a
		// second code is sent only when that record has one.
		String vehName = MyApp.getVehNameFromCode(booking.getVehicleCode());
		if(MyApp.getVehicleByName(vehName).getCabmasterCode1() != null){
			byte[] v2 = MessagePreparation.stringToData(MyApp.getVehicleByName(vehName).getCabmasterCode1(), (byte) 20);
			Log.i("Vehicle code: ",MyApp.getVehicleByName(vehName).getCabmasterCode1());
			bookingByteArrays.add(v2);
		}

		// Comments join the cost centre (account bookings only), the pickup details text and, for
		// airport pickups, the flight time, number and origin, each added with a leading space;
		// the field is sent only when the result is not empty.
		String commentsToSend = "";

		if(booking.isAccountBooking()){
			commentsToSend = settings.getString((String) getResources().getText(R.string.cost_centre), "");
		}

		if(pickupDetails.getText().length() > 0){
			commentsToSend += " " + pickupDetails.getText().toString();
		}

		if(booking.isAirportPickup()==true)
		{
			SimpleDateFormat date_format = new SimpleDateFormat("HH:mm");
			commentsToSend +=	" Flight Time "+ date_format.format(booking.getAirportArrivalTime()) 
					+" "+ booking.getAirportFlightNo() +" From " +
					booking.getAirportArrivingFrom();
		}
		if(commentsToSend.length()>0){
			byte[] comments = MessagePreparation.stringToData(commentsToSend, (byte) 23);
			bookingByteArrays.add(comments);
		}

		// Counterpart of the check above: positive codes are sent as four-byte fields instead of
		// the full address.
		if(booking.getFromAddress().getCabmasterCode() > 0){
			byte[] data27 = MessagePreparation.intToData(booking.getFromAddress().getCabmasterCode(), (byte) 24, 4);
			Log.i("From address code: ",Integer.toString(booking.getFromAddress().getCabmasterCode()));
			bookingByteArrays.add(data27);
		}

		if(booking.getToAddress().getCabmasterCode() > 0){
			byte[] data28 = MessagePreparation.intToData(booking.getToAddress().getCabmasterCode(), (byte) 25, 4);
			Log.i("To address code: ",Integer.toString(booking.getToAddress().getCabmasterCode()));
			bookingByteArrays.add(data28);
		}

		// The device's ANDROID_ID is sent with every booking.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] data29 = MessagePreparation.stringToData(android_id, (byte) 26);
		Log.i("UUID: ",android_id);
		bookingByteArrays.add(data29);

		if(booking.isPrePaidBooking()){
			// Prepaid number and PIN are parsed as shorts, so non-numeric values or values above
			// 32767 throw NumberFormatException before sending.
			byte[] data30 = MessagePreparation.intToData(Short.parseShort(settings.getString((String) getResources().getText(R.string.prepaid_no), "")), (byte) 27, 2);
			Log.i("Prepaid Number: ",settings.getString((String) getResources().getText(R.string.prepaid_no), ""));
			bookingByteArrays.add(data30);
			byte[] data31 = MessagePreparation.intToData(Short.parseShort(settings.getString((String) getResources().getText(R.string.prepaid_pwd), "")), (byte) 28, 2);
			bookingByteArrays.add(data31);
		}
		// The passenger count is sent in two bytes, followed by a one-byte field that always
		// carries the value 1.
		byte[] data32 = MessagePreparation.intToData(booking.getNoPassengers(), (byte) 29, 2);
		bookingByteArrays.add(data32);
		byte[] data33 = MessagePreparation.intToData(1, (byte) 30, 1);
		bookingByteArrays.add(data33);
		// The 0xFF byte closes the field list before addHeaders wraps the message.
		byte dataStop[] = new byte[1];
		dataStop[0] = (byte)0xFF;
		bookingByteArrays.add(dataStop);

		byte[] finalBookingMessage = MessagePreparation.addHeaders(
				bookingByteArrays,(byte)0xF0 );


		// This activity is passed both as context and as the listener that receives the reply.
		Comms conn = new Comms(finalBookingMessage,this,this);// this receives the reply through returnData
		conn.startLongRunningOperation();

	}



	private boolean checkTime()
	{
		return true;
	}


	/**
	 * Asks the server for a quote from both ends' eastings and northings plus the vehicle code
	 * under identifier 0xF1; neither the postcodes nor the time are sent, and returnData writes
	 * the reply into costtext.
	 */
	public void calcFareCabmaster()
	{
		ArrayList<byte[]> fareByteArrays = new ArrayList<byte[]>();
		byte[] data1 = MessagePreparation.intToData(booking.getFromAddress().getEasting(),(byte) 0x01,4);
		Log.i("from x: ",String.valueOf(booking.getFromAddress().getEasting()));
		fareByteArrays.add(data1);
		byte[] data2 = MessagePreparation.intToData(booking.getFromAddress().getNorthing(),(byte) 0x02,4);
		Log.i("from y: ",String.valueOf(booking.getFromAddress().getNorthing()));
		fareByteArrays.add(data2);
		byte[] data3 = MessagePreparation.intToData(booking.getToAddress().getEasting(),(byte) 0x03,4);
		Log.i("to x: ",String.valueOf(booking.getToAddress().getEasting()));
		fareByteArrays.add(data3);
		byte[] data4 = MessagePreparation.intToData(booking.getToAddress().getNorthing(),(byte) 0x04,4);
		Log.i("to y: ",String.valueOf(booking.getToAddress().getNorthing()));
		fareByteArrays.add(data4);
		byte[] data5 = MessagePreparation.stringToData(booking.getVehicleCode(), (byte) 5);
		Log.i("car type: ",booking.getVehicleCode());
		fareByteArrays.add(data5);
		byte dataStop[] = new byte[1];
		dataStop[0] = (byte)0xFF;
		fareByteArrays.add(dataStop);

		byte[] finalFareMessage = MessagePreparation.addHeaders(
				fareByteArrays, (byte)0xF1);

		Comms conn = new Comms(finalFareMessage,this,this);// this receives the reply through returnData

		conn.startLongRunningOperation();
	}

	/**
	 * Closes the screen without saving or sending anything.
	 */
	public void backSelected(MenuItem menu) {
		finish();
	}
	/**
	 * Passenger count changes are not offered on this screen, so this callback does nothing.
	 */
	@Override
	public void onButtonSelected(int noPassengers) {

	}
	/**
	 * Builds the pickup time as today plus days_after_today at the chosen hour and minute;
	 * Calendar.add rolls over month and year ends, and seconds keep the current value.
	 */
	@Override
	public void onButtonSelected(int days_after_today, int hours,
			int mins, int viewId) {
		if (viewId == R.id.TimePickerSelectButton) {
			Calendar selected_date = Calendar.getInstance();
			selected_date.set(Calendar.HOUR_OF_DAY, hours);				// 0-23
			selected_date.set(Calendar.MINUTE, mins);					// 0-59
			selected_date.add(Calendar.DATE, days_after_today);
			booking.setTravelTime(selected_date.getTime());
			booking.setAsapPickup(false);
			timetext.setText(date_format.format(selected_date.getTime()));
			datePickerFragment.dismiss();
			Date now=new Date();
			Log.i("now: ",new Date(now.getTime()+5*60*1000).toString());
			Log.i("booked: ",booking.getTravelTime().toString());
			// The time must be more than five minutes ahead: at 10:00 a pick of 10:03 or 10:05
			// fails, shows a warning, and resets the booking to ASAP, while 10:06 is kept.
			if(!booking.getTravelTime().after(new Date(now.getTime()+5*60*1000))){
				DialogWrapper dialog = new DialogWrapper(this,(String)getResources().getText( R.string.book_time_in_past_title),(String) getResources().getText( R.string.book_time_in_past_message));  
				dialog.createDialog();
				booking.setTravelTime(null);
				booking.setAsapPickup(true);
				timetext.setText(R.string.asap_text);
			}
		}
	}

	/**
	 * The picker's ASAP option clears any scheduled time.
	 */
	@Override
	public void onButtonSelected(boolean asap) {
		timetext.setText(R.string.asap_text);
		booking.setAsapPickup(true);
		booking.setTravelTime(null);
		datePickerFragment.dismiss();
	}


	/**
	 * Vehicle and wheel selections are not offered here, so these callbacks do nothing.
	 */
	@Override
	public void onVehicleButtonSelected(int vehicleType) {

	}

	@Override
	public void onWheelSelected(int carType, int viewId) {

	}

	/**
	 * Parses the reply into a map keyed by field number strings, then handles it according to
	 * which request it answers.
	 */
	@Override
	public void returnData(byte[] incomingData, byte commsIdentifier) {

		ProcessData process = new ProcessData();			// Parse the received fields into a key/value map
		HashMap<String, String> variableMap = process.processStream(incomingData, commsIdentifier);


		// A fare reply carries pence in field "1", so "1340" is shown as "£13.40 approx.".
		if(commsIdentifier == (byte)0xF1){
			// A reply without the fare (one that failed its checksum) leaves the cost as it was.
			if(variableMap.get("1")==null) return;
			int cost = Integer.parseInt(variableMap.get("1"));
			costtext = (TextView) findViewById (R.id.booking_confirm_cost);
			costtext.setText(String.format(Locale.UK,"£%.2f approx.",(float) cost/100));
		}
		else{
			try{
				// A booking reply with status "1" equal to 1 means success; any other status shows
				// the error code from field "2".
				if (commsIdentifier == (byte)0xF0){												// reply to a booking submission
					if(variableMap.get("1")!=null){
						if(Integer.parseInt(variableMap.get("1"))==1){
							// The booking is saved with createOrUpdate, which inserts a
							// favourite-journey booking that was never stored and updates a loaded
							// one, using the reference returned in field "3".
							booking.setRegisteredWithCabmaster(true);
							booking.setBookingRef(Integer.parseInt(variableMap.get("3")));
							Dao<Booking, Integer> bookingDao;
							bookingDao = app.db.getBookingDao();
							bookingDao.createOrUpdate(booking);
							// ShowConfirmBooking "1" opens BookingReturnDone with the saved id;
							// otherwise a success dialog is shown in place.
							if(MyApp.getShowConfirmBooking().equals("1")){
								Intent nextIntent = new Intent(this, BookingReturnDone.class);
								nextIntent.putExtra(MyApp.BOOKING_ID_PARAMETER, (long)booking.get_id());
								startActivity(nextIntent);	}
							else
							{	
								DialogWrapper dialog;
								// Local quoting shows the reference without a cost; with quoting
								// on, for a non-account, non-airport journey the message includes
								// the server's cost from field "4" in pence (1340 gives 13.40)
								// unless NoJobRef hides the reference; all other cases omit the
								// cost.
								if(MyApp.getDataCarsQuoting().equals("1"))
								{
									dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_success_title),String.format(getResources().getString( R.string.booking_success_message_no_cost), Integer.parseInt(variableMap.get("3"))),DialogWrapper.BOOKING_CONFIRMED);  
								}
								else if(MyApp.getDisableQuote().equals("0") && !booking.isAccountBooking() && !booking.isAirportPickup() && !booking.isAirportDropOff())
								{
									if(MyApp.getNoJobRef().equals("1"))
									{
										dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_success_title),getResources().getString( R.string.booking_success_message_no_cost_no_ref),DialogWrapper.BOOKING_CONFIRMED);  
									}
									else
									{
										dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_success_title),String.format(getResources().getString( R.string.booking_success_message), Integer.parseInt(variableMap.get("3")),Float.parseFloat(variableMap.get("4"))/100),DialogWrapper.BOOKING_CONFIRMED);  
									}
								}
								else
								{
									if(MyApp.getNoJobRef().equals("1"))
									{
										dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_success_title),getResources().getString( R.string.booking_success_message_no_cost_no_ref),DialogWrapper.BOOKING_CONFIRMED);  
									}
									else
									{
										dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_success_title),String.format(getResources().getString( R.string.booking_success_message_no_cost), Integer.parseInt(variableMap.get("3"))),DialogWrapper.BOOKING_CONFIRMED);
									}
								}

								dialog.createDialog();
							}
						}
						else{
							DialogWrapper dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_error_title),String.format(getResources().getString( R.string.booking_error_message), Integer.parseInt(variableMap.get("2"))),DialogWrapper.BOOKING_ERROR);    
							dialog.createDialog();
						}
					}
				}
			}
			catch(Exception e)
			{
				if(variableMap.containsKey("2"))
				{
					DialogWrapper dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_error_title),String.format(getResources().getString( R.string.booking_error_message), Integer.parseInt(variableMap.get("2"))),DialogWrapper.BOOKING_ERROR);    
					dialog.createDialog();
				}
				else
				{
					DialogWrapper dialog = new DialogWrapper(this,getResources().getString(  R.string.booking_error_title),String.format(getResources().getString( R.string.booking_error_message), 999),DialogWrapper.BOOKING_ERROR);    
					dialog.createDialog();
				}
			}
		}
	}

	/**
	 * Converts both addresses from OS grid easting/northing to latitude/longitude, shifts each to
	 * the WGS84 datum, and hands them to GoogleQueryer, which reports the distance to
	 * bookingformHandler.
	 */
	private void startGoogleQuery()
	{
		OSRef pointOSFrom = new OSRef(booking.getFromAddress().getEasting(),booking.getFromAddress().getNorthing());
		LatLng pointLatLngFrom = pointOSFrom.toLatLng();
		pointLatLngFrom.toWGS84();
		OSRef pointOSTo = new OSRef(booking.getToAddress().getEasting(),booking.getToAddress().getNorthing());
		LatLng pointLatLngTo = pointOSTo.toLatLng();
		pointLatLngTo.toWGS84();
		//Get the distance between the two points using GoogleQueryer; the handler then calculates the price from it.
		GoogleQueryer googlequery = new GoogleQueryer(this, bookingformHandler, pointLatLngFrom.getLat(), pointLatLngFrom.getLng(), pointLatLngTo.getLat(), pointLatLngTo.getLng());
		googlequery.startLongRunningOperation();
	}	

	/**
	 * Prices the trip from distance, vehicle code, pickup day and hour, and the two postcodes,
	 * then rounds to 20p and returns {pounds, pence}; ASAP bookings use the current time.
	 */
	public String[] calculateFare() 
	{
		mCalendar = Calendar.getInstance();  
		if(booking.isAsapPickup()==false)
		{
			mCalendar.setTime(booking.getTravelTime());
		}
		String vehicle = booking.getVehicleCode();
		// Remaps Calendar's Sunday=1…Saturday=7 to Monday=1…Sunday=7, so 6 is Saturday and 7 is
		// Sunday.
		int weekday = mCalendar.get(Calendar.DAY_OF_WEEK);
		if(--weekday==0){
			weekday = 7;
		}
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		float mile = distance * KM_MILES_CONSTANT;
		float cost = 0;
		// Codes " ", "P" and "W" use the standard tariff: £6 base from Saturday 18:00 to Monday
		// 06:59 except Sunday 07:00–17:59, otherwise £5, plus £2 per mile past 2; 10 km on a
		// weekday afternoon gives 5 + 4.214 × 2 = 13.428.
		if((vehicle.equals(" ")) ||(vehicle.equals("P"))||(vehicle.equals("W"))){
			if(((weekday==6)&&(hour>=18))||((weekday==7)&&(hour<=6))||(weekday==7)&&(hour>=18)||((weekday==1)&&(hour<=6))){
				if(mile<=2){
					cost = 6;
				}
				else
				{
					cost = 6 + (mile-2)*2;
				}
			}
			else{
				if(mile<=2){
					cost = 5;
				}
				else
				{
					cost = 5 + (mile-2)*2;
				}
			}	
		}
		else if(vehicle.equals("E")){
			if(mile <= 2){
				cost = 8;
			}
			else if(mile <= 10){
				cost = 8 + (mile-2)*2.2f;
			}

			else{
				cost = 8 + (mile-2)*2.0f;
			}
		}

		else if((vehicle.equals("M"))||(vehicle.equals("V"))){
			if(mile<=2){
				cost = 9;
			}
			else
			{
				cost = 9 + (mile-2)*2.5f;
			}
		}

		// "P" and "W" add flat charges of 15 and 25 on top of the standard tariff.
		if(vehicle.equals("P")){
			cost = cost +15;
		}

		if(vehicle.equals("W"))
		{
			cost = cost + 25;
		}
		// postcode area supplements
		boolean HighSupplementApplied = false;
		// Prefix match against either end's upper-cased postcode; the first hit adds £10 once.
		// "SE1 " keeps its trailing space so SE10 and SE11 do not match, while single letters "W"
		// and "N" match any postcode starting with them.
		String[] highSuppAreas = {"WC","EC","NW","SW","SE1 ","W","N"};
		String[] lowSuppAreas = {"RM","IG","E"};
		String[] originSuppAreas = {"SE10","SE7"};
		for (String postcode : highSuppAreas) {
			Pattern p = Pattern.compile("^" + postcode);
			Matcher fromMatch = p.matcher(booking.getFromAddress().getPostcode().toUpperCase());
			Matcher toMatch = p.matcher(booking.getToAddress().getPostcode().toUpperCase());
			if (fromMatch.find() || toMatch.find()) {
				cost = cost + 10;
				HighSupplementApplied = true;
				break;
			}
		}	

		// Only without the high supplement: a match on a low area adds £5 if either end starts
		// with SE10 or SE7, otherwise £7.50; from E14 to SE10 gives +£5.
		if(!HighSupplementApplied){
			boolean hasOriginSuppliment = false;
			for (String postcode : lowSuppAreas) {
				Pattern p = Pattern.compile("^" + postcode);
				Matcher fromMatch = p.matcher(booking.getFromAddress().getPostcode().toUpperCase());
				Matcher toMatch = p.matcher(booking.getToAddress().getPostcode().toUpperCase());
				if (fromMatch.find() || toMatch.find()) {
					for (String postcode2 : originSuppAreas) {
						Pattern p2 = Pattern.compile("^" + postcode2);
						Matcher fromMatch2 = p2.matcher(booking.getFromAddress().getPostcode().toUpperCase());
						Matcher toMatch2 = p2.matcher(booking.getToAddress().getPostcode().toUpperCase());
						if (fromMatch2.find() || toMatch2.find()) {
							hasOriginSuppliment = true;
							break;
						}
					}
					if(hasOriginSuppliment){
						cost += 5;
					}
					else{
						cost += 7.5;
					}
					break;
				}
			}



		}

		// round to the nearest 20p:
		int cost_int = (int) (cost * 100);
		// Pence are truncated, then a remainder above 10 rounds up to the next 20p: 13.428 becomes
		// 1342, remainder 2, giving 1340; exactly 10, as in 1350, rounds down to 1340.
		int remainder = cost_int % 20;
		int divided = cost_int / 20;
		int rounded_cost;
		if(remainder > 10){
			rounded_cost = (divided + 1) * 20;
		}
		else
		{
			rounded_cost = divided * 20; 
		}
		String str_cost = Integer.toString(rounded_cost);
		// The last two digits become the pence string, so 1340 splits into "13" and "40".
		String pounds = str_cost.substring(0, str_cost.length() - 2);
		String pence = str_cost.substring(str_cost.length() - 2, str_cost.length());
		return new String[]{pounds, pence};
	}

}
