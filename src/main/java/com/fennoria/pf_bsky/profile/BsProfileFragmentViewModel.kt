/*
 * Holds the state behind a Bluesky profile screen. It loads one user's detailed profile and from
 * it works out whether that user is the tab's own account, whether they are muted, the
 * direct-message conversation with them and, in debug mode, their DID document. All loading goes
 * through loadItems: startInitialLoader calls it with forceReload false, and refresh or
 * doForceReload call it with true. A parallel coroutine gathers labeler information into the same
 * UiState. Results are exposed as StateFlows, and taps become one-off Effect values on a
 * SharedFlow for the screen to act on.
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import work.socialhub.kbsky.ATProtocolException
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.labeler.LabelerViewDetailed
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView
import work.socialhub.kbsky.model.plc.DIDDetails

class BsProfileFragmentViewModel : LazyColumnViewModel() {
    private val _profile = MutableStateFlow<ActorDefsProfileViewDetailed?>(null)
    val profile = _profile.asStateFlow()

    /**
     * Never written in this class. The visible row count comes from itemCount, which follows
     * profile instead.
     */
    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(emptyList())

    private val _isMe = MutableStateFlow(false)
    val isMe = _isMe.asStateFlow()

    /**
     * Each field is replaced with copy, both by the labeler callbacks and by loadItems, so one
     * writer never resets the others' fields.
     */
    data class UiState(
        val didDetails: DIDDetails? = null,
        val acceptLabelerDids: List<String> = emptyList(),
        val labelerProfileMap: Map<String, ActorDefsProfileViewDetailed> = emptyMap(),
        val serviceDidToLabelerViewDetailedMap: Map<String, LabelerViewDetailed> = emptyMap(),
        val muted: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Holds the raw JSON from the latest repository file read. The profile load sets it first, and
     * the chat load, when it runs, overwrites it.
     */
    private var json: String? = null
    val listInfo by lazy { ListInfoForBluesky() }

    /**
     * Example: an empty userId in the pane parameter falls back to the tab account's raw id, so
     * the profile shown is the tab's own account.
     */
    private val targetUserId: String
        get() {
            return (pagerFragmentViewModel.paneInfo.param.userId.ifEmpty { null }
                ?: pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue)
        }

    private val _chatForMember = MutableStateFlow<ConvoDefsConvoView?>(null)
    val chatForMember = _chatForMember.asStateFlow()

    /**
     * Returns the conversation with the target user, or null on any failure. Unlike loadProfileIn,
     * errors never propagate to loadItems.
     */
    private suspend fun loadChatForMemberId(forceReload: Boolean): ConvoDefsConvoView? {
        return try {
            val chatForMember = withContext(Dispatchers.IO) {
                val targetUserId = targetUserId
                logger.dd { "targetUserId[$targetUserId]" }
                val repository = BsFileChatForMemberRepository(
                    pagerFragmentViewModel.tabAccountIdWIN,
                    logger,
                    targetUserId
                )
                // The refresh indicator starts only when the repository is about to call the API;
                // the finally block below stops it.
                repository.setBeforeAPICallListener { startRefreshing() }
                val result = repository.loadAsync(forceReload)
                json = repository.loadJsonFromFile()
                result
            }
            logger.dd { "result: convoId[${chatForMember.convo.id}]" }
            chatForMember.convo
        } catch (e: Exception) {
            // 相手の設定で DM が利用できない場合はエラー表示しない
            if (e is ATProtocolException) {
                // The checks match substrings of the message text. If the server's wording
                // differed, these cases would fall through to the snackbar path below.
                val message = e.message
                if (message != null && message.contains("recipient has disabled incoming messages")) {
                    logger.ii("メッセージ受信拒否: " + e.message)
                    return null
                }
                if (message != null && message.contains("recipient requires incoming messages to come from someone they follow")) {
                    logger.ii("メッセージは「フォローのみ」でフォローされていない: " + e.message)
                    return null
                }
                if (message != null && message.contains("Bad token scope")) {
                    logger.ii("Bad token scope: " + e.message)
                    return null
                }
            }
            // Any other failure, including an ATProtocolException with a different message, is
            // logged and shown to the user, and chatForMember stays null.
            logger.ee(e)
            pagerFragmentViewModel.showSnackbarOrToast(e.message ?: "error")
            null
        } finally {
            // A finally block runs on every exit, including the early returns in the catch block,
            // so the indicator is cleared after each attempt.
            stopRefreshing()
        }
    }

    /**
     * Needs _profile to be set already: with no profile, the block returns null before creating a
     * repository. Errors are only logged.
     */
    private suspend fun loadDidDetailsIn(forceReload: Boolean): DIDDetails? {
        return try {
            val describeRepoResponse = withContext(Dispatchers.IO) {
                val accountId = pagerFragmentViewModel.tabAccountIdWIN
                val did = _profile.value?.did ?: return@withContext null
                val repository = BsFileDescribeRepoRepository(accountId, did, logger)
                repository.loadAsync(forceReload)
            }
            describeRepoResponse?.didDoc?.asDIDDetails
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    /**
     * Has no catch, so a failure reaches the handler in loadItems and skips every later step
     * there. The finally block still stops the indicator.
     */
    private suspend fun loadProfileIn(forceReload: Boolean): ActorDefsProfileViewDetailed? {
        return try {
            withContext(Dispatchers.IO) {
                logger.dd {
                    val screenName = pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
                    val accountId = pagerFragmentViewModel.tabAccountIdWIN.accountId
                    "screenName[@$screenName], accountId[$accountId]"
                }
                val targetUserId = targetUserId
                logger.dd { "targetUserId[$targetUserId]" }
                val repository = BsUserDetailedRepository(pagerFragmentViewModel.tabAccountIdWIN, logger, targetUserId)
                repository.setBeforeAPICallListener { startRefreshing() }
                val result = repository.loadAsync(forceReload)
                json = repository.loadJsonFromFile()
                result
            }
        } finally {
            stopRefreshing()
        }
    }

    private suspend fun loadItems(forceReload: Boolean) {
        // Launched separately, so labeler info is gathered alongside the profile load rather than
        // before it. Each of the three callbacks replaces one UiState field.
        viewModelScope.launch {
            GatherLabelerInfoUseCase(viewModelScope, pagerFragmentViewModel).gatherLabelerInfoAsync(
                { dids ->
                    _uiState.update { it.copy(acceptLabelerDids = dids) }
                },
                { profiles ->
                    _uiState.update { it.copy(labelerProfileMap = profiles) }
                },
                { labelers ->
                    _uiState.update { it.copy(serviceDidToLabelerViewDetailedMap = labelers) }
                },
            )
        }

        // Clearing first makes itemCount read 0 until the new profile arrives. A plain initial
        // load keeps whatever profile is already set.
        if (forceReload) {
            _profile.value = null
        }

        try {
            // プロフィール情報の取得
            _profile.value = loadProfileIn(forceReload)

            // 自分自身かどうかをチェック
            val myAccountId = pagerFragmentViewModel.tabAccountIdWIN.accountId
            logger.dd { "myAccountId[$myAccountId], userDid[${_profile.value?.did}]" }
            // Example: if the tab account's raw id equals the loaded profile's DID, isMe becomes
            // true. With no profile, the comparison is against null.
            _isMe.value = (myAccountId.rawValue == _profile.value?.did)

            // ミュートチェック
            _uiState.update {
                // update may rerun this lambda when a labeler callback changes _uiState at the
                // same moment, so the mute check can execute more than once.
                val muted = BsMuteChecker(logger).isMuteUser(_profile.value?.toBsUserBasic)
                logger.dd { "muted[$muted]" }
                it.copy(muted = muted)
            }

            // DM 情報の取得(自分自身の場合は取得しない)
            _chatForMember.value = if (_isMe.value) null else loadChatForMemberId(forceReload)

            // DIDDetails の取得(デバッグモードのみ)
            if (TkConfig.debugMode) {
                // loadDidDetailsIn reads _profile, so this step must stay after the profile load.
                _uiState.update { it.copy(didDetails = loadDidDetailsIn(forceReload)) }
            }
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.showSnackbarOrToast(e.message ?: "error")
        }
    }

    fun doForceReload() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(true)
        }
    }

    /**
     * Either 0 or 1: the profile is rendered as a single row once loaded.
     */
    override val itemCount: Int get() = if (profile.value != null) 1 else 0

    /**
     * Prefers the pane parameter's screen name, like targetUserId, and falls back to the tab
     * account's own. Returns null when neither is set.
     */
    fun getTargetScreenName(): String? {
        return pagerFragmentViewModel.paneInfo.param.screenName?.rawValue
            ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
    }

    // effect
    sealed class Effect {
        data class Follow(val user: ActorDefsProfileViewDetailed) : Effect()
        data class OpenExternalBrowser(val url: String) : Effect()
        data class OpenHashtag(val hashtag: String) : Effect()
        data class OpenImageViewer(val url: String?) : Effect()
        data class ShowDebugMenu(val user: ActorDefsProfileViewDetailed) : Effect()
        data class ShowFollowFollowers(
            val user: ActorDefsProfileViewDetailed,
            val showFollows: Boolean
        ) : Effect()

        data class ShowProfileEditActivity(val user: ActorDefsProfileViewDetailed) : Effect()
        data class ShowProfileOtherMenu(val user: ActorDefsProfileViewDetailed) : Effect()
        data class ShowUser(val screenName: String, val did: String) : Effect()
        data class StartSendMessage(val user: ActorDefsProfileViewDetailed) : Effect()
        data class StartSendPost(val user: ActorDefsProfileViewDetailed) : Effect()
        data object OpenKnownFollowers : Effect()
    }

    /**
     * Has no replay or extra buffer. emit suspends until current collectors take the value, and a
     * value emitted while nothing collects is dropped.
     */
    internal val _effect = MutableSharedFlow<BsProfileFragmentViewModel.Effect>()
    val effect = _effect.asSharedFlow()

    /**
     * This handler and the onClick handlers below only emit an Effect from viewModelScope; the
     * screen performs the actual action.
     */
    fun onClickDebugButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.ShowDebugMenu(user)) }
    }

    fun onClickEditProfileButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.ShowProfileEditActivity(user)) }
    }

    fun onClickFollowButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.Follow(user)) }
    }

    /**
     * The followers count passes showFollows false, and the follows count below passes true.
     */
    fun onClickFollowersCount(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.ShowFollowFollowers(user, false)) }
    }

    fun onClickFollowsCount(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.ShowFollowFollowers(user, true)) }
    }

    fun onClickHashtag(hashtag: String) {
        viewModelScope.launch { _effect.emit(Effect.OpenHashtag(hashtag)) }
    }

    fun onClickKnownFollowersArea() {
        viewModelScope.launch { _effect.emit(Effect.OpenKnownFollowers) }
    }

    fun onClickOtherMenuButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.ShowProfileOtherMenu(user)) }
    }

    fun onClickSendMessageButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.StartSendMessage(user)) }
    }

    fun onClickSendPostButton(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.StartSendPost(user)) }
    }

    fun onClickUrl(url: String) {
        viewModelScope.launch { _effect.emit(Effect.OpenExternalBrowser(url)) }
    }

    fun onClickUserBanner(user: ActorDefsProfileViewDetailed) {
        // banner and avatar may be null, which is why OpenImageViewer takes a nullable url.
        viewModelScope.launch { _effect.emit(Effect.OpenImageViewer(user.banner)) }
    }

    fun onClickUserIcon(user: ActorDefsProfileViewDetailed) {
        viewModelScope.launch { _effect.emit(Effect.OpenImageViewer(user.avatar)) }
    }

    fun onClickUserName(screenName: String) {
        // The handle is resolved to its DID first: the user deck opened with an empty DID would
        // show the tab's own account.
        viewModelScope.launch { onClickUserNameAsync(screenName) }
    }

    /**
     * A user-triggered refresh is always a forced reload, which clears the current profile first.
     */
    override fun refresh() {
        doForceReload()
    }

    /**
     * Sets profile and UiState directly, without any loading. It also puts the wrap into the
     * shared screen-name cache under its own screenName.
     */
    fun setPreviewData(
        detailed: ActorDefsProfileViewDetailed?,
        wrap: UserWrap?,
        uiState: BsProfileFragmentViewModel.UiState,
    ) {
        _profile.value = detailed
        _uiState.value = uiState
        wrap?.let { BlueskyDBCache.sScreenNameToUserWrapCache.put(it.screenName, it) }
    }

    /**
     * Passes forceReload false where refresh passes true. The repositories receive it as their
     * forceReload argument, and the current profile is not cleared.
     */
    override fun startInitialLoader() {
        logger.dd { "start" }
        viewModelScope.launch { loadItems(false) }
    }
}
