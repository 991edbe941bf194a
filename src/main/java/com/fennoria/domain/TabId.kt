/*
 * The row id of a tab in the tab table; -1 when there is none. toString gives the number, as it
 * is bound into queries.
 */
package com.fennoria.domain

data class TabId(val value: Long) {
    override fun toString(): String = value.toString()
}
