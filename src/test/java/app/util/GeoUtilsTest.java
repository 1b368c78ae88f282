/*
 * Tests GeoUtils distance formatting and degree conversions. It places points a known distance
 * north along a meridian, on a sphere of fixed radius.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilsTest {
	private static final double RADIUS = 6370996.81;

	/** Latitude degrees north of the equator that lie the given metres away along a meridian. */
	private static double north(double meters) {
		// Arc length divided by radius gives radians: 1000 m is about 0.00899 degrees.
		return Math.toDegrees(meters / RADIUS);
	}

	@Test
	public void distancesAreTruncatedToMetresOrKilometres() {
		// 999.9 m shows as 999m and 1999 m as 1km, so values are truncated, not rounded.
		assertEquals("999m", GeoUtils.formatDistance(120, 0, 120, north(999.9)));
		assertEquals("1km", GeoUtils.formatDistance(120, 0, 120, north(1999)));
		assertEquals("12km", GeoUtils.formatDistance(120, 0, 120, north(12500)));
	}

	@Test
	public void longitudeSpanWidensAwayFromTheEquator() {
		assertEquals(GeoUtils.metersToDegrees(5000, 0), GeoUtils.distanceToLongitudeDegrees(5000, 0), 1e-9);
		// cos 60° is 0.5, so the longitude span for the same distance doubles, within 1e-4.
		assertEquals(2 * GeoUtils.distanceToLongitudeDegrees(5000, 0), GeoUtils.distanceToLongitudeDegrees(5000, 60), 1e-4);
		assertEquals(north(5000), GeoUtils.metersToDegrees(5000, 60), 1e-12);
	}
}
