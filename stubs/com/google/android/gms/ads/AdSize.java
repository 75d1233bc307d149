// Stand-in for the ads SDK (see README): an ad's size in dp.
package com.google.android.gms.ads;

/** The width and height of an ad, in dp. */
public final class AdSize {
  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
