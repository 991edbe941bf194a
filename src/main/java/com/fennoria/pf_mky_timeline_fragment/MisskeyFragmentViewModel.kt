/*
 * Misskey timeline view model that sits beside a pager fragment's view model and takes its logger
 * and pane info from it, so onCreate must run before those are read. When a list has just been
 * created, it polls the server until the list can be fetched. It then adds the pending user to
 * that list, deletes the cached lists file and clears the pending user id. It also reloads a
 * single note while the toolbar shows loading.
 */
package com.fennoria.pf_mky_timeline_fragment

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.ListInfoForMisskey
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyFragmentReloadNotePresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyListMemberPresenter
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.MisskeyFragmentViewModelInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.UsersListsShowRequest
import org.koin.core.component.KoinComponent

class MisskeyFragmentViewModel : ViewModel(), MisskeyFragmentViewModelInterface, KoinComponent {
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    /**
     * These lazy values read pagerFragmentViewModel on first access, so touching them before
     * onCreate throws. After the first read they keep that value.
     */
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }
    val paneInfo: PaneInfo by lazy { pagerFragmentViewModel.paneInfo }
    val paneType: PaneType by lazy { paneInfo.type }
    /**
     * Holds the list cache and userIdForAddList, which the caller sets before the list is created
     * and this class reads after.
     */
    val misskeyListInfo by lazy { ListInfoForMisskey() }

    override fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    override fun onMisskeyListCreated(
        data: Intent?,
        pagerFragmentImpl: PagerFragmentImpl,
        context: Context,
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            // リスト情報キャッシュクリア
            misskeyListInfo.clearListCache()

            // A missing intent or extra gives an empty id, which is still polled until the retries
            // run out.
            val listId = data?.getStringExtra("LIST_ID") ?: ""

            // リストが作られるのを待ってから処理
            var created = false
            // The progress dialog stays up while the block polls on Default. The created flag is
            // set inside it and read on Main afterwards.
            CoroutineUtil.progressDialog(
                context, "リストが作られるのを待機しています・・・",
                action = {
                    withContext(Dispatchers.Default) {
                        val misskey = Misskey4jUtil.getMisskeyInstance(pagerFragmentImpl.tabAccountIdWIN, logger)

                        var count = 0
                        logger.dd("waiting...")
                        delay(1000)
                        while (true) {
                            logger.dd("check[$count]")

                            try {
                                // Only a non-null result counts as created. A MisskeyException is
                                // logged and treated like not found, so the loop keeps trying.
                                val listData = misskey.lists().show(UsersListsShowRequest.builder().listId(listId).build()).get()
                                if (listData != null) {
                                    logger.dd("ok")
                                    created = true
                                    break
                                }
                            } catch (e: MisskeyException) {
                                logger.ee(e)
                            }

                            // 最大11回までチェックする
                            count++
                            if (count >= 11) {
                                break
                            }

                            logger.dd("waiting...")
                            delay(1000)
                        }
                    }
                }
            )

            // On timeout nothing is added, and userIdForAddList keeps its value.
            if (!created) {
                Toast.makeText(context, "リストが作られませんでした", Toast.LENGTH_SHORT).show()
                return@launch
            }

            logger.dd("リストができたのでそのリストに追加する")
            val userId = misskeyListInfo.userIdForAddList
            // After this the cache file for a fresh MKY_LISTS pane is deleted, and the pending
            // user id is reset to empty.
            MkyListMemberPresenter(pagerFragmentImpl, this@MisskeyFragmentViewModel).addListMemberAsync(listId, userId)

            // リストキャッシュファイル無効化
            pagerFragmentImpl.accountCacheFileDataStore.delete(PaneInfoImpl(PaneType.MKY_LISTS).cacheFilename!!)

            // 後始末
            misskeyListInfo.userIdForAddList = ""
        }
    }
    fun reloadNote(
        noteId: String,
        tabAccountIdWIN: AccountIdWIN,
        context: Context,
        viewModel: TimelineFragmentViewModelImpl,
    ) {
        viewModelScope.launch {
            FragmentCoroutineUtil.toolbarLoading(pagerFragmentViewModel) {

                // The presenter gets viewModelScope and the timeline view model so it can apply
                // the reloaded note.
                val reloaded = MkyFragmentReloadNotePresenter(
                    context,
                    logger,
                    viewModelScope,
                    viewModel
                ).reloadNoteAsync(noteId, tabAccountIdWIN, ListData.Type.MKY_NOTE)
                // A false result ends the loading without any message.
                if (reloaded) {
                    pagerFragmentViewModel.showSnackbarOrToast(R.string.reloaded)
                }
            }
        }
    }
}
