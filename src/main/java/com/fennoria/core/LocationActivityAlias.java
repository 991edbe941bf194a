/*
 * Its only constructor is private, so code outside cannot instantiate or extend it.
 */
package com.fennoria.core;

@SuppressWarnings("PMD.UnnecessaryConstructor")
public abstract class LocationActivityAlias {
    private LocationActivityAlias() {}
}
