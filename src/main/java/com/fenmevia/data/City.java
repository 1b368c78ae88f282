/*
 * Stores one city row with two name fields and a region code; parseFromJson fills it from JSON,
 * and newObject supplies empty instances for the sync code.
 */
package com.fenmevia.data;

import app.sync.JsonModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class City implements JsonModel {
	private static final long serialVersionUID = -6582623980712135030L;

	@DatabaseField(generatedId = true)
	private Integer id;
	
	@DatabaseField(index = true)
    private String pname;
	
	@DatabaseField
	private String cname;
	
	@DatabaseField
	private String regionCode;
	
	public String getCname() {
		return cname;
	}

	public Integer getId() {
		return id;
	}

	public String getPname() {
		return pname;
	}
	
	public String getRegionCode() {
		return regionCode;
	}
	
	@Override
	public City newObject() {
		return new City();
	}
	
	@Override
	public void parseFromJson(JSONObject json) throws JSONException {
		// Leaves id unset, so the generated key is assigned on insert; a missing key throws
		// JSONException.
		pname = json.getString("pname");
		cname = json.getString("cname");
		regionCode = json.getString("region_code");
	}

	public void setCname(String cname) {
		this.cname = cname;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public void setPname(String pname) {
		this.pname = pname;
	}
	
	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}
	
	@Override
	public String toString() {
		// Returns cname alone, so anything that relies on toString shows just that name.
		return cname;
	}
}
