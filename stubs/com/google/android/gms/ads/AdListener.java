// Stand-in for the ads SDK (see README): the callbacks an AdView reports.
package com.google.android.gms.ads;

/** Receives an {@link AdView}'s events; each callback does nothing unless overridden. */
public abstract class AdListener {
  public void onAdClicked() {}

  public void onAdClosed() {}

  public void onAdFailedToLoad(LoadAdError loadAdError) {}

  public void onAdImpression() {}

  public void onAdLoaded() {}

  public void onAdOpened() {}
}
