/*
 * Holds the ids of one layout and one view for the ads screen, in holder classes that cannot be
 * instantiated.
 */
package com.fennoria.ads;

public final class AdsResources {

    public static final class layout {
        public static int activity_vamp = 2131558462;

        private layout() {
        }
    }

    public static final class id {
        public static int waitBar = 2131362909;

        private id() {
        }
    }

    private AdsResources() {
    }
}
