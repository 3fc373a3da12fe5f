/*
 * Runs postcode address lookups on a background thread and reports the outcome to the UI through a
 * Handler. startLongRunningOperation shows a progress dialog, starts a PostcoderThread and queues
 * a TIMEOUT message. The thread calls serverConnect, which posts one JSON request per entry in
 * pcodeLookupList, merges the returned addresses and builds the result adapter. On success the
 * thread sends POPULATE_LIST and the handler installs that adapter and an item click listener on
 * the list; server codes arrive as other message codes that close the dialog and show a message.
 * The thread field t is shared state: stopThread clears it, and a TIMEOUT only acts while it is
 * still set.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorleto.cabmaster.models.Address;
import com.devstream.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcoderQueryer {

	/**
	 * Message codes. serverConnect forwards a response's responseCode as the message code, so the
	 * handler matches these values against codes the server sends; POPULATE_LIST and TIMEOUT are
	 * sent locally.
	 */
	private static final int ERROR_VERSION = 22;
	private static final int ERROR_POSTCODER = 23;
	private static final int SUCCESS_TOO_MANY_RESULTS = 12;
	private static final int SUCCESS_OUT_OF_AREA = 13;
	protected static final int POPULATE_LIST = 1;
	protected static final int TIMEOUT = 2;
	private static final int SUCCESS_NOT_FOUND = 11;
	/**
	 * In milliseconds: both the UI timeout and the delayed stopThread wait 60 seconds.
	 */
	protected static final int TIMEOUT_DELAY = 60000;
	ProgressDialog myProgressDialog;
	Context ctx;
	ListView list;
	List<Postcode> pcodeLookupList;
	Thread t,t2;
	Handler mHandler;
	int PostcoderClickListenerType;
	private JSONObject jsonObjRecv;
	PostcoderAddressAdapter adapter;
	private PostcoderAddressAdapter postcodeaddressadapter;
	String json_text;
	int jsonErrorCode;
	RelativeLayout rootview;
	boolean isPickup;
	
	/**
	 * Without a rootview, updateResultsInUi only swaps the list's adapter and listener and leaves
	 * the layout alone.
	 */
	public PostcoderQueryer(	int PostcoderClickListenerType, ListView list, ArrayList<Postcode> pcodeLookupList, Context ctx, boolean pickup){
		
		this.ctx = ctx;
		this.list = list;
		this.pcodeLookupList = pcodeLookupList;
		this.PostcoderClickListenerType = PostcoderClickListenerType;
		isPickup = pickup;
		createHandler(ctx);
	}
	
	public PostcoderQueryer(	int PostcoderClickListenerType, ListView list, ArrayList<Postcode> pcodeLookupList, Context ctx, RelativeLayout rootview, boolean pickup){
		
		this.ctx = ctx;
		this.list = list;
		this.pcodeLookupList = pcodeLookupList;
		this.PostcoderClickListenerType = PostcoderClickListenerType;
		this.rootview = rootview;
		isPickup = pickup;
		createHandler(ctx);
	}
	
	/**
	 * The no-argument Handler constructor binds to the current thread's Looper, so the
	 * constructors must run on the UI thread for handleMessage to touch views.
	 */
	private void createHandler(final Context ctx){
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == POPULATE_LIST){
					// Skipped once the Activity is finishing, which also leaves t set.
					if (!((Activity) ctx).isFinishing()) {
						//load the new adapter with new data
						updateResultsInUi();
						
						//stop the thread to check for response
						stopThread();
					}
		        }
				if(msg.what == TIMEOUT) {
					// t is null once results have been shown or an error handled, so a late
					// TIMEOUT does nothing.
					if(t != null) {
						//cancel the download progress dialog
						if (myProgressDialog != null) {
					        if(myProgressDialog.isShowing()){
					        	myProgressDialog.dismiss();
					        }
					    }
						

						//stop trying to connect						
						stopThread();
						DialogWrapper dialog = new DialogWrapper(ctx,ctx.getString(R.string.poor_connection_dialog_title),ctx.getString(R.string.poor_connection_dialog_message));
						dialog.createDialog();
						
					}
				}
				// This branch and those after it dismiss myProgressDialog directly, so they rely
				// on startLongRunningOperation having created it.
				if(msg.what == SUCCESS_NOT_FOUND){
					myProgressDialog.dismiss();
					stopThread();
					
					DialogWrapper dialog = new DialogWrapper(ctx,"Can't find", "sorry, can't find your address");
					dialog.createDialog();
				}
				if(msg.what == SUCCESS_TOO_MANY_RESULTS){
					myProgressDialog.dismiss();
					stopThread();
					
					DialogWrapper dialog = new DialogWrapper(ctx,ctx.getResources().getString(R.string.cant_find_title),ctx.getResources().getString(R.string.cant_find_message),true);
					dialog.createDialog();
				}	
				if(msg.what == SUCCESS_OUT_OF_AREA){
					myProgressDialog.dismiss();
					
					DialogWrapper dialog = new DialogWrapper(ctx,ctx.getResources().getString(R.string.out_of_area_title),ctx.getResources().getString(R.string.out_of_area_message),true);
					dialog.createDialog();

					// Clears the thread only when the first lookup postcode matches the
					// postcode_regex resource; otherwise t stays set and the pending TIMEOUT can
					// still show its poor-connection dialog. This needs pcodeLookupList to be
					// non-empty.
					if(pcodeLookupList.get(0).getPostcode().matches(ctx.getResources().getString(R.string.postcode_regex))){
						stopThread();
					}
				}
				if(msg.what == ERROR_VERSION){
					myProgressDialog.dismiss();
					stopThread();
					
					DialogWrapper dialog = new DialogWrapper(ctx,ctx.getResources().getString(R.string.out_of_date_version_title),ctx.getResources().getString(R.string.out_of_date_version_message));
					dialog.createDialog();
				}	
				if(msg.what == ERROR_POSTCODER){
					myProgressDialog.dismiss();
					stopThread();
					
					DialogWrapper dialog = new DialogWrapper(ctx,ctx.getResources().getString(R.string.postcoder_problem_title),ctx.getResources().getString(R.string.postcoder_problem_message));
					dialog.createDialog();
				}	
				if(msg.what == 100){
					myProgressDialog.dismiss();
					stopThread();
					DialogWrapper dialog = new DialogWrapper(ctx,ctx.getString(R.string.internet_fail_dialog_title),ctx.getString(R.string.internet_fail_dialog_message));
					dialog.createDialog();
				}	
			}
		};
		
	}
	
	//this is the part where it starts to connect to the server.
	protected void startLongRunningOperation() {
		// Shows a cancelable, indeterminate dialog, which is dismissed by updateResultsInUi or by
		// the handler's error and timeout branches.
		myProgressDialog = ProgressDialog.show(ctx, "Please wait...",
				"Getting address data", true,true);
		// The TIMEOUT message is queued after the thread starts, so a reply slower than
		// TIMEOUT_DELAY ends in the poor-connection dialog.
		startThread();
		//send the mhandler onto its timer to time out
		mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT), TIMEOUT_DELAY);
	}

	public synchronized void startThread()
	{
		// Starts a thread only when none is recorded, so a second call while one is running does
		// nothing.
		if (t == null) {
			t = new PostcoderThread();
			t.start();
		}
	}

	public synchronized void stopThread()
	{	
		// Only drops the reference; the running thread is not interrupted and still finishes
		// serverConnect. Clearing t lets startThread start a new thread and turns off the TIMEOUT
		// branch.
		if (t != null) {
			t = null;
		}
	}

	private void updateResultsInUi(){
		
		// postcodeaddressadapter is built at the end of a successful serverConnect, which is why
		// this runs only on POPULATE_LIST.
		list.setAdapter(postcodeaddressadapter);
		list.setOnItemClickListener(new PostcoderItemClickListener(ctx,PostcoderClickListenerType));
		
		postcodeaddressadapter.notifyDataSetChanged();
		list.requestLayout();
		if(rootview != null){
			// On the address search screen, hides the search box and button, reveals the result
			// list and gives the root FrameLayout params that fill its parent in both directions.
			if(rootview.getId() == R.id.address_search_root){
				//don't need the search box any more since we have a list of address to look at and select
				rootview.findViewById(R.id.address_search_box).setVisibility(View.GONE);
				rootview.findViewById(R.id.postcoder_address_search_button).setVisibility(View.GONE);
				rootview.findViewById(R.id.list_root).setVisibility(View.VISIBLE);
				rootview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			} else {
				list.setVisibility(View.VISIBLE);
				//set a listener for this list
				list.setOnItemClickListener(new PostcoderItemClickListener(ctx,PostcoderClickListenerType));
			}
			rootview.requestLayout();
		}
		
		
		myProgressDialog.dismiss();
					

	}
	
	public List<Address> serverConnect(){
		List<Address> addresslist = new ArrayList<Address>();
		String completeJSONString;
		
		
		// Sends one request per lookup postcode and collects the addresses from all of them into
		// one list in request order; any failure abandons the whole batch and returns null.
		for (int x=0; x<pcodeLookupList.size(); x++){
			
			// jsonStringContent escapes the postcode for JSON, and the appended quote closes the
			// value, so the prefix from MyApp.getJSONString() must leave a string open. For
			// postcode AB1 2CD and a pickup, the tail becomes AB1 2CD","isPickup":"true"}.
			json_text = jsonStringContent(pcodeLookupList.get(x).getPostcode()) +"\"";
			//connect to the server
			try {
				String pickup = ",\"isPickup\":";
				if(isPickup)
					pickup = pickup+"\"true\"}";
				else
					pickup = pickup+"\"false\"}";
				completeJSONString = MyApp.getJSONString()+json_text+pickup;
				
				jsonObjRecv = HttpClient.SendHttpPost(mHandler,MyApp.getAddressSearchURL(),completeJSONString);
				// responseCode is read before the addresses array, so it is still known in the
				// JSONException handler when that array is missing.
				if(jsonObjRecv.has("responseCode"))
					jsonErrorCode = jsonObjRecv.getInt("responseCode");
				if(jsonObjRecv != null){
					
					JSONArray jsonaddresses = jsonObjRecv.getJSONArray("addresses");
					
					for(int i = 0; i<jsonaddresses.length(); i++ ){
						JSONObject address = (JSONObject)jsonaddresses.get(i);
						Address newaddress = new Address();
						try{
							// Coordinates must be integer strings: "51" parses, but "51.5" or a
							// missing key throws, and then both northing and easting are set to 0.
							newaddress.setNorthing(Integer.valueOf(address.getString("latitude")));
							newaddress.setEasting(Integer.valueOf(address.getString("longitude")));
						} catch (Exception e){
							newaddress.setNorthing(0);
							newaddress.setEasting(0);
						}
						newaddress.setAddressLine1(address.getString("addressLine1"));
						newaddress.setAddressLine2(address.getString("addressLine2"));
						newaddress.setPostcode(address.getString("postcode"));
						addresslist.add(newaddress);
					}
					
				}
			} catch (JSONException e) {
				// The server's responseCode becomes the handler message code, so a responseCode
				// equal to SUCCESS_NOT_FOUND reaches that branch. With no responseCode nothing is
				// sent, and only the later TIMEOUT closes the dialog; either way the null return
				// means no POPULATE_LIST.
				if(jsonObjRecv.has("responseCode"))
					mHandler.sendMessage(mHandler.obtainMessage(jsonErrorCode));
				return null;
			}catch (Exception e) {
				e.printStackTrace();				
				return null;
			}
		
		}
		// Built only after every request succeeds; updateResultsInUi reads it on the UI thread.
		postcodeaddressadapter = new PostcoderAddressAdapter(ctx, list ,R.layout.contacts_pick_row, R.id.contact_pick_name, addresslist);
		
		return addresslist;
		
	}
	
	/**
	 * JSONObject.quote wraps and escapes the value, and stripping the first and last characters
	 * keeps only the escaped content, so a value containing a double quote comes back with a
	 * backslash before it and no surrounding quotes.
	 */
	private static String jsonStringContent(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	class PostcoderThread extends Thread {
		/**
		 * Installs CustomExceptionHandler through the static setDefaultUncaughtExceptionHandler,
		 * which applies process-wide, then runs the requests off the UI thread.
		 */
		public void run() {
			
			//set default thread handler
			setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, MyApp.getExceptionURL()));
			
			List<Address> result = serverConnect();
			//stop the thread after the timeout delay
			Runnable stopthread = new Runnable() {
			    public void run() {
			        stopThread();
			    }
			};
			// Clears t TIMEOUT_DELAY after serverConnect returns, whether or not it succeeded.
			mHandler.postDelayed(stopthread, TIMEOUT_DELAY);
			
			//send signal back to UI to get data and stop thread
			if(result != null){
				// Sent only on success; errors are signalled from serverConnect itself or left to
				// the TIMEOUT.
				mHandler.sendMessage(mHandler.obtainMessage(POPULATE_LIST));
			}
		}

		
	}

}
