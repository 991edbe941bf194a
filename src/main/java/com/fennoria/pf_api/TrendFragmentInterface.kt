/*
 * Tells a trend page that its list data has changed.
 */
package com.fennoria.pf_api

interface TrendFragmentInterface {
    fun notifyListDataChanged()
}
