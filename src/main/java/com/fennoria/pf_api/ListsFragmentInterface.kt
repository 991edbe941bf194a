package com.fennoria.pf_api

interface ListsFragmentInterface {
    fun notifyListDataChanged()

    /**
     * Called after a list was created from this page.
     */
    fun onListCreated(listId: String?, listName: String?)
}
