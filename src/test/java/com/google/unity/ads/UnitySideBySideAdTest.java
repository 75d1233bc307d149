/*
 * Drives the side-by-side ad, which takes a share of the screen beside the game's player view and,
 * when asked to resize, shrinks the player to the other side. Each test creates, loads and shows
 * the ad as the game does, then advances the main looper past its slides (600 ms here), the
 * one-second tap blocker and the three-second close-button timer. Callbacks come on other threads,
 * so tests that count them wait with RecordingListener.await.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The side-by-side ad's jobs, S1 to S7, driven as the game drives them on an 800x1600 px screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class UnitySideBySideAdTest {
  private GameHost host;
  private RecordingListener listener;
  private UnitySideBySideAd ad;

  @Before
  public void setUp() {
    host = GameHost.start();
    listener = new RecordingListener();
    ad = new UnitySideBySideAd(host.activity, listener);
  }

  /** Creates and loads the ad, and returns its container. */
  private FrameLayout load(int position, boolean resize) {
    // 0.25 is the share of the screen: 25% of 1600 px is 400 px for top or bottom, and 25% of 800
    // px is 200 px for left or right.
    ad.create(0.25f, position, resize);
    ad.loadAd("side-unit", new AdRequest.Builder().build());
    host.advance(0);
    // The container is expected as the last child of content, after the player.
    return (FrameLayout) host.content.getChildAt(host.content.getChildCount() - 1);
  }

  private FrameLayout.LayoutParams playerParams() {
    return (FrameLayout.LayoutParams) host.player.getLayoutParams();
  }

  @Test
  public void eachPositionPlacesAGoneContainerByPercentOfTheScreen() {
    // Each row holds width, height and gravity for positions 0 bottom, 1 right, 2 top and 3 left.
    int[][] expected = {
      {800, 400, Gravity.BOTTOM},
      {200, 1600, Gravity.RIGHT | Gravity.TOP},
      {800, 400, Gravity.TOP},
      {200, 1600, Gravity.LEFT | Gravity.TOP},
    };
    for (int position = 0; position < 4; position++) {
      // A new ad for each position; earlier ones are never destroyed, so their containers stay.
      ad = new UnitySideBySideAd(host.activity, listener);
      FrameLayout container = load(position, true);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();

      assertEquals(View.GONE, container.getVisibility());
      assertEquals(expected[position][0], params.width);
      assertEquals(expected[position][1], params.height);
      assertEquals(expected[position][2], params.gravity);
      assertEquals(
          Gravity.CENTER, ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity);
    }
    // One player plus four containers.
    assertEquals(5, host.content.getChildCount());
  }

  @Test
  public void contentWithoutAPlayerViewGetsNoAdAndShowDoesNothing() {
    // Without a player view the ad adds nothing to the content and reports no callback, not even a
    // load.
    host = GameHost.startWithoutPlayer();
    ad = new UnitySideBySideAd(host.activity, listener);
    ad.create(0.25f, 0, true);
    ad.loadAd("side-unit", new AdRequest.Builder().build());
    ad.show(true);
    host.advance(4000);

    assertEquals(0, host.content.getChildCount());
    assertTrue(listener.events().isEmpty());
  }

  @Test
  public void showWithResizingShrinksThePlayerToTheOppositeSideAsTheAdSlidesIn() {
    FrameLayout container = load(3, true);
    int playerWidth = host.player.getWidth();

    ad.show(false);
    assertEquals(View.VISIBLE, container.getVisibility());
    // show makes the container visible at once but shifted off-screen by its own 200 px width, and
    // the slide brings it back to 0.
    assertEquals(-200f, container.getTranslationX(), 0f);
    host.advance(600);

    assertEquals(0f, container.getTranslationX(), 0f);
    // Resizing takes the ad's 200 px off the player and pins it right and top, so the player
    // starts at left 200.
    assertEquals(playerWidth - 200, host.player.getWidth());
    assertEquals(200, host.player.getLeft());
    assertEquals(Gravity.RIGHT | Gravity.TOP, playerParams().gravity);
    View adView = container.getChildAt(0);
    assertEquals(View.VISIBLE, adView.getVisibility());
    assertEquals(200, adView.getWidth());
    assertEquals(container.getHeight(), adView.getHeight());
    host.advance(3000);
    // show(false) brings no close button even 3.6 s after show.
    assertNull(GameHost.findCloseButton(container));
  }

  @Test
  public void withoutResizingThePlayerKeepsItsSizeAndHideIsImmediate() {
    FrameLayout container = load(0, false);
    int playerHeight = host.player.getHeight();

    ad.show(false);
    host.advance(600);
    assertEquals(View.VISIBLE, container.getVisibility());
    assertEquals(playerHeight, host.player.getHeight());
    // Without resizing, hide takes effect at once with no slide.
    ad.hide();

    assertEquals(View.GONE, container.getVisibility());
  }

  @Test
  public void aBlockerTakesTapsForOneSecondAfterShow() {
    FrameLayout container = load(0, true);
    int[] clicks = {0};
    container.getChildAt(0).setOnClickListener(v -> clicks[0]++);
    ad.show(false);
    host.advance(600);
    // 100 px inside the container's top-left.
    float x = container.getLeft() + 100;
    float y = container.getTop() + 100;

    // 600 ms after show the blocker still takes the tap; at 1000 ms the next tap reaches the
    // AdView.
    host.tap(x, y);
    assertEquals(0, clicks[0]);
    host.advance(400);
    host.tap(x, y);

    assertEquals(1, clicks[0]);
    // The blocker leaves no extra child in the container.
    assertEquals(1, container.getChildCount());
  }

  @Test
  public void closeButtonComesOnceAfterThreeSecondsAndItsClickHidesAndReportsClosed()
      throws InterruptedException {
    FrameLayout container = load(0, true);
    // Waits for the three load callbacks from other threads, so later indexes are fixed.
    listener.await(3);
    ad.show(true);
    // Showing twice must still give one button, the container's second child, at its top-left.
    ad.show(true);
    host.advance(2900);
    assertNull(GameHost.findCloseButton(container));
    host.advance(200);

    assertEquals(2, container.getChildCount());
    View button = container.getChildAt(1);
    assertEquals(0, button.getLeft());
    assertEquals(0, button.getTop());
    GameHost.findCloseButton(container).performClick();
    // The click starts the hide slide; after 600 ms the container is GONE and closed is the fourth
    // callback.
    host.advance(600);

    assertEquals(View.GONE, container.getVisibility());
    assertEquals("closed", listener.await(4).get(3));
  }

  @Test
  public void hideAnimatesThePlayerBackThenRestoresItsLayoutAndHidesTheAd() {
    FrameLayout container = load(0, true);
    int playerHeight = host.player.getHeight();
    ad.show(false);
    host.advance(600);
    // Position 0 with resizing takes 400 px off the player's height.
    assertEquals(playerHeight - 400, host.player.getHeight());

    ad.hide();
    // hide keeps the container visible while it slides out, and restores the player's layout only
    // afterwards.
    assertEquals(View.VISIBLE, container.getVisibility());
    host.advance(600);

    assertEquals(View.GONE, container.getVisibility());
    assertEquals(playerHeight, host.player.getHeight());
    assertEquals(FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY, playerParams().gravity);
  }

  @Test
  public void destroyRestoresThePlayerRemovesTheAdAndLaterCallsDoNothing()
      throws InterruptedException {
    FrameLayout container = load(2, true);
    AdView adView = (AdView) container.getChildAt(0);
    listener.await(3);
    ad.show(false);
    host.advance(600);

    ad.destroy();
    // After destroy these calls do nothing: only the player remains, back at full height with
    // unspecified gravity, and no callback follows the three from load.
    host.advance(0);
    ad.loadAd("side-unit", new AdRequest.Builder().build());
    ad.show(true);
    host.advance(4000);

    assertEquals(1, host.content.getChildCount());
    assertNull(container.getParent());
    assertNull(adView.getResponseInfo());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerParams().height);
    assertEquals(FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY, playerParams().gravity);
    assertEquals(3, listener.events().size());
  }

  @Test
  public void destroyDuringTheHideSlideStillRestoresThePlayer() {
    load(0, true);
    ad.show(false);
    host.advance(600);

    ad.hide();
    // A destroy during the hide slide must still leave the player at MATCH_PARENT height once the
    // slide time has passed.
    ad.destroy();
    host.advance(600);

    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerParams().height);
  }

  @Test
  public void loadingAgainWhileShownReplacesTheAdAndKeepsThePlayersFullSize() {
    FrameLayout first = load(0, true);
    AdView firstAdView = (AdView) first.getChildAt(0);
    int playerHeight = host.player.getHeight();
    ad.show(false);
    host.advance(600);

    // Loading again makes a new container and removes and destroys the old one, leaving the player
    // and one container.
    FrameLayout second = load(0, true);
    assertNull(first.getParent());
    assertNull(firstAdView.getResponseInfo());
    assertEquals(2, host.content.getChildCount());
    ad.hide();
    host.advance(600);
    ad.show(false);
    host.advance(600);

    assertEquals(View.VISIBLE, second.getVisibility());
    // The player ends 400 px short, the size of one ad, not two.
    assertEquals(playerHeight - 400, host.player.getHeight());
  }

  @Test
  public void adEventsReachTheListenerOnNewThreads() throws InterruptedException {
    FrameLayout container = load(0, true);
    ad.show(false);
    // 1000 ms passes the blocker; performClick calls the view's click handling directly, not
    // through touch dispatch.
    host.advance(1000);
    container.getChildAt(0).performClick();

    List<String> events = listener.await(5);
    assertTrue(
        events.containsAll(
            Arrays.asList("loaded", "impression", "paid 1 1000 USD", "clicked", "closed")));
    // No callback ran on the main thread.
    assertFalse(listener.anyOnMainThread());
  }

  @Test
  public void emptyAdUnitIdReportsFailedToLoadOnANewThread() throws InterruptedException {
    ad.create(0.25f, 0, true);
    ad.loadAd("", new AdRequest.Builder().build());
    host.advance(0);

    // The failure also arrives on another thread.
    assertEquals(Arrays.asList("failed " + AdView.ERROR_CODE_INVALID_REQUEST), listener.await(1));
    assertFalse(listener.anyOnMainThread());
  }

  @Test
  public void withANullActivityEveryCallReturnsAtOnce() {
    // A null activity makes every call return without touching the host's views or the listener.
    ad = new UnitySideBySideAd(null, listener);
    ad.create(0.25f, 0, true);
    ad.loadAd("side-unit", new AdRequest.Builder().build());
    ad.show(true);
    ad.hide();
    ad.destroy();
    host.advance(4000);

    assertEquals(1, host.content.getChildCount());
    assertNotNull(host.player.getLayoutParams());
    assertTrue(listener.events().isEmpty());
  }
}
