// Stand-in for the ads SDK (see README): hears what each impression earned.
package com.google.android.gms.ads;

/** Receives the {@link AdValue} of each paid event of an {@link AdView}. */
public interface OnPaidEventListener {
  void onPaidEvent(AdValue adValue);
}
