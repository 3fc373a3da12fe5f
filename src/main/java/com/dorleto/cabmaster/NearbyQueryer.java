/*
 * Fetches postcodes near a location from a web service on a background thread and shows them in a
 * list. startLongRunningOperation opens a progress dialog, starts a NearbyThread and schedules a
 * TIMEOUT message. The thread downloads and parses the JSON into pcodelist, and posts SUCCESS if
 * parsing gave a list. On SUCCESS the handler installs a PostcodeAdapter, then clears t through
 * stopThread. A TIMEOUT that arrives later finds t null and does nothing; if t is still held,
 * TIMEOUT closes the progress dialog and shows a poor-connection dialog.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import com.devstream.http.HttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyQueryer {
	int jsonErrorCode;
	protected static final int TIMEOUT = 2;
	protected static final int SUCCESS = 1;
	/**
	 * Milliseconds, so 25 seconds before the timeout message and the delayed stopThread.
	 */
	protected static final int TIMEOUT_DELAY = 25000;
	ProgressDialog myProgressDialog;
	Thread t;
	Handler mHandler;
	ListView list;
	Location location;
	float accuracy;
	Context ctx;
	ArrayList<Postcode> pcodelist;
	
	public NearbyQueryer(ListView list, Location location, float accuracy, Context ctx) {
		this.ctx = ctx;
		this.list = list;
		this.location = location;
		this.accuracy = accuracy;
		createHandler(ctx);
	}
	
	private void createHandler(final Context ctx) {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == SUCCESS) {
					// ctx must be an Activity; results are dropped while it is finishing.
					if (!((Activity) ctx).isFinishing()) {
					  updateResultsInUi();
					  stopThread();
					}
				}
				if (msg.what == TIMEOUT) {
					if (t != null) {
						 myProgressDialog.dismiss();
						 stopThread();
						 DialogWrapper dialog = new DialogWrapper(ctx,ctx.getString(R.string.poor_connection_dialog_title), ctx.getString(R.string.poor_connection_dialog_message));
							dialog.createDialog();
						 
					}
				}
			}
		};
	}
	
	protected void updateResultsInUi() {
		myProgressDialog.dismiss();
		PostcodeAdapter adapter = new PostcodeAdapter(ctx, R.layout.contacts_pick_row, R.id.contact_pick_name, list, pcodelist);
		list.setAdapter(adapter);
		// Item clicks go to the context, which must be a POIListView.
		list.setOnItemClickListener((POIListView) ctx);
	}

	protected void startLongRunningOperation() {
		myProgressDialog = ProgressDialog.show(ctx, "Please wait...","Getting nearby addresses", true,true);
		startThread();	
		mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT), TIMEOUT_DELAY);
	}
	
	/**
	 * A second call while a thread reference is held starts nothing; stopThread only drops that
	 * reference and does not interrupt a running thread.
	 */
	public synchronized void startThread() {
		if (t == null) {
		  t = new NearbyThread();
		  t.start();
		}
	}
	
	public synchronized void stopThread() {
	    if (t != null) {
		t = null;
	    }
	}
		  
		  class NearbyThread extends Thread {
			  public void run() {
				  // This sets the process-wide default handler, not one just for this thread.
				  Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null,MyApp.getExceptionURL()));		
				  ArrayList<Postcode> result = processPostcodes(location,accuracy);
				  final Runnable stopthread = new Runnable() {
					  public void run() {
						  stopThread();
					  }
				  };
				  mHandler.postDelayed(stopthread, TIMEOUT_DELAY);
				  // A null result, as a failed request or parse gives, sends no SUCCESS, so only the
				  // timeout dialog follows.
				  if (result != null) {
					  mHandler.sendMessage(mHandler.obtainMessage(SUCCESS));
				  }
			  }
			 
			
		  	 
		}
		
		  private String getPostcodeData(Location location, float accuracy) throws Exception {
				 // Fetch the nearby postcodes from the postcode service
	 			StringBuilder urlString = new StringBuilder();
	 			// With a location of 51.5, -0.12 and an accuracy of 50f, the base URL is followed
	 			// by "lat=51.5&lon=-0.12&radius=50.0".
	 			urlString.append(MyApp.getPostcodesBaseURL()).append("lat=")
	 			.append(Double.toString(location.getLatitude()))
	 			.append("&lon=")
	 			.append(Double.toString(location.getLongitude()))
	 			.append("&radius=")
	 			.append(Float.toString(accuracy));
		        HttpURLConnection c = (HttpURLConnection) new URL(
		                  urlString.toString()).openConnection();
		          c.setRequestMethod("GET");
		          c.setDoOutput(false);
		          c.connect();
		          InputStream in = c.getInputStream();
		          String output = HttpClient.convertStreamToString(in);
		          c.disconnect();
		          return output;
		        }
		  
		  private ArrayList<Postcode> processPostcodes (Location location, float accuracy) {
		        String postcodeOutput;
		        try { 
		          postcodeOutput = getPostcodeData(location,accuracy);
		          // Expects {"response": {"count": n, "nearby postcodes": [{"street": ...,
		          // "postcode": ...}]}}; count must be present, or getInt throws, though its value
		          // is unused.
		          JSONObject jsonData = (new JSONObject(postcodeOutput)).getJSONObject("response");
		          jsonData.getInt("count");
		          JSONArray jsonArray = jsonData.getJSONArray("nearby postcodes");       
		          // pcodelist is written here on the worker thread and later read by
		          // updateResultsInUi on the handler's thread.
		          pcodelist = new ArrayList<Postcode>();
		          for (int i = 0; i < jsonArray.length(); i++) {
		              JSONObject postcodes = jsonArray.getJSONObject(i);
		              String street = postcodes.getString("street");
		              String postcode = postcodes.getString("postcode");
		              pcodelist.add(new Postcode(postcode,street));

		          }
		        } catch (Exception e) {
		          // Any network or JSON failure gives null, so no SUCCESS is sent.
		          pcodelist = null;
		        }
		        Log.i("pcodelist: ", String.valueOf(pcodelist));
		        return pcodelist;
		  }
}
