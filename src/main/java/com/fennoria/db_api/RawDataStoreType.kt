package com.fennoria.db_api

/**
 * Where the raw JSON of loaded items is stored.
 */
enum class RawDataStoreType {
    SQLite,
    Realm,
}
