package com.socdm.d.adgeneration.utils;

/**
 * An empty final class declaring no fields, methods or constructors.
 */
public final class ViewUtils {
}
