/*
 * Shows the details of one booking. The int "id" extra selects a row through the ORMLite DAO, and
 * the activity closes if none is found. The reference, addresses, time, status, fare and car make
 * and registration are written into text views through format string resources. The fare is shown
 * only when MyApp reports quoting as "0" and quote disabling is not "1".
 */
package com.dorleto.cabmaster;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.models.Booking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class BookingStatus extends SherlockActivity {
	Booking booking;
	private MyApp app;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		  MenuInflater inflater = getSupportMenuInflater();
		  inflater.inflate(R.menu.action_bar_back, menu);
		  return true;
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_update);
		app = (MyApp) this.getApplicationContext();
		Bundle extras=getIntent().getExtras();
		// getInt yields 0 when the key is absent.
		int bookingId = extras.getInt("id");
		Dao<Booking, Integer> bookingDao = app.db.getBookingDao();
		try {
			booking = bookingDao.queryForId(bookingId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// A failed lookup or a missing booking leaves nothing to show.
		if (booking == null) {
			finish();
			return;
		}
		
		TextView booking_no = (TextView)findViewById(R.id.booking_number);
		TextView from = (TextView)findViewById(R.id.update_from);
		TextView to = (TextView)findViewById(R.id.update_to);
		TextView time = (TextView)findViewById(R.id.update_time);
		TextView status = (TextView)findViewById(R.id.update_bookingStatus);
		TextView cost = (TextView)findViewById(R.id.update_cost);
		TextView carType = (TextView)findViewById(R.id.update_carMake);
		TextView carReg = (TextView)findViewById(R.id.update_carReg);

		
		booking_no.setText(String.format(getResources().getString(R.string.booking_update_job_no), booking.getBookingRef()));
		from.setText(String.format(getResources().getString(R.string.booking_update_from), booking.getFromAddress().getAddressLine1()));
		to.setText(String.format(getResources().getString(R.string.booking_update_to), booking.getToAddress().getAddressLine1()));
		if (booking.getTravelTime() != null) {
			// The pattern gives weekday and month abbreviations, day number and 24-hour time; a
			// null travel time means an ASAP booking.
			SimpleDateFormat dateformat = new SimpleDateFormat("EEE d MMM HH:mm");
			time.setText(String.format(getResources().getString(R.string.booking_update_time), dateformat.format(booking.getTravelTime())));
		}
		else 
			time.setText(getResources().getText(R.string.asap));
		
		if (MyApp.getDataCarsQuoting().equals("0")) {
			// The fare is held in hundredths and divided by 100.0 for display, e.g. 1250 is shown
			// as 12.5; zero or less shows the not-calculated text.
			if (booking.getFarePrice() > 0) cost.setText(
					String.format(getResources().getString(R.string.booking_update_cost), 
					booking.getFarePrice() / 100.0)
					);
			else
			  cost.setText(getResources().getString(R.string.booking_update_cost_no_format)
						+ getResources().getString(R.string.fare_not_calculated));
		} else {
			cost.setVisibility(View.GONE);
		}
		
		String[] bookingStatusCodes = getResources().getStringArray(R.array.booking_status_codes);
		// The job status is used directly as an index into booking_status_codes, so it must lie
		// within that array.
		String bookingStatus = bookingStatusCodes[booking.getJobStatus()];
		status.setText(String.format(getResources().getString(R.string.booking_update_bkg_status), bookingStatus));

		String carDescText;
		// With no description, statuses 0 and 1 read as not yet allocated and any other status as
		// not known.
		if (booking.getCarDesc() == null && 
				(booking.getJobStatus() == 0 || booking.getJobStatus() == 1))
			carDescText = String.format(getResources().getString(R.string.booking_update_model), getResources().getString(R.string.car_not_allocated_message));
		else if (booking.getCarDesc() != null)
			carDescText = String.format(getResources().getString(R.string.booking_update_model), booking.getCarDesc());
		else 
			carDescText = String.format(getResources().getString(R.string.booking_update_model), getResources().getString(R.string.car_not_known));
		carType.setText(carDescText);
		
		String carRegText;
		// The registration follows the same three cases as the car description.
		if (booking.getCarReg() == null && 
				(booking.getJobStatus() == 0 || booking.getJobStatus() == 1))
			carRegText = String.format(getResources().getString(R.string.booking_update_reg), getResources().getString(R.string.car_not_allocated_message));
		else if (booking.getCarReg() != null) {
			carRegText = String.format(getResources().getString(R.string.booking_update_reg), booking.getCarReg());
		} else 
			carRegText = String.format(getResources().getString(R.string.booking_update_reg), getResources().getString(R.string.car_not_known));
		carReg.setText(carRegText);
		
		// Runs after the quoting check, so a "1" here hides the cost even when it was filled in
		// above.
		if(MyApp.getDisableQuote().equals("1")){
			cost.setVisibility(View.GONE);
		}
		
	}
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
       
        case android.R.id.home:

            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	public void backSelected(MenuItem menu) {
		onBackPressed();
	}
}
