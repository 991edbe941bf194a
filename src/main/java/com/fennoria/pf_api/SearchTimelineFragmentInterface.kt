package com.fennoria.pf_api

interface SearchTimelineFragmentInterface {
    /**
     * The text now in the search box.
     */
    val searchText: String?

    fun showSearchSelectMenuOrStartSearchLoadTask()

    /**
     * Replaces the search keyword shown in the search box.
     */
    fun changeSearchKeyword(keyword: String?)

    fun doStartSearch(keyword: String?)
}
