/*
 * Shows the user's pending and past cab bookings from the local database in two lists and lets
 * each booking be acted on through a popup menu. When the screen opens, and on refresh, it sends a
 * status request for every pending booking. Replies come back through returnData, which updates
 * the stored booking, shows a dialog listing any changes and reloads both lists. Menu entries
 * request a status, open tracking, open the edit or rebooking form, confirm a rebooking, remove a
 * past booking or confirm and send a cancellation. Shared fields carry state between the menu, the
 * request methods and the reply handler: bookingId and selectedBooking from the last tapped row,
 * cancelBooking for the cancel reply, and needToRunUpdate to open the status screen once a
 * requested reply arrives.
 */
package com.dorleto.cabmaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorleto.cabmaster.comms.Comms;
import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.comms.ProcessData;
import com.dorleto.cabmaster.comms.ReceivedDataListener;
import com.dorleto.cabmaster.models.Booking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyBookings extends SherlockActivity implements
		AdapterView.OnItemClickListener, ReceivedDataListener, View.OnClickListener {

	/**
	 * Values passed to app.db.getBookings to choose which set to load; PENDING fills
	 * pendingBookings and PAST fills pastBookings.
	 */
	public static final int PENDING = 1;
	public static final int PAST = 2;

	private MyApp app;
	Context ctx;
	List<Booking> pendingBookings;
	List<Booking> pastBookings;
	Dialog d;

	ListView pendingList;
	ListView pastList;
	View lastRow = null;
	/**
	 * Recomputed in showDialog for each tapped booking and read again inside that dialog's click
	 * listener to shift the menu indexes.
	 */
	boolean includeTracking = true;
	// booking to feed to db
	Booking updateBooking;
	// booking for DB feed for cancellation
	Booking cancelBooking;
	/**
	 * Most paths create this lazily if null, but returnData's status branch uses it directly, so
	 * onCreate must set it before refreshBookings sends any request.
	 */
	Dao<Booking, Integer> bookingDao;
	// booking currently selected
	Booking selectedBooking;

	/**
	 * Set when the user picks the status entry; the next status reply handled in returnData opens
	 * BookingStatus for bookingId and clears it.
	 */
	boolean needToRunUpdate = false;

	/**
	 * Database id of the last tapped row, taken from the adapter's getItemId; the menu actions,
	 * the cancel button and the status screen all read it.
	 */
	long bookingId;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.my_bookings_menu, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.mybookings);
		app = (MyApp) getApplicationContext();
		// The lists must be loaded before the adapters below are built, since each adapter keeps
		// the list it is given.
		getBookingsfromDB();

		pendingList = (ListView) findViewById(R.id.PendingBookingsList);
		pastList = (ListView) findViewById(R.id.PastBookingsList);
		pendingList.setAdapter(new MyBookingsAdapter(this, pendingList,
				pendingBookings, true));
		pendingList.setOnItemClickListener(this);
		pastList.setAdapter(new MyBookingsAdapter(this, pastList, pastBookings,
				false));
		pastList.setOnItemClickListener(this);
		bookingDao = app.db.getBookingDao();

		// Sends one status request per pending booking; the replies arrive later through
		// returnData.
		refreshBookings();
	}

	private void getBookingsfromDB() {
		pendingBookings = app.db.getBookings(PENDING);
		pastBookings = app.db.getBookings(PAST);
	}

	public void backSelected(MenuItem menu) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.i("booking id: ", Long.toString(id));
		// parent.getId() tells which list was tapped, and id is the booking's database id as
		// returned by MyBookingsAdapter.getItemId.
		showDialog(parent.getId(), id);

	}

	public void refresh(MenuItem menu) {
		refreshBookings();
	}

	private void showDialog(final int viewId, final long id) {
		bookingId = id;

		if (bookingDao == null) {
			bookingDao = app.db.getBookingDao();
		}

		try {
			// The id arrives as a long and is narrowed back to the int key the DAO uses.
			selectedBooking = bookingDao.queryForId((int) bookingId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// tracking is only offered for job statuses other than 0, 1 and 4
		if (selectedBooking.getJobStatus() != 0
				&& selectedBooking.getJobStatus() != 1
				&& selectedBooking.getJobStatus() != 4) {
			includeTracking = true;
		} else {
			includeTracking = false;
		}

		// viewId selects the pending or past menu from MyApp, and includeTracking decides whether
		// the tracking entry is in it.
		final Item[] items = MyApp.getBookingMenuItems(viewId, includeTracking);

		ListAdapter adapter = new ArrayAdapter<Item>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				// Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(
						items[position].icon, 0, 0, 0);

				// Add margin between image and text (support various screen
				// densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// Converts 5 dp to pixels with rounding; at density 2.0 this is 5 * 2.0 + 0.5 =
				// 10.5, cast down to 10 px.
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

		String title = "";
		if (viewId == R.id.PendingBookingsList)
			title = getResources().getString(R.string.pending_bookings);
		else
			title = getResources().getString(R.string.past_bookings);

		new AlertDialog.Builder(this).setTitle(title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						if (viewId == R.id.PendingBookingsList) {
							// skip the tracking entry's index when it isn't shown
							if (!includeTracking && item >= 1)
								item++;
							else if (item >= 2)
								item++;

							// Traced through the remapping above: without tracking, rows 0, 1, 2
							// reach cases 0, 2, 3; with tracking, rows 0, 1, 2 reach cases 0, 1,
							// 3.
							switch (item) {

							case 0:
								// Sends a status request for this booking; the flag makes the
								// reply handler open BookingStatus once the answer arrives.
								getStatus(selectedBooking);
								needToRunUpdate = true;
								break;
							case 1:
								// track current driver
								Intent mapIntent = new Intent(ctx, GPSView.class);
								// The booking id goes under the key "id", the same key returnData
								// uses when it launches BookingStatus.
								mapIntent.putExtra("id", (int) bookingId);
								startActivity(mapIntent);
								break;
							case 2:
								Intent bookingIntent = new Intent(ctx,
										BookingForm.class);
								bookingIntent.putExtra(
										MyApp.BOOKING_ID_PARAMETER,
										(int) bookingId);
								bookingIntent.putExtra(
										MyApp.REBOOKING_PARAMETER, false);
								startActivity(bookingIntent);
								break;
							case 3:
								// custom dialog to confirm cancellation of
								// booking
								d = new Dialog(MyBookings.this,
										R.style.yellowdialog);

								d.setContentView(R.layout.customdialog2);

								TextView tit = (TextView) d
										.findViewById(R.id.alertTitle);
								TextView text = (TextView) d
										.findViewById(R.id.message2);
								Button okbtn = (Button) d
										.findViewById(R.id.button2);
								Button cancelbtn = (Button) d
										.findViewById(R.id.button1);

								tit.setText(getResources().getString(
										R.string.cancel_booking_confirm_title));
								text.setText(getResources()
										.getString(
												R.string.cancel_booking_confirm_message));
								okbtn
										.setText(getResources()
												.getString(
														R.string.cancel_booking_confirm_message_yes));
								cancelbtn
										.setText(getResources()
												.getString(
														R.string.cancel_booking_confirm_message_no));

								okbtn.setVisibility(View.VISIBLE);
								// The activity's onClick handles both buttons: button2 sends the
								// cancellation for bookingId and button1 only closes d.
								okbtn.setOnClickListener(MyBookings.this);
								cancelbtn.setOnClickListener(MyBookings.this);

								d.show();
								break;
							}
						}

						else {
							switch (item) {
							case 0:
								Intent confirmIntent = new Intent(ctx,
										ConfirmBooking.class);
								confirmIntent.putExtra(
										MyApp.BOOKING_ID_PARAMETER, (long) selectedBooking.get_id());
								confirmIntent.putExtra(
										MyApp.REBOOKING_PARAMETER, true);
								startActivity(confirmIntent);
								break;
							case 1:
								Intent bookingIntent = new Intent(ctx,
										BookingForm.class);
								bookingIntent.putExtra(
										MyApp.BOOKING_ID_PARAMETER,
										(int) bookingId);
								bookingIntent.putExtra(
										MyApp.REBOOKING_PARAMETER, true);
								startActivity(bookingIntent);
								break;
							case 2:
								// remove booking from DB
								removeBooking(bookingId);
								// Reloads both lists and puts each adapter back on its ListView so
								// the removed row disappears; SetBookings alone only swaps the
								// list reference.
								getBookingsfromDB();
								MyBookingsAdapter pendingAdap = (MyBookingsAdapter) pendingList
										.getAdapter();
								pendingAdap.SetBookings(pendingBookings);
								pendingList.setAdapter(pendingAdap);

								MyBookingsAdapter pastAdap = (MyBookingsAdapter) pastList
										.getAdapter();
								pastAdap.SetBookings(pastBookings);
								pastList.setAdapter(pastAdap);
								pendingList.invalidate();
								pastList.invalidate();
								break;
							}
						}
					}
				}).show();

	}

	protected void removeBooking(long id) {
		if (bookingDao == null) {
			bookingDao = app.db.getBookingDao();
		}
		try {
			// A SQLException is only printed, so the caller still reloads the lists afterwards.
			bookingDao.deleteById((int) id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void refreshBookings() {
		// Each call overwrites updateBooking, so returnData finds its booking again by reference
		// rather than relying on that field.
		for (Booking booking : pendingBookings) {
			getStatus(booking);
		}
	}

	private void cancelBooking(long bookingId) {
		if (bookingDao == null) {
			bookingDao = app.db.getBookingDao();
		}

		// get booking from local DB

		try {
			// Kept in a field because the cancellation reply in returnData reads it for the saved
			// flag and the dialog text.
			cancelBooking = bookingDao.queryForId((int) bookingId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		ArrayList<byte[]> cancelByteArrays = new ArrayList<byte[]>();

		// job id
		final byte[] data1 = MessagePreparation.intToData(
				cancelBooking.getBookingRef(), (byte) 0x01, 4);
		Log.i("Job No: ",
				Integer.toString(cancelBooking.getBookingRef()));
		cancelByteArrays.add(data1);

		// check digit
		final byte[] data2 = new byte[] { (byte) 0xff };
		cancelByteArrays.add(data2);

		// Same body as the request in getStatus; only the identifier byte differs, and returnData
		// uses 0xf3 to pick the cancellation branch.
		byte[] finalCancelMessage = MessagePreparation.addHeaders(
				cancelByteArrays, (byte) 0xf3);

		// The activity is passed in, so the reply is handled by returnData.
		Comms conn = new Comms(finalCancelMessage, this, this);

		conn.startLongRunningOperation();
	}

	// get the current status data for a booking
	private void getStatus(Booking booking) {

		// Shared field; with several requests in flight it ends up holding only the last booking
		// sent.
		updateBooking = booking;

		ArrayList<byte[]> statusByteArrays = new ArrayList<byte[]>();

		// job id
		final byte[] data1 = MessagePreparation.intToData(
				updateBooking.getBookingRef(), (byte) 0x01, 4);
		Log.i("Job No: ",
				Integer.toString(updateBooking.getBookingRef()));
		statusByteArrays.add(data1);

		// check digit
		final byte[] data2 = new byte[] { (byte) 0xff };
		statusByteArrays.add(data2);

		// 0xf2 is the identifier returnData matches to treat a reply as a status update.
		byte[] finalStatusMessage = MessagePreparation.addHeaders(
				statusByteArrays, (byte) 0xf2);

		Comms conn = new Comms(finalStatusMessage, this, this);

		conn.startLongRunningOperation();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void returnData(byte[] incomingData, byte commsIdentifier) {

		ProcessData process = new ProcessData();
		// processStream turns the reply into numbered string fields, which the branches below read
		// by key.
		HashMap<String, String> variableMap = process.processStream(
				incomingData, commsIdentifier);
		if (commsIdentifier == (byte) 0xf2) {
			// status update on booking

			int cabmasterId = 0;
			try {
				// Field "1" is the booking reference; a missing or unparseable value returns at
				// once, which also skips the list reload at the end.
				cabmasterId = Integer.parseInt(variableMap.get("1"));

			} catch (Exception e) {
				// invalid response from server
				return;
			}

			// get the appropriate booking from files and check that the id
			// matches
			// the id requested

			try {
				// get id from database entry
				List<String[]> results = bookingDao
						.queryRaw(
								"select (_id) from booking where bookingRef="
										+ Integer.toString(cabmasterId))
						.getResults();

				// Finds the local row whose bookingRef equals the reply's reference and loads it
				// by _id, since updateBooking may belong to a different request.
				updateBooking = bookingDao.queryForId(Integer
						.parseInt(results.get(0)[0]));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Log.i("id is same as received id: ", String.format("%s",
					(cabmasterId == updateBooking.getBookingRef())));

			String date = variableMap.get("2");
			String time = variableMap.get("3");

			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Date newDate = null;

			try {
				// Fields "2" and "3" are joined with a space to match the dd/MM/yyyy HH:mm
				// pattern; on a parse failure newDate stays null and is saved, and the adapter
				// then shows the asap text.
				newDate = format.parse(date + " " + time);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			updateBooking.setTravelTime(newDate);

			// check for changes now
			ArrayList<String> updateMessages = new ArrayList<String>();
			// Field "8" is the fare in hundredths; 1250 is passed to the message as 12.5 through
			// the division by 100 below.
			int cost = Integer.parseInt(variableMap.get("8"));
			// check price, if not auto-quoting, then check for update
			if (MyApp.getDisableQuote().equals("0")) {
				if (MyApp.getDataCarsQuoting().equals("0")) {
					// The cost change is reported only when both MyApp settings are "0" and the
					// booking has neither an airport pickup nor an airport drop-off.
					if (updateBooking.getFarePrice() != cost) {
						if (!(updateBooking.isAirportPickup() || updateBooking
								.isAirportDropOff()))
							updateMessages
									.add(String
											.format(getResources()
													.getString(
															R.string.booking_update_notification_cost),
													((double) cost) / 100));
					}

				}
			}

			int jobStatus = Integer.parseInt(variableMap.get("9"));
			// Field "9" is the job status and also indexes booking_status_codes for its display
			// name.
			String bookingStatus = getResources().getStringArray(
					R.array.booking_status_codes)[jobStatus];

			if (updateBooking.getJobStatus() != jobStatus) {
				updateMessages
						.add(String
								.format(getResources()
										.getString(
												R.string.booking_update_notification_status),
										bookingStatus));
			}

			// A value above zero in field "11" or "12" marks the booking cancelled.
			if (Integer.parseInt(variableMap.get("11")) > 0
					|| (Integer.parseInt(variableMap.get("12")) > 0)) {
				updateMessages
						.add(getResources()
								.getString(
										R.string.booking_update_notification_cancelled));
				updateBooking.setCancelled(true);
			}

			// update car info if needed:
			String carReg = variableMap.get("15");
			String carDesc = variableMap.get("16");
			if ((carReg != null) && (carDesc != null)) {
				// A car message is added only when a non-empty registration arrives for a booking
				// that had none; the car fields are saved whenever both are present.
				if ((carReg.length() > 0) && (updateBooking.getCarReg() == null || updateBooking.getCarReg().length() == 0)) {
					updateMessages
							.add(String.format(getResources().getString(
									R.string.booking_update_car), carDesc,
									carReg));
				}
				updateBooking.setCarReg(carReg);
				updateBooking.setCarDesc(carDesc);
			}

			// Set only after the comparison above, so a change is detected against the stored
			// status.
			updateBooking.setJobStatus(jobStatus);

			// only update fare price if set to quoting
			if (MyApp.getDataCarsQuoting().equals("0")
					&& MyApp.getDisableQuote().equals("0"))
				updateBooking.setFarePrice(cost);

			String mainMessage = null;
			if (updateMessages.size() > 0) {
				// A setting of "1" picks the message text without the booking reference.
				if (MyApp.getNoJobRef().equals("1"))
					mainMessage = String
							.format(getResources()
									.getString(
											R.string.booking_update_notification_common_no_ref),
									updateBooking.getFromAddress()
											.getAddressLine1(), updateBooking
											.getToAddress().getAddressLine1());
				else
					mainMessage = String
							.format(getResources()
									.getString(
											R.string.booking_update_notification_common),
									updateBooking.getBookingRef(),
									updateBooking.getFromAddress()
											.getAddressLine1(), updateBooking
											.getToAddress().getAddressLine1());
			}
			if (mainMessage != null) {
				// The common header goes first, and the parts are joined without separators.
				updateMessages.add(0, mainMessage);
				StringBuilder sb = new StringBuilder();
				for (String msg : updateMessages) {
					sb.append(msg);
				}

				// if there's an update message, show dialog

				if (updateMessages.size() > 0) {
					DialogWrapper dialog = new DialogWrapper(
							this,
							getResources()
									.getString(
											R.string.booking_update_notification_common_title),
							sb.toString()

					);
					dialog.createDialog();
				}

			}

			try {
				// Saves the travel time, status, car, fare and cancelled changes, whether or not a
				// message was shown.
				bookingDao.update(updateBooking);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// Only the menu's status entry sets this, so automatic refreshes never open the status
			// screen.
			if (needToRunUpdate) {
				Intent statusIntent = new Intent(ctx, BookingStatus.class);

				statusIntent.putExtra("id", (int) bookingId);
				needToRunUpdate = false;

				startActivity(statusIntent);
			}

		} else if (commsIdentifier == (byte) 0xf3) {
			// Only 1 counts as accepted. Any other value, or none, shows the failure dialog.
			int result = variableMap.get("1") != null ? Integer.parseInt(variableMap.get("1")) : 0;
			if (result == 1) {
				// cancellation accepted

				if (bookingDao == null) {
					bookingDao = app.db.getBookingDao();
				}

				// cancelBooking was loaded by cancelBooking(long) before the request went out.
				cancelBooking.setCancelled(true);
				try {
					bookingDao.update(cancelBooking);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// The same "1" setting as in the status branch picks the text without the booking
				// reference.
				if (MyApp.getNoJobRef().equals("1"))
					new DialogWrapper(this,
							getResources().getString(
									R.string.cancellation_success_title),
							String.format(
									getResources().getString(
											R.string.cancellation_success_message_no_ref),
									cancelBooking.getFromAddress()
											.getAddressLine1(), cancelBooking
											.getToAddress().getAddressLine1()),
							DialogWrapper.BOOKING_CONFIRMED).createDialog();
				else
					new DialogWrapper(this,
							getResources().getString(
									R.string.cancellation_success_title),
							String.format(
									getResources().getString(
											R.string.cancellation_success_message),
									cancelBooking.getBookingRef(),
									cancelBooking.getFromAddress()
											.getAddressLine1(), cancelBooking
											.getToAddress().getAddressLine1()),
							DialogWrapper.BOOKING_CONFIRMED).createDialog();

			} else {
				new DialogWrapper(this,
						getResources().getString(
								R.string.cancellation_failure_title),
						String.format(getResources().getString(
								R.string.cancellation_failure_message),
								cancelBooking.getBookingRef(), cancelBooking
										.getFromAddress().getAddressLine1(),
								cancelBooking.getToAddress().getAddressLine1()),
						DialogWrapper.BOOKING_CONFIRMED).createDialog();
			}

		}
		// Runs after either branch and for any other identifier: reloads both lists and reattaches
		// the adapters so the rows redraw.
		getBookingsfromDB();
		MyBookingsAdapter pendingAdap = (MyBookingsAdapter) pendingList
				.getAdapter();
		pendingAdap.SetBookings(pendingBookings);
		pendingList.setAdapter(pendingAdap);

		MyBookingsAdapter pastAdap = (MyBookingsAdapter) pastList.getAdapter();
		pastAdap.SetBookings(pastBookings);
		pastList.setAdapter(pastAdap);
		pendingList.invalidate();
		pastList.invalidate();
	}

	@Override
	public void onClick(View v) {
		// button1 carries the "no" label and button2 the "yes" label set in showDialog's case 3.
		if (v.getId() == R.id.button1)
			d.dismiss();
		if (v.getId() == R.id.button2) {
			cancelBooking(bookingId);
			d.dismiss();
		}

	}

}
