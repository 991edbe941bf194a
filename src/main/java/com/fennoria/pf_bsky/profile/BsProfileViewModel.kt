/*
 * Loads one Bluesky profile for a profile pane, exposes it and derived state to the UI through
 * state flows, and turns clicks into one-shot effects. startInitialLoader, refresh and
 * doForceReload all launch loadItems. loadItems starts labeler gathering in a separate coroutine,
 * then loads the profile on the IO dispatcher. Only after that does it derive isMe, mute status,
 * the chat conversation and, in debug mode, DID details, because each of those reads the loaded
 * profile. Repository calls start the refreshing indicator through a before-API-call hook and stop
 * it in finally blocks, and the list shows a single item once a profile exists.
 */
package com.fennoria.pf_bsky.profile

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.repository.BsFileChatForMemberRepository
import com.fennoria.core_bsky.repository.BsFileDescribeRepoRepository
import com.fennoria.core_bsky.repository.BsUserDetailedRepository
import com.fennoria.core_bsky.toBsUserBasic
import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.UserWrap
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.pf_bsky.timeline.usecase.ListInfoForBluesky
import com.fennoria.pf_bsky.usecase.GatherLabelerInfoUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import work.socialhub.kbsky.ATProtocolException
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.labeler.LabelerViewDetailed
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView
import work.socialhub.kbsky.model.plc.DIDDetails

class BsProfileViewModel: LazyColumnViewModel() {
    /**
     * Both the profile loader and the chat loader overwrite this with the repository's file JSON,
     * so it holds whichever of the two loaded last.
     */
    private var json: String? = null

    // プロフィール
    private val _profile = MutableStateFlow<ActorDefsProfileViewDetailed?>(null)
    val profile = _profile.asStateFlow()

    /**
     * Always empty; the row count comes from getItemCount, which depends only on whether a profile
     * is loaded.
     */
    private val listItems: List<ListData> = listOf()
    override fun getListItems(): List<ListData> {
        return listItems
    }

    // 自分?
    private val _isMe = MutableStateFlow(false)
    val isMe = _isMe.asStateFlow()

    // UI Sub状態
    data class UiState(
        val didDetails: DIDDetails? = null,
        val acceptLabelerDids: List<String> = emptyList(),
        val labelerProfileMap: Map<String, ActorDefsProfileViewDetailed> = emptyMap(),
        val serviceDidToLabelerViewDetailedMap: Map<String, LabelerViewDetailed> = emptyMap(),
        val muted: Boolean = false,
        val chatForMember: ConvoDefsConvoView? = null,
    )
    /**
     * Fields are changed one at a time with update and copy, so the labeler callbacks running in
     * another coroutine never replace the profile-derived fields, and the reverse holds too.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Uses the pane parameter's userId when it is non-empty; otherwise it falls back to the tab
     * account's own id, so a pane with an empty userId shows the signed-in account.
     */
    private fun getTargetUserId(): String {
        val paneParam = pagerFragmentViewModel.paneInfo.param
        return paneParam.userId.takeIf { it.isNotEmpty() }
            ?: pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue
    }
    /**
     * Never throws to the caller: it returns the conversation, or null on any failure. The finally
     * block stops the refreshing indicator on every exit path.
     */
    private suspend fun loadChatForMemberId(forceReload: Boolean): ConvoDefsConvoView? {
        return try {
            val result = withContext(Dispatchers.IO) {
                val targetUserId = getTargetUserId()
                logger.dd { "targetUserId[$targetUserId]" }
                val repository = BsFileChatForMemberRepository(pagerFragmentViewModel.tabAccountIdWIN, logger, targetUserId)
                // The refreshing indicator is tied to the repository's before-API-call hook rather
                // than started unconditionally here.
                repository.setBeforeAPICallListener {
                    startRefreshing()
                }
                val r = repository.loadAsync(forceReload)
                json = repository.loadJsonFromFile()
                r
            }
            logger.dd { "result: convoId[${result.convo.id}]" }
            result.convo
        } catch (e: Exception) {
            // Three known ATProtocolException messages are expected refusals: incoming messages
            // are disabled, only followed accounts may send, or the token scope is wrong. These
            // are only logged at info level. Any other error is logged and shown to the user.
            var showSnackbar = true
            if (e is ATProtocolException) {
                if (e.message?.contains("recipient has disabled incoming messages") == true) {
                    showSnackbar = false
                    logger.ii("メッセージ受信拒否: ${e.message}")
                } else if (e.message?.contains("recipient requires incoming messages to come from someone they follow") == true) {
                    showSnackbar = false
                    logger.ii("メッセージは「フォローのみ」でフォローされていない: ${e.message}")
                } else if (e.message?.contains("Bad token scope") == true) {
                    showSnackbar = false
                    logger.ii("Bad token scope: ${e.message}")
                }
            }
            if (showSnackbar) {
                logger.ee(e)
                pagerFragmentViewModel.showSnackbarOrToast(e.message ?: "error")
            }
            null
        } finally {
            stopRefreshing()
        }
    }
    /**
     * Requires _profile to be set already. If it is null or has no did, no repository is created
     * and the result is null. Exceptions are logged and turned into null.
     */
    private suspend fun loadDidDetailsIn(forceReload: Boolean): DIDDetails? {
        return try {
            withContext(Dispatchers.IO) {
                val tabAccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
                var didDetails: DIDDetails? = null
                _profile.value?.did?.let { did ->
                    val repository = BsFileDescribeRepoRepository(tabAccountIdWIN, did, logger)
                    val r = repository.loadAsync(forceReload)
                    didDetails = r?.didDoc?.asDIDDetails
                }
                didDetails
            }
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    fun doForceReload() {
        logger.dd { "start" }
        // Passes true so every repository reloads instead of reusing stored data, and so the
        // current profile is cleared first.
        viewModelScope.launch {
            loadItems(true)
        }
    }

    override fun startInitialLoader() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(false)
        }
    }

    /**
     * アイテムリストロード
     */
    private suspend fun loadItems(forceReload: Boolean) {
        // This launch is not awaited, so labeler info is gathered at the same time as the profile
        // load below. Each of the three callbacks writes a single UiState field.
        viewModelScope.launch {
            // 受け入れラベラー・ラベラープロフィールをロード
            // これらのロードは重いので別コルーチンを起動して最初に行なっておく
            // ユーザープロフィールが表示される前には読み込み完了している想定
            val gliuc = GatherLabelerInfoUseCase(viewModelScope, pagerFragmentViewModel)
            gliuc.gatherLabelerInfoAsync(
                { acceptLabelerDids ->
                    _uiState.update { it.copy(acceptLabelerDids = acceptLabelerDids) }
                },
                { map ->
                    _uiState.update { it.copy(labelerProfileMap = map) }
                },
                { map ->
                    _uiState.update { it.copy(serviceDidToLabelerViewDetailedMap = map) }
                }
            )
        }

        if (forceReload) {
            // Clearing the profile drops getItemCount to 0 while the reload runs.
            _profile.value = null
        }

        // A failure in loadProfileIn, which has no catch of its own, lands in the catch below. The
        // later steps are then skipped, and _profile keeps its old value, which is null after a
        // forced reload.
        try {
            // 後続処理でprofileを使うためここで設定しておく
            _profile.value = loadProfileIn(forceReload)

            val myAccountId = pagerFragmentViewModel.tabAccountIdWIN.accountId
            logger.dd { "myAccountId[$myAccountId], userDid[${_profile.value?.did}]" }
            // Compares the tab account id with the profile's did. With no profile the comparison
            // is against null, so isMe becomes false.
            _isMe.value = myAccountId.rawValue == _profile.value?.did

            _uiState.update {
                val checker = BsMuteChecker(logger)
                val muted = checker.isMuteUser(_profile.value?.toBsUserBasic)
                logger.dd { "muted[$muted]" }
                it.copy(muted = muted)
            }

            // Your own profile never gets a conversation; for any other user, a failed load leaves
            // chatForMember null.
            _uiState.update {
                it.copy(
                    chatForMember = if (_isMe.value) {
                        null
                    } else {
                        // 他ユーザーならロードしてみる
                        loadChatForMemberId(forceReload)
                    }
                )
            }

            // (debug only) PLC情報のロード
            if (TkConfig.debugMode) {
                // Runs last because loadDidDetailsIn reads the profile set above.
                _uiState.update { it.copy(didDetails = loadDidDetailsIn(forceReload)) }
            }
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.showSnackbarOrToast(e.message ?: "error")
        }
    }

    /**
     * Unlike the chat and DID loaders, this has no catch, so errors reach loadItems' handler. The
     * refreshing indicator is still stopped in finally.
     */
    private suspend fun loadProfileIn(forceReload: Boolean): ActorDefsProfileViewDetailed? {
        return try {
            val result = withContext(Dispatchers.IO) {
                logger.dd {
                    val screenName = pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
                    val accountId = pagerFragmentViewModel.tabAccountIdWIN.accountId
                    "screenName[@$screenName], accountId[$accountId]"
                }
                val targetUserId = getTargetUserId()
                logger.dd { "targetUserId[$targetUserId]" }

                val repository = BsUserDetailedRepository(pagerFragmentViewModel.tabAccountIdWIN, logger, targetUserId)
                repository.setBeforeAPICallListener {
                    startRefreshing()
                }
                val r = repository.loadAsync(forceReload)
                json = repository.loadJsonFromFile()
                r
            }
            result
        } finally {
            stopRefreshing()
        }
    }

    /**
     * Zero rows until a profile is loaded, and exactly one afterwards.
     */
    override fun getItemCount(): Int {
        return if (profile.value == null) {
            0
        } else {
            1
        }
    }

    override fun refresh() {
        doForceReload()
    }

    /**
     * Sets state directly without any loading. When a UserWrap is given, it is also passed to the
     * screen-name cache keyed by its screen name.
     */
    fun setPreviewData(user: ActorDefsProfileViewDetailed?, userWrap: UserWrap?, uiState: UiState) {
        _profile.value = user
        _uiState.value = uiState
        userWrap?.let {
            BlueskyDBCache.sScreenNameToUserWrapCache.put(it.screenName, it)
        }
    }

    /**
     * The pane parameter's screen name wins. Otherwise the tab account's screen name is used, and
     * the result is null when neither exists.
     */
    fun getTargetScreenName(): String? {
        val paneParam = pagerFragmentViewModel.paneInfo.param
        return paneParam.screenName?.rawValue
            ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
    }

    /**
     * One-shot UI actions. The fragment performs the navigation or dialog; this class only emits
     * the request.
     */
    sealed class Effect {
        data class ShowUser(val screenName: String, val did: String) : Effect()
        data class OpenHashtag(val hashtag: String) : Effect()
        data class OpenExternalBrowser(val url: String) : Effect()
        data class ShowDebugMenu(val user: ActorDefsProfileViewDetailed) : Effect()
        data class ShowProfileEditActivity(val user: ActorDefsProfileViewDetailed) : Effect()
        data class Follow(val user: ActorDefsProfileViewDetailed) : Effect()
        data class OpenImageViewer(val url: String?) : Effect()
        data class ShowFollowFollowers(val user: ActorDefsProfileViewDetailed, val showFollows: Boolean) : Effect()
        data class ShowProfileOtherMenu(val user: ActorDefsProfileViewDetailed) : Effect()
        data class StartSendMessage(val user: ActorDefsProfileViewDetailed) : Effect()
        data class StartSendPost(val user: ActorDefsProfileViewDetailed) : Effect()
        data object OpenKnownFollowers : Effect()
    }

    /**
     * Created with no replay and no buffer, so emit waits for active collectors and reaches only
     * those collecting at that moment; with none, the effect is dropped.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    fun onClickKnownFollowersArea() {
        viewModelScope.launch {
            _effect.emit(Effect.OpenKnownFollowers)
        }
    }

    fun onClickUserName(screenName: String) {
        viewModelScope.launch {
            // The did is filled in only when the clicked name equals the loaded profile's handle;
            // for any other handle an empty did is sent.
            val did = _profile.value?.takeIf { it.handle == screenName }?.did ?: ""
            _effect.emit(Effect.ShowUser(screenName, did))
        }
    }

    fun onClickHashtag(hashtag: String) {
        viewModelScope.launch {
            _effect.emit(Effect.OpenHashtag(hashtag))
        }
    }

    fun onClickUrl(url: String) {
        viewModelScope.launch {
            _effect.emit(Effect.OpenExternalBrowser(url))
        }
    }
    fun onClickDebugButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowDebugMenu(user))
        }
    }
    fun onClickEditProfileButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowProfileEditActivity(user))
        }
    }
    fun onClickFollowButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            _effect.emit(Effect.Follow(user))
        }
    }
    fun onClickUserIcon(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            // avatar may be null, and OpenImageViewer accepts a null url as is.
            _effect.emit(Effect.OpenImageViewer(user.avatar))
        }
    }
    fun onClickUserBanner(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            // Same as the icon click but for banner, which may also be null.
            _effect.emit(Effect.OpenImageViewer(user.banner))
        }
    }
    fun onClickFollowersCount(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            // showFollows is false here, so the followers list opens.
            _effect.emit(Effect.ShowFollowFollowers(user, false))
        }
    }
    fun onClickFollowsCount(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            // showFollows is true here, so the followed accounts list opens.
            _effect.emit(Effect.ShowFollowFollowers(user, true))
        }
    }
    fun onClickOtherMenuButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowProfileOtherMenu(user))
        }
    }
    fun onClickSendMessageButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            _effect.emit(Effect.StartSendMessage(user))
        }
    }
    fun onClickSendPostButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch {
            _effect.emit(Effect.StartSendPost(user))
        }
    }
    /**
     * Created on first access and then reused for the life of this view model.
     */
    val listInfo by lazy {
        ListInfoForBluesky()
    }
}
