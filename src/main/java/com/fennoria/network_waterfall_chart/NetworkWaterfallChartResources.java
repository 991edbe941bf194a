/*
 * Holds integer resource identifiers for the network waterfall chart screen. They are grouped into
 * nested id and layout holders that cannot be instantiated, and the binding class reads them to
 * look up views and inflate the layout.
 */
package com.fennoria.network_waterfall_chart;

public final class NetworkWaterfallChartResources {
    private NetworkWaterfallChartResources() {
    }

    public static final class id {
        public static int back_button = 2131361962;
        public static int footerToolbar = 2131362290;
        public static int frameForVideoView = 2131362296;
        public static int my_list_divider = 2131362489;
        public static int networkWaterfallChartView = 2131362510;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_network_waterfall_chart = 2131558453;

        private layout() {
        }
    }
}
