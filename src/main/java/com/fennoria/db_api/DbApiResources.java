/*
 * Holds the string resource ids config_vacuum_db and config_vacuum_db_confirm_message as non-final
 * static int fields.
 */
package com.fennoria.db_api;

/**
 * Resource ids of the db_api module.
 */
public final class DbApiResources {
    private DbApiResources() {}

    public static final class string {
        public static int config_vacuum_db = 2131952264;

        public static int config_vacuum_db_confirm_message = 2131952265;

        private string() {}
    }
}
