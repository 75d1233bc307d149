// Stand-in for the ads SDK (see README): the adapter class that keys the AdMob extras bundle.
package com.google.ads.mediation.admob;

/** The key under which an {@code AdRequest} carries AdMob's network extras. */
public final class AdMobAdapter {}
