/*
 * Places a banner AdView along one edge of the activity's content FrameLayout, next to the Unity
 * player view, and can shrink that player so the two sit side by side. create() stores the edge
 * and the screen fraction, and loadAd() builds the container and AdView and caches their pixel
 * sizes. show() and hide() use those cached sizes to slide the container in or out and to animate
 * the player's width or height, while destroy() restores the player's saved layout params and
 * releases the views. View work runs in runOnUiThread blocks, and delayed steps are posted to a
 * main-looper handler, so all of them touch the shared fields from the UI thread. Ad events reach
 * the listener on newly started threads.
 */
package com.google.unity.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

public class UnitySideBySideAd {

  private static final String TAG = "UnitySideBySideAd";

  /**
   * Used by every resize and slide animation, and also as the delay before hide() finalizes its
   * reset, so that step runs about when the animations end.
   */
  private static final long ANIMATION_DURATION_MS = 500;

  /**
   * Time after show() before the transparent click blocker over the ad is removed; it is shorter
   * than CLOSE_BUTTON_DELAY_MS, so the blocker is normally gone before the close button appears.
   */
  private static final long CLICK_BLOCKER_DELAY_MS = 1000;
  private static final long CLOSE_BUTTON_DELAY_MS = 3000;

  protected Activity unityPlayerActivity;

  /**
   * Set only by create(); loadAd(), show() and hide() all read it to choose the edge and the axis
   * being resized.
   */
  private SideBySideAdPosition position;
  private float percentScreenArea;
  private boolean resizeMainWindowEnabled;

  /**
   * Nulled by destroy(); loadAd(), show(), hide() and destroy() return at once while it is null,
   * so a destroyed instance ignores further calls.
   */
  private Activity activity = null;
  private AdView adView = null;
  private UnitySideBySideAdListener listener = null;
  /**
   * Set true at the end of show() and false in hide() and destroy(); it guards repeated show/hide
   * calls and tells the delayed hide finalizer whether a show() happened in between.
   */
  private boolean isAdVisible = false;
  /**
   * Bound to the main looper, so posted runnables run on the same thread as the runOnUiThread
   * blocks and never race them over the view fields.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /** Kept in a field so that hide() can cancel a pending close button. */
  private final Runnable createCloseButtonRunnable = () -> createCloseButton();
  /**
   * Parent of the AdView, the click blocker and the close button; it is a direct child of the
   * content FrameLayout and is positioned there by gravity.
   */
  private FrameLayout adContainer = null;
  private View clickBlocker = null;
  private View unityPlayerView = null;
  private ImageButton closeButton = null;

  /**
   * A non-null value means a close button is attached; createCloseButton() checks it so that it
   * never adds a second one.
   */
  private FrameLayout closeButtonContainer = null;

  /**
   * Copied from the player on the first load only, and put back by hide()'s finalizer and by
   * destroy().
   */
  private ViewGroup.LayoutParams originalUnityLayoutParams = null;

  // Cache the size in pixels
  private int adContainerWidthPx;
  /**
   * Container sizes come from loadAd(); player sizes are captured in loadAd() only while no ad is
   * shown. show() subtracts the container size from the player size, and hide() animates the
   * player back to the cached player size.
   */
  private int adContainerHeightPx;
  private int unityPlayerViewWidthPx;
  private int unityPlayerViewHeightPx;

  /**
   * A null activity leaves the field null, so every later call except create() does nothing.
   */
  public UnitySideBySideAd(Activity activity) {
    if (activity == null) {
      return;
    }
    this.activity = activity;
  }

  /**
   * The listener may be null; every dispatch checks it before starting a thread and again inside
   * the thread.
   */
  public UnitySideBySideAd(Activity activity, UnitySideBySideAdListener listener) {
    if (activity == null) {
      return;
    }
    this.activity = activity;
    this.listener = listener;
  }

  /**
   * The declaration order is the index mapping used by create(): 0 BOTTOM, 1 RIGHT, 2 TOP, 3 LEFT.
   */
  public static enum SideBySideAdPosition {
    BOTTOM,
    RIGHT,
    TOP,
    LEFT,
  }

  /**
   * Only stores configuration and creates no views. The fraction applies to the width for
   * LEFT/RIGHT and to the height for TOP/BOTTOM. An index outside 0 to 3 throws
   * ArrayIndexOutOfBoundsException. Without this call, position stays null and the TOP/BOTTOM
   * branch of loadAd() gives a zero height.
   */
  public void create(
      float percentScreenArea, int positionIndex, boolean resizeMainWindowEnabled) {
    this.percentScreenArea = percentScreenArea;
    this.position = SideBySideAdPosition.values()[positionIndex];
    this.resizeMainWindowEnabled = resizeMainWindowEnabled;
  }

  /**
   * Builds a fresh container and AdView for the configured edge and starts the request; the ad
   * stays hidden until show().
   */
  public void loadAd(String adUnitID, final AdRequest request) {
    if (activity == null) {
      return;
    }

    // Everything below touches views, so it is queued to the UI thread; callers may invoke
    // loadAd() from any thread.
    activity.runOnUiThread(
        () -> {
          // Retrieve the View which renders the UnityPlayer.
          @SuppressWarnings({"TypeParameterUnusedInFormals", "JavaLangClash"})
          final ViewGroup content = activity.findViewById(android.R.id.content);

          // The root view must be a FrameLayout so that the ad can be placed by Gravity.
          if (!(content instanceof FrameLayout)) {
            // Both early returns skip the load silently, and no listener callback fires.
            return;
          } else if (content.getChildCount() == 0) {
            return;
          }

          // Since we have verified that content must be a FrameLayout (see earlier check),
          // we can safely cast it here to locate the UnityPlayer View.
          FrameLayout contentFrameLayout = (FrameLayout) content;

          // Assign the player view to the class member variable.
          unityPlayerView = contentFrameLayout.getChildAt(0);

          // Save off the original values of UnityPlayer view.
          if (originalUnityLayoutParams == null) {
            // The copy constructor makes a separate object, so later in-place edits by the
            // animators to the player's live params do not change this saved copy. The cast throws
            // ClassCastException if the player's params are not margin params.
            originalUnityLayoutParams =
                new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
          }

          // Save off the original width and height, unless a shown ad has already resized the
          // player.
          if (!isAdVisible) {
            // While an ad is shown the player may already be shrunk, so reading it then would
            // cache the reduced size as the full size.
            unityPlayerViewWidthPx = unityPlayerView.getWidth();
            unityPlayerViewHeightPx = unityPlayerView.getHeight();
          }

          // Get the size (in pixels) of the available screen.
          Point adScreenSize = getAdScreenSize();
          // Uses full display metrics rather than the content view's measured size.
          int adViewWidth = adScreenSize.x;
          int adViewHeight = adScreenSize.y;
          int adViewGravity = Gravity.TOP;

          // And then render it as a scaled-down view.
          if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
            // The compound assignment truncates back to int, e.g. a width of 1080 with a fraction
            // of 0.33 gives 356.4, which is stored as 356.
            adViewWidth *= percentScreenArea;
            // TOP is added so the full-height container is anchored at the top of its side.
            adViewGravity = (position == SideBySideAdPosition.LEFT) ? Gravity.LEFT : Gravity.RIGHT;
            adViewGravity |= Gravity.TOP;
          } else {
            // For example, a height of 2340 with a fraction of 0.15 gives 351 px.
            adViewHeight *= percentScreenArea;
            adViewGravity = (position == SideBySideAdPosition.TOP) ? Gravity.TOP : Gravity.BOTTOM;
          }

          // A previous load's container is removed and its ad view destroyed.
          if (adContainer != null) {
            contentFrameLayout.removeView(adContainer);
          }
          if (adView != null) {
            adView.destroy();
          }

          // Add the view container for the ad.
          adContainer = new FrameLayout(activity);
          adContainer.setClickable(false);
          // GONE keeps the container out of layout until show() makes it visible.
          adContainer.setVisibility(View.GONE);

          FrameLayout.LayoutParams adContainerParams =
              new FrameLayout.LayoutParams(adViewWidth, adViewHeight);

          // Cache the width and height of the ad container.
          adContainerWidthPx = adViewWidth;
          adContainerHeightPx = adViewHeight;

          adContainerParams.gravity = adViewGravity;
          contentFrameLayout.addView(adContainer, adContainerParams);

          // Calculate the AdView size in DP, truncated to an integer.
          float density = activity.getResources().getDisplayMetrics().density;
          // For example, 356 px at density 2.75 is 129.45, which is truncated to 129 dp (about
          // 354.75 px). The WRAP_CONTENT, CENTER params below keep the slightly smaller ad
          // centered in the container.
          AdSize adSize = new AdSize((int) (adViewWidth / density), (int) (adViewHeight / density));

          // Create the ad view and customize it.
          adView = new AdView(activity);
          adView.setAdUnitId(adUnitID);
          adView.setAdSize(adSize);
          // Hidden until show() sets it VISIBLE and resumes it.
          adView.setVisibility(View.INVISIBLE);
          adView.setBackgroundColor(Color.BLACK);
          // Finally, add it to the AdView container, which has already been positioned.
          adContainer.addView(
              adView,
              new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  Gravity.CENTER));

          // Simple AdListener.
          AdListener adListener =
              new AdListener() {
                @Override
                public void onAdClosed() {
                  if (listener != null)
                    new Thread(
                            new Runnable() {
                              public void run() {
                                if (listener != null)
                                  listener.onAdClosed();
                              }
                            })
                        .start();
                }

                @Override
                public void onAdFailedToLoad(final LoadAdError error) {
                  if (listener != null)
                    new Thread(
                            new Runnable() {
                              public void run() {
                                if (listener != null)
                                  listener.onAdFailedToLoad(error);
                              }
                            })
                        .start();
                }

                @Override
                public void onAdLoaded() {
                  if (listener != null)
                    new Thread(
                            new Runnable() {
                              public void run() {
                                if (listener != null)
                                  listener.onAdLoaded();
                              }
                            })
                        .start();
                }

                @Override
                public void onAdClicked() {
                  if (listener != null)
                    new Thread(
                            new Runnable() {
                              public void run() {
                                if (listener != null)
                                  listener.onAdClicked();
                              }
                            })
                        .start();
                }

                @Override
                public void onAdImpression() {
                  if (listener != null)
                    new Thread(
                            new Runnable() {
                              public void run() {
                                if (listener != null)
                                  listener.onAdImpression();
                              }
                            })
                        .start();
                }
              };

          adView.setAdListener(adListener);

          // Paid event listener.
          adView.setOnPaidEventListener(
              new OnPaidEventListener() {
                @Override
                public void onPaidEvent(final AdValue value) {

                  // AdValue is unpacked into precision type, value in micros and currency code
                  // before it is forwarded.
                  if (listener != null)
                    new Thread(
                            new Runnable() {
                              public void run() {
                                if (listener != null)
                                  listener.onPaidEvent(
                                      value.getPrecisionType(),
                                      value.getValueMicros(),
                                      value.getCurrencyCode());
                              }
                            })
                        .start();
                }
              });

          // Results arrive later through the AdListener above; a failure is reported only through
          // onAdFailedToLoad.
          adView.loadAd(request);
        });
  }

  /**
   * Tears down on the UI thread; afterwards the instance ignores every call, because activity
   * becomes null.
   */
  public void destroy() {
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(
        () -> {
          // With resizing enabled the player may be resized, also while a hide() is still sliding
          // the ad out, so its saved params are put back.
          if (unityPlayerView != null && resizeMainWindowEnabled) {
            if (originalUnityLayoutParams != null) {
              unityPlayerView.setLayoutParams(originalUnityLayoutParams);
            }
          }

          if (adContainer != null) {
            // The container is removed from whatever parent holds it, so this works even if the
            // content view has changed.
            ViewGroup parent = (ViewGroup) adContainer.getParent();
            if (parent != null) {
              parent.removeView(adContainer);
            }
            adContainer = null;
          }
          if (adView != null) {
            adView.destroy();
            adView = null;
          }

          // Pending animator ticks, the hide finalizer and the delayed blocker removal all test
          // these fields for null and do nothing once they are cleared, and createCloseButton()
          // returns because activity is null.
          isAdVisible = false;
          closeButton = null;
          closeButtonContainer = null;
          clickBlocker = null;
          unityPlayerView = null;
          originalUnityLayoutParams = null;
          activity = null;
        });
  }

  /**
   * Reveals the loaded ad, optionally shrinks and slides the player, adds a one-second click
   * blocker, and schedules the close button when asked.
   */
  public void show(final boolean shouldShowCloseButton) {
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(
        () -> {
          // Only show the ad if it isn't already visible and all the needed views were created.
          if (isAdVisible || adContainer == null || adView == null || unityPlayerView == null) {
            return;
          }

          // For example, a 1080x2340 player with a 351 px BOTTOM container gives newHeight 1989,
          // and the player is pinned TOP|LEFT.
          int newWidth = unityPlayerViewWidthPx, newHeight = unityPlayerViewHeightPx;
          int unityGravity;

          // Position the unity view to properly accommodate the ad.
          if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
            newWidth -= adContainerWidthPx;
            unityGravity =
                (position == SideBySideAdPosition.LEFT) ? Gravity.RIGHT : Gravity.LEFT;
            unityGravity |= Gravity.TOP;
          } else {
            newHeight -= adContainerHeightPx;
            unityGravity =
                (position == SideBySideAdPosition.TOP) ? Gravity.BOTTOM : Gravity.TOP;
            unityGravity |= Gravity.LEFT;
          }

          // Without resizing, only these visibility changes apply, and the ad simply appears over
          // the player with no animation.
          adContainer.setVisibility(View.VISIBLE);
          if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            // Pairs with pause() in hide(), so the ad is paused whenever it is hidden.
            adView.resume();
          }

          if (resizeMainWindowEnabled) {
            // Update the unity view's layout params so it sits opposite the ad; its size is
            // animated below.
            FrameLayout.LayoutParams unityLayoutParams =
                new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
            unityLayoutParams.gravity = unityGravity;
            unityPlayerView.setLayoutParams(unityLayoutParams);

            // Animate the UnityPlayer view changes and ad view transitions.
            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
              // Animate the UnityPlayer view's new width.
              ValueAnimator unityWidthAnimator =
                  ValueAnimator.ofInt(unityPlayerView.getWidth(), newWidth);
              unityWidthAnimator.setDuration(ANIMATION_DURATION_MS);
              unityWidthAnimator.setInterpolator(new DecelerateInterpolator());
              unityWidthAnimator.addUpdateListener(
                  animation -> {
                    // destroy() can null the player while the animation is still running; ticks
                    // after that are dropped.
                    if (unityPlayerView == null) return;

                    int val = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams animParams = unityPlayerView.getLayoutParams();
                    animParams.width = val;

                    unityPlayerView.setLayoutParams(animParams);
                  });
              unityWidthAnimator.start();

              // Animate the ad view container change to where it actually belongs.
              adContainer.setTranslationX(
                  position == SideBySideAdPosition.LEFT
                      ? -adContainerWidthPx
                      : adContainerWidthPx);

              adContainer
                  .animate()
                  .translationX(0)
                  .setDuration(ANIMATION_DURATION_MS)
                  .setInterpolator(new DecelerateInterpolator())
                  .start();
            } else {
              // Animate the UnityPlayer view's new height.
              ValueAnimator unityHeightAnimator =
                  ValueAnimator.ofInt(unityPlayerView.getHeight(), newHeight);
              unityHeightAnimator.setDuration(ANIMATION_DURATION_MS);
              unityHeightAnimator.setInterpolator(new DecelerateInterpolator());
              unityHeightAnimator.addUpdateListener(
                  animation -> {
                    if (unityPlayerView == null) return;

                    int val = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams animParams = unityPlayerView.getLayoutParams();
                    animParams.height = val;

                    unityPlayerView.setLayoutParams(animParams);
                  });
              unityHeightAnimator.start();

              // Animate the ad view container change to where it actually belongs.
              adContainer.setTranslationY(
                  position == SideBySideAdPosition.TOP
                      ? -adContainerHeightPx
                      : adContainerHeightPx);

              adContainer
                  .animate()
                  .translationY(0)
                  .setDuration(ANIMATION_DURATION_MS)
                  .setInterpolator(new DecelerateInterpolator())
                  .start();
            }
          }

          // Add click-blocking and close button hierarchy.
          if (clickBlocker != null) {
            // Remove any previous click blocker from the container.
            if (adContainer != null) {
              adContainer.removeView(clickBlocker);
            }
          }
          // A new transparent clickable view is added last, so it lies above the ad and takes
          // touches that would otherwise reach the ad.
          clickBlocker = new View(activity);
          clickBlocker.setClickable(true);
          clickBlocker.setBackgroundColor(Color.TRANSPARENT);
          adContainer.addView(
              clickBlocker,
              new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          // The removal checks for null because hide() or createCloseButton() may already have
          // removed the blocker.
          handler.postDelayed(
              () -> {
                if (adContainer != null && clickBlocker != null) {
                  adContainer.removeView(clickBlocker);
                  clickBlocker = null;
                }
              }, CLICK_BLOCKER_DELAY_MS);

          // Finally, update our state to practically begin displaying the ad.
          isAdVisible = true;

          if (shouldShowCloseButton) {
            // The shared runnable lets hide() cancel the pending button with removeCallbacks.
            handler.postDelayed(createCloseButtonRunnable, CLOSE_BUTTON_DELAY_MS);
          }
        });
  }

  /**
   * Reverses show(): it removes the close button and blocker, then hides the ad at once or after a
   * slide-out.
   */
  public void hide() {
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(
        () -> {
          // Only hide the ad if it's visible and all the proper views have been created.
          if (!isAdVisible || adContainer == null || unityPlayerView == null) {
            return;
          }
          // Stops a close button that was scheduled by show() but has not yet appeared.
          handler.removeCallbacks(createCloseButtonRunnable);

          if (closeButtonContainer != null) {
            adContainer.removeView(closeButtonContainer);
            closeButtonContainer = null;
            closeButton = null;
          }

          if (clickBlocker != null) {
            adContainer.removeView(clickBlocker);
            clickBlocker = null;
          }

          // Without resizing, or without saved params, the ad is hidden and paused immediately.
          if (!resizeMainWindowEnabled || originalUnityLayoutParams == null) {
            adContainer.setVisibility(View.GONE);
            if (adView != null) {
              adView.setVisibility(View.INVISIBLE);
              adView.pause();
            }
          } else {
            // Animate the UnityPlayer view's reset to its original size.
            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
              // Animate the UnityPlayer view to reset the width to its original size.
              ValueAnimator unityWidthAnimator =
                  ValueAnimator.ofInt(unityPlayerView.getWidth(), unityPlayerViewWidthPx);
              unityWidthAnimator.setDuration(ANIMATION_DURATION_MS);
              unityWidthAnimator.setInterpolator(new DecelerateInterpolator());
              unityWidthAnimator.addUpdateListener(
                  animation -> {
                    if (unityPlayerView == null) return;

                    int val = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams animParams = unityPlayerView.getLayoutParams();
                    animParams.width = val;

                    unityPlayerView.setLayoutParams(animParams);
                  });
              unityWidthAnimator.start();

              // Animate the ad view container out of its current position.
              adContainer
                  .animate()
                  .translationX(position == SideBySideAdPosition.LEFT
                      ? -adContainerWidthPx
                      : adContainerWidthPx)
                  .setDuration(ANIMATION_DURATION_MS)
                  .setInterpolator(new DecelerateInterpolator())
                  .start();
            } else {
              // Animate the UnityPlayer view to reset the height to its original size.
              ValueAnimator unityHeightAnimator =
                  ValueAnimator.ofInt(unityPlayerView.getHeight(), unityPlayerViewHeightPx);
              unityHeightAnimator.setDuration(ANIMATION_DURATION_MS);
              unityHeightAnimator.setInterpolator(new DecelerateInterpolator());
              unityHeightAnimator.addUpdateListener(
                  animation -> {
                    if (unityPlayerView == null) return;

                    int val = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams animParams = unityPlayerView.getLayoutParams();
                    animParams.height = val;

                    unityPlayerView.setLayoutParams(animParams);
                  });
              unityHeightAnimator.start();

              // Animate the ad view container out of its current position.
              adContainer
                  .animate()
                  .translationY(position == SideBySideAdPosition.TOP
                      ? -adContainerHeightPx
                      : adContainerHeightPx)
                  .setDuration(ANIMATION_DURATION_MS)
                  .setInterpolator(new DecelerateInterpolator())
                  .start();
            }

            // Once animation is complete, finalize reset of the view.
            handler.postDelayed(
                () -> {
                  // A show() during the slide-out has made the ad visible again.
                  if (isAdVisible) {
                    return;
                  }
                  if (unityPlayerView != null && originalUnityLayoutParams != null) {
                    unityPlayerView.setLayoutParams(originalUnityLayoutParams);
                  }

                  if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                  }
                  if (adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                    adView.pause();
                  }
                },
                ANIMATION_DURATION_MS);
          }

          // Update state.
          isAdVisible = false;
        });
  }

  //========================================================================================
  // Internal Helpers
  //========================================================================================

  private Point getAdScreenSize() {
    // Stays 0x0 when activity is null, which would give a zero-sized container.
    Point dimensions = new Point();

    // Get the size of the device's screen in pixels.
    if (activity != null) {
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      dimensions.x = displayMetrics.widthPixels;
      dimensions.y = displayMetrics.heightPixels;
    }

    return dimensions;
  }

  /**
   * Runs from the handler after CLOSE_BUTTON_DELAY_MS; it returns if the instance was destroyed,
   * the ad was never loaded, or a button already exists.
   */
  private void createCloseButton() {
    if (activity == null || adContainer == null || closeButtonContainer != null) {
      return;
    }

    // Removes the blocker if it is still attached, so it does not cover the new button.
    if (clickBlocker != null) {
      adContainer.removeView(clickBlocker);
      clickBlocker = null;
    }

    closeButton = new ImageButton(activity);
    GradientDrawable back = new GradientDrawable();
    back.setShape(GradientDrawable.OVAL);
    // An alpha of 204 out of 255 is 80% opacity; the icon tint below uses the same alpha.
    back.setColor(Color.argb(204, 48, 48, 48));
    closeButton.setBackground(back);
    // For example, 6 dp at density 2.0 gives 12 px on each side.
    int padding = dpToPx(6);
    closeButton.setPadding(padding, padding, padding, padding);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // If setting the icon or its tint throws, the button is kept and shown without the rest of its
    // styling.
    try {
      closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      closeButton.setColorFilter(Color.argb(204, 242, 242, 242));
    } catch (RuntimeException e) {
      // The close button is still shown without its icon.
    }

    // Hides the ad, then reports onAdClosed on a new thread; this report is separate from the
    // AdListener's own onAdClosed forwarding.
    closeButton.setOnClickListener(view -> {
          hide();
          if (listener != null) {
            new Thread(
                    new Runnable() {
                      public void run() {
                        if (listener != null) {
                          listener.onAdClosed();
                        }
                      }
                    })
                .start();
          }
        });

    // A 36 dp button centered in a 48 dp box pinned to the container's top-left corner.
    FrameLayout.LayoutParams closeButtonParams =
        new FrameLayout.LayoutParams(dpToPx(36), dpToPx(36), Gravity.CENTER);
    closeButtonContainer = new FrameLayout(activity);
    closeButtonContainer.addView(closeButton, closeButtonParams);
    FrameLayout.LayoutParams closeButtonContainerParams =
        new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48), Gravity.TOP | Gravity.LEFT);
    adContainer.addView(closeButtonContainer, closeButtonContainerParams);
  }

  /**
   * Rounds to the nearest pixel, e.g. 36 dp at density 2.75 is 99 px; once destroyed it returns
   * the dp value unchanged.
   */
  private int dpToPx(int dp) {
    if (activity == null) {
      return dp;
    }

    float density = activity.getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }
}
