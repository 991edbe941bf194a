/*
 * Reloads one Misskey timeline row (a note, a favorite or a user reaction) from the server, saves
 * the fetched JSON through the view model, and swaps the matching row in the view model's status
 * list. reloadNoteAsync does the network work inside MkyCoroutineRunner.runWithMisskeyInstance,
 * whose lambda returns only a success flag. The fetched objects therefore leave the lambda through
 * Ref.ObjectRef holders, which the UI step reads afterwards. startReloadNoteAfterDelaying checks
 * the existing row, accepts only note and favorite rows, waits one second on the given scope and
 * then calls reloadNoteAsync.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_fediverse.util.MkyCoroutineRunner
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import misskey4j.api.request.i.IFavoritesRequest
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.api.request.users.UsersReactionsRequest
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import java.util.HashMap

class MkyFragmentReloadNotePresenter(val logger: MyLogger, private val lifecycleScope: CoroutineScope, val viewModel: LegacyTimelineFragmentViewModelImpl) {
    /**
     * Takes the logger, the AndroidX lifecycleScope and the view model from the fragment, so
     * launched reloads are cancelled when the fragment's lifecycle is destroyed.
     */
    constructor(fragment: LegacyTimelineFragment) : this(fragment.logger, fragment.lifecycleScope, fragment.viewModel)

    // 個別リロード
    suspend fun reloadNoteAsync(reloadTargetId: String, tabAccountIdWIN: AccountIdWIN, targetType: ListData.Type): Boolean {
        // The holders stay null unless their branch runs. After success, only the holder matching
        // targetType is read, with !!.
        val noteResult = Ref.ObjectRef<Note>()
        val favoriteResult = Ref.ObjectRef<IFavoritesResponse>()
        val userReactionResult = Ref.ObjectRef<UsersReactionsResponse>()
        val coroutineRunner = MkyCoroutineRunner(logger)
        // result is later compared with true, so any other value, including null, counts as
        // failure and skips the UI update.
        val result = coroutineRunner.runWithMisskeyInstance(tabAccountIdWIN, false) { misskey ->
            when(targetType) {
                ListData.Type.MKY_NOTE -> {
                    // 該当ノートを指定して取得
                    val showRequest = NotesShowRequest.builder().noteId(reloadTargetId).build()
                    val note = misskey.notes().show(showRequest)

                    // データベースに保存
                    val insertDataList = HashMap<String, String>()
                    // The row is keyed by reloadTargetId and holds the note's raw JSON, replacing
                    // the stored copy for that id.
                    insertDataList[reloadTargetId] = note.json
                    viewModel.saveToDatabaseForReplaceActionWithRowType(
                        insertDataList,
                        RowType.MKY_NOTE
                    )

                    // get() unwraps the response into the Note entity used for the MKY_NOTE row.
                    noteResult.element = note.get()
                }
                ListData.Type.MKY_FAVORITE -> {
                    // 1件だけ最新のお気に入りを読み込む (sinceId の 1つ前を読み込む)
                    val sinceId = MisskeyIdConverter(logger).makePreviousMisskeyId(reloadTargetId)
                    logger.dd { "reloadTargetId[$reloadTargetId], sinceId[$sinceId]" }
                    val favoritesFeed = misskey.accounts().iFavorites(
                        IFavoritesRequest.builder()
                            .sinceId(sinceId)
                            .limit(1) // 1件だけ取得
                            .build()
                    )
                    val insertDataList = HashMap<String, String>()
                    val newFavoritesList = favoritesFeed.get()

                    // An empty page returns false from the lambda, so reloadNoteAsync ends with
                    // false and leaves the list unchanged.
                    if (newFavoritesList.isNotEmpty()) {
                        favoriteResult.element = newFavoritesList[0]// 最新のアイテム
                        val fav = favoriteResult.element!!
                        // Stored under the id returned by the server, not reloadTargetId, with the
                        // whole response JSON as the value.
                        insertDataList[fav.id] = favoritesFeed.json

                        logger.dd { "result[" + fav.note.text + "]" }

                        // データベースに保存
                        viewModel.saveToDatabaseForReplaceActionWithRowType(
                            insertDataList,
                            RowType.MKY_FAVORITE
                        )
                        // The favorite row is replaced from favoriteResult. noteResult is filled
                        // here but not read for this type.
                        noteResult.element = fav.note
                    } else {
                        logger.ww("result: not found")
                        return@runWithMisskeyInstance false
                    }
                }
                ListData.Type.MKY_USER_REACTION -> {
                    // 1件だけ最新のリアクションを読み込む (sinceId の 1つ前を読み込む)
                    val sinceId = MisskeyIdConverter(logger).makePreviousMisskeyId(reloadTargetId)
                    logger.dd { "reloadTargetId[$reloadTargetId], sinceId[$sinceId]" }
                    val favoritesFeed = misskey.users().reactions(
                        UsersReactionsRequest.builder()
                            .userId(tabAccountIdWIN.accountId.rawValue)
                            .sinceId(sinceId)
                            .limit(1) // 1件だけ取得
                            .build()
                    )
                    val insertDataList = HashMap<String, String>()
                    val newFavoritesList = favoritesFeed.get()

                    if (newFavoritesList.isNotEmpty()) {
                        val fav = newFavoritesList[0]// 最新のアイテム
                        userReactionResult.element = fav
                        insertDataList[fav.id] = favoritesFeed.json

                        logger.dd { "result[" + fav.note.text + "]" }

                        // データベースに保存
                        viewModel.saveToDatabaseForReplaceActionWithRowType(
                            insertDataList,
                            RowType.MKY_USER_REACTION
                        )
                        noteResult.element = fav.note
                    } else {
                        logger.ww("result: not found")
                        return@runWithMisskeyInstance false
                    }
                }
                else -> error("対象種別NG[${targetType}], reloadTargetId[$reloadTargetId]")
            }
            return@runWithMisskeyInstance true
        }

        if (result == true) {
            // UI更新
            logger.dd { "result[${reloadTargetId}]" }
            // Only the three Misskey types compare ids; every other row never matches.
            // indexOfFirst yields -1 when nothing matches.
            val targetIndex = viewModel.mStatusList.indexOfFirst { data ->
                when (data.type) {
                    ListData.Type.MKY_NOTE -> data.id == reloadTargetId
                    ListData.Type.MKY_FAVORITE -> data.id == reloadTargetId
                    ListData.Type.MKY_USER_REACTION -> data.id == reloadTargetId
                    else -> false
                }
            }
            if (targetIndex != -1) {
                // 指定された場所のステータスを置き換え
                logger.dd { "found replace target at: $targetIndex" }
                when (targetType) {
                    ListData.Type.MKY_FAVORITE -> {
                        // The lambda ignores the old row and wraps the freshly fetched favorite in
                        // a new list item.
                        viewModel.replaceItemAt(targetIndex) { stringListData: ListData -> MkyFavoriteListData(favoriteResult.element!!) }
                    }
                    ListData.Type.MKY_NOTE -> {
                        // Rebuilds the row from the Note unwrapped in the MKY_NOTE branch.
                        viewModel.replaceItemAt(targetIndex) { stringListData: ListData -> MkyNoteListData(noteResult.element!!) }
                    }
                    ListData.Type.MKY_USER_REACTION -> {
                        // A reaction row keeps its own wrapper, built from the fetched
                        // reaction.
                        viewModel.replaceItemAt(targetIndex) { stringListData: ListData -> MkyUserReactionListData(userReactionResult.element!!) }
                    }
                    else -> {}
                }
                // Calls stopAnimationSomeSeconds, then redraws only the replaced index, then calls
                // startEmojiAnimation for the new content. Animation is paused before the redraw
                // and resumed after it.
                viewModel.stopAnimationSomeSeconds()

                // 置き換えた位置の変更を通知する
                viewModel.notifyListDataChangedWithComplementaryRendering(mutableListOf(targetIndex))

                // アニメーションを開始する
                viewModel.startEmojiAnimation()

                // true only when the fetch succeeded and the row was still present and replaced.
                return true
            } else {
                // 操作していたステータスの位置取得に失敗
                logger.dd { "操作したデータ不明: $reloadTargetId" }
            }
        }
        // Reached when the fetch failed, or when the row was no longer in the list by the time the
        // fetch returned.
        return false
    }

    fun startReloadNoteAfterDelaying(reloadTargetId: String, tabAccountIdWIN: AccountIdWIN) {
        lifecycleScope.launch {
            logger.dd { "start" }

            // The row must already exist, because its stored type picks which API the reload uses.
            val data = viewModel.statusListOperator.findListData(reloadTargetId)
            if (data == null) {
                logger.ee("既存データが見つからなかったので続行不可")
                return@launch
            }

            val targetType = data.type
            // Only note and favorite rows proceed. Any other type, including MKY_USER_REACTION, is
            // logged as an error and abandoned before any delay or request.
            when(targetType) {
                ListData.Type.MKY_NOTE,
                ListData.Type.MKY_FAVORITE -> {
                    logger.dd { "対象種別OK[${targetType}], reloadTargetId[$reloadTargetId]" }
                }
                else -> {
                    logger.ee("対象種別NG[${targetType}], reloadTargetId[$reloadTargetId]")
                    return@launch
                }
            }

            // delay
            delay(1000)

            // Reached only if the scope was not cancelled during the one-second wait.
            logger.dd { "waken" }

            // The Boolean result is not used; failures show only in the log.
            reloadNoteAsync(reloadTargetId, tabAccountIdWIN, targetType)
        }
    }
}
