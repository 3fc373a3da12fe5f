/*
 * Shows one saved favourite journey and lets the user mark it as the one-button-booking journey or
 * delete it. onCreate loads the journey by the id passed in the intent and reads the currently
 * marked id from shared preferences, where -1 means none is marked. The checkbox only changes what
 * is on screen; onBackPressed compares it with that stored id and then writes the mark, clears it,
 * or asks first when another journey is already marked. Deleting clears the mark first when it
 * points at this journey, then removes the row.
 */
package com.dorleto.cabmaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class FavJourneyDetails extends SherlockActivity implements View.OnClickListener{   

	TextView From,To;
	TextView Name;
	
	CheckBox obbcheckBox;
	boolean obbchecked;
	
	Button delete;
	FavouriteJourney Fav = null;
	MyApp app;
	TableLayout OBBRow;
	
	SharedPreferences settings;
	/**
	 * Marked journey id, read once in onCreate; every later comparison uses this snapshot rather
	 * than a fresh read of the preferences.
	 */
	int local_Fav_ID;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		 MenuInflater inflater = getSupportMenuInflater();
		 inflater.inflate(R.menu.action_bar_back, menu);

		 return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		app = (MyApp) getApplicationContext();
		setContentView(R.layout.onebuttonclick);
		
		Name = (TextView) findViewById(R.id.obb_name);
		From = (TextView) findViewById(R.id.obb_from);
		To = (TextView) findViewById(R.id.obb_to);
		obbcheckBox = (CheckBox) findViewById(R.id.obb_check);
		delete = (Button) findViewById(R.id.fav_delete);
		OBBRow = (TableLayout) findViewById(R.id.one_button);
		delete.setOnClickListener(this);
		
		int favId =  getIntent().getExtras().getInt("FAV_OBB_ID");
		
		settings =  this.getSharedPreferences("preferences", MODE_PRIVATE);
		local_Fav_ID = settings.getInt("obb_ID", -1);
	
		Dao<FavouriteJourney, Integer> favDao = app.db.getfavJnyDao();
		if (favDao != null)
		{	
			try {
				// For an unknown id queryForId returns null, so the next line throws. The catch
				// swallows that and Fav stays null, which the check below turns into finish.
				Fav = favDao.queryForId(favId);
				Name.setText(Fav.getName());
				From.setText(Fav.getFromAddress().getAddressLine1());
				To.setText(Fav.getToAddress().getAddressLine1());
			} catch (Exception e) {				
				e.printStackTrace();
			}	
		}
		// No journey with this id could be read, so there is nothing to show.
		if (Fav == null) {
			finish();
			return;
		}
		obbcheckBox.setChecked(Fav.GetID() == local_Fav_ID);
		obbcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				obbchecked = isChecked;
			}
		});
		
		// Hides the checkbox row when the app-wide one-button-booking setting is "0"; going back
		// still compares and updates the stored mark.
		if(MyApp.getOneButtonBooking().equals("0")){
			OBBRow.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onBackPressed() { 
		
		// Example: stored id 5, this journey 7, box ticked. The dialog asks, and the return keeps
		// the activity open until a button is chosen. If the stored id is -1, id 7 is saved
		// directly.
		if(obbcheckBox.isChecked()){
			if(Fav.GetID() != local_Fav_ID){
				if(local_Fav_ID != -1){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getText(R.string.obb_override))
					    .setPositiveButton("Yes", dialogClickListener)
					    .setNegativeButton("No", dialogClickListener)
					    .show();
					return;
				}
				else{
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("obb_ID", Fav.GetID());
					editor.commit();
				}
			}			
		}
		else if(Fav.GetID() == local_Fav_ID){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("obb_ID", -1);
			editor.commit();
		}
		finish();
	}
	
	public void backSelected(MenuItem menu){
		onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		
		// Clears the mark before deleting, so the preference no longer names this journey. The
		// activity closes even if the delete throws.
		if(Fav.GetID() == local_Fav_ID){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("obb_ID", -1);
			editor.commit();
		}
		Dao<FavouriteJourney, Integer> favDao = app.db.getfavJnyDao();
		try {
			favDao.deleteById(Fav.GetID());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		finish();
		
	}
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        // Yes overwrites the other journey's mark with this one; No closes and leaves the old
	        // mark in place.
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	SharedPreferences.Editor editor = settings.edit();
				editor.putInt("obb_ID", Fav.GetID());
				editor.commit();
				finish();
				break;

	        case DialogInterface.BUTTON_NEGATIVE:
	        	finish();
	            break;
	        }
	    }
	};
}
