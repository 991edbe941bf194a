/*
 * Cursor helpers that look up a column by name and return its value in the current row, or null
 * when that value is SQL NULL.
 */
package com.fennoria.shared_core.util

import android.database.Cursor

internal fun Cursor.getColumnAsInt(columnName: String): Int? {
    val index = getColumnIndex(columnName)
    return if (isNull(index)) null else getInt(index)
}

internal fun Cursor.getColumnAsLong(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (isNull(index)) null else getLong(index)
}

internal fun Cursor.getColumnAsString(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (isNull(index)) null else getString(index)
}
