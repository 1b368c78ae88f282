/*
 * Holds one car both as an ORMLite table row and as the JSON-backed model the sync code exchanges
 * with the service. id is the locally generated key, while carId is the value read from and sent
 * as "car_id". A positive carId switches formatUploadReq and getUploadUrn from their create form
 * to their edit form. Deletion is a status flag set by deleted(), which the list query filters on,
 * and formatDeleteReq builds the parameters that carry carId to the service.
 */
package com.fenmevia.data;

import app.sync.JsonModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import session.UserSession;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Car implements JsonModel {
	private static final long serialVersionUID = -6582623980712135028L;

	/**
	 * Used as explicit column names so that queries such as queryForEq(STATUS_FIELD_NAME,
	 * STATUS_OK) address the right columns.
	 */
	public static final String DATE_FIELD_NAME = "lastUpdateDate";
	public static final String STATUS_FIELD_NAME = "status";
	
	public static final byte STATUS_OK = 0;
	public static final byte STATUS_DELETED = 1;
	
	@DatabaseField(generatedId = true)
	private Integer id;
	
	/**
	 * Stays null for cars added in the form until parseFromJson or setCarId sets it.
	 */
	@DatabaseField(index = true)
	private Integer carId;
	
	@DatabaseField
    private String name;
	
	@DatabaseField
	private String plateNumber = "";
	
	@DatabaseField
	private String brand;
	
	@DatabaseField
	private String model;
	
	@DatabaseField
	private Integer gasCapacity;
	
	@DatabaseField
	private String productionDate = "";
	
	@DatabaseField
	private String purchasingDate = "";
	
	@DatabaseField
	private String consumption = "";
		
	@DatabaseField(columnName = DATE_FIELD_NAME)
    private Date lastUpdateDate;
	
	@DatabaseField(columnName = STATUS_FIELD_NAME)
    private byte status = STATUS_OK;
	
	public void deleted() {
		status = STATUS_DELETED;
	}
	
	public HashMap<String, Object> formatDeleteReq() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		// Username and login time are read from the UserSession singleton at call time.
		UserSession session = UserSession.getInstance();
		map.put("rid", "114");
		map.put("car_id", "" + carId);
		
		map.put("username", session.getUsername());
		map.put("login_time", session.getLoginTime());
		// Checksum is hardcoded
		map.put("checksum", "0");
		return map;
	}
	
	public HashMap<String, Object> formatUploadReq() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		// Uses the same null-or-positive test as getUploadUrn, so the rid value and the URL pair
		// up: carId 17 gives "113" with car-edit.html, and null or 0 gives "112" with
		// car-create.html.
		if (carId != null && carId > 0) {
			map.put("rid", "113");
			map.put("car_id", carId+"");
		}
		else
			map.put("rid", "112");
			
		map.put("name", name);
		map.put("plate_number", plateNumber);
		map.put("brand", brand);
		map.put("model", model);
		// Put as an Integer, while the car fields around it are strings.
		map.put("gas_capacity", gasCapacity);
		map.put("production_date", productionDate);
		map.put("purchasing_date", purchasingDate);
		
		UserSession session = UserSession.getInstance();
		map.put("username", session.getUsername());
		map.put("login_time", session.getLoginTime());
		// Checksum is hardcoded
		map.put("checksum", "0");
		return map;
	}
	
	public String getBrand() {
		return brand;
	}
	
	public Integer getCarId() {
		return carId;
	}
	
	public String getConsumption() {
		return consumption;
	}

	public Integer getGasCapacity() {
		return gasCapacity;
	}

	public Integer getId() {
		return id;
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public String getPlateNumber() {
		return plateNumber;
	}
	
	public String getProductionDate() {
		return productionDate;
	}

	public String getPurchasingDate() {
		return purchasingDate;
	}

	public String getUploadUrn() {
		if (carId != null && carId > 0)
			return "/service/car-edit.html";
		else 
			return "/service/car-create.html";
	}
	
	public boolean isDeleted() {
		return (status == STATUS_DELETED);
	}
	
	@Override
	public Car newObject() {
		return new Car();
	}
	
	@Override
	public void parseFromJson(JSONObject json) throws JSONException {
		// getInt and getString throw JSONException when a key is missing, which keeps the fields
		// already set; id, status and lastUpdateDate are not touched here.
		carId = json.getInt("car_id");
		
		name = json.getString("name");
		plateNumber = json.getString("plate_number");
		brand = json.getString("brand");
		model = json.getString("model");
		gasCapacity = json.getInt("gas_capacity");
		productionDate = json.getString("production_date");
		purchasingDate = json.getString("purchasing_date");
		consumption = json.getString("consumption");
	}
	
	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	public void setCarId(Integer carId) {
		this.carId = carId;
	}
	
	public void setConsumption(String consumption) {
		this.consumption = consumption;
	}
	
	public void setGasCapacity(Integer gasCapacity) {
		this.gasCapacity = gasCapacity;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}
	
	public void setProductionDate(String productionDate) {
		this.productionDate = productionDate;
	}
	
	public void setPurchasingDate(String purchasingDate) {
		this.purchasingDate = purchasingDate;
	}
	
	@Override
	public String toString() {
		// E.g. "com.fenmevia.data.Car-3,17" for local id 3 and carId 17.
		return getClass().getName()  + "-" + id + "," + carId;
	}
}
