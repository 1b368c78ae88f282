package com.fenmevia.update;

/**
 * One key=value pair of the update check's answer.
 */
class UpdateEntry {
	private final String key;
	private final String value;

	UpdateEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
