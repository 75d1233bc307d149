/*
 * Declares the callbacks a picture-in-picture ad reports to the game: load success or failure with
 * its error, opening and closing, clicks, impressions, paid values, and the ad's own hide and
 * destroy.
 */
package com.google.unity.ads;

import com.google.android.gms.ads.LoadAdError;

/** Receives the events of a {@link UnityPictureInPictureAd}; the game implements it in C#. */
public interface UnityPictureInPictureAdListener {
  void onAdLoaded();

  void onAdFailedToLoad(LoadAdError error);

  void onAdOpened();

  void onAdClosed();

  void onAdClicked();

  void onAdImpression();

  void onPaidEvent(int precisionType, long valueMicros, String currencyCode);

  void onAdHidden();

  void onAdDestroyed();
}
