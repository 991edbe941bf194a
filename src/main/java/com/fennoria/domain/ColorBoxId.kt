/*
 * Identifies one color label box by its position in ColorLabel's canonical box list, so the id
 * stays the same when the user reorders the boxes.
 */
package com.fennoria.domain

data class ColorBoxId(val rawValue: Long) {
    override fun toString(): String = rawValue.toString()
}
