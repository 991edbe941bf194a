/*
 * Holds a single drawable resource identifier in a nested holder that cannot be instantiated.
 */
package com.fennoria.pf_bsky;

public final class PfBskyResources {
    private PfBskyResources() {
    }

    public static final class drawable {
        public static int database_24dp_5f6368_fill0_wght400_grad0_opsz24 = 2131230910;

        private drawable() {
        }
    }
}
