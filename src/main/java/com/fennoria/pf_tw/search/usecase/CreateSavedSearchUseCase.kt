/*
 * Creates a saved search for the fragment's query text through the Twitter v1 API and turns the
 * outcome into a UI reaction. createAsync gets a Twitter instance and runs createSavedSearch,
 * which on a TwitterException keeps the exception in mTwitterException. For status 403 or error
 * code 172 it loads the fragment's saved-search list through fetchSavedSearchesIfNotLoaded to
 * choose a ResultType. createAsync then shows a dialog or message, switches the button, or passes
 * the exception on, and after a success it clears the cached list and selects the new search.
 */
package com.fennoria.pf_tw.search.usecase

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.TwitterExceptionToMessageConverter
import com.fennoria.core_tw.util.getV1
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_tw.search.TwSearchTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.safeGetContext
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class CreateSavedSearchUseCase(
    private val f: TwSearchTimelineFragment,
    private val text: String
) {
    private val logger = f.logger
    /**
     * Only the catch block sets this, before returning any non-Success result, so createAsync can
     * read it with !! for MaybeSavedSearchCapacityOver and in its else branch.
     */
    private var mTwitterException: TwitterException? = null

    enum class ResultType {
        UnknownError,
        Success,
        AlreadySaved,
        MaybeSavedSearchCapacityOver,
        OverSavedSearchCapacity,
    }

    /**
     * A non-null SavedSearch is returned only together with Success; every other result pairs null
     * with the reason.
     */
    private suspend fun createSavedSearch(twitter: Twitter): Pair<SavedSearch?, ResultType> {
        try {
            val savedSearch = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/CreateSavedSearch", "createSavedSearch") {
                TPTwitterAPIGate(logger).call("v1.createSavedSearch") { twitter.getV1().createSavedSearch(text) }
            }
            return Pair(savedSearch, ResultType.Success)
        } catch (e: TwitterException) {
            mTwitterException = e
            logger.e(e)
            if (e.statusCode == 403) {
                //  403: 保存件数が上限(25件)に達しているか確認する
                if (fetchSavedSearchesIfNotLoaded(f, twitter)) {
                    // The !! relies on the fetch having filled the list whenever it returned true.
                    val size = f.mLastLoadedSavedSearchList!!.size
                    logger.dd { "保存した検索の件数: $size" }
                    // With 25 loaded entries the result is OverSavedSearchCapacity; with 24,
                    // control falls through to the UnknownError at the end of the catch.
                    if (size >= 25) {
                        return Pair(null, ResultType.OverSavedSearchCapacity)
                    }
                }
            } else if (e.errorCode == 172) {
                //  172, saved_searches already contains created saved_search
                //  保存済みだったとして選択状態にして削除できるようにする
                if (fetchSavedSearchesIfNotLoaded(f, twitter)) {
                    for (savedSearch in f.mLastLoadedSavedSearchList!!) {
                        // The comparison ignores case, so query "Kotlin" matches a stored
                        // "kotlin", and the stored name and id become the selection.
                        if (savedSearch.name.equals(text, ignoreCase = true)) {
                            f.searchFragmentDelegate.mLastSelectedSavedSearchName = savedSearch.name
                            f.searchFragmentDelegate.mLastSelectedSavedSearchId = savedSearch.id
                            return Pair(null, ResultType.AlreadySaved)
                        }
                    }
                }
                // Reached when the list could not be fetched or no stored name matched the query.
                return Pair(null, ResultType.MaybeSavedSearchCapacityOver)
            } else {
                return Pair(null, ResultType.UnknownError)
            }
            // Reached only for status 403 when the fetch failed or fewer than 25 searches are
            // saved.
            return Pair(null, ResultType.UnknownError)
        }
    }

    private fun fetchSavedSearchesIfNotLoaded(fragment: TwSearchTimelineFragment, twitter: Twitter): Boolean {
        return try {
            // A non-null list is reused as is; createAsync sets it to null after a successful
            // create so the next check fetches it again.
            if (fragment.mLastLoadedSavedSearchList == null) {
                logger.dd { "start getSavedSearches" }
                TPTwitterAPIGate(logger).callNoSuspend("v1.getSavedSearches") {
                    fragment.mLastLoadedSavedSearchList = twitter.getV1().savedSearches
                }
            }
            true
        } catch (e: Exception) {
            logger.e(e)
            false
        }
    }

    suspend fun createAsync(): SavedSearch? {
        val coroutineRunner = FragmentCoroutineRunner(f.pagerFragmentViewModel)
        val (savedSearch, resultType) = coroutineRunner.runWithTwitterInstance(null) { twitter ->
            createSavedSearch(twitter)
        } ?: return null
        // Without a context it returns null, even when the saved search was created on the server.
        val context = f.safeGetContext() ?: return null
        if (savedSearch == null) {
            when (resultType) {
                ResultType.OverSavedSearchCapacity -> {
                    ShowExceptionMessagePresenter.showErrorMessageDialog(
                        context,
                        context.getString(R.string.over_saved_search_capacity_message),
                        f.tabAccountIdWIN,
                        f.lifecycleScope,
                    )
                }
                ResultType.MaybeSavedSearchCapacityOver -> {
                    val errorMessage = context.getString(R.string.saved_search_capacity_over_message)
                    ShowExceptionMessagePresenter.showErrorMessage(
                            context,
                            TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(errorMessage, mTwitterException!!),
                            true
                    )
                }
                ResultType.AlreadySaved -> {
                    // 保存ボタンを削除ボタンに変更
                    f.binding.searchSaveDeleteButton.setText(R.string.search_delete_button)
                }
                else -> {
                    // UnknownError lands here, because a null savedSearch never comes with
                    // Success.
                    f.pagerFragmentViewModel.handleException(mTwitterException)
                }
            }
        } else {
            Toast.makeText(f.activity, R.string.created_saved_search_message, Toast.LENGTH_LONG).show()

            // 保存済み検索一覧を再取得させる
            f.mLastLoadedSavedSearchList = null

            // 保存した検索キーワードを選択状態に
            f.searchFragmentDelegate.mLastSelectedSavedSearchName = savedSearch.name
            f.searchFragmentDelegate.mLastSelectedSavedSearchId = savedSearch.id
            // 保存ボタンを削除ボタンに変更
            f.binding.searchSaveDeleteButton.setText(R.string.search_delete_button)
        }
        // Runs for every outcome that passed both early returns, successful or not.
        f.mainActivityViewModel.unreadCountUpdated.call()
        return savedSearch
    }
}
