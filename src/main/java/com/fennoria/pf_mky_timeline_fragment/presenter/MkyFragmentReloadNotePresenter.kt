/*
 * Refreshes one Misskey note or favorite row in the timeline list. It fetches the item again
 * through the account's Misskey instance and saves the raw JSON through the view model. It then
 * swaps the matching entry in the view model's mStatusList and redraws only that row.
 * startReloadNoteAfterDelaying is the entry point: it checks the row type and waits before it
 * calls reloadNoteAsync.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.fennoria.shared_core.util.TPCoroutineRunner
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.MisskeyIdConverter
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.api.request.i.IFavoritesRequest
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.entity.Note

/**
 * The secondary constructor takes the context, logger, scope and view model from a
 * TimelineFragment, so requireContext() needs the fragment to be attached.
 */
class MkyFragmentReloadNotePresenter(
    private val context: Context,
    private val logger: MyLogger,
    private val lifecycleScope: CoroutineScope,
    private val viewModel: TimelineFragmentViewModelImpl,
) {
    constructor(fragment: TimelineFragment) : this(
        fragment.requireContext(),
        fragment.logger,
        fragment.lifecycleScope,
        fragment.viewModel
    )

    /**
     * Returns true only when a fetched note was found in mStatusList and replaced. It returns
     * false when the result is null or no row has that id.
     */
    suspend fun reloadNoteAsync(reloadTargetId: String, win: AccountIdWIN, type: ListData.Type): Boolean {
        val runner = TPCoroutineRunner(context, logger)
        val result = runner.runWithMisskeyInstance(win, null, false) { misskey ->
            when (type) {
                ListData.Type.MKY_NOTE -> {
                    val response = misskey.notes().show(
                        NotesShowRequest.builder()
                            .noteId(reloadTargetId)
                            .build()
                    )
                    val jsonMap = HashMap<String, String>()
                    // The JSON is keyed by the requested note id and saved as MKY_NOTE before the
                    // parsed Note is returned as the block's result.
                    jsonMap[reloadTargetId] = response.json
                    viewModel.saveToDatabaseForReplaceActionWithRowType(jsonMap, RowType.MKY_NOTE)
                    response.get()
                }
                ListData.Type.MKY_FAVORITE -> {
                    // The derived id is sent as sinceId with limit 1, so at most one favorite
                    // comes back.
                    val sinceId = MisskeyIdConverter(logger).makePreviousMisskeyId(reloadTargetId)
                    logger.dd("reloadTargetId[$reloadTargetId], sinceId[$sinceId]")
                    val response = misskey.accounts().iFavorites(
                        IFavoritesRequest.builder()
                            .sinceId(sinceId)
                            .limit(1L)
                            .build()
                    )
                    val jsonMap = HashMap<String, String>()
                    val favorites = response.get()
                    if (favorites.isNotEmpty()) {
                        // The saved JSON is keyed by the returned favorite's own id, not by
                        // reloadTargetId. The value is the whole response JSON.
                        jsonMap[favorites[0].id] = response.json
                        logger.dd("result[" + favorites[0].note.text + "]")
                        viewModel.saveToDatabaseForReplaceActionWithRowType(jsonMap, RowType.MKY_FAVORITE)
                        // The block returns the favorite's inner note, so both branches yield a
                        // Note for the replacement below.
                        favorites[0].note
                    } else {
                        logger.ww("result: not found")
                        null
                    }
                }
                else -> error("対象種別NG[${type}], reloadTargetId[$reloadTargetId]")
            }
        }
        if (result != null) {
            logger.dd("result[$reloadTargetId]")

            // 更新対象のデータ位置を検索
            val foundIndex = viewModel.mStatusList.indexOfFirst {
                (it.type == ListData.Type.MKY_NOTE || it.type == ListData.Type.MKY_FAVORITE) && it.id == reloadTargetId
            }
            // 置換
            if (foundIndex != -1) {
                logger.dd("found replace target: $foundIndex")

                FragmentUtil.replaceMkyNoteAt(
                    viewModel.mStatusList,
                    foundIndex,
                    result
                )
                // The stop-animation time is set before the notify call and the scrolled time
                // after it. Both are stored on the view model for other code to read.
                viewModel.mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()
                viewModel.notifyListDataChangedWithComplementaryRendering(listOf(foundIndex))
                viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
                return true
            }
        }
        return false
    }

    /**
     * Runs in lifecycleScope and ignores reloadNoteAsync's Boolean result. Missing or unsupported
     * rows end the coroutine without any network call.
     */
    fun startReloadNoteAfterDelaying(reloadTargetId: String, tabAccountIdWIN: AccountIdWIN) {
        lifecycleScope.launch {
            logger.dd("start")

            val listData = viewModel.statusListOperator.findListData(reloadTargetId)
                ?: run {
                    logger.ee("既存データが見つからなかったので続行不可")
                    return@launch
                }
            val dataType = listData.type
            when (dataType) {
                ListData.Type.MKY_NOTE,
                ListData.Type.MKY_FAVORITE -> {
                    logger.dd("対象種別OK[${dataType}], reloadTargetId[$reloadTargetId]")
                    // ある程度時間経過してから取得する
                    delay(1000L)
                }
                else -> {
                    logger.ee("対象種別NG[${dataType}], reloadTargetId[$reloadTargetId]")
                    return@launch
                }
            }
            logger.dd("waken")
            reloadNoteAsync(reloadTargetId, tabAccountIdWIN, dataType)
        }
    }
}
