/*
 * Backs a Misskey pane: it adds Misskey-specific entries to the main menu that open screens
 * through LaunchMkyMainActivityPresenter, adds a pending user to a newly created list once the
 * server returns it, applies list edits to tab names and caches, and reloads a single note or
 * reaction. onCreate must run first, because pagerFragmentViewModel is lateinit and every lazy
 * property and most methods read it. misskeyListInfo is shared state: its list cache is cleared
 * here, and its userIdForAddList is read and then reset once a created list is confirmed.
 */
package com.fennoria.pf_fediverse.mky_timeline

import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.ListInfoForMisskey
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_api.MisskeyFragmentViewModelInterface
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_fediverse.EmojiPickerDelegate
import com.fennoria.pf_fediverse.mky_lists.repository.MkyFileListsRepository
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyFragmentReloadNotePresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyListMemberPresenter
import com.fennoria.pf_legacy_timeline.lists.ListDelegate
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.public_resource.R
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.UsersListsShowRequest
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MisskeyFragmentViewModel : ViewModel(), MisskeyFragmentViewModelInterface, KoinComponent {
    internal val eventBus: EventBus by inject()
    /**
     * Set only through onCreate; reading it earlier throws UninitializedPropertyAccessException,
     * and so does the first read of any lazy property below.
     */
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    /**
     * Lazy, so the pane info, type and logger are taken from the view model present at first
     * access and are not refreshed if onCreate later passes another one.
     */
    val paneInfo by lazy { pagerFragmentViewModel.paneInfo }
    val paneType by lazy { paneInfo.type }
    val emojiPickerDelegate by lazy { EmojiPickerDelegate(pagerFragmentViewModel) }
    val misskeyListInfo by lazy { ListInfoForMisskey() }
    val logger by lazy { pagerFragmentViewModel.logger }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    fun addMainOtherMenuItems(ab: IconAlertDialogBuilder, f: PagerFragmentImpl) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // Read once while the menu is built, so every entry acts on the account of the tab current
        // at that moment.
        val currentTabAccountIdWIN = fennoRiaActivity.viewModel.currentTabAccountIdWIN

        ab.addMenu(MenuIcon(TPIcons.profile), R.string.menu_show_user) {
            fennoRiaActivity.mainUseCaseProvider.showFediverseUserSelectDialog(
                    fennoRiaActivity,
                    fennoRiaActivity.lifecycleScope,
                    currentTabAccountIdWIN
            ) { fullAcctInput, userInfo ->
                if (userInfo != null) {
                    // A resolved user opens that user's timeline. Otherwise non-empty typed text
                    // falls back to a user search, and empty input with no user does nothing.
                    LaunchMkyMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showUserTimeline(userInfo.userId, userInfo.fullAcctAsScreenNameWIN, true)
                } else if (fullAcctInput.isNotEmpty()) {
                    LaunchMkyMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showSearchUser(fullAcctInput)
                }
            }
        }
        // ユーザー検索
        ab.addMenuByAction(MenuActionType.UserSearch) {
            // Null when the current fragment is not a search timeline; it is passed on unchanged
            // to showSearchUser.
            val query = fennoRiaActivity.getCurrentFragmentAs(SearchTimelineFragmentInterface::class.java)?.searchText
            LaunchMkyMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showSearchUser(query)
        }

        // ブロック一覧
        ab.addMenuByAction(MenuActionType.ShowBlocks) {
            LaunchMkyMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showBlocks()
        }

        // フォローリクエスト一覧
        ab.addMenu(MenuIcon(TPIcons.followRequest), R.string.menu_show_follow_requests) {
            LaunchMkyMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showFollowRequests()
        }

        // リアクション一覧
        ab.addMenu(MenuIcon(TPImageUtil.getResizedDrawable(fennoRiaActivity, TPIcons.emojiReactionDrawableRes, IconSize.DEFAULT_DIP)), R.string.menu_show_emoji_reactions_notes) {
            LaunchMkyMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showEmojiReactions()
        }
    }

    /**
     * Both listId and listName must be non-null; otherwise the call only logs an error.
     */
    fun onMisskeyListCreatedForAddMember(listId: String?, listName: String?, pagerFragmentImpl: PagerFragmentImpl) {
        logger.dd { "listId[$listId] listName[$listName]" }
        if (listId != null && listName != null) {
            // リスト追加待ち状態ならメンバー追加する
            viewModelScope.launch(Dispatchers.Main) {
                // キャッシュをクリア
                misskeyListInfo.clearListCache()
                // Set inside the IO block and read after progressDialog returns, to decide whether
                // to go on to the member add.
                var isListCreated = false

                // リストの作成待ち
                pagerFragmentViewModel.progressDialog("リストが作られるのを待機しています・・・") {
                    withContext(Dispatchers.IO) {
                        val misskey = Misskey4jUtil.getMisskeyInstance(
                                pagerFragmentImpl.tabAccountIdWIN, logger)
                        // 0..10 is inclusive, so there are up to 11 attempts, each after a
                        // one-second delay, which is about 11 seconds plus request time. A
                        // MisskeyException is logged and the loop tries again.
                        for (i in 0..10) {
                            logger.dd { "waiting..." }
                            delay(1000)

                            logger.dd { "check[$i]" }
                            try {
                                // 作成したリストを取得しようとする
                                val list = misskey.lists().show(UsersListsShowRequest.builder()
                                        .listId(listId)
                                        .build()).get()
                                // A non-null result means the server now knows the list, so the
                                // loop ends early.
                                if (list != null) {
                                    // 完了
                                    logger.dd { "ok" }
                                    isListCreated = true
                                    break
                                }
                            } catch (e: MisskeyException) {
                                logger.ee(e)
                            }
                        }
                    }
                }
                // Reached after every attempt failed. Returning here skips the member add, and
                // userIdForAddList keeps its value.
                if (!isListCreated) {
                    Toast.makeText(pagerFragmentImpl.requireContext(), "リストが作られませんでした", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                logger.dd { "リストができたのでそのリストに追加する" }

                // リスト作成待ちの場合
                val userId = misskeyListInfo.userIdForAddList
                // Uses the user id stored earlier in misskeyListInfo as the member to add to the
                // confirmed list.
                MkyListMemberPresenter(pagerFragmentImpl, this@MisskeyFragmentViewModel).addListMemberAsync(listId, userId)

                // リストキャッシュをクリア
                MkyFileListsRepository(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        pagerFragmentViewModel.paneInfo.param.screenNameWIN,
                        logger
                ).store.delete()
                // Resets the pending user id after addListMemberAsync has been called and the file
                // cache deleted.
                misskeyListInfo.userIdForAddList = ""
            }
        } else {
            logger.ee("listId or listName is null")
        }
    }

    /**
     * The in-memory list cache is cleared and the tab renamed, then the file-backed list cache is
     * deleted. The listUpdated notification comes last, so listeners react only after both caches
     * are gone.
     */
    fun reflectEditedList(
            mainActivityViewModel: MainActivityViewModelImpl,
            listId: String,
            listName: String?
    ) {
        // リストキャッシュを削除
        misskeyListInfo.clearListCache()

        // タブ表示名を更新
        ListDelegate(mainActivityViewModel, logger).updateListTabName(listId, listName, PaneType.MKY_LIST)

        // リスト一覧キャッシュを無効化
        MkyFileListsRepository(
                pagerFragmentViewModel.tabAccountIdWIN,
                pagerFragmentViewModel.paneInfo.param.screenNameWIN,
                logger
        ).store.delete()

        // リスト更新を通知
        mainActivityViewModel.listUpdated.call(Unit)
    }

    /**
     * ノートとカスタム絵文字をリロード
     */
    fun reloadNoteAndEmojis(
            noteId: String,
            tabAccountIdWIN: AccountIdWIN,
            viewModel: LegacyTimelineFragmentViewModelImpl
    ) {
        // Runs under the toolbar loading indicator. It may refresh the instance's custom emoji
        // list and then reloads the one note.
        viewModelScope.launch {
            pagerFragmentViewModel.toolbarLoading {
                val accountInstanceName = pagerFragmentViewModel.tabAccountInstanceName
                val repository = MkyEmojisRepository(logger, accountInstanceName)

                // カスタム絵文字のリロードの要否を確認
                val limitSec = 60 * 10 // 制限10分
                // A null lastModified counts as 0, so the elapsed time is huge and forces a
                // reload. Example: a store modified 300 s ago gives 300 < 600 and is skipped; one
                // modified 700 s ago is reloaded.
                val elapsedSec = (System.currentTimeMillis() - (repository.store.lastModified ?: 0L)).div(1000)
                if (elapsedSec < limitSec) {
                    logger.dd { "絵文字一覧のリロード不要(経過時間: ${elapsedSec}s)" }
                } else {
                    logger.dd { "絵文字一覧のリロード開始" }
                    // Forced load; the loaded event is sent only after it returns, so listeners
                    // see the new emoji list.
                    repository.loadAsync(true)    // 直接リロード

                    logger.dd { "絵文字一覧のリロード完了" }
                    // カスタム絵文字読み込み完了を通知
                    eventBus.sendNewMisskeyEmojisLoadedAt()
                }

                // タイムラインリロード
                val tlType = ListData.Type.MKY_NOTE
                // The reload uses the MKY_NOTE list type; the snackbar or toast appears only when
                // the presenter reports that the note was reloaded.
                val reloaded = MkyFragmentReloadNotePresenter(logger, viewModelScope, viewModel).reloadNoteAsync(noteId, tabAccountIdWIN, tlType)
                if (reloaded) {
                    pagerFragmentViewModel.showSnackbarOrToast(R.string.reloaded)
                }
            }
        }
    }

    /**
     * ユーザーリアクション画面のリロード
     */
    fun reloadUserReaction(
            reactionId: String,
            tabAccountIdWIN: AccountIdWIN,
            viewModel: LegacyTimelineFragmentViewModelImpl
    ) {
        // Same flow as reloadNoteAndEmojis but without the emoji refresh; the reaction id goes to
        // the presenter with the MKY_USER_REACTION list type.
        viewModelScope.launch {
            pagerFragmentViewModel.toolbarLoading {
                // タイムラインリロード
                val tlType = ListData.Type.MKY_USER_REACTION
                val reloaded = MkyFragmentReloadNotePresenter(logger, viewModelScope, viewModel).reloadNoteAsync(reactionId, tabAccountIdWIN, tlType)
                if (reloaded) {
                    pagerFragmentViewModel.showSnackbarOrToast(R.string.reloaded)
                }
            }
        }
    }
}
