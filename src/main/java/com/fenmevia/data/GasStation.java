/*
 * A gas station row that ORMLite stores and parseFromJson fills from server JSON. Its string
 * fields start as "" and its coordinates as 0, so anything the JSON omits stays non-null. Fuel
 * type and price are optional and are read as a pair, and so is the phone number. getFormatedPrice
 * turns the stored price into display text.
 */
package com.fenmevia.data;

import app.sync.JsonModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.NumberFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class GasStation implements JsonModel {
	public static final String DATE_FIELD_NAME = "lastUpdateDate";

	/**
	 * The server uid is the primary key itself (id=true, not generated), so rows are keyed by that
	 * uid rather than by a local counter.
	 */
	@DatabaseField(id=true)
	private String uid = "";
	@DatabaseField
	private String company = "";
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String regionCode = "";
	@DatabaseField
	private String address = "";
	@DatabaseField
	private double lng = 0;
	@DatabaseField
	private double lat = 0;
	@DatabaseField
	private int gasType;
	@DatabaseField
	private double price;
	@DatabaseField(columnName=DATE_FIELD_NAME)
	private Date lastUpdateDate;
	@DatabaseField
	private String phone = "";
	
	
	public String getAddress() {
		return address;
	}

	public String getCompany() {
		return company;
	}

	/**
	 * Always exactly two decimals in the device's default locale, so 6.5 shows as "6.50" under a
	 * US locale but with a comma separator in many others.
	 */
	public String getFormatedPrice() {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		
		return format.format(this.price);
	}

	public int getGasType() {
		return gasType;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public double getPrice() {
		return price;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public String getUid() {
		return uid;
	}

	@Override
	public GasStation newObject() {
		return new GasStation();
	}

	@Override
	public void parseFromJson(JSONObject json) throws JSONException {
		
		this.setUid(json.getString("uid"));
		this.setCompany(json.getString("company"));
		this.setName(json.getString("name"));
		this.setAddress(json.getString("address"));
		this.setRegionCode(json.getString("region_code"));
		this.setLng(json.getDouble("lng"));
		this.setLat(json.getDouble("lat"));

		// The presence of gas_type alone decides whether price is read. If gas_type is present but
		// price is missing, gasType is already overwritten when getDouble throws.
		if (json.has("gas_type")) {
			this.setGasType(json.getInt("gas_type"));
			this.setPrice(json.getDouble("price"));
		}
		
		if (json.has("phone")) {
			this.setPhone(json.getString("phone"));
		}
		
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setGasType(int gasType) {
		this.gasType = gasType;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	
	
	@Override
	public String toString() {
		return this.name;
	}

	private static final long serialVersionUID = 8886405185239498517L;
}
