/*
 * An empty holder class with only a private constructor, declaring no ids.
 */
package com.fennoria.app_full_common;

public final class AppFullCommonResources {

    private AppFullCommonResources() {
    }
}
