/*
 * Holds a color name with its list of string pairs; it has no behavior.
 */
package com.fennoria.core.ui

class MaterialColorEntry(
    val colorName: String,
    val colorValues: List<Pair<String, String>>
)
