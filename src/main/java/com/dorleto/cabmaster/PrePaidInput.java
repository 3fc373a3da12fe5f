/*
 * Edits the prepaid account number and password kept in the "preferences" shared-preferences file.
 * onCreate loads both stored values into the inputs and marks a stored number red if it is not
 * empty or one to four digits. Leaving by the back key or the action-bar back item runs Validate.
 * A valid number is saved with the add_PP flag set to true. An invalid one opens an error dialog:
 * its Edit button returns to the form, and its Cancel button clears both values, sets the flag to
 * false and closes the screen.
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

public class PrePaidInput extends SherlockActivity implements View.OnClickListener {
	EditText ppNoInput;
	EditText pp_pwdInput;
	EditText back_button;
	Dialog d;
	
	private static MyApp app;
	
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.action_bar_back, menu);
		return true;
	} 

	@Override
    public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		setTitle(R.string.details_title);
		
        super.onCreate(savedInstanceState);
        
    app=(MyApp)this.getApplicationContext();
    
        // set the layout
        setContentView(R.layout.prepaidinput);

        ppNoInput = (EditText)findViewById(R.id.prepaid_num_input);
        pp_pwdInput = (EditText)findViewById(R.id.prepaid_pwd_input);

        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        // The preference keys come from string resources, so reading here and writing in
        // writeDetailsPrefs and onClick use the same keys; a missing key reads as an empty string.
        String storedAccNo = settings.getString((String)getResources().getText(R.string.prepaid_no), "");
                
        ppNoInput.setText(storedAccNo);
        // Same test as Validate: "12" or "1234" keep the default colour, while "12345" or "A1"
        // turn red; an empty value is never flagged.
        if (storedAccNo.length() > 0 && !storedAccNo.matches("\\d") && !storedAccNo.matches("\\d\\d") && !storedAccNo.matches("\\d\\d\\d") && !storedAccNo.matches("\\d\\d\\d\\d"))
        	ppNoInput.setTextColor(Color.rgb(200, 0, 0));
        
        String storedAccPwd = settings.getString((String)getResources().getText(R.string.prepaid_pwd), "");
        pp_pwdInput.setText(storedAccPwd);
        
       
    }
   
    private void showError() {
    	    	    	   	
    	 // The dialog is kept in the field d so onClick can dismiss it; each failed validation
    	 // builds a new one that replaces it.
    	 d = new Dialog(this, R.style.yellowdialog);
         d.setContentView(R.layout.customdialog2);
         TextView tit = (TextView) d.findViewById(R.id.alertTitle);
         TextView text = (TextView) d.findViewById(R.id.message2);
         Button okbtn = (Button) d.findViewById(R.id.button1);
         Button cancelbtn = (Button) d.findViewById(R.id.button2);
         tit.setText(getResources().getString(R.string.wrong_account_error_title));
         text.setText(getResources().getString(R.string.wrong_account_error_msg));
         okbtn.setText("Edit");
         cancelbtn.setText("Cancel");
         cancelbtn.setVisibility(View.VISIBLE);
         okbtn.setOnClickListener(this);
         cancelbtn.setOnClickListener(this);

         d.show();
 		
	}


	public void onClick(View v) {
		int viewid;
		viewid = v.getId();
		// Edit only closes the dialog, leaving the activity open with the typed values so the
		// number can be corrected.
		if (viewid == R.id.button1)
			d.dismiss();
		if (viewid == R.id.button2) {
			d.dismiss();
			
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            //clear the prepaid details in the shared prefs file
            editor.putString((String)getResources().getText(R.string.prepaid_no), "");
            editor.putString((String)getResources().getText(R.string.prepaid_pwd), "");
            editor.putBoolean((String)getResources().getText(R.string.add_PP), false);
            editor.commit();

            finish();			
		}

	}

    public void backSelected(MenuItem menu) {
    	 onBackPressed();
    }	
    
    /**
     * super.onBackPressed is not called, so the back key closes this screen only through finish
     * after a valid number; an invalid one leaves it open behind the error dialog.
     */
    @Override
    public void onBackPressed() {
        // only go back if we're happy with the entered details
        if (Validate() == true) {
           // write to the preferences file
            writeDetailsPrefs();
           
        	finish();
         }
    }
    
    private boolean Validate() {
    	// the account number must be empty or one to four digits
    	
    	boolean ok = true;
    	// Each matches call tests the whole string, so the chain accepts exactly one to four
    	// digits: "007" passes, while "12 3" fails.
    	if (GetAccountNumber().length() > 0 && !GetAccountNumber().matches("\\d") && !GetAccountNumber().matches("\\d\\d") && !GetAccountNumber().matches("\\d\\d\\d") && !GetAccountNumber().matches("\\d\\d\\d\\d")) {
    		showError();
    		ok = false;
    	}
        
		return ok;
    }

    private void writeDetailsPrefs() {
    	   	
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        //save the inputs to the shared prefs file
        editor.putString((String)getResources().getText(R.string.prepaid_no), ppNoInput.getText().toString());
        editor.putString((String)getResources().getText(R.string.prepaid_pwd), pp_pwdInput.getText().toString());
        // Setting add_PP to true records that prepaid details were entered, even when both fields
        // are empty.
        editor.putBoolean((String)getResources().getText(R.string.add_PP), true);
            
        editor.commit();
	}	
	   
    public String GetAccountNumber() {
    	return ppNoInput.getText().toString();
    }
    

}
