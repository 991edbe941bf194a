package com.socdm.d.adgeneration.nativead;

/**
 * An empty final class with no members, holding no state or behavior.
 */
public final class NativeAdHelper {
}
