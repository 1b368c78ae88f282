package model;

/**
 * One price of a station: the gas type and its price.
 */
public class InfoItem {
	private final int gasType;
	private final String value;

	public InfoItem(int gasType, String value) {
		this.gasType = gasType;
		this.value = value;
	}

	public int getGasType() {
		return gasType;
	}

	public String getValue() {
		return value;
	}
}
