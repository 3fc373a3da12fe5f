/*
 * Confirmation screen shown after a booking is made. onCreate loads the booking by the id in the
 * intent extras through the ORMLite DAO and shows its reference. Done returns to FrontScreen;
 * Return saves a new booking in the opposite direction one hour later and opens BookingForm on it,
 * falling back to FrontScreen when saving fails.
 */
package com.dorleto.cabmaster;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.models.Booking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class BookingReturnDone extends SherlockActivity implements View.OnClickListener {
	MyApp app;
	Booking booking;
	Dao<Booking, Integer> bookingDao;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		  MenuInflater inflater = getSupportMenuInflater();
		  inflater.inflate(R.menu.action_bar_back, menu);
		  return true;
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		app = (MyApp)getApplicationContext();
		setContentView(R.layout.bookingcompletescreen);
		Bundle extras = getIntent().getExtras();
		
		bookingDao = app.db.getBookingDao();
		// The id arrives as a long extra and is narrowed to int because the DAO key type is
		// Integer.
		Log.i("booking ID: ", Integer.toString((int) extras.getLong(MyApp.BOOKING_ID_PARAMETER)));
		try {
			booking = bookingDao.queryForId((int) extras.getLong(MyApp.BOOKING_ID_PARAMETER));
		} catch (SQLException e) {
			// On a failed lookup the layout stays up but shows no reference and its buttons get no
			// listeners.
			return;
		}
		
		TextView ref = (TextView)findViewById(R.id.confirmBookingNumber);
		ref.setText(Integer.toString(booking.getBookingRef()));
		
		Button doneButton = (Button)findViewById(R.id.confirmDone);
		Button returnButton = (Button)findViewById(R.id.confirmReturn);
		
		doneButton.setOnClickListener(this);
		returnButton.setOnClickListener(this);
	}
	 
	 public void backSelected(MenuItem menu) {
		 Intent mainScreen = new Intent(this, FrontScreen.class);
	     // With CLEAR_TOP, an existing FrontScreen in the task is brought forward and the
	     // activities above it are removed.
	     mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	           startActivity(mainScreen);
	    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.confirmDone) {
			Intent mainScreen = new Intent(this, FrontScreen.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		} else if(v.getId() == R.id.confirmReturn) {
			// From and to addresses are swapped, and the account, passenger, vehicle and prepaid
			// settings are copied from the outbound booking.
			Booking newBooking = new Booking();
			newBooking.setAsapPickup(false);
			newBooking.setToAddress(booking.getFromAddress());
			newBooking.setFromAddress(booking.getToAddress());
			newBooking.setAccountBooking(booking.isAccountBooking());
			newBooking.setNoPassengers(booking.getNoPassengers());
			newBooking.setVehicleCode(booking.getVehicleCode());
			newBooking.setPrePaidBooking(booking.isPrePaidBooking());
			// An ASAP booking has no travel time, so its return is counted from now.
			// A copy, so the outbound booking's own time is left as it is when Return is tapped again.
			Date d = booking.getTravelTime() != null ? new Date(booking.getTravelTime().getTime()) : new Date();
			// Adds 3,600,000 ms, one hour: an outbound time of 14:00 gives a return at 15:00.
			d.setTime(d.getTime() + 1000L * 3600);
			newBooking.setTravelTime(d);
			try {
				// create stores the row and fills in its generated id, which is why get_id is read
				// only after this call.
				bookingDao.create(newBooking);
				Intent bookingIntent = new Intent(this, BookingForm.class);
				bookingIntent.putExtra(MyApp.BOOKING_ID_PARAMETER, newBooking.get_id());
				bookingIntent.putExtra(MyApp.REBOOKING_PARAMETER, false);
				startActivity(bookingIntent);
			} catch (SQLException e) {
				Intent mainScreen = new Intent(this, FrontScreen.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
			}	
		}		
	}

}
