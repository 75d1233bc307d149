/*
 * Runs both ads through one scripted session on the Robolectric host, printing the screen after
 * each step and each callback as it arrives. The side-by-side ad is created at the bottom with a
 * quarter of the screen and resizing, shown with its close button, closed through that button and
 * destroyed. Then the picture-in-picture ad is loaded with a keyword, shown top-left, dragged and
 * released, hidden, shown again and destroyed.
 */
package com.google.unity.ads.example;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.unity.ads.GameHost;
import com.google.unity.ads.UnityPictureInPictureAd;
import com.google.unity.ads.UnityPictureInPictureAdListener;
import com.google.unity.ads.UnitySideBySideAd;
import com.google.unity.ads.UnitySideBySideAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part: a player activity like Unity's, listeners like the game's C# proxies, and a
 * script that drives both ads through the stand-in ads SDK, printing what is on screen after each
 * step. Run it with {@code mvn -q test -Dtest=UnityAdsExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class UnityAdsExample {
  private GameHost host;

  @Test
  public void run() throws Exception {
    // Sends Robolectric's log output to standard output so it appears among the printed steps.
    ShadowLog.stream = System.out;
    host = GameHost.start();
    print("player view laid out");

    UnitySideBySideAd sideBySide = new UnitySideBySideAd(host.activity, new ListenerProxy("side-by-side"));
    // A quarter of the screen at position 0, the bottom, with the player resized.
    sideBySide.create(0.25f, 0, true);
    sideBySide.loadAd("side-by-side-unit", new AdRequest.Builder().build());
    advance(0);
    print("side-by-side loaded");
    sideBySide.show(true);
    // 3100 ms passes the three-second close-button timer.
    advance(3100);
    print("side-by-side shown, 3.1 s later");
    // Child 1 of content is the ad's container, since the player is child 0.
    GameHost.findCloseButton(host.content.getChildAt(1)).performClick();
    // 600 ms lets the hide slide finish.
    advance(600);
    print("side-by-side close button clicked");
    sideBySide.destroy();
    advance(0);
    print("side-by-side destroyed");

    UnityPictureInPictureAd pip =
        new UnityPictureInPictureAd(host.activity, new ListenerProxy("picture-in-picture"));
    pip.load("pip-unit", new AdRequest.Builder().addKeyword("game").build());
    advance(0);
    pip.show(2);
    advance(3100);
    print(pip, "picture-in-picture shown top-left, 3.1 s later");
    float x = pip.getX() + pip.getWidth() / 2f;
    float y = pip.getY() + pip.getHeight() / 2f;
    host.touch(MotionEvent.ACTION_DOWN, x, y);
    // Ten moves of (50, 90) px each carry the finger 500 px right and 900 px down from the ad's
    // centre.
    for (int step = 1; step <= 10; step++) {
      host.touch(MotionEvent.ACTION_MOVE, x + 50 * step, y + 90 * step);
    }
    print(pip, "picture-in-picture dragged towards the bottom right");
    // Released at the last move's point; the 400 ms after it let the snap to the nearest corner
    // finish.
    host.touch(MotionEvent.ACTION_UP, x + 500, y + 900);
    advance(400);
    print(pip, "picture-in-picture released and snapped");
    pip.hide();
    advance(0);
    print(pip, "picture-in-picture hidden");
    // show() with no argument reuses the last position, the corner the ad snapped to.
    pip.show();
    advance(3100);
    print(pip, "picture-in-picture shown again, 3.1 s later");
    pip.destroy();
    advance(0);
    print(pip, "picture-in-picture destroyed");
  }

  private void advance(long millis) throws InterruptedException {
    host.advance(millis);
    // The side-by-side ad calls its listener on new threads: give them a moment to print.
    Thread.sleep(50);
  }

  private void print(String step) {
    ViewGroup content = host.content;
    View player = host.player;
    System.out.printf(
        "== %s: screen %dx%d px, player %dx%d px at (%d,%d)%n",
        step, content.getWidth(), content.getHeight(), player.getWidth(), player.getHeight(),
        player.getLeft(), player.getTop());
    // Starts at 1 because child 0 is the player; every later child is printed as an ad container.
    for (int i = 1; i < content.getChildCount(); i++) {
      View child = content.getChildAt(i);
      System.out.printf(
          "   ad container %dx%d px at (%d,%d), %s, close button: %s%n",
          child.getWidth(), child.getHeight(), child.getLeft(), child.getTop(),
          visibility(child), GameHost.findCloseButton(child) != null ? "yes" : "no");
    }
  }

  private void print(UnityPictureInPictureAd pip, String step) {
    System.out.printf(
        "== %s: attached %s, %s, %dx%d px at (%.0f,%.0f), close button: %s%n",
        step, pip.getParent() != null, visibility(pip), pip.getWidth(), pip.getHeight(),
        pip.getX(), pip.getY(), GameHost.findCloseButton(pip) != null ? "yes" : "no");
  }

  /**
   * Any value other than VISIBLE or INVISIBLE prints as GONE.
   */
  private static String visibility(View view) {
    switch (view.getVisibility()) {
      case View.VISIBLE:
        return "VISIBLE";
      case View.INVISIBLE:
        return "INVISIBLE";
      default:
        return "GONE";
    }
  }

  /** Like the game's C# proxies for either ad: prints each callback with its values. */
  private static class ListenerProxy
      implements UnitySideBySideAdListener, UnityPictureInPictureAdListener {
    /**
     * Only a label that prefixes each printed callback.
     */
    private final String ad;

    ListenerProxy(String ad) {
      this.ad = ad;
    }

    private void print(String callback) {
      System.out.println("   " + ad + ": " + callback);
    }

    @Override
    public void onAdLoaded() {
      print("onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
      // Prints the error through its own toString.
      print("onAdFailedToLoad " + error);
    }

    @Override
    public void onAdOpened() {
      print("onAdOpened");
    }

    @Override
    public void onAdClosed() {
      print("onAdClosed");
    }

    @Override
    public void onAdClicked() {
      print("onAdClicked");
    }

    @Override
    public void onAdImpression() {
      print("onAdImpression");
    }

    @Override
    public void onPaidEvent(int precisionType, long valueMicros, String currencyCode) {
      print("onPaidEvent " + precisionType + " " + valueMicros + " " + currencyCode);
    }

    @Override
    public void onAdHidden() {
      print("onAdHidden");
    }

    @Override
    public void onAdDestroyed() {
      print("onAdDestroyed");
    }
  }
}
