/*
 * Declares the callbacks a side-by-side ad reports to the game; unlike the picture-in-picture
 * listener it has no opened, hidden or destroyed callback.
 */
package com.google.unity.ads;

import com.google.android.gms.ads.LoadAdError;

/** Receives the events of a {@link UnitySideBySideAd}; the game implements it in C#. */
public interface UnitySideBySideAdListener {
  void onAdLoaded();

  void onAdFailedToLoad(LoadAdError error);

  void onAdClosed();

  void onAdClicked();

  void onAdImpression();

  void onPaidEvent(int precisionType, long valueMicros, String currencyCode);
}
