/*
 * Finds the device's location on a map and lists nearby postcodes to pick from. onCreate shows a
 * progress dialog and checks Google Play services; only on success does it set up the map, two
 * Runnables and a main-thread Handler. mGPSLocTask polls each second for a location, zooms the
 * camera to it and hands over to mGeoCoderTask, which waits for a fix within 200 m,
 * reverse-geocodes it and fills the list. Tapping a postcode starts a PostcoderQueryer lookup,
 * refresh re-runs the geocoder step, and onDestroy cancels pending posts.
 */
package com.dorleto.cabmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchGPS extends SherlockFragmentActivity implements AdapterView.OnItemClickListener { 
		    
	    private Context ctx;
	    private static MyApp app;
	    private GoogleMap mMap;
	    private ArrayList<Postcode> pitems;
	    ListView list;
	    /**
	     * Starts null, so the guard in onCreate always creates it; refresh later re-shows the same
	     * dialog.
	     */
	    private ProgressDialog myProgressDialog = null;
	    private Handler mHandler;
	    /**
	     * Created at most once, so the out-of-range warning appears only for the first address
	     * that fails the check.
	     */
	    DialogWrapper dialog = null;
	    Runnable mGeoCoderTask;
	    Runnable mGPSLocTask;
	    

	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getSupportMenuInflater();
	        inflater.inflate(R.menu.my_bookings_menu, menu);
	        return true;
	    } 
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setTheme(R.style.Theme_Sherlock);
           	    
	        app = (MyApp)this.getApplicationContext();
	        ctx=this;
	        
	        setContentView(R.layout.search_gps);		
	        
	        pitems = new ArrayList<Postcode>();
	        list = (ListView) findViewById(R.id.results_List);
	        list.setOnItemClickListener(this);
	        
	        // show a progress dialog while the location is being acquired
			if (myProgressDialog == null) {
		        // The last two arguments make the dialog indeterminate and cancelable by the user.
		        myProgressDialog = ProgressDialog.show(SearchGPS.this, "Please wait...", "Acquiring GPS Details", true, true);
			}
	        // check if play services are available
	        
	        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	        // Only these three statuses show the Play services error dialog; any other non-success
	        // status skips both branches, leaving mHandler null so refresh does nothing.
	        if(status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || status == ConnectionResult.SERVICE_DISABLED) {
	        	
	        	     		   
	        	View mapLayout = findViewById(R.id.searchGPSBackground);
	        	mapLayout.setBackgroundColor(Color.rgb(0, 0,0 ));     	
	        	list = (ListView) findViewById(R.id.results_List);
	        	
	        	
	        	// getErrorDialog can return null, hence the check before showing it.
	        	Dialog d =  GooglePlayServicesUtil.getErrorDialog(status, this, 0);
	        	if (d != null)
	        		d.show();

	        }	        
	        
	        if(status==ConnectionResult.SUCCESS){
		        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapgps))
		                .getMap();
		        mMap.setMyLocationEnabled(true);
		        changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54, -2), 5), false);
				
				// create runnable geocoder task
		    
		        mGeoCoderTask = new Runnable() {	       	
	        	
		        	
	        	   public void run() {
	        		 
	        		   // only use the location once it is accurate to within 200m
	        		   
	        		   Geocoder geo = new Geocoder(ctx, Locale.getDefault());
	        		   Location myLocation = mMap.getMyLocation();
	        		   List<Address> addresses;
	        		   double Lat;
	        		   double Lng;
	        	    	Postcode p;
	        	    	
	        	    	// The list is emptied on every run, including accuracy retries, so each
	        	    	// pass builds it afresh.
	        	    	pitems.clear();
	        	    	
	        	    	// Accuracy is in metres. No fix yet, or a fix worse than 200 m, is retried
	        	    	// after one second without geocoding.
	        	    	if(myLocation == null || myLocation.getAccuracy() > 200){
	        	    		mHandler.postDelayed(mGeoCoderTask, 1*1000); 
	        	    	}
	        	    	else {
	        	    		Lat =myLocation.getLatitude();
	        	    		Lng = myLocation.getLongitude();
	        	    		try {
	        	    			addresses = geo.getFromLocation(Lat, Lng, 10);
	        	    			// When the range is null every address is skipped, the list stays
	        	    			// empty and the task retries each second.
	        	    			for(Address a: addresses) {
	        	    				//add postcode to list (where acceptable)          	                   
        	    					if (a==null||MyApp.getGPS_OP_RANGE() == null){
        	    						// operating range hasn't been loaded properly
        	    						continue;
        	    					}
        	    					
	        	    				// The range test is case-insensitive and substring-based: with
	        	    				// a range of "pq1", a postcode "PQ12 3RS" passes and "XY1 2ZZ"
	        	    				// triggers the warning; an empty range skips the test.
	        	    				// Out-of-range postcodes still reach the list below.
	        	    				if (a.getPostalCode()!=null){
	        	    					// check if PC is within 'acceptable' range and warn users if not    

		        	    				if(MyApp.getGPS_OP_RANGE().length() > 0 && !a.getPostalCode().toLowerCase().contains(MyApp.getGPS_OP_RANGE().toLowerCase())){	        	    					     					
		        	    					if(dialog==null){
		        	    						try{        	    					      		    
		        	    							dialog = new DialogWrapper(ctx, (String) ctx.getResources().getText(R.string.gps_no_pcodes_title), (String) ctx.getResources().getText(R.string.gps_no_pcodes_found), true);
		        	    							dialog.createDialog();	        	    					       
		        	    						}
		        	    						catch(Exception e)
		        	    						{
		        	    							e.printStackTrace();
		        	    						}
		        	    					}	        	    						


		        	    				}	        	    				
	        	    				
		        	    				// Only addresses with a street and a postcode longer than
		        	    				// four characters are listed: a postcode of length 7 is
		        	    				// kept, while a 3-character partial one is dropped.
		        	    				if(a.getThoroughfare()!=null && a.getPostalCode().length()>4) {

			        	    				p = new Postcode(a.getPostalCode(), a.getThoroughfare());
			        	    				pitems.add(p);
		        	    				}
		        	    				
	        	    				}
	        	    			}
	        	    				
	        	    				// This check runs once after the loop.
	        	    				if(pitems.isEmpty()){  
	        	    					//no usable postcodes yet. Try again in a second
	        	    					mHandler.postDelayed(mGeoCoderTask, 1*1000); 
	        	    				}
	        	    				
	        	    				// The adapter is rebuilt and the progress dialog dismissed
	        	    				// once the addresses are read.
	        	    				list.setAdapter( new PostcodeAdapter(ctx, R.layout.contacts_pick_row, R.id.contact_pick_name, list, pitems));
	        	    				// The dismiss runs on the first geocoded pass even if that
	        	    				// pass found nothing and a retry is queued.
	        	    				if(myProgressDialog!=null)
	        	    					myProgressDialog.dismiss();
	        	    		
	        	    		    
	        	    		} catch (IOException exception1) {
	        	    		    // On a geocoder I/O failure, try again in a second.
	        	    		    exception1.printStackTrace();
	        	    		    mHandler.postDelayed(mGeoCoderTask, 1*1000);
	        	    		}
	        	    	}
	        	    }
	        		     

	        	};	

	            //Create handler in UI thread
	            mHandler = new Handler();
	            
		        // The Runnables read mHandler only when they run, so creating it after
		        // mGeoCoderTask works as long as it exists before the first post.
		        mGPSLocTask = new Runnable() {	       	
		        	
		        	
		        	public void run() {
		        		 
		        		Location myLocation = mMap.getMyLocation();
		        		if(myLocation == null) {
		        			//failed to get current location. Try again in a second
		        			mHandler.postDelayed(this, 1000);
		        			
		        		}
		        		else {
		        			//move the camera to the current Lat & Lng and ask for nearby postcodes
		        			double laty =myLocation.getLatitude();
		        			double lngy = myLocation.getLongitude();
		        			// Animated zoom to level 17 on the fix; the geocoder task follows 100
		        			// ms later and applies its own 200 m accuracy wait.
		        			changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(laty,lngy), 17), true);

		        	    	mHandler.postDelayed(mGeoCoderTask, 100); 
		        		}
		        	}

		        };
		        
		        // Run first task in 1 second
		        mHandler.postDelayed(mGPSLocTask, 1*1000);               	    
    
	        
		        
	        }     	    
	        
	     
	        

	    }
	    
	    /**
	     * Animates when asked and otherwise jumps; the null callback means nothing is notified
	     * when an animation ends.
	     */
	    private void changeCamera(CameraUpdate update, boolean animate) {
	        if (animate) {
	            mMap.animateCamera(update, null);
	        } else {
	            mMap.moveCamera(update);
	        }
	    }
	    
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	    	//look up the details of the chosen postcode
	    	ArrayList<Postcode> pcodelist;
	    	pcodelist = new ArrayList<Postcode>();
	    	PostcoderQueryer pq;
	    	// The item comes from the adapter set by mGeoCoderTask; only its postcode is passed
	    	// on, with an empty second field.
	    	Postcode p = (Postcode) parent.getAdapter().getItem(position);
	    	Postcode p2 = new Postcode(p.getPostcode(), "");
	    	
	    	pcodelist.add(p2);
	    	// Looked up as a booking address search with the flag true, in the same boolean slot
	    	// SearchAdapterTextListener fills with its pickup flag.
	    	pq = new PostcoderQueryer(AddressSearch.BOOKING_ADDRESS_SEARCH, list ,pcodelist, this, true );
		 	pq.startLongRunningOperation();
	    	    			
}

	    public void refresh(MenuItem menu) {
	    	// mHandler is set only after Play services succeed, so without it this menu item does
	    	// nothing.
	    	if (mHandler != null) {
	    		myProgressDialog.show();
	    		// post runs the geocoder at once and skips the location step; the map's current
	    		// location is read again and must still be within 200 m.
	    		mHandler.post(mGeoCoderTask);
	    	}
	    	
	    	
	    }

	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	// Ends the location checks and geocoder retries still waiting on the handler.
	    	if (mHandler != null) {
	    		mHandler.removeCallbacksAndMessages(null);
	    	}
	    }

	    public void backSelected(MenuItem menu) {
	    	// Closes the screen; onDestroy then cancels any pending posts.
	    	finish();
	    }		    
	    
	    
	}
