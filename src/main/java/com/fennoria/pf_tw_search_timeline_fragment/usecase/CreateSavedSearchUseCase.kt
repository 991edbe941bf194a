/*
 * Creates a saved search for the given text on a background Twitter instance, then updates the
 * search fragment's button, selection and cached list from the outcome. createAsync runs
 * createSavedSearch through FragmentCoroutineRunner, and createSavedSearch sorts each failure into
 * a ResultType. On status 403 or error code 172 it loads the fragment's saved search list through
 * fetchSavedSearchesIfNotLoaded to tell a full list or a duplicate from other errors. The caught
 * TwitterException is kept in mTwitterException so createAsync can build its message after the
 * background call returns.
 */
package com.fennoria.pf_tw_search_timeline_fragment.usecase

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_search_timeline_fragment.TwSearchTimelineFragment
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.exception.TwitterExceptionToMessageConverter
import com.fennoria.shared_core.util.safeGetContext
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class CreateSavedSearchUseCase(private val f: TwSearchTimelineFragment, val text: String) {

    private val logger = f.logger
    /**
     * Set only in the catch of createSavedSearch, so it is non-null whenever createSavedSearch
     * produced a result other than Success.
     */
    private var mTwitterException: TwitterException? = null

    @Suppress("NestedBlockDepth")
    private fun createSavedSearch(twitter: Twitter): Pair<SavedSearch?, ResultType> {
        return try {
            val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/CreateSavedSearch", "createSavedSearch") {
                twitter.createSavedSearch(text)
            }
            Pair(result, ResultType.Success)
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e
            // With status 403, a list of 25 or more entries gives OverSavedSearchCapacity; a
            // failed load or a smaller count falls through to UnknownError.
            if (e.statusCode == 403) {
                if (fetchSavedSearchesIfNotLoaded(f, twitter)) {
                    // A true result means the list was assigned, either by this fetch or by an
                    // earlier one.
                    val count = f.mLastLoadedSavedSearchList!!.size
                    logger.dd("保存した検索の件数: $count")
                    if (count >= 25) {       // TODO: 定数化
                        return Pair(null, ResultType.OverSavedSearchCapacity)
                    }
                }
                Pair(null, ResultType.UnknownError)
            } else if (e.errorCode == 172) {
                // 既に保存済みの検索かどうかを確認する
                if (fetchSavedSearchesIfNotLoaded(f, twitter)) {
                    // With error 172, a case-insensitive name match marks that entry as selected
                    // and gives AlreadySaved; no match or a failed load gives
                    // MaybeSavedSearchCapacityOver.
                    for (savedSearch in f.mLastLoadedSavedSearchList!!) {
                        if (savedSearch.name.equals(text, ignoreCase = true)) {
                            // 選択保存
                            f.searchFragmentDelegate.mLastSelectedSavedSearch = savedSearch
                            return Pair(null, ResultType.AlreadySaved)
                        }
                    }
                }
                Pair(null, ResultType.MaybeSavedSearchCapacityOver)
            } else {
                Pair(null, ResultType.UnknownError)
            }
        }
    }

    /**
     * Only Success comes with a non-null SavedSearch; every other value pairs with null.
     */
    enum class ResultType {
        UnknownError,
        Success,
        AlreadySaved,
        MaybeSavedSearchCapacityOver, // 最大数オーバー可能性(実際にオーバーしたのかどうかはわからない)
        OverSavedSearchCapacity, // 最大数オーバー
    }

    /**
     * Returns the created SavedSearch, or null when creation failed, the runner returned null, or
     * the fragment has no context.
     */
    suspend fun createAsync(): SavedSearch? {
        val result = FragmentCoroutineRunner.runWithTwitterInstance(f, null) {
            createSavedSearch(it)
        } ?: return null
        val savedSearch = result.first
        val resultType = result.second
        // Without a context this returns before any UI change or the unread-count notification.
        val context = safeGetContext(f) ?: return null

        if (savedSearch == null) {
            when (resultType) {
                ResultType.AlreadySaved -> {
                    // Only the button changes here, because createSavedSearch already selected the
                    // existing entry.
                    f.binding.searchSaveDeleteButton.setText(R.string.search_delete_button)
                }
                ResultType.OverSavedSearchCapacity -> {
                    val template = context.getString(R.string.over_saved_search_capacity_message)
                    ShowExceptionMessagePresenter.showErrorMessageDialog(context, template, f.tabAccountIdWIN, f.lifecycleScope)
                }
                ResultType.MaybeSavedSearchCapacityOver -> {
                    val template = context.getString(R.string.saved_search_capacity_over_message)
                    // The `!!` holds because this result is produced only inside the catch, after
                    // mTwitterException was assigned.
                    val resolved = TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(template, mTwitterException!!)
                    ShowExceptionMessagePresenter.showErrorMessage(context, resolved, true)
                }
                else -> {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, mTwitterException)
                }
            }
        } else {
            Toast.makeText(f.activity, R.string.created_saved_search_message, Toast.LENGTH_LONG).show()

            // Clearing the cache makes the next fetchSavedSearchesIfNotLoaded call or load request
            // the list again, so the new entry is included.
            f.mLastLoadedSavedSearchList = null
            f.searchFragmentDelegate.mLastSelectedSavedSearch = savedSearch
            f.binding.searchSaveDeleteButton.setText(R.string.search_delete_button)

        }
        // Runs for every outcome that got past the context check, success or failure.
        f.mainActivityViewModel.unreadCountUpdated.call()
        return savedSearch
    }

    /**
     * Returns true when the list was already cached or the fetch succeeded. Any exception is
     * logged and returns false, and the cache stays null so a later call tries again.
     */
    private fun fetchSavedSearchesIfNotLoaded(
        fragment: TwSearchTimelineFragment,
        twitter: Twitter
    ): Boolean {
        // 一度だけ savedSearches を呼ぶ
        try {
            if (fragment.mLastLoadedSavedSearchList == null) {
                logger.dd("start getSavedSearches")

                fragment.mLastLoadedSavedSearchList = twitter.savedSearches
            }
        } catch (e: Exception) {
            logger.e(e)
            return false
        }
        return true
    }
}
