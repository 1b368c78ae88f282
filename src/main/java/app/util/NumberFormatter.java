/*
 * Formats doubles with three to six decimals and at most three integer digits; higher digits are
 * dropped, so 1234.5 becomes 234.500.
 */
package app.util;

import java.text.NumberFormat;

public class NumberFormatter {

  private static NumberFormat formatter = NumberFormat.getInstance();

  static {
    formatter.setMinimumFractionDigits(3);
    formatter.setMaximumFractionDigits(6);
    formatter.setMaximumIntegerDigits(3);
    formatter.setMinimumIntegerDigits(0);
  }

  public static String format(double d) {
    return formatter.format(d);
  }

}
