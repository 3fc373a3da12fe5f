/*
 * Holds the fixed description of one vehicle option: its list position, display name, passenger
 * capacity, one or two cabmaster codes and a drawable resource name. No setters exist, so the
 * values are read only through the getters.
 */
package com.dorleto.cabmaster;

public class Vehicle {
    private int carType;
	private int position;
	private String displayName;
	private int maxPassengers;
	private String cabmasterCode;
	private String drawableName;
	private String cabmasterCode1;
	
	/**
	 * In the single-code form, cabmasterCode1 is left null, so callers of getCabmasterCode1 must
	 * handle null.
	 */
	public Vehicle( int position, String displayName, int maxPassengers, String cabmasterCode, String drawableName ) {
		this.position = position;
		this.displayName = displayName;
		this.maxPassengers = maxPassengers;
		this.cabmasterCode = cabmasterCode;
		this.drawableName = drawableName;
		this.cabmasterCode1 = null;
	}
	
	
	/**
	 * Note the argument order: the second code comes before drawableName, unlike the five-argument
	 * form.
	 */
	public Vehicle( int position, String displayName, int maxPassengers, String cabmasterCode, String cabmasterCode1, String drawableName ) {
		this.position = position;
		this.displayName = displayName;
		this.maxPassengers = maxPassengers;
		this.cabmasterCode = cabmasterCode;
		this.drawableName = drawableName;
		this.cabmasterCode1 = cabmasterCode1;
	}
	
	public int getCarType(){
		return carType;
	}
	
	public int getPosition(){
		return position;
	}
	
	// The code used to represent a vehicle type
	public String getCabmasterCode() {
		return cabmasterCode;
	}
	
	// Second cabmaster code
	public String getCabmasterCode1() {
		return cabmasterCode1;
	}
	
	public String getDrawableName() {
		return drawableName;
	}

	public int getMaxPassengers() {
		return maxPassengers;
	}
	
	public String getName() {
		return displayName;
	}

}
