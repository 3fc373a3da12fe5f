package com.dorleto.cabmaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the customdialog2 layout with a title, a message, an OK button and an optional "Call Us"
 * button.
 */
public class DialogWrapper{
	Dialog d;
	
	AlertDialog.Builder builder = null;
	
	

		String title;
		String message; 	
		int okAction = 0;
		boolean callButton = false;
		Context context;
		
		/**
		 * Values for okAction; they pick what OK does before closing. The default of 0 only closes.
		 */
		public static int LOCATION_FAIL = 1;
		public static int INTERNET_FAIL = 2;
		public static int BOOK_WRONG_DETAILS = 3;
		public static int BOOKING_CONFIRMED = 4;
		public static int BOOKING_ERROR = 5;
		public static int BOOKING_VERSION_OUTOFDATE = 6;
		
		public interface onDialogButtonSelectedListener{
			public void onDialogButtonSelected(int gotNothouse, int booked, int automatic_booking, int preference);
		}

		
		/**
		 * Constructor used to create a new dialog object
		 * @param ttl String containing the title of the dialog
		 * @param msg String containing the content of the dialog
		 */
		public DialogWrapper(Context ctx, String ttl, String msg){
			
			title = ttl;
			message = msg;
			context = ctx;
		}
		
		public DialogWrapper(Context ctx, String ttl, String msg, int id){
			
			context = ctx;
			okAction = id;
			title = ttl;
			message = msg;
		}
		
		public DialogWrapper(Context ctx, String ttl, String msg, boolean callButton){
			
			context = ctx;
			this.callButton = callButton;
			title = ttl;
			message = msg;
		}
		
		
		
		/**
		 * This method actually is what is called to create and show the dialog
		 * Creates a dialog with an OK button, and a "Call Us" button if requested, with title and content based on the values passed to the object.
		 */
		public void createDialog(){
			
			
		try{
					
					d=new Dialog(context,R.style.yellowdialog);
					d.setContentView(R.layout.customdialog2);
					  TextView tit = (TextView) d.findViewById(R.id.alertTitle);
					  TextView text = (TextView) d.findViewById(R.id.message2);
					  Button okbtn = (Button) d.findViewById(R.id.button1);
					  Button cancelbtn = (Button) d.findViewById(R.id.button2);
					  // button2 stays hidden unless callButton is set, which reuses it as "Call
					  // Us".
					  cancelbtn.setVisibility(View.GONE);
					  tit.setText(title);
					  text.setText(message);
					  okbtn.setText("OK");
					  
					  
					  okbtn.setOnClickListener(new View.OnClickListener()
					  {
					   public void onClick(View v)
					   {
						   if(okAction == LOCATION_FAIL){
							   
								Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// Checking resolveActivity first avoids ActivityNotFoundException
								// on devices without that settings screen.
								boolean isIntentSafe = locationSettingsIntent.resolveActivity(context.getPackageManager()) != null;
								if(isIntentSafe){
									context.startActivity(locationSettingsIntent);
								}
							    
							}
						   
							if(okAction == INTERNET_FAIL){
								   
								Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
								boolean isIntentSafe = wifiSettingsIntent.resolveActivity(context.getPackageManager()) != null;
								if(isIntentSafe){
									context.startActivity(wifiSettingsIntent);
								}
							    
							}
							
							if(okAction == BOOKING_CONFIRMED){
								  
								Intent mainScreen = new Intent(context, FrontScreen.class);
								// NEW_TASK allows starting from a non-Activity context; CLEAR_TOP
								// removes screens above an existing FrontScreen.
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								
								context.startActivity(mainScreen);
							}
							
							
							if(okAction == BOOK_WRONG_DETAILS){
								Intent detailsFormIntent = ActivityUtil.createIntent(context,DetailsInput.class);
								context.startActivity(detailsFormIntent);
								
								
							}
						   
							d.dismiss();
					   }
					  });
					  if(callButton){
						  Button call = (Button) d.findViewById(R.id.button2);
						  call.setVisibility(View.VISIBLE);
						  call.setText("Call Us");
						  call.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v)
							{
								d.dismiss();
								// ACTION_CALL dials directly and needs the CALL_PHONE permission.
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse((String)context.getResources().getText(R.string.phone_call_uri)));
								context.startActivity(callIntent);
							}
						});
					  }
					  
					  d.show();
					
					
					}catch(Exception e)
					{
						// Any failure while building is printed, and no dialog is shown.
						e.printStackTrace();
					}
		
		}
		
		/**
		 * Only valid after createDialog, since d is null before it. This replaces the OK listener,
		 * so the okAction actions and the dismiss no longer run.
		 */
		public void setOnClickListener(View.OnClickListener clickListener){
			
			Button okbtn = (Button) d.findViewById(R.id.button1);
			okbtn.setOnClickListener(clickListener);
			
		}

}
