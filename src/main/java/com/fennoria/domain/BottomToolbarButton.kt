package com.fennoria.domain

/**
 * One slot of the bottom toolbar: its views (the slot's layout, the button, the new-mark and the
 * sub icon) and the function and icon color set for it.
 */
data class BottomToolbarButton(
    val layoutId: Int,
    val buttonId: Int,
    val newButtonId: Int,
    val subIconId: Int,
    val function: BottomToolbarFunction,
    val color: TPColor,
)
