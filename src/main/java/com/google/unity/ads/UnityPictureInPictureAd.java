/*
 * Displays a square AdMob banner as a floating, draggable overlay in a corner of the activity's
 * content view. load builds a fresh AdView sized from the screen height, forwards its events to
 * the optional listener and sends a rebuilt copy of the caller's request. show attaches this
 * layout to the content root, waits until it has a measured size, slides it into the chosen corner
 * and schedules a close button three seconds later. Dragging moves the overlay, and a release past
 * a small threshold snaps it to the nearest corner. hide and destroy detach it on the UI thread,
 * destroy also releases the AdView, and adView is accessed under a static lock shared by every
 * instance.
 */
package com.google.unity.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Set;

/** Shows an ad in Picture-In-Picture mode. */
public final class UnityPictureInPictureAd extends FrameLayout {
  private static final String TAG = "PictureInPictureAd";
  /**
   * Side length of the square ad as a fraction of screen height; an 800 dp tall screen gives a 200
   * dp ad.
   */
  private static final float RATIO_OF_SCREEN_HEIGHT = .25f; // 25% of the screen height
  /**
   * getPositionCoordinates uses this as the margin on both axes of every corner; unlike the close
   * button sizes, it is not scaled by density.
   */
  private static final int OFFSET = 60; // Offset in pixels from the edges of the parent view.
  /**
   * onTouchEvent compares the larger axis movement between down and up against this; 10 px or less
   * counts as a tap and does not snap.
   */
  private static final int DRAG_THRESHOLD = 10; // In pixels

  /**
   * Static, so this one lock is shared by all instances of the class.
   */
  private static final Object stateLock = new Object();
  /**
   * show() with no argument reuses this corner, and both snapToCorner and show update it, so a
   * later show returns to the corner the user last snapped to.
   */
  private PictureInPictureAdPosition currentPosition = PictureInPictureAdPosition.BOTTOM_RIGHT;
  private ImageButton closeButton;
  private FrameLayout closeButtonContainer;

  /** Positions to display the ad at the screen corners. */
  public enum PictureInPictureAdPosition {
    /** Bottom right corner of the screen. */
    BOTTOM_RIGHT,
    /** Bottom left corner of the screen. */
    BOTTOM_LEFT,
    /** Top left corner of the screen. */
    TOP_LEFT,
    /** Top right corner of the screen. */
    TOP_RIGHT,
  }

  // Delayed close button creation
  private final Handler closeButtonHandler = new Handler(Looper.getMainLooper());
  /**
   * Held in one field so removeCallbacks can cancel exactly the instance that show posted.
   */
  private final Runnable createCloseButtonRunnable = () -> createCloseButton();

  // Ad view components
  @GuardedBy("stateLock")
  private AdView adView;

  private final Activity activity;
  private final UnityPictureInPictureAdListener listener;

  /**
   * Offset between the view position and the raw touch point at ACTION_DOWN; adding it to later
   * raw coordinates keeps the view from jumping under the finger.
   */
  private float dX;
  private float dY;
  /**
   * Touch start in raw screen coordinates, used by the intercept check and by the tap-versus-drag
   * decision on release.
   */
  private float initialTouchX;
  private float initialTouchY;

  /**
   * A null activity is only logged here; the listener may be null, and every callback checks it
   * before use.
   */
  public UnityPictureInPictureAd(
      @NonNull Activity activity, @Nullable UnityPictureInPictureAdListener listener) {
    super(activity);
    if (activity == null) {
      Log.e(TAG, "Activity cannot be null.");
    }
    this.listener = listener;
    this.activity = activity;
  }

  /**
   * Detaches from any current parent first, because Android throws when adding a view that already
   * has a parent; repeated shows therefore move the view instead.
   */
  private void addToParent(@NonNull ViewGroup parent) {
    if (getParent() instanceof ViewGroup) {
      ((ViewGroup) getParent()).removeView(this);
    }
    parent.addView(this);
  }

  /**
   * Codes 1, 2 and 3 map to bottom left, top left and top right; 0 and every other value,
   * including negatives, fall back to bottom right.
   */
  private PictureInPictureAdPosition convertPositionToEnum(int position) {
    switch (position) {
      case 1:
        return PictureInPictureAdPosition.BOTTOM_LEFT;
      case 2:
        return PictureInPictureAdPosition.TOP_LEFT;
      case 3:
        return PictureInPictureAdPosition.TOP_RIGHT;
      default:
        return PictureInPictureAdPosition.BOTTOM_RIGHT;
    }
  }

  /**
   * Returns early when the container exists so repeated scheduled runs do not stack buttons; hide
   * and destroy clear the container so the next show builds a fresh one.
   */
  private void createCloseButton() {
    if (closeButtonContainer != null) {
      return;
    }
    closeButton = new ImageButton(getContext());
    GradientDrawable circleBackground = new GradientDrawable();
    circleBackground.setShape(GradientDrawable.OVAL);
    // Alpha 204 of 255 gives a dark grey circle at 80% opacity.
    circleBackground.setColor(Color.argb(204, 48, 48, 48));
    closeButton.setBackground(circleBackground);
    int padding = dpToPx(getContext(), 6);
    closeButton.setPadding(padding, padding, padding, padding);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // If the system icon cannot be applied, the circular button remains without a glyph and still
    // hides the ad when tapped.
    try {
      closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      closeButton.setColorFilter(Color.argb(204, 242, 242, 242));
    } catch (RuntimeException ignored) {
      // no-op
    }
    // Tapping close hides rather than destroys, so the loaded AdView is kept and show can display
    // it again.
    closeButton.setOnClickListener(
        v -> {
          hide();
        });

    // A 30 dp button is centred in a 40 dp container pinned top left, leaving 5 dp around the
    // circle; being added last, it draws above the AdView.
    closeButtonContainer = new FrameLayout(getContext());
    FrameLayout.LayoutParams buttonParams =
        new FrameLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
    buttonParams.gravity = Gravity.CENTER;
    closeButtonContainer.addView(closeButton, buttonParams);

    LayoutParams params =
        new FrameLayout.LayoutParams(dpToPx(getContext(), 40), dpToPx(getContext(), 40));
    params.gravity = Gravity.TOP | Gravity.LEFT;
    addView(closeButtonContainer, params);
  }

  /**
   * The cast truncates: 6 dp at density 2.75 is 16.5, giving 16 px.
   */
  private int dpToPx(@NonNull Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density);
  }

  /**
   * Both sides come from the screen height in dp at load time: 2400 px at density 3 is 800 dp, so
   * the ad is 200 by 200 dp.
   */
  private AdSize getPictureInPictureAdSize() {
    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
    float screenHeightDp = displayMetrics.heightPixels / displayMetrics.density;
    int adWidthDp = (int) (screenHeightDp * RATIO_OF_SCREEN_HEIGHT);
    return new AdSize(adWidthDp, adWidthDp);
  }

  /**
   * Needs the parent and this view to be laid out; callers wait for a nonzero size. For a
   * 1080x2340 parent and a 550 px view, BOTTOM_RIGHT gives x = 1080 - 550 - 60 = 470 and y = 2340
   * - 550 - 60 = 1730. Without a parent it returns the origin.
   */
  @NonNull
  private PointF getPositionCoordinates(@NonNull PictureInPictureAdPosition position) {
    View parent = (View) getParent();
    if (parent == null) {
      return new PointF(0, 0);
    }

    float parentWidth = parent.getWidth();
    float parentHeight = parent.getHeight();
    float viewWidth = getWidth();
    float viewHeight = getHeight();

    float x = 0;
    float y = 0;

    switch (position) {
      case BOTTOM_RIGHT:
        x = parentWidth - viewWidth - OFFSET;
        y = parentHeight - viewHeight - OFFSET;
        break;
      case BOTTOM_LEFT:
        x = OFFSET;
        y = parentHeight - viewHeight - OFFSET;
        break;
      case TOP_LEFT:
        x = OFFSET;
        y = OFFSET;
        break;
      case TOP_RIGHT:
        x = parentWidth - viewWidth - OFFSET;
        y = OFFSET;
        break;
      default:
        break;
    }
    return new PointF(x, y);
  }

  /**
   * An INVISIBLE view, as during show's pre-layout step, does not count as showing.
   */
  private boolean isShowing() {
    return getVisibility() == View.VISIBLE && getParent() != null;
  }

  private void removeFromParent() {
    if (getParent() instanceof ViewGroup) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }

  /**
   * Records the corner at once on the calling thread, then positions the view on the UI thread.
   */
  private void snapToCorner(
      PictureInPictureAdPosition position,
      boolean animate) {
    currentPosition = position;
    activity.runOnUiThread(
        () -> {
          final View parent = (View) getParent();
          if (parent == null) {
            return;
          }
          // Until the view has been measured, the call re-posts itself and retries after the next
          // layout pass.
          if (getWidth() == 0 || getHeight() == 0) {
            post(() -> snapToCorner(position, animate));
            return;
          }
          PointF coordinates = getPositionCoordinates(position);
          float finalX = coordinates.x;
          float finalY = coordinates.y;

          if (animate) {
            // The animated path moves both axes over 300 ms; otherwise the view jumps straight to
            // the corner.
            this.animate().x(finalX).y(finalY).setDuration(300).start();
          } else {
            this.setX(finalX);
            this.setY(finalY);
          }
        });
  }

  /**
   * Picks the quadrant holding the ad's centre: a 550 px ad at (100, 1500) in a 1080x2340 parent
   * has its centre at (375, 1775), which is left and bottom, so BOTTOM_LEFT. A centre exactly on a
   * midline counts as bottom or right because the comparisons are strict.
   */
  private void snapToCornerBasedOnLocation() {
    final View parent = (View) getParent();
    if (parent == null) {
      return;
    }

    float adCenterY = getY() + getHeight() / 2f;
    float parentCenterY = parent.getHeight() / 2.0f;

    boolean isTop = adCenterY < parentCenterY;

    float adCenterX = getX() + getWidth() / 2f;
    float parentCenterX = parent.getWidth() / 2.0f;
    boolean isLeft = adCenterX < parentCenterX;

    PictureInPictureAdPosition targetPosition;
    if (isTop) {
      targetPosition =
          isLeft ? PictureInPictureAdPosition.TOP_LEFT : PictureInPictureAdPosition.TOP_RIGHT;
    } else {
      targetPosition =
          isLeft ? PictureInPictureAdPosition.BOTTOM_LEFT : PictureInPictureAdPosition.BOTTOM_RIGHT;
    }
    snapToCorner(targetPosition, true);
  }

  /**
   * Destroys the ad.
   *
   * <p>The ad must be loaded before it can be destroyed. If the ad has not been loaded, this
   * method will do nothing.
   *
   * <p>Upon successful destruction of the ad, the {@link
   * UnityPictureInPictureAdListener#onAdDestroyed} callback will be called.
   */
  public void destroy() {
    // Checked on the caller's thread; when nothing is loaded, nothing is posted and onAdDestroyed
    // is not called.
    synchronized (stateLock) {
      if (adView == null) {
        Log.e(
            TAG,
            "Ad has not been loaded yet. Please call destroy() after a successful ad load.");
        return;
      }
    }
    activity.runOnUiThread(
        () -> {
          // Pending button creation is cancelled first so it cannot add a button after teardown;
          // the listener is notified last, once the AdView is destroyed and cleared.
          synchronized (stateLock) {
            closeButtonHandler.removeCallbacks(createCloseButtonRunnable);
            if (isShowing()) {
              removeFromParent();
            }
            if (closeButtonContainer != null) {
              removeView(closeButtonContainer);
              closeButtonContainer = null;
            }
            closeButton = null;
            if (adView != null) {
              removeView(adView);
              adView.destroy();
            }
            adView = null;
            setVisibility(View.GONE);
            if (this.listener != null) {
              listener.onAdDestroyed();
            }
          }
        });
  }

  /**
   * Returns the {@link ResponseInfo} object for the most recent ad request on this ad. This can be
   * used to fetch the mediation adapter class name.
   *
   * <p>If this method is called before the ad has been loaded, it will return {@code null}.
   */
  public ResponseInfo getResponseInfo() {
    // Safe to call from any thread because the read happens under the lock.
    synchronized (stateLock) {
      if (adView != null) {
        return adView.getResponseInfo();
      }
      Log.e(TAG, "Tried to get response info before it was ready. Returning null.");
    }
    return null;
  }

  /**
   * Hides the ad.
   *
   * <p>The ad must be loaded before it can be hidden. If the ad has not been loaded, this method
   * will do nothing.
   *
   * <p>Upon successful hiding of the ad, the {@link UnityPictureInPictureAdListener#onAdHidden}
   * callback will be called.
   */
  public void hide() {
    // The post is made while holding the lock, but the posted body does not take it and keeps
    // adView, so a later show can redisplay the same ad.
    synchronized (stateLock) {
      if (adView == null) {
        Log.e(TAG, "Ad has not been loaded yet. Please call hide() after a successful ad load.");
        return;
      }
      if (activity == null) {
        Log.e(TAG, "Activity cannot be null.");
        return;
      }
      activity.runOnUiThread(
          () -> {
            closeButtonHandler.removeCallbacks(createCloseButtonRunnable);
            if (isShowing()) {
              removeFromParent();
            }
            if (closeButtonContainer != null) {
              removeView(closeButtonContainer);
              closeButtonContainer = null;
            }
            // Set to GONE even when the view was never attached.
            setVisibility(View.GONE);
            if (listener != null) {
              listener.onAdHidden();
            }
          });
    }
  }

  /**
   * Loads an ad and makes the ad object ready to be shown using {@link #show()}.
   *
   * <p>Upon successful loading of the ad, the {@link UnityPictureInPictureAdListener#onAdLoaded}
   * callback will be called. If there is no fill for the ad, the {@link
   * UnityPictureInPictureAdListener#onAdFailedToLoad} callback will be called with error details.
   *
   * @param adUnitId the ad unit ID for the ad to be loaded.
   * @param adRequest the loading parameters for the ad.
   */
  public void load(String adUnitId, @NonNull AdRequest adRequest) {
    // The whole rebuild runs on the UI thread under the lock, so show and destroy see either the
    // old AdView or the new one.
    activity.runOnUiThread(
        () -> {
          synchronized (stateLock) {
            // A previous ad view is removed and destroyed before its replacement is created.
            if (adView != null) {
              removeView(adView);
              adView.destroy();
            }
            adView = new AdView(getContext());
            adView.setAdSize(getPictureInPictureAdSize());
            FrameLayout.LayoutParams baseParams =
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The frame wraps the AdView's size, and the black fill sits behind the ad until it
            // renders.
            setLayoutParams(baseParams);
            setBackgroundColor(Color.BLACK);
            // Stays hidden after loading; only show makes the overlay visible.
            setVisibility(View.GONE);
            addView(adView);
            adView.setAdUnitId(adUnitId);
            // Each SDK callback is forwarded only when a listener exists; none changes visibility,
            // so onAdLoaded does not show the ad.
            adView.setAdListener(
                new AdListener() {
                  @Override
                  public void onAdClicked() {
                    if (listener != null) {
                      listener.onAdClicked();
                    }
                  }

                  @Override
                  public void onAdClosed() {
                    if (listener != null) {
                      listener.onAdClosed();
                    }
                  }

                  @Override
                  public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    if (listener != null) {
                      listener.onAdFailedToLoad(loadAdError);
                    }
                  }

                  @Override
                  public void onAdImpression() {
                    if (listener != null) {
                      listener.onAdImpression();
                    }
                  }

                  @Override
                  public void onAdLoaded() {
                    if (listener != null) {
                      listener.onAdLoaded();
                    }
                  }

                  @Override
                  public void onAdOpened() {
                    if (listener != null) {
                      listener.onAdOpened();
                    }
                  }
                });
            // The paid value is unpacked into precision type, value in micros and currency code
            // for the listener.
            adView.setOnPaidEventListener(
                adValue -> {
                  if (listener != null) {
                    listener.onPaidEvent(
                        adValue.getPrecisionType(),
                        adValue.getValueMicros(),
                        adValue.getCurrencyCode());
                  }
                });
            // A new request is built: the AdMob extras bundle is reused or created and given two
            // string entries. Keywords, content URL, neighboring URLs, request agent and ad string
            // are then copied only when non-null.
            AdRequest.Builder newAdRequestBuilder = new AdRequest.Builder();
            Bundle networkExtras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
            if (networkExtras == null) {
              networkExtras = new Bundle();
            }
            networkExtras.putString("is_raycast", "1");
            networkExtras.putString("ni_ad_placement_type", "pip");
            newAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
            if (adRequest.getKeywords() != null) {
              Set<String> keywords = adRequest.getKeywords();
              for (String keyword : keywords) {
                newAdRequestBuilder.addKeyword(keyword);
              }
            }

            if (adRequest.getContentUrl() != null) {
              newAdRequestBuilder.setContentUrl(adRequest.getContentUrl());
            }
            if (adRequest.getNeighboringContentUrls() != null) {
              newAdRequestBuilder.setNeighboringContentUrls(adRequest.getNeighboringContentUrls());
            }
            if (adRequest.getRequestAgent() != null) {
              newAdRequestBuilder.setRequestAgent(adRequest.getRequestAgent());
            }
            if (adRequest.getAdString() != null) {
              newAdRequestBuilder.setAdString(adRequest.getAdString());
            }
            adView.loadAd(newAdRequestBuilder.build());
          }
        });
  }

  /**
   * On down, the start point and offset are recorded, and false keeps the gesture with the
   * children, such as the AdView and close button. Once a move passes 50 px on either axis, true
   * diverts the remaining events to onTouchEvent, so a 30 px wiggle still reaches the ad.
   */
  @Override
  public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
    float x = event.getRawX();
    float y = event.getRawY();

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        initialTouchX = x;
        initialTouchY = y;
        dX = getX() - initialTouchX;
        dY = getY() - initialTouchY;
        return false;
      case MotionEvent.ACTION_MOVE:
        if (Math.abs(x - initialTouchX) > 50 || Math.abs(y - initialTouchY) > 50) {
          return true;
        }
    }
    return false;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(@NonNull MotionEvent event) {
    // With no parent there are no bounds to clamp against, so the event is left unhandled.
    final View parent = (View) getParent();
    if (parent == null) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        // Clamped so the view stays inside the parent: with a 1080 px parent and a 550 px view,
        // raw x 1000 plus dX -100 gives 900, clamped to 530.
        float newX = event.getRawX() + dX;
        float newY = event.getRawY() + dY;
        float maxX = parent.getWidth() - getWidth();
        float maxY = parent.getHeight() - getHeight();
        this.setX(Math.max(0f, Math.min(newX, maxX)));
        this.setY(Math.max(0f, Math.min(newY, maxY)));
        break;
      case MotionEvent.ACTION_UP:
        float dx = event.getRawX() - initialTouchX;
        float dy = event.getRawY() - initialTouchY;
        // Uses the larger axis: dx 8 and dy 12 give 12, which exceeds 10, so the view snaps.
        float distance = Math.max(Math.abs(dx), Math.abs(dy));
        if (distance > DRAG_THRESHOLD) {
          // The view has been dragged. Snap it to a corner.
          snapToCornerBasedOnLocation();
        } // else, it's a click, do nothing.
        break;
      // Down, cancel and other actions go to FrameLayout's default handling and return its result.
      default:
        return super.onTouchEvent(event);
    }
    return true;
  }

  /**
   * Shows the ad.
   *
   * <p>The ad must be loaded before it can be shown. If the ad has not been loaded, this method
   * will do nothing.
   */
  public void show() {
    // Reuses the stored corner, which starts at bottom right.
    if (activity != null) {
      show(currentPosition, true);
    }
  }

  /**
   * Shows the ad.
   *
   * <p>The ad must be loaded before it can be shown. If the ad has not been loaded, this method
   * will do nothing.
   *
   * @param position the desired position for the initial showing of the ad.
   */
  public void show(int position) {
    // The position is stored even when the ad is not loaded, so a later show() uses it.
    this.currentPosition = convertPositionToEnum(position);
    if (activity != null) {
      show(this.currentPosition, true);
    }
  }

  /**
   * The outer lock is held only while posting; the loaded check runs on the UI thread, after any
   * load posted earlier has already run there.
   */
  private void show(
      @NonNull PictureInPictureAdPosition position,
      boolean animate) {
    synchronized (stateLock) {
      activity.runOnUiThread(
          () -> {
            synchronized (stateLock) {
              if (adView == null) {
                Log.e(
                    TAG, "Ad has not been loaded yet. Please call show() after a successful ad load.");
                return;
              }
            }
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            if (rootView == null) {
              Log.e(TAG, "Could not find root view of the activity.");
              return;
            }
            addToParent(rootView);
            // INVISIBLE rather than VISIBLE lets the view be measured and laid out without
            // flashing at the origin before it is moved.
            setVisibility(View.INVISIBLE);
            // Like snapToCorner, this runnable re-posts itself until the view has a nonzero size.
            post(
                new Runnable() {
                  @Override
                  public void run() {
                    View parent = (View) getParent();
                    if (parent == null) {
                      return;
                    }

                    float parentWidth = parent.getWidth();
                    float viewWidth = getWidth();
                    float viewHeight = getHeight();

                    if (viewWidth == 0 || viewHeight == 0) {
                      post(this);
                      return;
                    }

                    PointF coordinates = getPositionCoordinates(position);
                    float finalX = coordinates.x;
                    float finalY = coordinates.y;

                    // Only X animates, over 300 ms: left corners start one view-width off the left
                    // edge, right corners at the parent's right edge, and Y is set directly.
                    if (animate) {
                      setY(finalY);
                      if (position == PictureInPictureAdPosition.TOP_LEFT
                          || position == PictureInPictureAdPosition.BOTTOM_LEFT) {
                        setX(-viewWidth); // Start off-screen to the left
                      } else {
                        setX(parentWidth); // Start off-screen to the right
                      }
                      setVisibility(View.VISIBLE);
                      animate().x(finalX).setDuration(300).start();
                    } else {
                      setX(finalX);
                      setY(finalY);
                      setVisibility(View.VISIBLE);
                    }
                    currentPosition = position;
                  }
                });
            // Each show restarts the three-second countdown, so the close button appears 3 s after
            // the latest show, whether or not the slide-in has finished.
            closeButtonHandler.removeCallbacks(createCloseButtonRunnable);
            closeButtonHandler.postDelayed(createCloseButtonRunnable, 3000);
          });
    }
  }
}
