/*
 * Immutable pair of a postcode and a street name, shown as one row by PostcodeAdapter.
 */
package com.dorleto.cabmaster;

public class Postcode {
	private String street;
	private String postcode;
	
	/**
	 * Takes the postcode first and the street second.
	 */
	public Postcode(String postcode,String street){
		this.postcode = postcode;
		this.street = street;
	}
	
	public String getStreet(){
		return this.street;
	}
	
	public String getPostcode(){
		return this.postcode;
	}
}
