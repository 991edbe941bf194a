/*
 * Holds integer resource ids for this app module, grouped by kind into nested holder classes.
 * Neither the outer class nor the holders can be instantiated, because each has only a private
 * constructor.
 */
package com.fennoria;

public final class FennoriaResources {

    /**
     * Ids of xml resources.
     */
    public static final class xml {
        public static int shortcuts = 2132148229;

        private xml() {
        }
    }

    /**
     * Ids of string resources, mostly Firebase and Google service settings. These fields are
     * static but not final, so they are not compile-time constants and cannot be used as switch
     * case labels.
     */
    public static final class string {
        public static int app_name = 2131951685;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951831;
        public static int default_web_client_id = 2131952319;
        public static int firebase_database_url = 2131952457;
        public static int gcm_defaultSenderId = 2131952476;
        public static int google_api_key = 2131952477;
        public static int google_app_id = 2131952478;
        public static int google_crash_reporting_api_key = 2131952479;
        public static int google_storage_bucket = 2131952480;
        public static int project_id = 2131953105;

        private string() {
        }
    }

    private FennoriaResources() {
    }
}
