/*
 * Shows the tweets whose IDs are stored as blocked for the main account, in a dialog sized to the
 * app area. show() picks the account, loads the stored IDs and hands them to doLookupAsync, which
 * fetches one page of up to PAGE_SIZE tweets on the IO dispatcher behind a progress dialog.
 * Fetched statuses are appended to statusList, the same list the timeline adapter built in
 * showTweets reads. While mDialog is null the dialog is built; otherwise the adapter is only
 * notified.
 */
package com.fennoria.main.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.core.AppCache
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import java.util.LinkedList

class ShowBlockTweetsPresenter(
    private val mActivity: FennoRia
): KoinComponent {
    private var mDialog: MyAlertDialog? = null
    private lateinit var mAdapter: ScreenNameSelectDialogAdapter
    private val timelineAdapterProvider : TimelineAdapterProvider by inject()

    /**
     * Set in show() before doLookupAsync runs; reading it earlier throws because it is lateinit.
     */
    private lateinit var blockTweetIds: LongArray
    var accountId = AccountId.DEFAULT
    /**
     * Passed by reference to the timeline adapter, so rows appended here show up once the adapter
     * is notified.
     */
    private val statusList = LinkedList<ListData>()
    private val logger = MyLogger("")

    /**
     * Looks up the IDs from startPos to at most startPos + PAGE_SIZE - 1, clamped to the last
     * index. With 250 IDs and startPos 0 it covers 0..99, which is 100 IDs.
     */
    private suspend fun doLookupAsync(
        startPos: Int
    ) {
        val ids = blockTweetIds

        // ids.size-1 を超えないように
        val endPos = minOf(ids.size - 1, startPos + PAGE_SIZE - 1)
        val idsToLookup = ids.sliceArray(IntRange(startPos, endPos))
        MyLog.dd("range:[$startPos,$endPos], ids[${idsToLookup.size}], size[${blockTweetIds.size}]")

        try {
            val result = CoroutineUtil.progressDialog(
                context = mActivity,
                message = "Loading..."
            ) {
                // The network lookup runs on IO, and a null result becomes an exception. It lands
                // in the catch below like any other failure, so no rows are appended and no dialog
                // is shown.
                withContext(Dispatchers.IO) {
                    Twitter4JUtil.getTwitterInstance(accountId)
                        .lookup(*idsToLookup)
                        ?: throw IllegalArgumentException("result is null")
                }
            }

            MyLog.dd("loaded")

            // nextPos is only logged by appendTweets and is not stored anywhere.
            val nextPos = endPos + 1
            appendTweets(result, nextPos)

            if (mDialog == null) {
                showTweets()
            } else {
                mAdapter.notifyDataSetChanged()
            }

        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(mActivity, e)
        }
    }

    /**
     * Stretches the dialog window to the full application area. If the dialog has no window,
     * nothing changes.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val displaySize = DisplayUtil.getApplicationAreaSize(mActivity)
        val screenWidth = displaySize.x
        val screenHeight = displaySize.y
        dialog.window?.setLayout(screenWidth, screenHeight)
    }

    private fun appendTweets(result: List<Status>, nextPos: Int) {
        MyLog.dd("nextPos[$nextPos]")
        result.forEach {
            statusList.add(StatusListData(it))
        }
    }

    private fun showTweets() {
        val builder = createIconAlertDialogBuilderFromIconProvider(mActivity)
        builder.setTitle(R.string.show_blocked_tweets)

        // The account is captured before launch, so the coroutine uses the value from the time of
        // the call even if accountId changes later.
        val myAccountId = accountId
        mActivity.launch {
            val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            @SuppressLint("InflateParams")
            val view = inflater.inflate(R.layout.dialog_block_tweets, null)

            val rv = view.findViewById<View>(R.id.list) as RecyclerView
            RecyclerViewUtil.setupRecyclerView(rv, mActivity)

            // set adapter
            val config = TimelineAdapterConfig().also {
                // Most row actions are no-op lambdas or null, so tapping rows in this dialog does
                // nothing. The long-click lambda returns true.
                it.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                    { _, _, _ -> }, { _, _, _ -> true }, null, null, null,
                    null, { _: View, _: ListData, _: Int, _: Int -> }, null, null, null,
                    null, null
                )
                it.myUserId = myAccountId
                it.enableMute = false
            }
            val adapter = timelineAdapterProvider.createTimelineAdapter(
                mActivity, null, myAccountId.withTwitterInstance, statusList,
                config, logger, Theme.currentTheme
            )

            // set ImageGetter for emoji
            config.mImageGetter = EmojiImageGetterForRowAdapter(mActivity, adapter)

            // set adapter to RecyclerView
            rv.adapter = adapter

            builder.setView(view)
            // The empty handler means OK does nothing beyond the builder's default button
            // behaviour.
            builder.setPositiveButton(R.string.common_ok) { }
            val dialog = builder.create()
            dialog.show()

            // The size is applied only after show(), on the dialog that is already displayed.
            adjustDialogSize(dialog)
        }
    }

    fun show() {
        // Runs in the activity's own coroutine context, so the repository load and the Toast
        // happen in that scope.
        mActivity.launch(mActivity.coroutineContext) {
            accountId = mActivity.accountProvider.mainAccountId
            val repo = AppCache.getTwBlocksTweetIdsRepository(accountId)
            repo.loadAsync()
            val storeWrapper = repo.store
            // With no stored IDs, only a short Toast appears; no lookup is made and no dialog
            // opens.
            if (storeWrapper.size == 0) {
                Toast.makeText(mActivity, "no tweets", Toast.LENGTH_SHORT).show()
                return@launch
            }
            blockTweetIds = storeWrapper.toLongArray()
            doLookupAsync(0)
        }
    }

    companion object {
        /**
         * This is the largest number of IDs sent in one lookup call.
         */
        private const val PAGE_SIZE = 100
    }
}
