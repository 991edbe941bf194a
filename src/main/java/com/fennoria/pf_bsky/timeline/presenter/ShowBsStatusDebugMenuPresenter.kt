/*
 * Builds a debug menu for one Bluesky timeline post and runs the diagnostic the user picks from
 * it. Each action launches in the fragment's view lifecycle scope and sends any throwable to the
 * pager view model's handleException. The dump actions read the post's JSON from one of three
 * sources (the feed JSON held by the view model, the raw-data DB, or a fresh API fetch) and pass
 * it to JsonDumpUtil. The compression check loads the tab's status JSON, compresses and expands
 * it, and reports sizes and timings in a dialog. All state comes from the fragment f, and
 * showDebugMenu is the only public entry point.
 */
package com.fennoria.pf_bsky.timeline.presenter

import androidx.lifecycle.lifecycleScope
import android.widget.Toast
import com.fennoria.common.R as CommonResources
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.db_api.JsonCompressUtil
import com.fennoria.domain.RowType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_bsky.getKey
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.timeline_repository.loader.TabRecordLoader
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.launch
import org.json.JSONObject
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Holds only the fragment. Every action reaches context, repositories and view models through it,
 * so actions must run while the fragment still has a view.
 */
class ShowBsStatusDebugMenuPresenter(private val f: BsTimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * Zeroes the counts on the post object held in memory rather than in storage, then redraws so
     * the list shows the new values.
     */
    private fun clearRPLikeCount(post: FeedDefsFeedViewPost) {
        post.post.likeCount = 0
        post.post.repostCount = 0
        f.viewModel.redraw()
    }

    /**
     * Times four stages one after another on the same data: loading tab records, loading the raw
     * JSON, compressing, and expanding. Each duration is measured on its own.
     */
    private fun doJsonCompressTest() {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                // A null tab id throws here, so control goes to the catch block and
                // handleException runs instead of the dialog.
                val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: throw IllegalStateException("tabId is null")

                val startTimeTabLoad = System.currentTimeMillis()
                val tabRecordLoader = TabRecordLoader(logger)
                val tabRecords = tabRecordLoader.loadTabRecords(f.paneInfo, tabId)
                val loadTimeTabLoad = System.currentTimeMillis() - startTimeTabLoad

                // JSON取得
                val rowType = RowType.BS_STATUS
                // The DIDs of the tab's records are the keys. Each JSON string passed to the
                // callback is collected into list in the order it arrives.
                val key = tabRecords.map { it.did.did }
                val list = mutableListOf<String>()
                val startTime = System.currentTimeMillis()
                f.rawDataRepository.loadRawJsonList(
                    rowType,
                    key,
                ) { _, item: String ->
                    list.add(item)
                }
                val loadTime = System.currentTimeMillis() - startTime

                // 合計サイズを取得
                val originalSize = list.sumOf { it.toByteArray(Charsets.UTF_8).size }
                logger.dd { "originalSize: $originalSize" }

                // 圧縮
                val compressStartTime = System.currentTimeMillis()
                val compressedList = list.map { JsonCompressUtil.compressJson(it) }
                val compressTime = System.currentTimeMillis() - compressStartTime

                // 圧縮後の合計サイズ
                val compressedSize = compressedList.sumOf { it.size }
                logger.dd { "compressedSize: $compressedSize" }

                // 展開して合計サイズを取得
                val decompressStartTime = System.currentTimeMillis()
                // One 1 MB buffer is reused by every decompress call. The values the calls return
                // are summed into the expanded size.
                val byteArray: ByteArray = ByteArray(1024 * 1024)  // 1MB
                val decompressedSize = compressedList.sumOf {
                    JsonCompressUtil.decompress(byteArray, it)
                }
                val decompressTime = System.currentTimeMillis() - decompressStartTime

                // ダイアログ表示
                val builder = context.createIconAlertDialogBuilderFromIconProvider()
                builder.setTitle("JSON圧縮検証")
                // Example ratio: 40,000 compressed bytes out of 160,000 gives 25%. With no posts,
                // originalSize is 0, the division gives NaN, and toInt turns that into 0.
                val message = """
                    投稿数: ${list.size}
                    圧縮前: ${originalSize.toCommaSeparatedString}[Byte]
                    圧縮後: ${compressedSize.toCommaSeparatedString}[Byte]
                    圧縮率: ${(compressedSize.toDouble()/originalSize * 100).toInt()}%
                    タブレコード取得時間: ${loadTimeTabLoad}ms
                    JSON取得時間: ${loadTime}ms
                    圧縮時間: ${compressTime}ms
                    展開時間: ${decompressTime}ms
                    展開後: ${decompressedSize.toCommaSeparatedString}[Byte]
                    """.trimIndent().trim()
                logger.dd { message }
                builder.setMessage(message)
                builder.setPositiveButton(CommonResources.string.common_ok)
                builder.show()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    private fun showJsonDumpByAPI(status: FeedDefsFeedViewPost) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                // The inner try turns any API failure into null after logging it, so the user sees
                // a toast rather than handleException. This includes the exception thrown by !!
                // when uri is null.
                val json = try {
                    BsGetPostRepository(
                        f.tabAccountIdWIN,
                        logger
                    )
                        .loadAsyncJson(status.post.uri!!)
                } catch (e: Exception) {
                    logger.ee("reloadStatusIn: ${status.post.uri}", e)
                    null
                }
                if (json == null) {
                    Toast.makeText(context, "該当するpostがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // An absent cid is passed on as an empty string.
                JsonDumpUtil.doDump(json, context, logger, status.post.cid ?: "", false, "", "output_bluesky.json")
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    private fun showJsonDumpByDB(status: FeedDefsFeedViewPost) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                // Looks up the stored row by the post's key under BS_STATUS. Null means the post
                // is not stored.
                val json = f.rawDataRepository.loadJsonOf(status.getKey(), RowType.BS_STATUS)
                if (json == null) {
                    Toast.makeText(context, "該当するpostがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                JsonDumpUtil.doDump(json, context, logger, status.post.cid ?: "", false, "", "output_bluesky.json")
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    private fun showJsonDumpByFile(status: FeedDefsFeedViewPost?) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                // This is the whole feed response held by the view model. If it is null, there is
                // nothing to dump from.
                val fullJson = f.viewModel.json
                if (fullJson == null) {
                    Toast.makeText(context, "JSONがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The "ファイル全体" menu entry passes null, and in that case the entire response is
                // dumped unchanged.
                if (status == null) {
                    JsonDumpUtil.doDump(fullJson, context, logger, "", false, "", "output_bluesky.json")
                } else {
                    // 選択レコードのみのJSONを作成
                    val rootJsonObject = JSONObject(fullJson)
                    var targetItemJson: String? = null
                    // Scans the feed array in order, and the first item whose post cid equals the
                    // selected cid wins. A missing "feed", "post" or "cid" key throws
                    // JSONException and ends in handleException. If the selected cid is null,
                    // nothing can match and the toast is shown.
                    rootJsonObject.getJSONArray("feed").let { array ->
                        for (i in 0 until array.length()) {
                            val item = array.getString(i)
                            val jsonObject = JSONObject(item)
                            val post = jsonObject.getJSONObject("post")
                            if (post.getString("cid") == status.post.cid) {
                                targetItemJson = item
                                break
                            }
                        }
                    }

                    if (targetItemJson == null) {
                        Toast.makeText(context, "該当するpostがありません", Toast.LENGTH_SHORT).show()
                    } else {
                        JsonDumpUtil.doDump(targetItemJson, context, logger, status.post.cid ?: "", false, "", "output_bluesky.json")
                    }
                }
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun showDebugMenu(status: FeedDefsFeedViewPost) {
        // Returns without showing anything when the fragment is not attached to an activity.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // These two rows have empty actions and only display the runtime class and the cid.
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${status.javaClass}]") {}
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "content:[${status.post.cid}]") {}

        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイル全体)") {
            showJsonDumpByFile(null)
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイル)") {
            showJsonDumpByFile(status)
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(DB)") {
            showJsonDumpByDB(status)
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(API)") {
            showJsonDumpByAPI(status)
        }

        builder.addMenu(MenuIcon(TPIcons.debugText), "JSON圧縮検証") {
            doJsonCompressTest()
        }

        // Removes the item through the view model. The dialog builds no confirmation for this.
        builder.addMenu(MenuIcon(TPIcons.debugText), "このデータの一時削除") {
            f.viewModel.deleteItem(status)
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "このデータのリポスト・いいね数を0にする") {
            clearRPLikeCount(status)
        }

        // The OK button only closes the menu. Each menu entry runs its own action.
        builder.setPositiveButton(CommonResources.string.common_ok)
        builder.show()
    }
}
