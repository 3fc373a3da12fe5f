/*
 * Collects a flight's arrival time, number and origin for an airport pickup and passes them to the
 * booking confirmation screen. onCreate takes the booking id and pickup time from the intent and
 * keeps a copy of that time as a fixed reference. The arrival field opens a time picker whose
 * choice comes back through onButtonSelected, which accepts it only within the three hours up to
 * that reference and sets a flag. Pressing continue checks the flag and then both text fields in
 * turn, showing a dialog for the first failure, and otherwise starts ConfirmBooking.
 */
package com.dorleto.cabmaster;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FlightDetails extends SherlockFragmentActivity implements View.OnClickListener,onButtonSelectedListener {
	
	int bookingID;
    Date bookingDate,travelDate;
    SimpleDateFormat date_format;
    
    DialogFragment datePickerFragment;
    
    TextView arriveTime;
    EditText flightno;
    EditText arrivingfrom;
    Button proceed;
    
    boolean dateValidated;
	
    TableLayout firstTableLayout;
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		 MenuInflater inflater = getSupportMenuInflater();
		 inflater.inflate(R.menu.action_bar_back, menu);

		 return true;
	}
    
	@SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.Theme_Sherlock);
		setTitle(R.string.details_title);
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.airportdetails);
        
        
        Bundle extras = getIntent().getExtras();       
       
        // The id arrives as a long, is narrowed to int here and is widened back to long when
        // passed on to ConfirmBooking.
        bookingID = (int) extras.getLong(MyApp.BOOKING_ID_PARAMETER);
        
        travelDate = new Date();
        travelDate.setTime(extras.getLong("PickupTimeFlight")); 
       
        // bookingDate stays the original pickup time while travelDate is replaced by the chosen
        // arrival, so validation always measures against the original.
        bookingDate = (Date) travelDate.clone();
      		
        // Shown as abbreviated weekday, day of month, abbreviated month and 24-hour time.
        date_format = new SimpleDateFormat("EEE d MMM HH:mm");
        
        firstTableLayout = (TableLayout) findViewById(R.id.flight_details);
        
        arriveTime = (TextView) findViewById(R.id.arrive_time_button);
        arriveTime.setOnClickListener(this);
        
        flightno = (EditText) findViewById(R.id.flight_no_button);
        arrivingfrom = (EditText) findViewById(R.id.arriving_from_button);

        proceed = (Button) findViewById(R.id.continueBooking);
        proceed.setOnClickListener(this);
        
        // Stays false until a time inside the allowed window is picked, so continue cannot start
        // the confirmation before then.
        dateValidated = false;
		
    }
	
    @Override
    public void onClick(View v) {
    	
		int viewid = v.getId();
		
		if (viewid == R.id.arrive_time_button) {
			showTimeDialog();
		}
		else if (viewid == R.id.continueBooking){	
			
			// Ensure that a valid date has been selected!
			if (!dateValidated){
				DialogWrapper dialog = new DialogWrapper(this,
						 	(String) getResources().getText(R.string.flightdetailsTitle),
						 	(String) getResources().getText(R.string.flightdetailsText));
				dialog.createDialog();
			}
			else if (flightno.getText().toString().length() == 0){
				DialogWrapper dialog = new DialogWrapper(this,
					 	(String) getResources().getText(R.string.flightnoTitle),
					 	(String) getResources().getText(R.string.flightnoText));
				dialog.createDialog();
			}
			else if (arrivingfrom.getText().toString().length() == 0){
				DialogWrapper dialog = new DialogWrapper(this,
					 	(String) getResources().getText(R.string.flightDestTitle),
					 	(String) getResources().getText(R.string.flightDestText));
				dialog.createDialog();
			}
			else {
				Intent confirmIntent = new Intent(this, ConfirmBooking.class);
		        confirmIntent.putExtra(MyApp.BOOKING_ID_PARAMETER, (long) bookingID);
		        // Carries the chosen arrival time, not the pickup time received in the intent.
		        confirmIntent.putExtra("AIRPORT_PICKUP_TIME", travelDate.getTime());
		        confirmIntent.putExtra("AIRPORT_FLIGHT_NO", flightno.getText().toString());
		        confirmIntent.putExtra("AIRPORT_ARRIVAL", arrivingfrom.getText().toString());
				startActivity(confirmIntent);
			}
		}
		
	}
    void showTimeDialog() {
    	long bkgtime = 0;
		// Presets the picker 15 minutes (900000 ms) before the current travel time.
		if (this.travelDate != null)
			bkgtime = this.travelDate.getTime() - (15*60*1000);		
		datePickerFragment = TimePickDialog.newInstance(R.string.timepickerdialogtitle, bkgtime, true);
		datePickerFragment.show(getSupportFragmentManager(), "Time Dialog");
   		
	}
    
    private void refreshLayout(){
		firstTableLayout.requestLayout();
	}
    
    /**
     * Closes without passing any entered details back.
     */
    public void backSelected(MenuItem menu){
		finish();
	}
    
	/**
	 * The remaining selection callbacks of the listener interface are not used by this screen and
	 * do nothing.
	 */
	@Override
	public void onButtonSelected(boolean asap) {
	}
	
	@Override
	public void onButtonSelected(int noPassengers) {
	}

	@Override
	public void onButtonSelected(int days_after_today, int hours, int mins, int viewId) {
		
		if (viewId == R.id.TimePickerSelectButton){
			// Starts from the current moment, so its seconds and milliseconds carry into the
			// result. days_after_today is added after the hour and minute are set.
			Calendar selected_date = Calendar.getInstance();
			selected_date.set(Calendar.HOUR_OF_DAY, hours);
			selected_date.set(Calendar.MINUTE, mins);
			selected_date.add(Calendar.DATE, days_after_today);
		
			// The window is 10800000 ms. With a 14:00 pickup, a pick of 12:30 passes, while 10:30
			// (too early) or 14:15 (after pickup) fails. A failed pick leaves travelDate unchanged
			// and the picker open.
			Date tempTravelDate = selected_date.getTime();
			
			// Ensure valid date time selected!!
			if (tempTravelDate.getTime() > bookingDate.getTime() || tempTravelDate.getTime() < bookingDate.getTime() - (3*3600*1000)){
				DialogWrapper dialog = new DialogWrapper(this,
					 	(String) getResources().getText(R.string.flightdetailsTitle),
					 	(String) getResources().getText(R.string.flightdetailsText));
				dialog.createDialog();
				dateValidated = false;
			}
			else{
				travelDate = selected_date.getTime();	
				arriveTime.setText(date_format.format(selected_date.getTime())); 
			
				refreshLayout();			
			
				// The picker is closed only on a valid choice, so after the error dialog the user
				// can pick again in the same picker.
				datePickerFragment.dismiss();
				dateValidated = true;
			}
			
		}
	}

	@Override
	public void onVehicleButtonSelected(int vehicleType) {
		
	}

	@Override
	public void onWheelSelected(int carType, int viewId) {
		
	}
}
