/*
 * Callbacks a host activity implements to receive choices, such as VehiclePickDialog's vehicle
 * index and its tapped wheel item's position with view id.
 */
package com.dorleto.cabmaster;

public interface onButtonSelectedListener {
	public void onVehicleButtonSelected( int position );
	public void onWheelSelected( int position, int id );
	void onButtonSelected( int position );
	void onButtonSelected( int days_after_today,
			  	   		   int hours,
			  	   		   int mins,
			  	   		   int viewId );
	public void onButtonSelected( boolean done );
}
