/*
 * Shows a dialog for choosing a booking day, hour and minute on three wheels, or ASAP. newInstance
 * stores the title, a saved time in milliseconds and the hide-ASAP choice in the arguments.
 * onCreateView builds the wheels and places them on the saved time, or on now when it is 0. The
 * host activity must implement onButtonSelectedListener, which onAttach checks. onClick passes it
 * either the ASAP choice or the day offset from today, hour and minute.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimePickDialog extends DialogFragment implements View.OnClickListener {
	 private static final String BUNDLE_TITLE = "title";
	 private static final String BUNDLE_SAVED_DATE = "saved_date";
	 private static final String BUNDLE_HIDE_ASAP = "hide_asap";
	 private View mRoot;
	 /**
	  * Static, so it is shared by every instance. The last newInstance call decides it, and the
	  * two-argument overload resets it to false. onCreateView reads each dialog's own copy in its
	  * arguments, which outlive a recreation.
	  */
	 private static boolean fHideASAP;
		
	 /**
	  * Leaves BUNDLE_HIDE_ASAP out of the arguments, so getBoolean reads false and the ASAP button
	  * stays visible.
	  */
	 public static TimePickDialog newInstance(int title, long saved_date) {
	    TimePickDialog frag = new TimePickDialog();
	    Bundle args = new Bundle();
	    args.putInt(BUNDLE_TITLE, title);
	    args.putLong(BUNDLE_SAVED_DATE, saved_date);
	    frag.setArguments(args);
	      
	    fHideASAP = false;
	    return frag;
	 }

	 public static TimePickDialog newInstance(int title, long saved_date, boolean fHideASAP) {
		    TimePickDialog frag = new TimePickDialog();
		    Bundle args = new Bundle();
		    args.putInt(BUNDLE_TITLE, title);
		    args.putLong(BUNDLE_SAVED_DATE, saved_date);
		    args.putBoolean(BUNDLE_HIDE_ASAP, fHideASAP);
		    frag.setArguments(args);
		    
		    TimePickDialog.fHideASAP = fHideASAP;
		    return frag;
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					
		int title = getArguments().getInt(BUNDLE_TITLE);
		long saved_date = getArguments().getLong(BUNDLE_SAVED_DATE);
		// Drops the window's title bar so the layout's own title view serves as the heading.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mRoot = inflater.inflate(R.layout.datepickerdialog, null);
		Calendar calendar;

		TextView titleview = (TextView)mRoot.findViewById(R.id.DatePickerDialogTitle); 
		titleview.setText(title);
		
		WheelView hours = (WheelView)mRoot.findViewById(R.id.hour);
		// Hour items run from 0 to 23, so the item index is the hour itself; cyclic scrolling
		// wraps 23 back to 0.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getActivity(), 0, 23);
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		hours.setViewAdapter(hourAdapter);
		hours.setCyclic(true);
		
		WheelView mins = (WheelView)mRoot.findViewById(R.id.mins);
		// Twelve items, 00 to 55 in steps of 5; the item index is minute / 5, which the rounding
		// below relies on.
		NumericWheelAdapter minAdapter = new NumericWheelAdapter(getActivity(), 0, 59, 5, "%02d");
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		mins.setViewAdapter(minAdapter);
		mins.setCyclic(true);

		// A saved time of 0 means none, so the wheels start from now.
		if(saved_date == 0)
			calendar = Calendar.getInstance(Locale.UK);
		else {
			calendar = Calendar.getInstance(Locale.UK);
			calendar.setTimeInMillis(saved_date);
		}
		
		// Rounds to the nearest 5-minute item: minute 17 gives 19, item 3 ("15"), and minute 23
		// gives 25, item 5 ("25"). Minutes 58 and 59 carry into the next hour's "00".
		calendar.add(Calendar.MINUTE, 2);
		hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		mins.setCurrentItem(calendar.get(Calendar.MINUTE) / 5);
		
		
		// week days
		WheelView day = (WheelView)mRoot.findViewById(R.id.day);
		// The day wheel always counts from today, not from the saved time; the saved date only
		// picks its item below.
		calendar = Calendar.getInstance(Locale.UK);
		day.setViewAdapter(new DayArrayAdapter(getActivity(), calendar));	
		
		if (saved_date != 0) {

			Calendar now=Calendar.getInstance(Locale.UK);
			Calendar booking_time=(Calendar) now.clone();
			booking_time.setTimeInMillis(saved_date);
			int days_between= daysBetween(now, booking_time);
			Log.i("days between: ", Integer.toString(days_between));
			day.setCurrentItem(days_between);
		}
		
		Button asapButton = (Button)mRoot.findViewById(R.id.TimePickerASAPButton);
		if (getArguments().getBoolean(BUNDLE_HIDE_ASAP)) {
			asapButton.setVisibility(View.GONE);
		}
		Button selectButton = (Button)mRoot.findViewById(R.id.TimePickerSelectButton);

		Button[] btns = { asapButton, selectButton	};
		setupButtons(btns);

		return mRoot;
	}
    	        
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        
        try {
        	// A host that does not implement the interface fails here with a ClassCastException
        	// naming it, before any button can be pressed.
        	mListener = (onButtonSelectedListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString()
                        + " must implement onButtonSelectedListener");
        }
    }
		    
    onButtonSelectedListener mListener;
   
	private void setupButtons(Button[] btns){
   	   
	     for(Button b : btns) {
	    	  b.setOnClickListener(this);
	    	}
		    
    }
    
	@Override
	public void onClick(View v) {
		
		int viewid = v.getId();
		if (viewid == R.id.TimePickerASAPButton){
			 mListener.onButtonSelected(true);
		}
		
		if (viewid == R.id.TimePickerSelectButton){
			WheelView day = (WheelView)mRoot.findViewById(R.id.day);
			WheelView mins = (WheelView)mRoot.findViewById(R.id.mins);
			WheelView hours = (WheelView)mRoot.findViewById(R.id.hour);
			NumericWheelAdapter mins_adapt = (NumericWheelAdapter)mins.getViewAdapter();
			
			// The minute is read back from the item text rather than the index: item 5 shows "25"
			// and is passed as 25. The day is the offset from today, with 0 meaning today.
			mListener.onButtonSelected(day.getCurrentItem(), hours.getCurrentItem(), Integer.valueOf(mins_adapt.getItemText(mins.getCurrentItem()).toString()), R.id.TimePickerSelectButton);		
			
		}
	}
	
	




	
	/**
	 * Days wheel adapter
	 */
	private class DayArrayAdapter extends AbstractWheelTextAdapter {
		
		
		Calendar calendar;
		/**
		 * Offsets run from 0 to 62, so getItemsCount reports 63 items and the wheel reaches about
		 * two months ahead.
		 */
		private final int daysCount = 62;
		
		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.time2_day, NO_RESOURCE);
			this.calendar = calendar;
			setItemTextResource(R.id.time2_monthday);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) { 
			int day = index;
			// Clones the adapter's calendar so each item adds its offset to today rather than to
			// an earlier item's result.
			Calendar newCalendar = (Calendar) calendar.clone();
			newCalendar.add(Calendar.DAY_OF_YEAR, day);
	
			View view = super.getItem(index, cachedView, parent);
			TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
			// Item 0 shows "Today" with an empty weekday; other items show a short weekday and
			// month-day in the default locale's format.
			if (day == 0) {
				weekday.setText("");
			}
				
			else {	
				SimpleDateFormat format = new SimpleDateFormat("EEE");
				weekday.setText(format.format(newCalendar.getTime()));}
			TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
			if (day == 0) {
				monthday.setText("Today");
				monthday.setTextColor(0xFF0000F0);	
			}
			else {
				SimpleDateFormat format = new SimpleDateFormat("MMM d");
				monthday.setText(format.format(newCalendar.getTime()));
				monthday.setTextColor(0xFF111111);	
			}
			view.setTag((Integer)newCalendar.get(Calendar.DAY_OF_YEAR));
			return view;
		}
		
		@Override
		public int getItemsCount() {
			return daysCount+1;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			
				// Returns empty because getItem writes its own texts into the item views.
				return "";
		}
	}
	
	
	
	   /**
	    * Steps a copy of startDate forward one day at a time until its day of year matches
	    * endDate's, so it counts forward across a year end: day 360 to day 2 of a 365-day year is
	    * 7 steps. Matching dates give 0, and time of day is ignored.
	    */
	   public static int daysBetween(Calendar startDate, Calendar endDate) {
	        Calendar date = (Calendar) startDate.clone();
	        int daysBetween = 0;
	        while (date.get(Calendar.DAY_OF_YEAR) != endDate.get(Calendar.DAY_OF_YEAR)) {
	            date.add(Calendar.DAY_OF_YEAR, 1);
	            daysBetween++;
	        }
	        return daysBetween;
	    }
	   
}
