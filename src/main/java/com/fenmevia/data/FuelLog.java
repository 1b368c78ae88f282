/*
 * A fuel-fill record stored as an ORMLite table row. It is filled from server JSON by
 * parseFromJson and turned back into request maps for create, edit and delete. Deletion only flips
 * the status byte through deleted(), so the row stays in the table. formatUploadReq and
 * getUploadUrn choose between create and edit with the same fuelId test, so the two must change
 * together. Both request builders take the username and login time from the UserSession singleton
 * and send checksum "0".
 */
package com.fenmevia.data;

import session.UserSession;
import app.sync.JsonModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class FuelLog implements JsonModel {
	/**
	 * Values for the status column: deleted() sets STATUS_DELETED instead of removing the row, and
	 * isDeleted() compares against it.
	 */
	public final static byte STATUS_OK = 0;
	public final static byte STATUS_DELETED = 1;
	
	public final static String STATUS_FIELD_NAME = "status";
	public final static String DATE_FIELD_NAME = "lastUpdateDate";

	@DatabaseField(generatedId=true)
	private Integer id;
	/**
	 * Server-side record id, read from the JSON "id" key; the local primary key is the generated
	 * id above. A null or non-positive fuelId marks a record the server does not have yet.
	 */
	@DatabaseField(index=true)
	private Integer fuelId;
	@DatabaseField
	private String fuelDate;
	@DatabaseField
	private String fuelTime;
	/**
	 * Foreign, non-null column: ORMLite stores the Car's id here, so a car must be set before the
	 * row is inserted.
	 */
	@DatabaseField(canBeNull=false, foreign=true)
	private Car car;
	/**
	 * Not annotated, so never persisted; only parseFromJson sets it, and formatUploadReq falls
	 * back to it when car is null. A row read back from the database has carId 0.
	 */
	private int carId;
	@DatabaseField
	private String stUid;
	@DatabaseField
	private String stName;
	@DatabaseField
	private Integer gasType;
	@DatabaseField
	private Double gasPrice;
	@DatabaseField
	private Double gasQuantity;
	@DatabaseField
	private Double gasSum;
	@DatabaseField
	private Integer odometer;
	@DatabaseField
	private Integer fuelMeterBefore;
	@DatabaseField
	private Integer fuelMeter;
	@DatabaseField
	private Double consumption;
	@DatabaseField
	private String remark;
	@DatabaseField(columnName=DATE_FIELD_NAME)
	private Date lastUpdateDate;
	@DatabaseField(columnName=STATUS_FIELD_NAME)
	private byte status = STATUS_OK;
	
	public void deleted() {
		this.status = STATUS_DELETED;
	}
	
	/**
	 * Delete request: rid "118", the server fuelId and the session credentials. Because of fuelId
	 * + "", a null fuelId goes out as the text "null".
	 */
	public HashMap<String, Object> formatDeleteReq() {
		HashMap<String, Object> req = new HashMap<String, Object>();
		
		UserSession session = UserSession.getInstance();
		
		// 请求参数
		req.put("rid", "118");
		req.put("fuel_id", this.fuelId + "");
		req.put("username", session.getUsername());
		req.put("login_time", session.getLoginTime());
		
		String checksum = "0";
		
		// checksum
		req.put("checksum", checksum);
		
		return req;
	}
	

	/**
	 * 不检查用户是否合法及是否登录
	 */
	public HashMap<String, Object> formatUploadReq() {
		HashMap<String, Object> req = new HashMap<String, Object>();
		
		// 请求参数
		String rid = "116"; // default is save request
		
    // This is the same test getUploadUrn uses. A positive fuelId sends an edit (rid 117) that
    // carries fuel_id. Anything else sends a create without it.
    if (this.fuelId != null && this.fuelId > 0) {
    	rid = "117"; // edit request
    	req.put("rid", rid);
    	req.put("fuel_id", this.fuelId + "");
    } else {
    	rid = "116"; // save request
    	req.put("rid", rid);
    }	

		req.put("fuel_date", fuelDate);
		req.put("fuel_time", fuelTime);
		
		// 车ID及车名
		if (this.car != null) {
			req.put("car_id", this.car.getCarId() + "");
			req.put("car_name", this.car.getName());
		} else {
			req.put("car_id", this.carId + "");
		}
		
		req.put("st_name", stName);
		req.put("st_uid", stUid);
		// gasQuantity alone is sent as formatted text, at least one and at most two decimals and
		// at most five integer digits; e.g. 12.345 becomes "12.35" and 7 becomes "7.0". The format
		// is Locale.US's on every device, so the server always reads a decimal point. A null
		// gasQuantity makes format throw.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMinimumFractionDigits(1);
		format.setMaximumFractionDigits(2);
		format.setMaximumIntegerDigits(5);
    format.setMinimumIntegerDigits(1);
		
		// These values go in as boxed numbers rather than text, and a null field becomes a null
		// map value.
		req.put("gas_type", this.gasType);
		req.put("gas_price", this.gasPrice);
		req.put("gas_quantity", format.format(this.gasQuantity));
		req.put("gas_sum", this.gasSum);
		req.put("odometer", this.odometer);
		req.put("fuel_meter_before", this.fuelMeterBefore);
		req.put("fuel_meter", this.fuelMeter);
		req.put("remark", remark);
		
		UserSession session = UserSession.getInstance();
		req.put("username", session.getUsername());
		req.put("login_time", session.getLoginTime());
		req.put("checksum", "0");
		
		return req;
	}



	public Car getCar() {
		return car;
	}
	public int getCarId() {
		return carId;
	}
	public Double getConsumption() {
		return consumption;
	}
	public String getFuelDate() {
		return fuelDate;
	}
	public Integer getFuelId() {
		return fuelId;
	}
	public Integer getFuelMeter() {
		return fuelMeter;
	}
	public Integer getFuelMeterBefore() {
		return fuelMeterBefore;
	}
	public String getFuelTime() {
		return fuelTime;
	}
	public Double getGasPrice() {
		return gasPrice;
	}
	public Double getGasQuantity() {
		return gasQuantity;
	}
	public Double getGasSum() {
		return gasSum;
	}
	public Integer getGasType() {
		return gasType;
	}
	public Integer getId() {
		return id;
	}
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	public Integer getOdometer() {
		return odometer;
	}
	public String getRemark() {
		return remark;
	}
	public String getStName() {
		return stName;
	}
	public String getStUid() {
		return stUid;
	}

	/**
	 * Picks the endpoint by the same fuelId rule as formatUploadReq: fuelId 42 gives the edit
	 * path, while null or 0 gives the create path.
	 */
	public String getUploadUrn() {
		String uploadUrn = null;

		if (this.fuelId != null && this.fuelId > 0) {
			uploadUrn = "/service/fuel-edit.html";
		} else {
			uploadUrn = "/service/fuel-create.html";
		}

		return uploadUrn;
	}
	
	public boolean isDeleted() {
		return this.status == FuelLog.STATUS_DELETED;
	}
	
	@Override
	public FuelLog newObject() {
		return new FuelLog();
	}

	@Override
	public void parseFromJson(JSONObject json) throws JSONException {
		this.fuelId = json.getInt("id");
		this.carId = json.getInt("car_id");
		this.fuelDate = json.getString("fuel_date");
		this.fuelTime = json.getString("fuel_time");
		this.stUid = json.getString("st_uid");
		this.stName = json.getString("st_name");
		this.gasType = json.getInt("gas_type");
		this.gasPrice = json.getDouble("gas_price");
		this.gasQuantity = json.getDouble("gas_quantity");
		this.gasSum = json.getDouble("gas_sum");
		this.odometer = json.getInt("odometer");
		this.fuelMeterBefore = json.getInt("fuel_meter_before");
		this.fuelMeter = json.getInt("fuel_meter");
		this.consumption = json.getDouble("fuel_cons");
		this.remark = json.getString("remark");

	}

	public void setCar(Car car) {
		this.car = car;
	}
	public void setConsumption(Double consumption) {
		this.consumption = consumption;
	}
	public void setFuelDate(String fuelDate) {
		this.fuelDate = fuelDate;
	}
	public void setFuelId(Integer fuelId) {
		this.fuelId = fuelId;
	}
	public void setFuelMeter(Integer fuelMeter) {
		this.fuelMeter = fuelMeter;
	}
	public void setFuelMeterBefore(Integer fuelMeterBefore) {
		this.fuelMeterBefore = fuelMeterBefore;
	}
	public void setFuelTime(String fuelTime) {
		this.fuelTime = fuelTime;
	}
	public void setGasPrice(Double gasPrice) {
		this.gasPrice = gasPrice;
	}
	public void setGasQuantity(Double gasQuantity) {
		this.gasQuantity = gasQuantity;
	}
	public void setGasSum(Double gasSum) {
		this.gasSum = gasSum;
	}
	public void setGasType(Integer gasType) {
		this.gasType = gasType;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	public void setOdometer(Integer odometer) {
		this.odometer = odometer;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setStName(String stName) {
		this.stName = stName;
	}
	public void setStUid(String stUid) {
		this.stUid = stUid;
	}

	@Override
	public String toString() {
		return "" + this.getClass().getName() + "-" + this.id + "," + this.fuelId;
	}

	private static final long serialVersionUID = -6582623980712135028L;
}
