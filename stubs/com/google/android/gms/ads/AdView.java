// Stand-in for the ads SDK (see README): a banner view that answers loads on its own, with no
// network and no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

/**
 * A banner ad view. A load answers later on the main thread: it fails for an empty ad unit id,
 * otherwise it reports the load, an impression and a paid event. A click on a loaded ad reports
 * clicked, opened and closed, as there is no landing page to keep open.
 */
public class AdView extends FrameLayout {
  public static final int ERROR_CODE_INVALID_REQUEST = 1;
  /** The stand-in prices every impression as an estimated thousandth of a dollar. */
  static final int PRECISION_ESTIMATED = 1;
  static final long IMPRESSION_VALUE_MICROS = 1000;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private AdSize adSize;
  private String adUnitId;
  private AdListener adListener = new AdListener() {};
  private OnPaidEventListener onPaidEventListener;
  private AdRequest lastAdRequest;
  private ResponseInfo responseInfo;
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
    setClickable(true);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
    requestLayout();
  }

  public void setAdUnitId(String adUnitId) {
    // This stub lets the ad unit id be set again, while the ads SDK throws IllegalStateException
    // when an AdView's ad unit id is set a second time.
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
    this.onPaidEventListener = onPaidEventListener;
  }

  /** The response of the last successful load, or null. */
  public ResponseInfo getResponseInfo() {
    return responseInfo;
  }

  /** The request given to the last {@link #loadAd}, so a test can see what was asked for. */
  public AdRequest getLastAdRequest() {
    return lastAdRequest;
  }

  public void loadAd(AdRequest adRequest) {
    lastAdRequest = adRequest;
    mainHandler.post(
        () -> {
          if (destroyed) {
            return;
          }
          // A missing ad unit id fails later through the listener with code 1 here, while the ads
          // SDK throws IllegalStateException from loadAd when the ad size or ad unit id is unset;
          // this stub never checks the ad size.
          if (TextUtils.isEmpty(adUnitId)) {
            adListener.onAdFailedToLoad(
                new LoadAdError(ERROR_CODE_INVALID_REQUEST, "The ad unit id is empty."));
            return;
          }
          String adapter = null;
          for (Class<?> adapterClass : adRequest.getNetworkExtrasAdapters()) {
            adapter = adapterClass.getName();
            break;
          }
          responseInfo = new ResponseInfo(adapter);
          adListener.onAdLoaded();
          adListener.onAdImpression();
          if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(
                new AdValue(PRECISION_ESTIMATED, IMPRESSION_VALUE_MICROS, "USD"));
          }
        });
  }

  /** The stand-in shows no landing page, so the ad opens and closes at once. */
  @Override
  public boolean performClick() {
    boolean handled = super.performClick();
    if (responseInfo != null && !destroyed) {
      adListener.onAdClicked();
      adListener.onAdOpened();
      adListener.onAdClosed();
    }
    return handled;
  }

  /** Ads of the stand-in never refresh, so there is nothing to resume. */
  public void resume() {}

  /** Ads of the stand-in never refresh, so there is nothing to pause. */
  public void pause() {}

  public void destroy() {
    destroyed = true;
    responseInfo = null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (adSize == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension(
        Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
  }
}
