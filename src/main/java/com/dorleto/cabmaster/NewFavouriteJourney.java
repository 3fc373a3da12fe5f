/*
 * Lets the user build a favourite journey from two saved addresses picked through autocomplete
 * fields, save it, and optionally store its id in preferences under "obb_ID". Each field has its
 * own cursor-backed SearchAdapter whose Filter requeries the database as the user types. Picking a
 * suggestion records that row's id in fromAddressID or toAddressID, chosen by the adapter's
 * queryType. Submitting needs both ids, loads the two Address rows, creates the FavouriteJourney
 * and, if the checkbox was ticked, saves or offers to overwrite the stored id. closeScreen then
 * shows a toast and finishes, and onDestroy releases both adapters' cursors.
 */
package com.dorleto.cabmaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class NewFavouriteJourney extends SherlockActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	AutoCompleteTextView fromAddressView;
	AutoCompleteTextView toAddressView;
	EditText favNameView;
	Button submitButton;

	CheckBox obbCheck;

	/**
	 * Row ids of the chosen addresses; 0 is treated as "not chosen yet" by onClick.
	 */
	int fromAddressID;
	int toAddressID;
	/**
	 * Changed only by the checkbox listener, so it stays false when the checkbox row is not set
	 * up.
	 */
	boolean applyOBB;
	/**
	 * -1 means no overwrite question is pending; while the dialog is open it holds the new
	 * journey's id, which the dialog listener writes on "Yes".
	 */
	int local_Fav_ID = -1;

	SharedPreferences settings;
	MyApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme must be applied before super.onCreate and setContentView for the views to use
		// it.
		setTheme(R.style.Theme_Sherlock);

		setTitle(R.string.details_title);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_fav_journey);
		app = (MyApp) getApplicationContext();

		favNameView = (EditText) findViewById(R.id.name_button);
		fromAddressView = (AutoCompleteTextView) findViewById(R.id.from_button);
		toAddressView = (AutoCompleteTextView) findViewById(R.id.to_button);
		submitButton = (Button) findViewById(R.id.add_favourite_journey_button);

		Cursor c = null;
		// Each adapter has its own cursor, as typing in a field swaps in a new one and closes the
		// old. They are not managed, so no restart requeries a closed one; onDestroy closes the last.
		Cursor toCursor = null;
		try {
			c = app.db.autocomplete_query();
			toCursor = app.db.autocomplete_query();
		} catch (SQLException e) {
			// On failure the cursor stays null and that field starts with no suggestions until the
			// user types.
			e.printStackTrace();
		}

		// Fields shown in the dropdown list (only the first address line)
		String[] from = { "addressLine1" };
		int[] to = new int[] { R.id.dropdown_text };

		CursorAdapter fromAdapter = new SearchAdapter(this,
				R.layout.dropdown_item, c, from, to,
				SearchAdapter.FROM_JNY_FAV);
		// Each adapter gets its own Filter instance, so typing replaces only that field's cursor.
		fromAdapter.setFilterQueryProvider(new Filter());
		CursorAdapter toAdapter = new SearchAdapter(this,
				R.layout.dropdown_item, toCursor, from, to,
				SearchAdapter.TO_JNY_FAV);
		toAdapter.setFilterQueryProvider(new Filter());

		fromAddressView.setAdapter(fromAdapter);
		toAddressView.setAdapter(toAdapter);

		fromAddressView.setOnItemClickListener(this);
		toAddressView.setOnItemClickListener(this);

		submitButton.setOnClickListener(this);

		// The checkbox row is made visible and wired up only when MyApp.getOneButtonBooking()
		// returns "1"; otherwise obbCheck stays null.
		if (MyApp.getOneButtonBooking().equals("1")) {
			findViewById(R.id.one_button).setVisibility(View.VISIBLE);
			obbCheck = (CheckBox) findViewById(R.id.obb_check);
			obbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					applyOBB = isChecked;
				}
			});
		}

	}

	/**
	 * changeCursor(null) makes each CursorAdapter close its current cursor, which is whichever
	 * cursor the last filter run left in place.
	 */
	@Override
	protected void onDestroy() {
		((CursorAdapter) fromAddressView.getAdapter()).changeCursor(null);
		((CursorAdapter) toAddressView.getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Log.i("id: ", Long.toString(id));
		// The id is the selected row's id from the adapter's cursor; queryType decides which field
		// it belongs to.
		if (((SearchAdapter) parent.getAdapter()).queryType == SearchAdapter.FROM_JNY_FAV)
			fromAddressID = (int) id;
		if (((SearchAdapter) parent.getAdapter()).queryType == SearchAdapter.TO_JNY_FAV)
			toAddressID = (int) id;

		Log.i("from ID", Integer.toString(fromAddressID));
		Log.i("to ID", Integer.toString(toAddressID));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_favourite_journey_button) {

			Dao<FavouriteJourney, Integer> favJnyDao = app.db.getfavJnyDao();
			Dao<Address, Integer> addressDao = app.db.getAddressDao();
			// Both addresses must have been picked from the dropdown; typed text alone leaves the
			// id at 0.
			if (fromAddressID != 0 && toAddressID != 0) {
				try {
					Address fromAddress = addressDao.queryForId(fromAddressID);
					Address toAddress = addressDao.queryForId(toAddressID);

					FavouriteJourney favJourney = new FavouriteJourney();
					favJourney.setName(favNameView.getText().toString());
					favJourney.setFromAddress(fromAddress);
					favJourney.setToAddress(toAddress);
					// The journey's id is read through GetID only after this create call.
					favJnyDao.create(favJourney);

					if (applyOBB) {
						// Stored in the field because dialogClickListener reads the same
						// preferences after onClick has returned.
						settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
						local_Fav_ID = settings.getInt("obb_ID", -1);

						// Trace: stored "obb_ID" is -1 and the new journey has id 7, so 7 is
						// saved, local_Fav_ID goes back to -1 and the screen closes. If 3 was
						// stored instead, the dialog asks about replacing it.
						if (local_Fav_ID == -1) {
							local_Fav_ID = favJourney.GetID();
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("obb_ID", local_Fav_ID);
							editor.commit();
							// Reset so the check further down closes the screen, since no question
							// is pending.
							local_Fav_ID = -1;
						} else if ((local_Fav_ID != -1)
								&& (local_Fav_ID != favJourney.GetID())) {
							// ask the user if they want to overwrite
							local_Fav_ID = favJourney.GetID();

							// The screen stays open here; closing is left to dialogClickListener
							// once the user answers.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setMessage(
									getResources().getText(
											R.string.obb_override))
									.setPositiveButton("Yes",
											dialogClickListener)
									.setNegativeButton("No",
											dialogClickListener).show();
						}

					}
					// Closes the screen unless an overwrite question is waiting for an answer.
					if (local_Fav_ID == -1)
						closeScreen();

				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				// Shown when either address id is still 0; nothing is saved.
				new DialogWrapper(this, getString(R.string.add_fav_journey_error_title), getString(R.string.add_fav_journey_error_message)).createDialog();
			}
		}
	}

	/**
	 * Handles the overwrite dialog; local_Fav_ID and settings were set by onClick before the
	 * dialog was shown.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("obb_ID", local_Fav_ID);
				editor.commit();
			// "Yes" has no break, so after saving it falls through here and both answers close the
			// screen.
			case DialogInterface.BUTTON_NEGATIVE:
				closeScreen();
				break;
			}
		}
	};

	public void closeScreen() {
		Context context = getApplicationContext();
		// A single space is used when the name is empty, so the confirmation string always gets a
		// value, e.g. name "Airport run" gives that name in the toast.
		String confirmationName = " ";
		if (favNameView.getText().length() > 0)
			confirmationName = favNameView.getText().toString();
		CharSequence text = String.format(
				getResources().getString(
						R.string.new_fav_booking_confirmation),
				confirmationName);
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		finish();
	}

	/**
	 * A null constraint returns the full, unfiltered autocomplete list; otherwise the text is
	 * wrapped for a substring match.
	 */
	private class Filter implements FilterQueryProvider {
		@Override
		public Cursor runQuery(CharSequence constraint) {
			Cursor cursor = null;
			if (constraint == null) {
				try {
					cursor = app.db.autocomplete_query();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				// add % characters to the query
				String s = '%' + constraint.toString() + '%';

				try {
					// For example, typing "park" queries with "%park%", so it matches anywhere in
					// the stored text. A query failure returns null, which leaves the dropdown
					// empty.
					cursor = app.db.autocomplete_query(s);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return cursor;
		}
	}

}
