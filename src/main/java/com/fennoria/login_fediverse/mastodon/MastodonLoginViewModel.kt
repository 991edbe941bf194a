/*
 * Runs the Mastodon login screen. The view calls onViewCreated first, then sends user actions
 * through ListenerImpl. ListenerImpl edits one UiState flow and starts a server search, a filter
 * pass or the login flow. Server lists and blocked domains load in coroutines on viewModelScope
 * and write into UiState, where later filtering and login checks read them. Login either hands the
 * normalized instance name back (instance-select mode) or loads or registers a client and builds
 * an OAuth URL. One-time results such as toasts, menus, errors and the OAuth start go out on
 * separate SharedFlows for the view to collect.
 */
package com.fennoria.login_fediverse.mastodon

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LocaleConfig
import com.fennoria.login_fediverse.mastodon.repository.MastodonServersFetcher
import com.fennoria.login_fediverse.mastodon.repository.MstDomainBlocksRepository
import com.fennoria.login_fediverse.mastodon.repository.MstInstanceClientRegistryRepository
import com.fennoria.login_fediverse.util.TPLoginUtil
import java.lang.ref.WeakReference
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mastodon4j.MastodonClient
import mastodon4j.api.Scope
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Mastodon ログイン画面向け ViewModel
 */
class MastodonLoginViewModel : ComposeViewModel(), KoinComponent {

    /**
     * Callbacks the screen calls for user input; ListenerImpl passes each one to the view model.
     */
    interface Listener {
        fun onServerMenuButtonClicked(item: MstInstanceEntry)
        fun onServerItemClicked(item: MstInstanceEntry)
        fun onLoginWithAnotherAccount(item: MstInstanceEntry)
        fun onSameLanguageOnlyChanged(checked: Boolean)
        fun onInstanceNameChanged(text: String)
        fun onForceReloginChanged(checked: Boolean)
        fun onRefreshServerList()
        fun onLoginButtonClicked()
    }

    /**
     * Immutable snapshot of the screen: servers is the full fetched list, filteredServers is the
     * part matching instanceName, and blockingServers holds domains that login refuses.
     */
    data class UiState(
        val instanceName: String = "",
        val sameLanguageOnly: Boolean = true,
        val forceRelogin: Boolean = false,
        val isInstanceSelectMode: Boolean = false,
        val loading: Boolean = false,
        val servers: List<MstInstanceEntry> = emptyList(),
        val filteredServers: List<MstInstanceEntry> = emptyList(),
        val blockingServers: List<String> = emptyList(),
    )

    override val logger: MyLogger = MyLogger("[MastodonLogin]: ")

    private val flavorConstants: FlavorConstants by inject()
    private val accountRepository: AccountRepository by inject()

    /**
     * Every change goes through update with copy, an atomic read-modify-write, so coroutines on
     * Default and Main don't overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Event flows have no replay or buffer: emit waits for active collectors, and an event emitted
     * while nothing collects is lost.
     */
    private val _showToastEvent = MutableSharedFlow<String>()
    val showToastEvent: SharedFlow<String> = _showToastEvent

    private val _showServerMenuEvent = MutableSharedFlow<MstInstanceEntry>()
    val showServerMenuEvent: SharedFlow<MstInstanceEntry> = _showServerMenuEvent

    private val _returnInstanceNameEvent = MutableSharedFlow<String>()
    val returnInstanceNameEvent: SharedFlow<String> = _returnInstanceNameEvent

    /**
     * Carries the client registration info together with the OAuth URL built from its client id.
     */
    private val _startOAuthEvent = MutableSharedFlow<Pair<MstInstanceClientRegistryInfo, String>>()
    val startOAuthEvent: SharedFlow<Pair<MstInstanceClientRegistryInfo, String>> = _startOAuthEvent

    private val _errorMessageEvent = MutableSharedFlow<String>()
    val errorMessageEvent: SharedFlow<String> = _errorMessageEvent

    /**
     * Weak so this view model does not keep the screen's Context alive; lateinit, so reading it
     * before onViewCreated throws.
     */
    private lateinit var contextRef: WeakReference<Context>

    private var searchJob: Job? = null
    private var searchLoading = false
    private var authLoadingCount = 0

    private fun publishLoading() {
        _uiState.update { it.copy(loading = searchLoading || authLoadingCount > 0) }
    }

    val listener = ListenerImpl(this)

    class ListenerImpl(
        private val viewModel: MastodonLoginViewModel
    ) : Listener {
        override fun onForceReloginChanged(checked: Boolean) {
            viewModel._uiState.update { it.copy(forceRelogin = checked) }
        }

        // Filtering uses the raw typed text; normalization happens only when a login starts.
        override fun onInstanceNameChanged(text: String) {
            viewModel._uiState.update { it.copy(instanceName = text) }
            viewModel.showServersFilteredByInputUrl(text)
        }

        override fun onLoginButtonClicked() {
            // Passing false lets the forceRelogin flag in UiState decide.
            viewModel.onSelected(false)
        }

        // Always forces relogin, so the stored client registration for this instance is removed
        // before the token request.
        override fun onLoginWithAnotherAccount(item: MstInstanceEntry) {
            viewModel._uiState.update { it.copy(instanceName = item.name) }
            viewModel.onSelected(forceRelogin = true)
        }

        override fun onRefreshServerList() {
            // Passes forceRefresh = true to the fetcher; other callers use the default false.
            viewModel.startSearchServers(true)
        }

        override fun onSameLanguageOnlyChanged(checked: Boolean) {
            viewModel._uiState.update { it.copy(sameLanguageOnly = checked) }
            // The query and cache file name both depend on sameLanguageOnly, so the list is
            // fetched again.
            viewModel.startSearchServers()
        }

        override fun onServerItemClicked(item: MstInstanceEntry) {
            viewModel._uiState.update { it.copy(instanceName = item.name) }
            viewModel.onSelected(forceRelogin = false)
        }

        override fun onServerMenuButtonClicked(item: MstInstanceEntry) {
            // emit suspends, so it must run inside a coroutine.
            viewModel.viewModelScope.launch {
                viewModel._showServerMenuEvent.emit(item)
            }
        }
    }

    fun onViewCreated(
        context: Context,
        isInstanceSelectMode: Boolean,
        refreshTargetInstanceName: String
    ) {
        contextRef = WeakReference(context)
        _uiState.update { it.copy(isInstanceSelectMode = isInstanceSelectMode) }
        startSearchServers()
        startGetBlockingServers()
        // A non-empty name starts a forced token refresh for that instance straight away,
        // alongside the two loads above.
        if (refreshTargetInstanceName.isNotEmpty()) {
            startRefreshAccessTokenByInstanceName(refreshTargetInstanceName)
        }
    }

    private fun onSelected(forceRelogin: Boolean) {
        // state is read before the update below, so its instanceName is still raw;
        // startGetRequestToken later reads the normalized name from _uiState.
        val state = _uiState.value
        val instanceName = TPLoginUtil.normalizeInstanceNameText(
            state.instanceName
        )
        _uiState.update { it.copy(instanceName = instanceName) }

        val isInstanceSelectMode = state.isInstanceSelectMode
        // In select mode the name is only handed back to the caller and no token request is made.
        if (isInstanceSelectMode) {
            viewModelScope.launch {
                _returnInstanceNameEvent.emit(instanceName)
            }
            return
        }

        // The effective flag is forceRelogin OR the UiState checkbox.
        startGetRequestToken(if (forceRelogin) true else state.forceRelogin)
    }

    /**
     * Keeps entries whose name or short description contains the text (case-sensitive). An entry
     * with no info matches only by name. For example, "foo" keeps "foo.bar" but not "Foo.bar";
     * empty text keeps every entry.
     */
    private fun showServersFilteredByInputUrl(text: String) {
        val all = _uiState.value.servers
        val filtered = if (text.isEmpty()) {
            all
        } else {
            all.filter {
                it.name.contains(text) ||
                    (it.info?.short_description?.contains(text) == true)
            }
        }
        _uiState.update { it.copy(filteredServers = filtered) }
    }

    private fun showToast(message: String) {
        viewModelScope.launch {
            _showToastEvent.emit(message)
        }
    }

    /**
     * Loads the domain-block list from a fixed instance on Default after a 200 ms delay. On any
     * exception it only logs, so blockingServers stays empty and no domain is refused.
     */
    private fun startGetBlockingServers() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                logger.dd { "start" }
                delay(200)
                val instanceName = InstanceName("mstdn.jp")
                val repo = MstDomainBlocksRepository(logger, instanceName)
                val rawDomainBlocks = repo.loadAsync(false)
                logger.dd { "domainBlocks: " + rawDomainBlocks.size }
                // Only the domain strings are kept, and startGetRequestToken compares them
                // verbatim.
                val blockingServers = rawDomainBlocks.map { it.domain }
                _uiState.update { it.copy(blockingServers = blockingServers) }
                logger.dd { "done: " + blockingServers.size + "}" }
            } catch (e: Exception) {
                logger.ee(e)
            }
        }
    }

    /**
     * Runs in this order: optional removal of the stored registration, rejection of names
     * containing '@', rejection of blocked domains, then getRequestToken. When forced, the removal
     * runs before the name checks.
     */
    private fun startGetRequestToken(forceReLogin: Boolean) {
        logger.dd { "start: forceReLogin[" + forceReLogin + "]" }
        val instanceName = _uiState.value.instanceName

        if (forceReLogin) {
            logger.dd { "removeInstance: $instanceName" }
            MstInstanceClientRegistryRepository(logger).removeInstance(instanceName)
        }

        if (instanceName.contains("@")) {
            viewModelScope.launch {
                _errorMessageEvent.emit("インスタンス名に '@' を含めることはできません")
            }
            return
        }

        // Exact list membership: a subdomain of a blocked domain is not matched.
        if (instanceName in _uiState.value.blockingServers) {
            logger.ee("ブロックドメインの対象なのでログインできない")
            viewModelScope.launch {
                _showToastEvent.emit("このインスタンスはブロックされています。続行しますか？")
            }
            return
        }

        getRequestToken(instanceName)
    }

    private fun startRefreshAccessTokenByInstanceName(instanceName: String) {
        _uiState.update { it.copy(instanceName = instanceName) }
        // Refreshing always goes through the forced path, so the instance's stored client
        // registration is removed first.
        startGetRequestToken(true)
    }

    private fun startSearchServers(forceRefresh: Boolean = false) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.Main) {
            searchLoading = true
            publishLoading()

            val sameLanguageOnly = _uiState.value.sameLanguageOnly
            logger.dd { "sameLanguageOnly[$sameLanguageOnly]" }
            // Asks for up to 100 servers with at least 10 users, sorted by user count in
            // descending order; the language parameter is added only in same-language mode.
            val url = if (sameLanguageOnly) {
                "?count=100&min_users=10&sort_by=users&sort_order=desc&language=${LocaleConfig.currentLang}"
            } else {
                "?count=100&min_users=10&sort_by=users&sort_order=desc"
            }
            // The cache file name differs by mode, so each mode's list is read from and saved to
            // its own file.
            val instancesListCacheFileName = if (sameLanguageOnly) {
                "instances_list_same_language.json"
            } else {
                "instances_list_all.json"
            }

            // If the Context has been collected, the coroutine ends here without fetching.
            val context = run {
                val ctx = contextRef.get()
                if (ctx == null) return@launch
                ctx
            }

            val fetcher = MastodonServersFetcher(logger)
            val list = fetcher.searchServers(
                context,
                url,
                instancesListCacheFileName,
                forceRefresh
            )
            // yield gives cancellation a chance to stop the coroutine before the fetched list is
            // applied.
            yield()
            searchLoading = false
            publishLoading()

            try {
                // A null or empty result leaves the previous servers and filteredServers
                // unchanged.
                if (list.isNullOrEmpty()) {
                    // nop
                } else {
                    logger.dd { "servers: ${list.size}" }
                    _uiState.update { state -> state.copy(servers = list) }
                    // Reapplies the current input filter so filteredServers matches the newly
                    // loaded list.
                    showServersFilteredByInputUrl(_uiState.value.instanceName)
                }
            } catch (e: Throwable) {
                logger.ee(e)
            }
        }
    }

    /**
     * Launched on Main; the client registration and OAuth URL request run on IO, and the result
     * goes to startOAuthEvent or errorMessageEvent.
     */
    private fun getRequestToken(instanceName: String) {
        viewModelScope.launch(Dispatchers.Main) {
            logger.dd { "start: $instanceName" }

            // 該当インスタンスのアカウントがなければ登録済みのアプリデータを削除する
            if (accountRepository.accounts.any { it.instanceName.rawValue == instanceName }) {
                logger.ii("該当インスタンスのアカウントがあるのでアプリデータを削除しない[$instanceName]")
            } else {
                logger.ii("該当インスタンスのアカウントがないのでアプリデータを削除する[$instanceName]")
                val removed = MstInstanceClientRegistryRepository(logger).removeInstance(instanceName)
                logger.ii("削除完了 -> removed[$removed]")
            }

            authLoadingCount++
            publishLoading()
            // A var so the IO block can set it and the code after withContext can read it.
            var mClientInfo: MstInstanceClientRegistryInfo? = null
            val oAuthUrl: String?
            try {
                logger.dd { "get oAuthUrl: $instanceName" }
                // Any exception from registration or the URL request becomes a null URL, which
                // emits an error message after the finally.
                oAuthUrl = withContext(Dispatchers.IO) {
                    try {
                        logger.ii("registration, start[$instanceName]")
                        mClientInfo = MstInstanceClientRegistryRepository(logger)
                            .loadClientIdSecretFromPreferencesOrRegister(instanceName)
                        logger.ii(
                            "registration, clientId[${mClientInfo!!.clientId}][$instanceName]"
                        )
                        val client = MastodonClient.Builder(
                            instanceName,
                            MstConstants.sOkHttpClientBuilder,
                            MstConstants.sGson
                        ).build()
                        val mastodonCallbackUrl = flavorConstants.mastodonCallbackUrl
                        client.apps.getOAuthUrl(
                            mClientInfo!!.clientId!!,
                            Scope(Scope.Name.ALL),
                            mastodonCallbackUrl
                        )
                    } catch (e: MastodonException) {
                        logger.e(e)
                        null
                    } catch (e: Exception) {
                        logger.ee(e)
                        null
                    }
                }
            } finally {
                // Releases its share of loading on every path, even when an exception is thrown.
                authLoadingCount--
                publishLoading()
            }
            logger.ii("oAuthUrl[$oAuthUrl]")

            if (oAuthUrl == null) {
                // error
                logger.ww("cannot get oAuthUrl")
                viewModelScope.launch {
                    _errorMessageEvent.emit("oAuthUrl を取得できません")
                }
                return@launch
            }

            // mClientInfo is set here, because oAuthUrl is non-null only after the registration
            // call assigned it.
            viewModelScope.launch {
                _startOAuthEvent.emit(Pair(mClientInfo!!, oAuthUrl))
            }
        }
    }
}
