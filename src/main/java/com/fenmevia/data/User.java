/*
 * A per-user row keyed by username. It holds a timestamp string and three Date fields named for
 * fuel-log, car and favourites update times, plus a last-update date. It is plain Serializable,
 * with no JSON parsing or requests of its own.
 */
package com.fenmevia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class User implements Serializable {
	public static final String DATE_FIELD_NAME = "lastUpdateDate";

	/**
	 * Username is the primary key, so there is at most one row per user.
	 */
	@DatabaseField(id = true)
	private String username;
	/**
	 * Unlike the other time fields this one is stored as text, not a Date.
	 */
	@DatabaseField
	private String timestamp;
	@DatabaseField
	private Date fuelLogUpdateTime;
	@DatabaseField
	private Date carUpdateTime;
	@DatabaseField
	private Date favUpdateTime;
	/**
	 * The column is named through DATE_FIELD_NAME, the same "lastUpdateDate" name FuelLog and
	 * GasStation use.
	 */
	@DatabaseField(columnName = DATE_FIELD_NAME)
	private Date lastUpdateDate;

	public Date getCarUpdateTime() {
		return carUpdateTime;
	}

	public Date getFavUpdateTime() {
		return favUpdateTime;
	}

	public Date getFuelLogUpdateTime() {
		return fuelLogUpdateTime;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getUsername() {
		return username;
	}

	public void setCarUpdateTime(Date carUpdateTime) {
		this.carUpdateTime = carUpdateTime;
	}

	public void setFavUpdateTime(Date favUpdateTime) {
		this.favUpdateTime = favUpdateTime;
	}

	public void setFuelLogUpdateTime(Date fuelLogUpdateTime) {
		this.fuelLogUpdateTime = fuelLogUpdateTime;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		return this.username;
	}

	private static final long serialVersionUID = 6209788065890791876L;

}
