/*
 * Dialog fragment that shows a wheel of passenger counts from 1 to 4 and reports the choice to the
 * host activity when the select button is pressed. newInstance stores the title resource and
 * starting wheel position as fragment arguments, and onCreateView reads them back to build the
 * view. onAttach requires the host to implement onButtonSelectedListener.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class PassengersPickDialog extends DialogFragment implements
		View.OnClickListener {

	/**
	 * title is a string resource id; current_value is used as the wheel index, where index 0 shows
	 * 1, so passing 2 starts the wheel on 3.
	 */
	public static PassengersPickDialog newInstance(int title, int current_value) {
		PassengersPickDialog frag = new PassengersPickDialog();
		Bundle args = new Bundle();
		args.putInt(BUNDLE_TITLE, title);
		args.putInt(BUNDLE_CURRENT_VALUE,current_value);
		frag.setArguments(args);
		return frag;
	}

	private static final String BUNDLE_TITLE = "title";
	private static final String BUNDLE_CURRENT_VALUE = "current_value";

	onButtonSelectedListener mListener;
	private View mRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final int title = getArguments().getInt(BUNDLE_TITLE);
		final int current_value = getArguments().getInt(BUNDLE_CURRENT_VALUE);

		// The dialog's own title bar is removed; the layout's TextView shows the title instead.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Numeric picker view
		mRoot = inflater.inflate(R.layout.numericpickerdialog, null);

		TextView titleview = (TextView) mRoot
				.findViewById(R.id.NumericPickDialogTitle);
		titleview.setText(title);

		// set up the wheel
		WheelView passengers = (WheelView) mRoot
				.findViewById(R.id.PassengerPickWheel);

		// Values 1 to 4 inclusive give wheel indexes 0 to 3.
		NumericWheelAdapter passengerAdapter = new NumericWheelAdapter(
				getActivity(), 1, 4);
		passengerAdapter.setItemResource(R.layout.wheel_text_item);
		passengerAdapter.setItemTextResource(R.id.text);
		passengers.setViewAdapter(passengerAdapter);
		passengers.setCurrentItem(current_value);
		passengers.setCyclic(false);

		Button selectButton = (Button) mRoot
				.findViewById(R.id.PassengerPickerSelectButton);
		selectButton.setOnClickListener(this);

		return mRoot;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (onButtonSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host without the listener fails as
			// soon as the fragment is attached.
			throw new ClassCastException(activity.toString()
					+ " must implement onButtonSelectedListener");
		}
	}

	@Override
	public void onClick(View v) {
		WheelView passengers = (WheelView) mRoot
				.findViewById(R.id.PassengerPickWheel);
		// Adds 1 to turn the wheel index back into a count, e.g. index 2 reports 3 passengers.
		mListener.onButtonSelected(passengers.getCurrentItem() + 1);
	}


}
