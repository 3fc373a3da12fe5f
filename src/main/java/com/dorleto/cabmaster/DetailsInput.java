/*
 * Lets the user enter and keep a name, mobile number and email, and opens screens for favourite
 * places, favourite journeys, account and prepaid details. onCreate loads the three values from
 * the "preferences" shared preferences and colours invalid ones red, and checkValid redoes that
 * colouring whenever a field loses focus. The values are written back on state save and on back.
 * Back closes the screen only when PersonalDetails reports the values valid; otherwise showError
 * opens a dialog. A result that a started screen returns with RESULT_OK is passed up, and this
 * screen closes.
 */
package com.dorleto.cabmaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.models.Favourite;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Method;

public class DetailsInput extends SherlockActivity implements View.OnClickListener{
	
	private static MyApp app;
	TableLayout main_details;
	TableLayout account_details;
	Button addFavouriteAddress;
	Button addFavouriteJourney;
	Button addAccountDetails;
	Button addPrePaidDetails;
	Button back_button;
	Dao<Favourite, Integer> favouriteDao;
	InputText phone_input;
	ToggleButton togglebutton;
	CustomToggle accountToggle;
	EditText accNoInput, account_pwdInput, nameInput,phoneInput,emailInput,surnameInput;
	/**
	 * This holds the error dialog made by showError; onClick's button1 and button2 branches
	 * dismiss it, so they rely on showError having run.
	 */
	Dialog d;
	RelativeLayout.LayoutParams layoutParams;
	RelativeLayout accountDetails;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.action_bar_back, menu);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme is called before any views are inflated, which Android requires for the theme
		// to apply.
		setTheme(R.style.Theme_Sherlock);
		setTitle(R.string.details_title);
		super.onCreate(savedInstanceState);
		app = (MyApp) getApplicationContext();
		setContentView(R.layout.detailsinput);
		
		main_details = (TableLayout) findViewById(R.id.contact_details_section);
		nameInput = (EditText) findViewById(R.id.name_input);
		phoneInput = (EditText) findViewById(R.id.mobile_num_input);
		
		emailInput = (EditText) findViewById(R.id.email_input);
		
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					
					checkValid();
				}
				
				
			}
			
			
		});
		
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					checkValid();
				}
				
				
			}
			
			
		});
		
		emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					checkValid();
				}
				
				
			}
			
			
		});
		
		addFavouriteAddress = (Button) findViewById(R.id.add_favourite_addresses_button);
		addFavouriteAddress.setOnClickListener(this);
		
		addFavouriteJourney = (Button) findViewById(R.id.add_favourite_journeys_button);
		addFavouriteJourney.setOnClickListener(this);
		
		addAccountDetails = (Button) findViewById(R.id.add_account_details_button);
		addAccountDetails.setOnClickListener(this);
		
		addPrePaidDetails = (Button) findViewById(R.id.add_pp_details_button);
		addPrePaidDetails.setOnClickListener(this);
		
		
		// The prepaid button is hidden when MyApp reports the value "0"; any other value leaves it
		// shown.
		if(MyApp.getPrePaidedAllowed().equals("0")){
			addPrePaidDetails.setVisibility(View.GONE);
		}
		
		
		
		// Keys are the text of string resources, and missing entries read as empty strings, so a
		// first run shows empty fields.
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		nameInput.setText(settings.getString((String) getResources().getText(R.string.name),""));
		// An empty name is always flagged red, unlike email and phone, which are flagged only when
		// non-empty and malformed.
		if(nameInput.length() == 0){
			nameInput.setTextColor(Color.rgb(200, 0, 0));
		}
		
		String storedEmail = settings.getString((String) getResources().getText(R.string.email),"");
		emailInput.setText(storedEmail);
		if(storedEmail.length() > 0 && !storedEmail.matches("\\b[A-Za-z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")){
			
			emailInput.setTextColor(Color.rgb(200, 0, 0));
		}
		
		String storedPhone = settings.getString((String) getResources().getText(R.string.mobile_no),"");
		phoneInput.setText(settings.getString((String) getResources().getText(R.string.mobile_no),""));
		// The number must be exactly 11 digits starting with 07: "07123456789" passes, while
		// "0712345678" and "+447123456789" fail.
		if(storedPhone.length() > 0 && !storedPhone.matches("07\\d\\d\\d\\d\\d\\d\\d\\d\\d")){
			
			phoneInput.setTextColor(Color.rgb(200, 0, 0));
		}
		
		// On API 11 and later all three fields are set to the textColour resource, replacing any
		// red set above until checkValid runs on a focus loss.
		if(android.os.Build.VERSION.SDK_INT >= 11){
			nameInput.setTextColor(getResources().getColor(R.color.textColour));
			phoneInput.setTextColor(getResources().getColor(R.color.textColour));
			emailInput.setTextColor(getResources().getColor(R.color.textColour));
		}
		
		
		
	}
	
	/**
	 * Recomputes each field's colour from its current text using the same rules as onCreate, but
	 * sets black rather than textColour when a value is acceptable.
	 */
	private void checkValid(){
		if(nameInput.getText().toString().length() == 0){
			nameInput.setTextColor(Color.rgb(200, 0, 0));
		}
		else{
			nameInput.setTextColor(Color.rgb(0, 0, 0));
		}
		
		if(phoneInput.getText().toString().length() > 0 && !phoneInput.getText().toString().matches("07\\d\\d\\d\\d\\d\\d\\d\\d\\d")){
			phoneInput.setTextColor(Color.rgb(200, 0, 0));
		}
		else{
			phoneInput.setTextColor(Color.rgb(0, 0, 0));
		}
		
		if(emailInput.getText().toString().length() > 0 && !emailInput.getText().toString().matches("\\b[A-Za-z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")){
			emailInput.setTextColor(Color.rgb(200, 0, 0));
		}
		else{
			emailInput.setTextColor(Color.rgb(0, 0, 0));
		}
		
		
	}

	@Override
	public void onClick(View v) {
		
		int viewid = v.getId();
		
		// The list screen gets its options as string extras, so "true" and "null" are passed as
		// text, not as a boolean or a null.
		if(viewid == R.id.add_favourite_addresses_button){
			Intent favouritesViewIntent = new Intent(this, POIListView.class);
			favouritesViewIntent.putExtra("query_type", "favourite");
			favouritesViewIntent.putExtra("query_text", "null");
			favouritesViewIntent.putExtra("single_entry", "true");
			favouritesViewIntent.putExtra("is_pickup", "true");
			startActivity(favouritesViewIntent);
		}
		
		if(viewid == R.id.add_favourite_journeys_button){
			Log.i("button clicked:","yes");
			
			Intent favouritesViewIntent = new Intent(this, POIListView.class);
			favouritesViewIntent.putExtra("query_type", "fav_journey");
			favouritesViewIntent.putExtra("query_text", "null");
			favouritesViewIntent.putExtra("single_entry", "true");
			favouritesViewIntent.putExtra("is_pickup", "true");
			startActivity(favouritesViewIntent);
			
		}
		
		if(viewid == R.id.add_account_details_button){
			Intent accountDetailsIntent = new Intent(this, AccountInput.class);
			startActivity(accountDetailsIntent);
		}
		
		if(viewid == R.id.add_pp_details_button){
			Intent ppDetailsIntent = new Intent(this, PrePaidInput.class);
			startActivity(ppDetailsIntent);
		}
		
		
		
		// button1 and button2 are the OK and Cancel buttons of the showError dialog: OK closes
		// only the dialog so the fields can be corrected, while Cancel also finishes the screen
		// even though the details failed the check.
		if (viewid == R.id.button1) {
			this.d.dismiss();
		}
		if (viewid == R.id.button2) {
			
			this.d.dismiss();
			finish();

			}
		
		
		
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the fields to preferences here keeps what was typed, valid or not, because
		// onCreate reloads them if the screen is recreated.
		super.onSaveInstanceState(outState);
		writeDetailsPrefs();
	}
	
	/**
	 * Handles the back item of the action bar.
	 * */
	public void backSelected(MenuItem menu) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back closes the screen only through tryExit.
		writeDetailsPrefs();
		tryExit();
	}
	
	private void tryExit(){
		// The values are written before validating, so invalid ones are still stored even when the
		// screen stays open.
		writeDetailsPrefs();
		PersonalDetails details = new PersonalDetails(this, nameInput.getText().toString(), emailInput.getText().toString(),phoneInput.getText().toString(), "");
		if(details.isValid()){
			this.finish();
		}
		else{
			showError();
		}
	}
	
	  
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
     { 
       // Any other result code, such as RESULT_CANCELED when the started screen is backed out of,
       // leaves this screen open.
       if (resultCode == RESULT_OK) { 
                 Bundle extras = data.getExtras(); 
                 Intent passData = new Intent(); 
                 // The started screen's extras are copied into a fresh intent so the caller of
                 // this screen receives them with RESULT_OK.
                 setResult(RESULT_OK,passData.putExtras(extras)); 
                 finish(); 
     } 
   }
    
    private void showError(){
		d=new Dialog(this,R.style.yellowdialog);
		d.setContentView(R.layout.customdialog2);
		  TextView tit = (TextView) d.findViewById(R.id.alertTitle);
		  TextView text = (TextView) d.findViewById(R.id.message2);
		  Button okbtn = (Button) d.findViewById(R.id.button1);
		  Button cancelbtn = (Button) d.findViewById(R.id.button2);
		  tit.setText(this.getResources().getString(R.string.wrong_details_error_title));
		  text.setText(this.getResources().getString(R.string.wrong_details_error_msg));
		  okbtn.setText("OK");
		  cancelbtn.setText("Cancel");
		  cancelbtn.setVisibility(View.VISIBLE);
		  
		  okbtn.setOnClickListener(this);
		  cancelbtn.setOnClickListener(this);
		  d.show();
	}
	
	private void writeDetailsPrefs(){
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();	
		editor.putString((String)this.getResources().getText(R.string.name),nameInput.getText().toString()); 
		editor.putString((String)this.getResources().getText(R.string.email),emailInput.getText().toString()); 
		editor.putString((String)this.getResources().getText(R.string.mobile_no),phoneInput.getText().toString()); 
		editor.commit();
	}
	
	/**
	 * Builds, but does not start, a 300 ms animation that either grows a view's height from 0 to
	 * its measured height, or shrinks it to 0 and hides it; the caller must start it on the view.
	 */
	public static Animation expand(final View v, final boolean expand) {
		try {
			// getDeclaredMethod finds onMeasure only when the view's own class declares it;
			// otherwise the exception is printed and the view's previous measured height is used.
			Method m = v.getClass().getDeclaredMethod("onMeasure",
					int.class, int.class);
			m.setAccessible(true);
			m.invoke(
					v,
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(
							((View) v.getParent()).getMeasuredWidth(),
							View.MeasureSpec.AT_MOST));
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int initialHeight = v.getMeasuredHeight();
		if(expand){
			// Expanding starts from height 0, while collapsing starts at the full height and makes
			// the view visible so the shrink can be seen.
			v.getLayoutParams().height = 0;
		}
		else{
			v.getLayoutParams().height = initialHeight;
			v.setVisibility(View.VISIBLE);
		}
		

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				int newHeight;
				if (expand) {
					// The height follows the interpolated fraction: with an initial height of 200,
					// time 0.25 gives 50 when expanding and 150 when collapsing.
					newHeight = (int) (initialHeight * interpolatedTime);
				} else {
					newHeight = (int) (initialHeight * (1 - interpolatedTime));
				}

				v.getLayoutParams().height = newHeight;
				Log.i("height",Integer.toString(newHeight));
				
				v.requestLayout();

				// Only the final frame of a collapse hides the view, so that the collapsed view no
				// longer takes layout space.
				if (interpolatedTime == 1 && !expand) {
					v.setVisibility(View.GONE);
					Log.i("View Gone","yes");
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(300);
		return a;
	}

}
