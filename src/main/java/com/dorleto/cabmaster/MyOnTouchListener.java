/*
 * Touch listener for one list row that passes a lifted touch on to the owning ListView's
 * item-click listener, and consumes every event by returning true. On ACTION_UP the id passed
 * depends on the listener. When the listener is exactly a MyBookings, the id comes from the
 * MyBookingsAdapter for the stored position. Otherwise the position itself is used as the id.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyOnTouchListener implements View.OnTouchListener {
	ArrayList<TextView> textviews;
	Context context;
	AdapterView<?> parent;
	int position;

	MyOnTouchListener(Context ctx, ListView parent, int position) {
		textviews = new ArrayList<TextView>();
		context = ctx;
		this.position = position;
		this.parent = parent;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		long id;
		for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
			View nextChild = ((ViewGroup)v).getChildAt(i);
		    if (nextChild.getClass() == TextView.class) {
		    	textviews.add((TextView) nextChild);
			}
		}
			
	if (event.getAction() == MotionEvent.ACTION_UP) {
		Log.i("touched", " true");
		for (int j = 0; j < textviews.size(); j++) {
		}
		// The row's direct parent must be a ListView, but the click is reported with the parent
		// given to the constructor.
		AdapterView.OnItemClickListener listener = ((ListView)v.getParent()).getOnItemClickListener();
		// An exact class match, so a subclass of MyBookings gets the position as its id.
		if (listener.getClass() == MyBookings.class) {
			MyBookingsAdapter adapter = (MyBookingsAdapter) ((ListView)v.getParent()).getAdapter();
		    id = adapter.getItemId(position);
		} else {
			id = position;
		}
		listener.onItemClick(parent, v, position,  id);
		Log.i("parent , position ", parent.toString() +" "+Integer.toString(position));
	}
	
	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		Log.i("Action Down", " true");
		for (int j = 0; j < textviews.size(); j++) {
		}	
		
	}
	
	if (event.getAction() == MotionEvent.ACTION_CANCEL) {
		Log.i("Action Cancel", " true");
		for (int j = 0; j < textviews.size(); j++) {
		}
		return true;
	}
		
		
		return true;
	}	
}
