/*
 * Supplies the rows of a bookings ListView, showing the from and to addresses plus either the
 * travel time (pending list) or a completed note (past list). MyBookings creates one adapter per
 * list, swaps in fresh data with SetBookings after reloading from the database, and reads
 * getItemId to learn which booking a tapped row holds.
 */
package com.dorleto.cabmaster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleto.cabmaster.models.Booking;

import java.text.SimpleDateFormat;
import java.util.List;

public class MyBookingsAdapter extends BaseAdapter {
    Context context;
    /**
     * True for the pending list; it decides what the time field shows.
     */
    boolean pending;
    List<Booking> bookings;
    /**
     * The ListView handed to each row's touch listener, distinct from getView's parent argument.
     */
    ListView parent;

    public MyBookingsAdapter(Context ctx, ListView parent, List<Booking> objects, boolean CurrentBookings) {
        context = ctx;
        this.parent = parent;
        bookings = objects;
        pending = CurrentBookings;
    }

    /**
     * Replaces only the list reference; MyBookings then sets the adapter on the ListView again to
     * redraw.
     */
    public void SetBookings(List<Booking> objects) {
        bookings = objects;
    }

    @SuppressLint("SimpleDateFormat")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // A row is inflated only when none is recycled; for a non-null booking every text below is
        // overwritten.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.bookingrowlayout, parent, false);
        }
        TextView fromAddress = (TextView) row.findViewById(R.id.bookingRowFromText);
        TextView toAddress = (TextView) row.findViewById(R.id.bookingRowToText);
        TextView date = (TextView) row.findViewById(R.id.bookingRowTime);

        Booking selectedBooking = bookings.get(position);
        if (selectedBooking != null) {
            if (selectedBooking.getFromAddress() != null &&
                    selectedBooking.getFromAddress().getAddressLine1() != null)
                fromAddress.setText("From: " + selectedBooking.getFromAddress().getAddressLine1());
            else
                fromAddress.setText("");
            if (selectedBooking.getToAddress() != null &&
                    selectedBooking.getToAddress().getAddressLine1() != null)
                toAddress.setText("To: " + selectedBooking.getToAddress().getAddressLine1());
            else
                toAddress.setText("");
            if (pending) {
                if (selectedBooking.getTravelTime() != null) {
                    // The pattern gives weekday, day, abbreviated month and 24-hour time; a null
                    // travel time shows the asap text instead.
                    SimpleDateFormat date_format = new SimpleDateFormat("EEE d MMM HH:mm");
                    date.setText("Time: " + date_format.format(selectedBooking.getTravelTime()));
                } else
                    date.setText(context.getResources().getString(R.string.asap));
            } else {
                // Past rows show the completed text only for job status 4 and are left blank
                // otherwise.
                if (selectedBooking.getJobStatus() == 4)
                    date.setText(context.getResources().getString(R.string.job_completed));
                else
                    date.setText("");
            }
        }

        // A new listener is attached on every call, carrying this row's current position and the
        // owning list.
        row.setOnTouchListener(new MyOnTouchListener(context, this.parent, position));

        return row;
    }


    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the Booking; callers that need the booking use
        // getItemId.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The booking's database id, which ListView passes to MyBookings.onItemClick as its id
        // argument.
        return bookings.get(position).get_id();
    }
}
