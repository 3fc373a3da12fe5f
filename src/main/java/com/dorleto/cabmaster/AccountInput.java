/*
 * Lets the user edit account number, password, reference and cost centre, all kept in the
 * "preferences" SharedPreferences file under keys taken from string resources. onCreate picks one
 * of two layouts, fills the fields from the stored values and marks a bad account number in red.
 * Leaving through back or the action bar back item runs Validate, which either saves and closes or
 * shows an error dialog. In that dialog, Edit returns to the form and Cancel wipes the stored
 * account details and closes without saving.
 */
package com.dorleto.cabmaster;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class AccountInput extends SherlockActivity implements View.OnClickListener{
	/**
	 * Error dialog built by showError and dismissed in onClick; its buttons are the only views
	 * routed to onClick, so d is set whenever onClick runs.
	 */
	Dialog d;
	EditText accNoInput, account_pwdInput, account_RefInput, account_CostCentre, back_button;
	private static MyApp app;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		  MenuInflater inflater = getSupportMenuInflater();
		  inflater.inflate(R.menu.action_bar_back, menu);
		  return true;
		}
	
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		setTitle(R.string.details_title);
		super.onCreate(savedInstanceState);
		app = (MyApp) this.getApplicationContext();
		// Both layouts must contain the four field ids looked up below, as the results are used
		// without null checks.
		if(MyApp.getUseAccountUsername().equals("1")) {
			setContentView(R.layout.accountinputunpw);
		} else {
			setContentView(R.layout.accountinput);
		}
		
		accNoInput = (EditText)findViewById(R.id.acc_num_input);
		account_pwdInput = (EditText)findViewById(R.id.acc_pwd_input);
		account_RefInput = (EditText)findViewById(R.id.acc_ref_input);
		account_CostCentre = (EditText)findViewById(R.id.acc_costCen_input);
		
		SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
		// Missing keys read as empty strings, so a first visit shows blank fields.
		String storedAccNo = settings.getString((String)getResources().getText(R.string.account_no), "");
		accNoInput.setText(storedAccNo);
		// A non-empty number is red unless it is one to five digits: "12345" stays normal, while
		// "123456" or "12A" match no pattern and turn red.
		if (storedAccNo.length()>0 && !storedAccNo.matches("\\d") && !storedAccNo.matches("\\d\\d") &&
				!storedAccNo.matches("\\d\\d\\d") && !storedAccNo.matches("\\d\\d\\d\\d") && 
				!storedAccNo.matches("\\d\\d\\d\\d\\d")){
			accNoInput.setTextColor(Color.rgb(200, 0, 0));
		}
		account_RefInput.setText(settings.getString((String)getResources().getText(R.string.account_ref), ""));		
		account_pwdInput.setText(settings.getString((String)getResources().getText(R.string.account_pwd), ""));
		account_CostCentre.setText(settings.getString((String)getResources().getText(R.string.cost_centre), ""));

	}
	
	/**
	 * Builds a fresh dialog on each call, replacing d; button1 becomes Edit and button2 Cancel,
	 * both handled by this activity's onClick.
	 */
	private void showError() {
		d = new Dialog(this,R.style.yellowdialog);  // Dialog 
		d.setContentView(R.layout.customdialog2);		// layout for dialog 
		TextView tit = (TextView)d.findViewById(R.id.alertTitle);
		TextView text = (TextView)d.findViewById(R.id.message2);
		Button okbtn = (Button)d.findViewById(R.id.button1);
		Button cancelbtn = (Button)d.findViewById(R.id.button2);
		tit.setText(getResources().getString(R.string.wrong_account_error_title));
		text.setText(getResources().getString(R.string.wrong_account_error_msg));
		okbtn.setText("Edit");
		cancelbtn.setText("Cancel");
		cancelbtn.setVisibility(View.VISIBLE);
		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		d.show();
	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		// Edit only closes the dialog and leaves the typed values in place for correction.
		if(viewid == R.id.button1) {
			d.dismiss();
		}
		// Cancel blanks every stored account value and clears the add_account flag, then finishes
		// without going through validation or writeDetailsPrefs.
		if(viewid ==  R.id.button2) {
			d.dismiss();
			SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
			editor.putString((String)getResources().getText(R.string.account_no), "");
			editor.putString((String)getResources().getText(R.string.account_pwd), "");
			editor.putBoolean((String)getResources().getText(R.string.add_account),false);
			editor.putString((String)getResources().getText(R.string.account_ref), "");
			editor.putString((String)getResources().getText(R.string.cost_centre), "");
			editor.commit();
			finish();
		}
	}
	
	public void backSelected(MenuItem menu) {
        onBackPressed();
    }
	
	@Override
	public void onBackPressed () {
		if(Validate()){
			writeDetailsPrefs();
			finish();
		}
	}
	
	/**
	 * Uses the same one-to-five-digit rule as the red colouring in onCreate, read from the live
	 * field text.
	 */
	private boolean Validate(){
		boolean validate = true;
		if (GetAccountNumber().length()>0 && !GetAccountNumber().matches("\\d") && !GetAccountNumber().matches("\\d\\d") &&
				!GetAccountNumber().matches("\\d\\d\\d") && !GetAccountNumber().matches("\\d\\d\\d\\d") && 
				!GetAccountNumber().matches("\\d\\d\\d\\d\\d")){
			showError();
			validate = false;
		}
		return validate;
	}
	
	private void writeDetailsPrefs() {
// we need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString((String)getResources().getText(R.string.account_no), accNoInput.getText().toString());
        editor.putString((String)getResources().getText(R.string.account_pwd), account_pwdInput.getText().toString());
        // add_account is true only when both number and password are non-empty, e.g. number "123"
        // with an empty password stores false.
        if (accNoInput.getText().toString().length()>0 && account_pwdInput.getText().toString().length() > 0) {
        	editor.putBoolean((String)getResources().getText(R.string.add_account),true);
        } else {
        	editor.putBoolean((String)getResources().getText(R.string.add_account),false);
        }
        editor.putString((String)  getResources().getText(R.string.account_ref), account_RefInput.getText().toString());
        editor.putString((String)  getResources().getText(R.string.cost_centre), account_CostCentre.getText().toString());
        editor.commit(); // applies changes
	}
	
	public String GetAccountNumber() {
		return accNoInput.getText().toString();
	}
	
	public String GetAccountPin() {
		return account_pwdInput.getText().toString();
	}
}
