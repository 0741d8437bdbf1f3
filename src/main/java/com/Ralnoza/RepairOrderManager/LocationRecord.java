/*
 * Holds a location's id and coordinates, taking latitude and longitude scaled by a million and
 * keeping them in degrees, so 40712800 becomes 40.7128; the name is stored but never read back.
 */
package com.Ralnoza.RepairOrderManager;

class LocationRecord {
	private final double latitude;
	private final double longitude;
	private final String name;
	private final long id;
	
	@SuppressWarnings("unused")
	public LocationRecord(double latitude, double longitude, String name, long id) {
		// Divide lat/long by 10^6 ro get their values in degrees;
		this.latitude = latitude / 1e6d;
		this.longitude = longitude / 1e6d;
		this.name = name;
		this.id = id;
	}
	
	@SuppressWarnings("unused")
	public long getId() {
		return id;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
}
