// Stand-in for the ads SDK (see README): what an impression earned.
package com.google.android.gms.ads;

/** The value of a paid event: how precise it is, its amount in micros, and its currency. */
public final class AdValue {
  private final int precisionType;
  private final long valueMicros;
  private final String currencyCode;

  public AdValue(int precisionType, long valueMicros, String currencyCode) {
    this.precisionType = precisionType;
    this.valueMicros = valueMicros;
    this.currencyCode = currencyCode;
  }

  public int getPrecisionType() {
    return precisionType;
  }

  public long getValueMicros() {
    return valueMicros;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }
}
