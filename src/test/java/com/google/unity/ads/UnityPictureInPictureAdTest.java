/*
 * Drives the picture-in-picture ad as the game does, on a 400x800 dp screen at density 2, and
 * checks what it reports and where it sits. Each test starts a fresh host with a player view and a
 * recording listener, calls the ad's public methods, and advances the main looper's clock so the
 * slide, the three-second close-button timer and the snap can run. Positions 0 to 3 are corners,
 * and cornerPlace gives each corner's expected top-left with a 60 px margin.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The picture-in-picture ad's jobs, P1 to P8, driven as the game drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class UnityPictureInPictureAdTest {
  /** 25% of the 800 dp screen height is 200 dp, 400 px at density 2. */
  private static final int SIDE_PX = 400;

  private GameHost host;
  private RecordingListener listener;
  private UnityPictureInPictureAd ad;

  @Before
  public void setUp() {
    host = GameHost.start();
    listener = new RecordingListener();
    ad = new UnityPictureInPictureAd(host.activity, listener);
  }

  /**
   * The 400 ms advance lets the slide into place finish before positions are read; events 0 to 2
   * are then loaded, impression and paid.
   */
  private void loadAndShow(int position) {
    ad.load("pip-unit", new AdRequest.Builder().build());
    ad.show(position);
    host.advance(400);
  }

  private float[] cornerPlace(int position) {
    // Position 0 and any unknown value fall to bottom-right; with content 800 px wide, right is
    // 800 - 400 - 60 = 340.
    float right = host.content.getWidth() - SIDE_PX - 60;
    float bottom = host.content.getHeight() - SIDE_PX - 60;
    switch (position) {
      case 1:
        return new float[] {60, bottom};
      case 2:
        return new float[] {60, 60};
      case 3:
        return new float[] {right, 60};
      default:
        return new float[] {right, bottom};
    }
  }

  private void assertAt(int position) {
    // The delta is 0, so the ad must end exactly on the corner.
    assertArrayEquals(cornerPlace(position), new float[] {ad.getX(), ad.getY()}, 0f);
  }

  @Test
  public void loadCarriesCallersRequestWithPipExtrasAndStaysHidden() {
    Bundle ownExtras = new Bundle();
    ownExtras.putString("npa", "1");
    List<String> neighbours = Arrays.asList("https://example.com/a", "https://example.com/b");
    AdRequest request =
        new AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter.class, ownExtras)
            .addKeyword("racing")
            .setContentUrl("https://example.com/game")
            .setNeighboringContentUrls(neighbours)
            .setRequestAgent("unity-plugin")
            .setAdString("ad-string")
            .build();

    ad.load("pip-unit", request);
    host.advance(0);

    // Load alone reports loaded, impression and paid after one looper pass, before any show.
    assertEquals(Arrays.asList("loaded", "impression", "paid 1 1000 USD"), listener.events());
    AdRequest sent = ((AdView) ad.getChildAt(0)).getLastAdRequest();
    Bundle extras = sent.getNetworkExtrasBundle(AdMobAdapter.class);
    // The ad adds its own keys to the caller's AdMob extras bundle, and the caller's npa must
    // survive. Every other targeting field must be passed through unchanged.
    assertEquals("1", extras.getString("is_raycast"));
    assertEquals("pip", extras.getString("ni_ad_placement_type"));
    assertEquals("1", extras.getString("npa"));
    assertEquals(request.getKeywords(), sent.getKeywords());
    assertEquals("https://example.com/game", sent.getContentUrl());
    assertEquals(neighbours, sent.getNeighboringContentUrls());
    assertEquals("unity-plugin", sent.getRequestAgent());
    assertEquals("ad-string", sent.getAdString());
    // After load the ad has a black background, stays GONE and is not attached until show.
    assertEquals(Color.BLACK, ((ColorDrawable) ad.getBackground()).getColor());
    assertEquals(View.GONE, ad.getVisibility());
    assertNull(ad.getParent());
  }

  @Test
  public void emptyAdUnitIdReportsFailedToLoad() {
    ad.load("", new AdRequest.Builder().build());
    host.advance(0);

    assertEquals(Arrays.asList("failed " + AdView.ERROR_CODE_INVALID_REQUEST), listener.events());
  }

  @Test
  public void showSlidesASquareOfAQuarterScreenHeightIntoEachCorner() {
    ad.load("pip-unit", new AdRequest.Builder().build());
    // 7 is not a corner and is expected at bottom-right like 0; each show moves the already shown
    // ad to the new corner.
    for (int position : new int[] {0, 1, 2, 3, 7}) {
      ad.show(position);
      host.advance(400);

      assertEquals(host.content, ad.getParent());
      assertEquals(View.VISIBLE, ad.getVisibility());
      assertEquals(SIDE_PX, ad.getWidth());
      assertEquals(SIDE_PX, ad.getHeight());
      assertAt(position);
    }
    ad.show(3);
    host.advance(400);
    // show() with no argument is expected to reuse the last position, 3, after a hide.
    ad.hide();
    ad.show();
    host.advance(400);

    assertAt(3);
  }

  @Test
  public void callsBeforeLoadDoNothing() {
    // None of these may attach the ad or report before a load; 4000 ms covers any close-button
    // timer.
    ad.show(1);
    ad.show();
    ad.hide();
    ad.destroy();
    host.advance(4000);

    assertNull(ad.getParent());
    assertNull(ad.getResponseInfo());
    assertEquals(0, ad.getChildCount());
    assertTrue(listener.events().isEmpty());
  }

  @Test
  public void closeButtonAppearsOnceThreeSecondsAfterTheLastShowAndHidesTheAd() {
    loadAndShow(2);
    // With the 400 ms from loadAndShow, 2900 ms have passed since show and there is still no
    // button.
    host.advance(2500);
    assertNull(GameHost.findCloseButton(ad));
    // A second show restarts the three-second timer: 5800 ms after the first show there is still
    // no button, and it appears 3100 ms after this one.
    ad.show();
    host.advance(2900);
    assertNull(GameHost.findCloseButton(ad));
    host.advance(200);

    assertNotNull(GameHost.findCloseButton(ad));
    // The button sits in a second child placed at the ad's top-left corner.
    assertEquals(2, ad.getChildCount());
    View buttonContainer = ad.getChildAt(1);
    assertEquals(0, buttonContainer.getLeft());
    assertEquals(0, buttonContainer.getTop());

    GameHost.findCloseButton(ad).performClick();

    assertNull(ad.getParent());
    assertEquals("hidden", listener.events().get(3));
  }

  @Test
  public void dragPastFiftyPixelsMovesInsideTheParentThenSnapsToNearestCorner() {
    loadAndShow(2);
    // The centre of the 400 px square at top-left, (260, 260).
    float x = ad.getX() + SIDE_PX / 2f;
    float y = ad.getY() + SIDE_PX / 2f;

    host.touch(MotionEvent.ACTION_DOWN, x, y);
    // 40 px on each axis is not yet a drag, so the ad stays at its corner.
    host.touch(MotionEvent.ACTION_MOVE, x + 40, y + 40);
    assertAt(2);
    host.touch(MotionEvent.ACTION_MOVE, x + 60, y + 60);
    // Past the threshold the ad follows the finger's full offset from the down point, clamped
    // inside the parent: y becomes 60 + 100 = 160, while x stops at the content width minus 400.
    host.touch(MotionEvent.ACTION_MOVE, x + 2000, y + 100);
    assertEquals(host.content.getWidth() - SIDE_PX, ad.getX(), 0f);
    assertEquals(160, ad.getY(), 0f);
    host.touch(MotionEvent.ACTION_MOVE, x + 2000, y + 2000);
    // Released near bottom-right, the ad snaps to corner 0 once the 400 ms slide finishes, and the
    // drag is never reported as a click.
    host.touch(MotionEvent.ACTION_UP, x + 2000, y + 2000);
    host.advance(400);

    assertAt(0);
    assertTrue(listener.events().stream().noneMatch(e -> e.equals("clicked")));
  }

  @Test
  public void tapReachesTheAdAsAClickAndDoesNotMoveIt() {
    loadAndShow(1);
    // 10 px inside the ad's top-left; down and up without a move count as a tap.
    host.tap(ad.getX() + 10, ad.getY() + 10);
    host.advance(400);

    assertAt(1);
    // Events 3 to 5 follow the three load events.
    assertEquals(
        Arrays.asList("clicked", "opened", "closed"), listener.events().subList(3, 6));
  }

  @Test
  public void hideRemovesTheAdAndItsCloseButton() {
    loadAndShow(0);
    // 3000 ms after loadAndShow the close button is present, so hide must remove it too.
    host.advance(3000);

    ad.hide();

    assertNull(ad.getParent());
    assertNull(GameHost.findCloseButton(ad));
    assertEquals(View.GONE, ad.getVisibility());
    assertEquals("hidden", listener.events().get(3));
  }

  @Test
  public void destroyDropsTheAdAndLaterCallsTakeTheirNotLoadedBranches() {
    loadAndShow(0);
    host.advance(3000);
    // Kept to check that destroy also destroyed this AdView, which then has no response info.
    AdView adView = (AdView) ad.getChildAt(0);

    ad.destroy();
    assertEquals(0, ad.getChildCount());
    assertNull(adView.getResponseInfo());
    // After destroy these take the not-loaded path: nothing attaches and no hidden event is
    // reported.
    ad.show(2);
    ad.hide();
    host.advance(4000);

    assertNull(ad.getParent());
    assertNull(GameHost.findCloseButton(ad));
    assertNull(ad.getResponseInfo());
    assertEquals(View.GONE, ad.getVisibility());
    assertEquals(
        Arrays.asList("loaded", "impression", "paid 1 1000 USD", "destroyed"), listener.events());
  }

  @Test
  public void loadingAgainOrAfterDestroyKeepsOnlyTheNewAdView() {
    ad.load("pip-unit", new AdRequest.Builder().build());
    host.advance(0);
    AdView first = (AdView) ad.getChildAt(0);

    // Reloading destroys the previous AdView and leaves a single child.
    ad.load("pip-unit", new AdRequest.Builder().build());
    host.advance(0);
    assertEquals(1, ad.getChildCount());
    assertNull(first.getResponseInfo());
    ad.destroy();
    ad.load("pip-unit", new AdRequest.Builder().build());
    host.advance(0);

    assertEquals(1, ad.getChildCount());
  }

  @Test
  public void responseInfoNamesTheAdapterOfTheLoadedRequest() {
    // The response info comes from the current AdView's loaded request.
    ad.load("pip-unit", new AdRequest.Builder().build());
    host.advance(0);

    assertEquals(
        AdMobAdapter.class.getName(), ad.getResponseInfo().getMediationAdapterClassName());
  }

  @Test
  public void adEventsReachTheListenerWithTheirValues() {
    ad.load("pip-unit", new AdRequest.Builder().build());
    host.advance(0);
    // A click on the AdView is reported as clicked, then opened and closed.
    ad.getChildAt(0).performClick();

    assertEquals(
        Arrays.asList("loaded", "impression", "paid 1 1000 USD", "clicked", "opened", "closed"),
        listener.events());
  }
}
