/*
 * Fetches a route between two coordinates from a JSON web service on a background thread, shows a
 * progress dialog meanwhile and passes the route distance to the caller's handler.
 * startLongRunningOperation shows the dialog and starts a GoogleThread. The thread makes the
 * request and then posts UPDATE_UI or TIMEOUT to mHandler, which dismisses the dialog on the
 * thread that created it. On success the caller's baseHandler receives UPDATE_UI with the distance
 * in arg1. The field t keeps a second thread from starting while a reference is held.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleQueryer extends Activity {

	/**
	 * The same code is used for the internal dismiss message and for the result sent to
	 * baseHandler.
	 */
	public static int UPDATE_UI=1;
	public static int TIMEOUT=10;
	/**
	 * Delay in milliseconds before the thread reference is cleared after a request finishes.
	 */
	private static final long TIMEOUT_DELAY = 20;

	JSONObject JSONResponse;
	private String query;
	Handler baseHandler;
	Context ctx;

	double from_lat;
	double from_lon;
	double to_lat;
	double to_lon;

	private ProgressDialog myProgressDialog;
	Thread t;
	Handler mHandler;

	/**
	 * ctx must be an Activity, because it is cast to one when checking isFinishing. The
	 * constructor must run on a thread with a Looper, since it creates a Handler.
	 */
	public GoogleQueryer(Context c, Handler basehandler, double from_lat,
			double from_lon, double to_lat, double to_lon) {
		this.ctx = c;
		this.from_lat = from_lat;
		this.from_lon = from_lon;
		this.to_lat = to_lat;
		this.to_lon = to_lon;
		this.baseHandler = basehandler;
		createHandler(ctx);
	}

	private void createHandler(final Context ctx) {
		mHandler = new Handler(){
			public void handleMessage (Message msg){
				if (msg.what==UPDATE_UI & ((Activity) ctx).isFinishing()!=true){
					myProgressDialog.dismiss();
					stopThread();
				}

				// Acts only while a thread reference is still held, so a TIMEOUT arriving after t
				// has been cleared shows no dialog.
				if (msg.what==TIMEOUT & t!=null & ((Activity) ctx).isFinishing()!=true) {

					myProgressDialog.dismiss();
					stopThread();

					DialogWrapper dialog = new DialogWrapper(ctx, ctx
							.getString(R.string.poor_connection_dialog_title),
							ctx.getString(R.string.poor_connection_dialog_message));

					dialog.createDialog();

				}
			}
		};
	}

	protected void startLongRunningOperation() {
		if (((Activity) ctx).isFinishing()!=true){
			myProgressDialog = ProgressDialog.show(ctx, "Please wait...", "Getting fare data",
					true, true);
			startThread();
		}
	}
	
	public synchronized void startThread(){
		if (t==null){
			t = new GoogleThread();
			t.start();
		}
	}

	/**
	 * Only drops the reference so a later startThread can create a new thread. A thread that is
	 * already running is not interrupted.
	 */
	public synchronized void stopThread(){
		if (t!=null){
			t = null;
		}
	}


	/* Queries the route service for the journey between the two points */
	public JSONObject serverConnect() {


		// For example, from (51.5, -0.1) to (51.4, -0.2) gives "from=51.5,-0.1&to=51.4,-0.2",
		// which is appended to the base URL.
		query = "from="+from_lat+","+from_lon+"&to="+to_lat+","+to_lon;

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String getURL = MyApp.getGoogleBaseURL() + query;

			HttpGet httpGet = new HttpGet(getURL);
			HttpResponse responseGet = httpClient.execute(httpGet);
			HttpEntity resEntityGet = responseGet.getEntity();  
			if (resEntityGet != null) {
				return new JSONObject(EntityUtils.toString(resEntityGet));				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	class GoogleThread extends Thread{

		public void run(){


			JSONResponse = serverConnect();
			
			// schedule clearing of the thread reference
			Runnable stopthread = new Runnable () {
				public void run(){
					stopThread();
				}
			};
			
			mHandler.postDelayed(stopthread, TIMEOUT_DELAY);

			if (JSONResponse!=null){
				// Dismisses the dialog before parsing. If "route" or "distance" is missing,
				// baseHandler receives nothing.
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_UI));
				try {
					int distancevalue=0;
					JSONObject route = JSONResponse.getJSONObject("route");
					distancevalue = route.getInt("distance");

					// The distance travels in arg1. arg2 is always 0.
					baseHandler.sendMessage(baseHandler.obtainMessage(UPDATE_UI,distancevalue,0));

				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			} else {
				// No response: TIMEOUT dismisses the dialog and shows the poor-connection dialog.
				mHandler.sendMessage(mHandler.obtainMessage(TIMEOUT));
			}
		}
	}
}
