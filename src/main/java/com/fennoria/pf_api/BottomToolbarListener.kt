package com.fennoria.pf_api

import com.fennoria.domain.BottomToolbarFunction

/**
 * A page that handles bottom toolbar buttons itself. Each call returns true when the page
 * consumed the press; false leaves it to the default handling.
 */
interface BottomToolbarListener {
    fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean
    fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean
}
