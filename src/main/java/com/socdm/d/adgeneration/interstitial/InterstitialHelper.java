package com.socdm.d.adgeneration.interstitial;

/**
 * An empty final class that declares no fields or methods at all.
 */
public final class InterstitialHelper {
}
