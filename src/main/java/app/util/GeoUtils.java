package app.util;

public class GeoUtils {

  public static double sphericalDistance(double lon1, double lat1, double lon2, double lat2) {
    double rLon1 = degreesToRadians(lon1);
    double rLat1 = degreesToRadians(lat1);
    double rLon2 = degreesToRadians(lon2);
    double rLat2 = degreesToRadians(lat2);
    // Spherical law of cosines on a sphere of radius 6370996.81 m; rounding can push the acos
    // argument slightly above 1 for near-identical points, so it is capped at 1, a distance of 0.
    return Math.acos(Math.min(1, Math.sin(rLat1) * Math.sin(rLat2) + Math.cos(rLat1) * Math.cos(rLat2) * Math.cos(rLon2 - rLon1))) * 6370996.81;
  }

  public static String formatDistance(double lon1, double lat1, double lon2, double lat2) {
    double dist = sphericalDistance(lon1, lat1, lon2, lat2);
    // Truncates toward zero, so 999.9 m prints "999m" and 1999 m prints "1km".
    long longDist = (long) dist;
    if (longDist < 1000) {
      return longDist + "m";
    } else {
      return longDist / 1000 + "km";
    }
  }

  /**
   * The latitude argument is ignored; the result is the same at every latitude.
   */
  public static double metersToDegrees(double meters, double latitude) {
    // arc length divided by the earth radius, expressed in degrees
    return radiansToDegrees(meters / 6370996.81);
  }

  public static double distanceToLongitudeDegrees(double distance, double latitude) {
    // cos^-1((cos(distance / R) - sin(lat1) * sin(lat2)) / (cos(lat1) * cos(lat2)))
    double rLat = degreesToRadians(latitude);
    // Gives the longitude span of a distance along a parallel; near the poles the divisor
    // approaches zero and acos may get an argument outside [-1, 1].
    return radiansToDegrees(Math.acos((Math.cos(distance / 6370996.81) - Math.sin(rLat) * Math.sin(rLat)) / (Math.cos(rLat) * Math.cos(rLat))));
  }
  
  private static double radiansToDegrees(double radians) {
    return radians * 180.0 / Math.PI;
  }

  private static double degreesToRadians(double degrees) {
    return degrees * Math.PI / 180.0;
  }

}
