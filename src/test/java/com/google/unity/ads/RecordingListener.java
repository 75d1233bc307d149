/*
 * Records the callbacks of either ad as strings under this object's lock, since callbacks may come
 * from other threads, and lets a test block until enough have arrived.
 */
package com.google.unity.ads;

import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;

/** Listens to either ad as the game does, and records each callback and whether it ran on main. */
final class RecordingListener
    implements UnityPictureInPictureAdListener, UnitySideBySideAdListener {
  private final List<String> events = new ArrayList<>();
  /**
   * Stays true once any callback has run on the main looper's thread.
   */
  private boolean anyOnMainThread;

  private synchronized void record(String event) {
    events.add(event);
    anyOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
    // Wakes await so a waiting test rechecks the count.
    notifyAll();
  }

  synchronized List<String> events() {
    // Returns a copy, so the caller can read it while other threads still add.
    return new ArrayList<>(events);
  }

  synchronized boolean anyOnMainThread() {
    return anyOnMainThread;
  }

  /** Waits, 5 s at most, until {@code count} callbacks have arrived, and returns them. */
  synchronized List<String> await(int count) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    // The loop rechecks after each wake-up; on timeout it returns fewer than count events and the
    // test's own assertion reports the gap.
    while (events.size() < count && System.currentTimeMillis() < deadline) {
      wait(deadline - System.currentTimeMillis());
    }
    return events();
  }

  @Override
  public void onAdLoaded() {
    record("loaded");
  }

  @Override
  public void onAdFailedToLoad(LoadAdError error) {
    record("failed " + error.getCode());
  }

  @Override
  public void onAdOpened() {
    record("opened");
  }

  @Override
  public void onAdClosed() {
    record("closed");
  }

  @Override
  public void onAdClicked() {
    record("clicked");
  }

  @Override
  public void onAdImpression() {
    record("impression");
  }

  @Override
  public void onPaidEvent(int precisionType, long valueMicros, String currencyCode) {
    // For example, precision 1, 1000 micros and USD are recorded as "paid 1 1000 USD".
    record("paid " + precisionType + " " + valueMicros + " " + currencyCode);
  }

  @Override
  public void onAdHidden() {
    record("hidden");
  }

  @Override
  public void onAdDestroyed() {
    record("destroyed");
  }
}
