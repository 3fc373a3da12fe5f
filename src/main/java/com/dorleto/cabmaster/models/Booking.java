/*
 * Holds one cab booking as a row of the ORMLite-managed booking table, with each annotated field
 * stored as a column named after the field. Callers fill it through the setters and save it
 * through the DAO from DatabaseHelper.getBookingDao. DatabaseHelper.getBookings filters these rows
 * on travelTime, asapPickup, bookingRef, cancelled and jobStatus to split upcoming bookings from
 * past ones.
 */
package com.dorleto.cabmaster.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Booking {

	/**
	 * Primary key filled in by the database on insert. There is no setter, so it stays 0 on a new
	 * object until ORMLite creates the row and writes the generated value back.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	/**
	 * Only bookings with bookingRef above 0 count as upcoming in DatabaseHelper.getBookings(1), so
	 * a booking left at the default 0 never appears in that list.
	 */
	@DatabaseField()
	private int bookingRef; 
	@DatabaseField() 
	private boolean accountBooking; 
	/**
	 * The column is named PrePaidBooking after the field, capital letter included, so raw SQL
	 * against this table must use that spelling.
	 */
	@DatabaseField() 
	private boolean PrePaidBooking; 
	@DatabaseField() 
	private Date airportArrivalTime; 
	@DatabaseField() 
	private String airportArrivingFrom; 
	@DatabaseField() 
	private boolean airportDropOff; 
	@DatabaseField() 
	private boolean airportPickup; 
	/**
	 * With asapPickup true and travelTime null, getBookings(1) still lists the booking as
	 * upcoming; a non-ASAP booking with no travelTime matches neither branch of that query's time
	 * test.
	 */
	@DatabaseField() 
	private boolean asapPickup; 
	
	/**
	 * A true value puts the booking in getBookings(2) and keeps it out of getBookings(1), whatever
	 * its travelTime.
	 */
	@DatabaseField() 
	private boolean cancelled; 
	@DatabaseField() 
	private String carDesc; 
	@DatabaseField() 
	private String carReg; 
	
	@DatabaseField() 
	private float distanceMiles; 
	@DatabaseField() 
	private int farePrice; 
	@DatabaseField() 
	private String flightNumber; 
	@DatabaseField() 
	private boolean hasPickedArrTime; 
	@DatabaseField() 
	private String invoiceRef; 
	/**
	 * getBookings reads 4 as finished: values below 4 can be upcoming, and exactly 4 puts the
	 * booking among past ones.
	 */
	@DatabaseField() 
	private int jobStatus; 
	@DatabaseField() 
	private short noPassengers; 
	@DatabaseField() 
	private String pickupDetails;
	@DatabaseField() 
	private boolean registeredWithCabmaster; 
	/**
	 * Compared in getBookings against now minus 30 minutes: at 12:00 an 11:45 booking is upcoming
	 * and an 11:30 one is past.
	 */
	@DatabaseField() 
	private Date travelTime; 
	
	@DatabaseField() 
	private String vehicle; 
	@DatabaseField() 
	private String vehicleCode; 
	
	/**
	 * Only the Address's id is stored, in a column ORMLite names fromAddress_id.
	 * foreignAutoRefresh makes every Booking read also load the full Address row, and the same
	 * holds for toAddress.
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true) 
	private Address fromAddress; 
	@DatabaseField(foreign=true, foreignAutoRefresh=true) 
	private Address toAddress;
	
	@DatabaseField()
	private String airportFlightNo;

	public boolean isAccountBooking() {
		return accountBooking;
	}

	public void setAccountBooking(boolean accountBooking) {
		this.accountBooking = accountBooking;
	}

	public boolean isPrePaidBooking() {
		return PrePaidBooking;
	}

	public void setPrePaidBooking(boolean prePaidBooking) {
		PrePaidBooking = prePaidBooking;
	}

	public Date getAirportArrivalTime() {
		return airportArrivalTime;
	}

	public void setAirportArrivalTime(Date airportArrivalTime) {
		this.airportArrivalTime = airportArrivalTime;
	}

	public String getAirportArrivingFrom() {
		return airportArrivingFrom;
	}

	public void setAirportArrivingFrom(String airportArrivingFrom) {
		this.airportArrivingFrom = airportArrivingFrom;
	}

	public boolean isAirportDropOff() {
		return airportDropOff;
	}

	public void setAirportDropOff(boolean airportDropOff) {
		this.airportDropOff = airportDropOff;
	}

	public boolean isAirportPickup() {
		return airportPickup;
	}

	public void setAirportPickup(boolean airportPickup) {
		this.airportPickup = airportPickup;
	}

	public boolean isAsapPickup() {
		return asapPickup;
	}

	public void setAsapPickup(boolean asapPickup) {
		this.asapPickup = asapPickup;
	}

	public int getBookingRef() {
		return bookingRef;
	}

	public void setBookingRef(int bookingRef) {
		this.bookingRef = bookingRef;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getCarDesc() {
		return carDesc;
	}

	public void setCarDesc(String carDesc) {
		this.carDesc = carDesc;
	}

	public String getCarReg() {
		return carReg;
	}

	public void setCarReg(String carReg) {
		this.carReg = carReg;
	}

	public float getDistanceMiles() {
		return distanceMiles;
	}

	public void setDistanceMiles(float distanceMiles) {
		this.distanceMiles = distanceMiles;
	}

	public int getFarePrice() {
		return farePrice;
	}

	public void setFarePrice(int farePrice) {
		this.farePrice = farePrice;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public boolean isHasPickedArrTime() {
		return hasPickedArrTime;
	}

	public void setHasPickedArrTime(boolean hasPickedArrTime) {
		this.hasPickedArrTime = hasPickedArrTime;
	}

	public String getInvoiceRef() {
		return invoiceRef;
	}

	public void setInvoiceRef(String invoiceRef) {
		this.invoiceRef = invoiceRef;
	}

	public int getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(int jobStatus) {
		this.jobStatus = jobStatus;
	}

	public short getNoPassengers() {
		return noPassengers;
	}

	public void setNoPassengers(short noPassengers) {
		this.noPassengers = noPassengers;
	}

	public String getPickupDetails() {
		return pickupDetails;
	}

	public void setPickupDetails(String pickupDetails) {
		this.pickupDetails = pickupDetails;
	}

	public boolean isRegisteredWithCabmaster() {
		return registeredWithCabmaster;
	}

	public void setRegisteredWithCabmaster(boolean registeredWithCabmaster) {
		this.registeredWithCabmaster = registeredWithCabmaster;
	}

	public Date getTravelTime() {
		return travelTime;
	}

	public void setTravelTime(Date travelTime) {
		this.travelTime = travelTime;
	}

	public String getVehicle() {
		return vehicle;
	}

	public String getVehicleCode() {
		return vehicleCode;
	}

	public void setVehicleCode(String vehicleCode) {
		this.vehicleCode = vehicleCode;
	}

	public Address getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(Address address) {
		this.fromAddress = address;
	}

	public Address getToAddress() {
		return toAddress;
	}

	public void setToAddress(Address address) {
		this.toAddress = address;
	}

	public void setAirportFlightNo(String flightNo) {
		this.airportFlightNo = flightNo;		
	}

	public String getAirportFlightNo() {
		return airportFlightNo;
	}

	/**
	 * Read-only access to the generated key; passing it to DatabaseHelper.getBooking reloads this
	 * row.
	 */
	public int get_id() {
		return _id;
	}
}
