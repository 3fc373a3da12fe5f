/*
 * Shows a booked car's position on a Google Map next to the user's own location, along with the
 * booking's details. onCreate checks Google Play Services, shows a wide starting view, loads the
 * booking named by the intent's "id" extra, and starts a once-a-second check that waits for the
 * user's location before starting a 30-second poll. Each poll sends the booking reference to the
 * server through Comms with this activity as the listener. returnData turns the reply's grid
 * reference into latitude and longitude, places or moves the car marker, fits the camera around
 * both points and fills the status box. onPause stops the polling and location checks, and
 * onResume restarts the location check.
 */
package com.dorleto.cabmaster;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.comms.Comms;
import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.comms.ProcessData;
import com.dorleto.cabmaster.comms.ReceivedDataListener;
import com.dorleto.cabmaster.models.Booking;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import uk.me.jstott.jcoord.OSRef;

public class GPSView extends SherlockFragmentActivity implements ReceivedDataListener {
	private Handler mHandler;
	private Handler mMyLocationHandler;
	/**
	 * Stays null unless Play Services reported SUCCESS, so the lifecycle methods test it before
	 * touching the map or mMyLocationHandler.
	 */
	GoogleMap gpsMap;
	/**
	 * Null until the first position arrives. returnData uses that to choose between adding the
	 * marker and moving it.
	 */
	Marker mCar;

	private MyApp app;

	Booking gpsBooking;
	Dao<Booking, Integer> bookingDao;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.my_bookings_menu, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp) getApplicationContext();
		setTheme(R.style.Theme_Sherlock);

		GoogleMap googleMap;
		setContentView(R.layout.gpsview);

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SERVICE_MISSING
				|| status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| status == ConnectionResult.SERVICE_DISABLED) {  // Google Play Services are not available
			// The error dialog is shown and the rest of onCreate is skipped, so no map, booking or
			// polling is set up.
			int requestCode = 0;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			if (dialog != null) {
				dialog.show();
			}
		} else if (status == ConnectionResult.SUCCESS) {  // Google Play Services are available
			// Getting reference to the SupportMapFragment of the layout
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);

			// Getting GoogleMap object from the fragment
			googleMap = mapFragment.getMap();

			// Enabling MyLocation Layer of Google Map
			googleMap.setMyLocationEnabled(true);
			// Fixed starting view at zoom 5, moved without animation. It is replaced when the
			// car's first position arrives.
			LatLng center = new LatLng(54.0d, -2.0d);
			changeCamera(CameraUpdateFactory.newLatLngZoom(center, 5), googleMap, false);

			Bundle data = getIntent().getExtras();
			// A missing "id" extra reads as 0, so no booking is loaded and no poll task is
			// created.
			int id = data.getInt("id");
			gpsMap = googleMap;
			if (id > 0) {
				Dao<Booking, Integer> bookingDao = app.db.getBookingDao();
				try {
					// If the query throws, gpsBooking stays null and getGPSData returns without
					// sending anything.
					gpsBooking = bookingDao.queryForId(id);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				mHandler = new Handler();
				// Reposts itself on mHandler every 30 seconds. Its first run is posted on
				// mMyLocationHandler by the location task.
				mUpdateTimeTask = new Runnable() {
					public void run() {
						getGPSData();
						mHandler.postDelayed(this, 30 * 1000);
					}
				};

			}
			mMyLocationHandler = new Handler();
			// wait until the user's own location is known before polling the car position
			mLocationUpdateTask = new Runnable() {
				public void run() {
					Location myloc = gpsMap.getMyLocation();
					if (myloc == null) {
						// Retries every second until the map's my-location layer has a fix.
						mMyLocationHandler.postDelayed(this, 1000);
					} else {
						// Started 10 ms after the first fix. From then on the task keeps itself
						// going through mHandler.
						mMyLocationHandler.postDelayed(mUpdateTimeTask, 10);
					}
				}
			};
			mMyLocationHandler.postDelayed(mLocationUpdateTask, 1000);
		}

	}

	public void backSelected(MenuItem menu) {
		finish();
	}

	public void refresh(MenuItem menu) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status==ConnectionResult.SUCCESS){
			getGPSData();
		}
	}

	@Override
	public void onPause() {  
		super.onPause();
		if (mHandler != null) {
			// Only stops the 30-second reposts on mHandler. A pending first run sits on
			// mMyLocationHandler and is cleared by removeCallbacksAndMessages(null) below.
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		// The my-location layer and the location checks are off while paused. onResume turns
		// them back on.
		if (gpsMap != null) {
			gpsMap.setMyLocationEnabled(false);
			mMyLocationHandler.removeCallbacksAndMessages(null);
		}
	}  

	@Override
	public void onResume() {
		super.onResume();
		// Polling starts again once the user's location is known.
		if (gpsMap != null) {
			gpsMap.setMyLocationEnabled(true);
			// onResume also runs right after onCreate, whose post may still be pending. Removing
			// first keeps only one location check queued.
			mMyLocationHandler.removeCallbacks(mLocationUpdateTask);
			mMyLocationHandler.postDelayed(mLocationUpdateTask, 1000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
	}

	Runnable mUpdateTimeTask;
	Runnable mLocationUpdateTask;

	/**
	 * Animates when animated is true and jumps straight to the view when it is false.
	 */
	private void changeCamera(CameraUpdate update, GoogleMap googleMap,boolean animated) {
		if (animated) {
			googleMap.animateCamera(update, null);
		} else {
			googleMap.moveCamera(update);
		}
	}

	// send the booking reference to the server to request the car position
	private void getGPSData() {
		// No booking was found for the id, so there is no reference to ask about.
		if (gpsBooking == null) {
			return;
		}
		ArrayList<byte[]> sendList = new ArrayList<byte[]>(); 
		// The request is the booking reference encoded by MessagePreparation.intToData, followed
		// by a single 0xFF byte, wrapped by addHeaders with message type 0xF4.
		byte[] id = MessagePreparation.intToData(gpsBooking.getBookingRef(), (byte) 1, 4);
		Log.i("bookingId: ",String.valueOf(gpsBooking.getBookingRef()));
		sendList.add(id);
		byte[] end = {(byte) 0xFF};		
		sendList.add(end);
		byte[] finalGPSMessage= MessagePreparation.addHeaders(sendList, (byte) 0xF4);
		// This activity is passed as the listener, so the server's reply arrives in returnData.
		Comms conn = new Comms(finalGPSMessage, this, this);
		conn.startLongRunningOperation();
	}

	@Override
	public void returnData(byte[] contents, byte type) {
		ProcessData pd = new ProcessData();
		HashMap<String, String> data = pd.processStream(contents, type);	    	
		GoogleMap map = gpsMap;
		map.setMyLocationEnabled(true);

		// Keys "3" and "4" are parsed as the easting and northing of an OSRef. If "3" is absent,
		// the marker and camera stay as they are, but the status box is still filled.
		String easting = data.get("3");
		if(easting != null){
			int easting_int = Integer.parseInt(easting);

			String northingstring = data.get("4");			
			int northing_int = Integer.parseInt(northingstring);

			OSRef pointOS = new OSRef(easting_int, northing_int);

			uk.me.jstott.jcoord.LatLng pointLatLng = pointOS.toLatLng();
			// The converted values are read from the same object after toWGS84, giving the datum
			// the Google Maps LatLng expects.
			pointLatLng.toWGS84();
			LatLng point = new LatLng(pointLatLng.getLat(), pointLatLng.getLng());

			// Only the first fix adds the marker and zooms to 17 without animation. Later fixes
			// just move it. Both paths then refit the camera.
			if (mCar == null) {
				mCar = map.addMarker(new MarkerOptions().title("Car").position(point)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icon)));
				// zoom in on the car's first known location
				changeCamera(CameraUpdateFactory.newLatLngZoom(point, 17), gpsMap, false);
			} else {    		
				mCar.setPosition(point);
			}

			focusCameraOnMarker();
		}
		View job_status = findViewById(R.id.gps_job_status_box);
		job_status.setVisibility(View.VISIBLE);

		TextView booking_no = (TextView)findViewById(R.id.gps_job_no);
		TextView booking_status = (TextView)findViewById(R.id.gps_booking_status);
		TextView car = (TextView)findViewById(R.id.gps_car);
		TextView reg = (TextView)findViewById(R.id.gps_reg);

		booking_no.setText(String.format(getResources().getString(R.string.gps_job_no), gpsBooking.getBookingRef()));
		String[] status_codes = getResources().getStringArray(R.array.booking_status_codes);
		// The job status is used directly as an index into booking_status_codes, so it must lie
		// within that array's bounds.
		String status_string = status_codes[gpsBooking.getJobStatus()];
		booking_status.setText(String.format(getResources().getString(R.string.gps_bkg_status), status_string));

		String car_desc;
		// A booking with no car description or registration shows the car-not-allocated message in
		// that field.
		if(gpsBooking.getCarDesc() == null){
			car_desc = getResources().getString(R.string.car_not_allocated_message);
		} 
		else {
			car_desc = gpsBooking.getCarDesc();
		}
		car.setText(String.format(getResources().getString(R.string.gps_model), car_desc));

		String car_reg;
		if(gpsBooking.getCarReg() == null){
			car_reg = getResources().getString(R.string.car_not_allocated_message);
		} 
		else {
			car_reg = gpsBooking.getCarReg();
		}
		reg.setText(String.format(getResources().getString(R.string.gps_reg), car_reg));

	}

	private void focusCameraOnMarker() {


		// Without the user's own fix no bounds can be built, so the camera stays put and a toast
		// asks the user to enable GPS.
		if (gpsMap.getMyLocation() != null) {			
			double south = 0;
			double west = 0;
			double east = 0;
			double north = 0;

			LatLng myPosition = new LatLng(gpsMap.getMyLocation().getLatitude(), gpsMap.getMyLocation().getLongitude());

			// LatLngBounds takes the south-west corner first. Example: user at 51.5, car at 51.4
			// gives south 51.4 and north 51.5.
			if(myPosition.latitude > mCar.getPosition().latitude){ //Mylocation is further north than Car

				if(mCar.getPosition() != null) {
					south = mCar.getPosition().latitude;
				}

				if(myPosition != null) { 
					north = myPosition.latitude;
				}
			} else {

				if(mCar.getPosition() != null) {
					north = mCar.getPosition().latitude;
				}

				if(myPosition != null) { 
					south = myPosition.latitude;
				}
			}

			// In the same way, west always gets the smaller longitude and east the larger.
			if(myPosition.longitude > mCar.getPosition().longitude){ //Mylocation is further east than Car

				if(myPosition != null) {
					east = myPosition.longitude;
				}

				if(mCar.getPosition() != null) { 
					west = mCar.getPosition().longitude;
				}
			} else {

				if(myPosition != null) {
					west = myPosition.longitude;
				}

				if(mCar.getPosition() != null) { 
					east = mCar.getPosition().longitude;
				}
			}

			LatLngBounds border = new LatLngBounds(
					new LatLng(south, west), new LatLng(north, east));

			// Animated fit of both points with 100 pixels of padding around the bounds.
			changeCamera(CameraUpdateFactory.newLatLngBounds(border, 100), gpsMap, true);
		} else {
			Toast.makeText(this, "Your GPS is not enabled, please enable your GPS", Toast.LENGTH_LONG).show();
		}
	}
}
