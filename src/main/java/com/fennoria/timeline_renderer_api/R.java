package com.fennoria.timeline_renderer_api;

public final class R {

    public static final class drawable {
        public static int round_corner_mask = 2131231156;

        private drawable() {
        }
    }

    public static final class style {
        public static int PhotoImageViewStyle = 2132017549;

        private style() {
        }
    }

    private R() {
    }
}
