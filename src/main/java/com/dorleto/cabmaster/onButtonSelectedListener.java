package com.dorleto.cabmaster;

/**
 * VehiclePickDialog requires its host activity to implement this.
 */
public interface onButtonSelectedListener {
	public void onVehicleButtonSelected( int position );
	public void onWheelSelected( int position, int id );
	void onButtonSelected( int position );
	void onButtonSelected( int epnPos,
			  	   		   int edtPos,
			  	   		   int edwPos,
			  	   		   int dept );
	public void onButtonSelected( boolean done );
}
