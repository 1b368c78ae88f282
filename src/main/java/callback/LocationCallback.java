package callback;

/**
 * Receives each location fix and the address found for it.
 */
public interface LocationCallback {
	void onLocationChanged(String time, int locType, String address, double latitude,
			double longitude);

	void onGetAddrResult(String province, String city, String district, String street,
			String streetNumber, String address);
}
