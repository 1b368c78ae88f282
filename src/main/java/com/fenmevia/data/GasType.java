/*
 * A fuel type lookup row: a generated local id plus the server's type code, indexed for lookups,
 * with names and two integer flags. parseFromJson requires all five keys and leaves the local id
 * alone.
 */
package com.fenmevia.data;

import app.sync.JsonModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class GasType implements JsonModel {
	public String getName() {
		return name;
	}
	public String getLongName() {
		return longName;
	}
	public Integer getId() {
		return id;
	}
	public Integer getType() {
		return type;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	
	@Override
	public GasType newObject() {
		return new GasType();
	}

	@Override
	public void parseFromJson(JSONObject json) throws JSONException {
		// Each getter throws JSONException if its key is missing, so a partial object may be left
		// behind on failure.
		this.type = json.getInt("type");
		this.name = json.getString("name");
		this.longName = json.getString("long_name");
		this.actived = json.getInt("actived");
		this.category = json.getInt("category");
	}

	@Override
	public String toString() {
		return this.longName;
	}

	
	
	public Integer getActived() {
		return actived;
	}
	public Integer getCategory() {
		return category;
	}
	@DatabaseField(generatedId=true)
	private Integer id;
	@DatabaseField(index=true)
	private Integer type;
	@DatabaseField
	private String name;
	@DatabaseField
	private String longName;
	@DatabaseField
	private Integer actived;
	@DatabaseField
	private Integer category;
	private static final long serialVersionUID = -6582623980712135029L;
	public void setLongName(String longName) {
		this.longName = longName;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setActived(Integer actived) {
		this.actived = actived;
	}
	public void setCategory(Integer category) {
		this.category = category;
	}
	public void setType(Integer type) {
		this.type = type;
	}
}
