package com.fennoria.db_impl

/**
 * SQLite has no boolean column type: flags are stored as 1 (true) and 0 (false).
 */
internal fun Boolean.toInt(): Int = if (this) 1 else 0

internal fun Int.bool(): Boolean = this != 0
