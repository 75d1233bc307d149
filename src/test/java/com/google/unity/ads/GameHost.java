/*
 * Builds the activity the plug-in's ads attach to under Robolectric, and gives tests control of
 * the main looper's clock and of touches. Each start makes and resumes a fresh activity and can
 * put a full-size player view first in its content. Delayed work and animations only progress when
 * a test advances the clock, and every touch runs the looper once afterwards.
 */
package com.google.unity.ads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * The game's side of the plug-in under Robolectric: an activity whose content holds a full-size
 * player view first, as Unity's player activity does, with the main looper's clock and touches.
 */
public final class GameHost {
  public final Activity activity;
  public final FrameLayout content;
  public final View player;

  private GameHost(boolean withPlayer) {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    content = activity.findViewById(android.R.id.content);
    // The player view is always made, so tests can read it, but it is attached only when
    // withPlayer is true; otherwise the content stays empty.
    player = new View(activity);
    if (withPlayer) {
      content.addView(
          player,
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // Runs what is already due, such as the pending layout, so sizes can be read as soon as start
    // returns.
    advance(0);
  }

  /** Starts the player activity with its player view laid out. */
  public static GameHost start() {
    return new GameHost(true);
  }

  /** Starts an activity whose content holds no player view. */
  public static GameHost startWithoutPlayer() {
    return new GameHost(false);
  }

  /** Runs what the main looper has due within the next {@code millis}. */
  public void advance(long millis) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Sends a touch at (x, y) in the content view through the window, as a finger would. */
  public void touch(int action, float x, float y) {
    int[] origin = new int[2];
    // Touch coordinates are relative to content; adding content's offset in the window gives the
    // window position, e.g. (10,10) with content at (0,50) is sent at (10,60).
    content.getLocationInWindow(origin);
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
    // Dispatching from the decor view lets every ViewGroup on the way see and intercept the touch,
    // as with a real finger.
    activity.getWindow().getDecorView().dispatchTouchEvent(event);
    event.recycle();
    advance(0);
  }

  /** A tap: down and up at one point. */
  public void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /** The close button the plug-in added below {@code view}, or null. */
  public static ImageButton findCloseButton(View view) {
    // Depth-first; the first ImageButton found, view itself included, counts as the close button.
    if (view instanceof ImageButton) {
      return (ImageButton) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ImageButton button = findCloseButton(group.getChildAt(i));
        if (button != null) {
          return button;
        }
      }
    }
    return null;
  }
}
