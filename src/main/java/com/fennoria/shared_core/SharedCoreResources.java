/*
 * Exposes the app's name string and launcher icon resource ids as static fields, grouped in nested
 * classes named like R's resource types.
 */
package com.fennoria.shared_core;

import com.fennoria.R;

/**
 * Resource ids of shared_core grouped by type.
 */
public final class SharedCoreResources {

    public static final class string {
        public static int app_name = R.string.app_name;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = R.drawable.ic_launcher;

        private drawable() {
        }
    }

    /**
     * The private constructors keep this holder and its nested classes from being instantiated.
     */
    private SharedCoreResources() {
    }
}
