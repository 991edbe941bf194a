/*
 * Runs a Misskey login screen: it keeps screen state in one StateFlow, takes user actions through
 * a Listener, loads a public server list, and walks a chosen server through app registration and
 * auth-session creation. onViewCreated starts the server search and may start authentication at
 * once. Listener methods write their input into the state first, then call filterServers,
 * startSearchServers or startAuthentication, which read it back. One-shot results go out through
 * SharedFlows with no replay, so an event emitted while nothing collects is dropped. The server
 * search and the authentication coroutines both set and clear the same loading flag.
 */
package com.fennoria.login_fediverse.misskey

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.LocaleConfig
import com.fennoria.login_fediverse.misskey.repository.MkyApplicationRegistryRepository
import com.fennoria.login_fediverse.misskey.repository.MkyServerListRepository
import com.fennoria.login_fediverse.util.TPLoginUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.MisskeyFactory
import misskey4j.api.request.GenerateAuthSessionRequest
import misskey4j.api.response.GenerateAuthSessionResponse
import org.koin.core.component.KoinComponent
import java.lang.ref.WeakReference

class MisskeyLoginViewModel : ComposeViewModel(), KoinComponent {
    override val logger = MyLogger("[MisskeyLogin]: ")

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val _showToastEvent = MutableSharedFlow<String>()
    val showToastEvent: SharedFlow<String> = _showToastEvent

    internal val _showServerMenuEvent = MutableSharedFlow<MkyServerNode>()
    val showServerMenuEvent: SharedFlow<MkyServerNode> = _showServerMenuEvent

    /**
     * The Triple holds server name, app secret and auth URL, in that order, as built at the end of
     * startAuthenticationProcess.
     */
    private val _startAuthenticationEvent = MutableSharedFlow<Triple<String, String, String>>()
    val startAuthenticationEvent: SharedFlow<Triple<String, String, String>> = _startAuthenticationEvent

    private val _errorMessageEvent = MutableSharedFlow<String>()
    val errorMessageEvent: SharedFlow<String> = _errorMessageEvent

    interface Listener {
        fun onServerNameChanged(serverName: String)
        fun onSameLanguageOnlyChanged(sameLanguageOnly: Boolean)
        fun onForceReloginChanged(forceRelogin: Boolean)
        fun onLoginButtonClicked()
        fun onServerItemClicked(server: MkyServerNode)
        fun onLoginWithAnotherAccount(server: MkyServerNode)
        fun onServerMenuButtonClicked(server: MkyServerNode)
        fun onRefreshServerList()
    }

    val listener = ListenerImpl(this)

    /**
     * Each handler updates _uiState before calling into the view model, because the called methods
     * read serverName, forceRelogin or sameLanguageOnly from the state, not from arguments.
     */
    class ListenerImpl(private val viewModel: MisskeyLoginViewModel) : Listener {
        override fun onServerNameChanged(serverName: String) {
            viewModel._uiState.update { it.copy(serverName = serverName) }
            viewModel.filterServers(serverName)
        }

        override fun onSameLanguageOnlyChanged(sameLanguageOnly: Boolean) {
            viewModel._uiState.update { it.copy(sameLanguageOnly = sameLanguageOnly) }
            // The language filter is applied only while loading the list, so changing this option
            // has to run the search again.
            viewModel.startSearchServers()
        }

        override fun onForceReloginChanged(forceRelogin: Boolean) {
            viewModel._uiState.update { it.copy(forceRelogin = forceRelogin) }
        }

        override fun onLoginButtonClicked() {
            // The forceRelogin value comes from this snapshot, while startAuthentication reads
            // serverName from the state after the update below, so it gets the normalized name.
            val uiState = viewModel._uiState.value
            val serverName = TPLoginUtil.normalizeInstanceNameText(uiState.serverName)
            viewModel._uiState.update { it.copy(serverName = serverName) }
            viewModel.startAuthentication(uiState.forceRelogin)
        }

        override fun onServerItemClicked(server: MkyServerNode) {
            viewModel._uiState.update { it.copy(serverName = server.domain) }
            // Passes false as forceRegisterApp, whereas onLoginWithAnotherAccount passes true for
            // the same server.
            viewModel.startAuthentication(false)
        }

        override fun onLoginWithAnotherAccount(server: MkyServerNode) {
            viewModel._uiState.update { it.copy(serverName = server.domain) }
            viewModel.startAuthentication(true)
        }

        override fun onServerMenuButtonClicked(server: MkyServerNode) {
            // Listener methods are not suspending, so the emit runs in a coroutine on
            // viewModelScope.
            viewModel.viewModelScope.launch {
                viewModel._showServerMenuEvent.emit(server)
            }
        }

        override fun onRefreshServerList() {
            viewModel.startSearchServers(true)
        }
    }

    /**
     * servers is the fetched list after the size, sort and language steps; filteredServers is
     * servers narrowed by the serverName text and is rebuilt whenever either one changes.
     */
    data class UiState(
        val serverName: String = "",
        val sameLanguageOnly: Boolean = true,
        val forceRelogin: Boolean = false,
        val loading: Boolean = false,
        val servers: List<MkyServerNode> = listOf(),
        val filteredServers: List<MkyServerNode> = listOf(),
    )

    /**
     * Held weakly so the view model does not keep the context alive; it is only assigned, in
     * onViewCreated.
     */
    private var contextRef: WeakReference<Context>? = null

    private var searchJob: Job? = null
    private var searchLoading = false
    private var authLoadingCount = 0

    private fun publishLoading() {
        _uiState.update { it.copy(loading = searchLoading || authLoadingCount > 0) }
    }

    /**
     * Matching is a case-sensitive substring test: with "mis", domain "misskey.io" matches but
     * "Misskey.io" does not. Empty text keeps every server.
     */
    private fun filterServers(filterText: String) {
        val servers = if (filterText.isEmpty()) {
            _uiState.value.servers
        } else {
            _uiState.value.servers.filter {
                it.domain.contains(filterText)
                    || it.name.contains(filterText)
                    || it.metaDescription?.contains(filterText) == true
            }
        }
        _uiState.update { it.copy(filteredServers = servers) }
    }

    /**
     * The session call blocks on get(), so the only shown caller runs it on Dispatchers.Default.
     * The response is cast to GenerateAuthSessionResponse to read its url.
     */
    fun getAuthenticationUrl(host: String, appSecret: String?): String? {
        val misskey = MisskeyFactory.getInstance(host)
        val session = run {
            val request = GenerateAuthSessionRequest.builder()
                .appSecret(appSecret)
                .build()
            misskey.auth().sessionGenerate(request).get()
        }
        return (session as GenerateAuthSessionResponse).url
    }

    private fun showToast(message: String) {
        viewModelScope.launch {
            _showToastEvent.emit(message)
        }
    }

    /**
     * A rejected name goes to errorMessageEvent rather than a toast, and the loading flag is never
     * touched.
     */
    private fun startAuthentication(forceRegisterApp: Boolean) {
        logger.dd { "startAuthentication: forceRegisterApp[$forceRegisterApp]" }
        val serverName = _uiState.value.serverName
        if (serverName.contains("@")) {
            // 例えば "@test@example.com" などと入力した場合
            viewModelScope.launch {
                _errorMessageEvent.emit("インスタンス名に '@' を含めることはできません")
            }
            return
        }
        startAuthenticationProcess(serverName, forceRegisterApp)
    }

    /**
     * Runs on Main and switches to Default only for the two network steps. The finally block
     * releases its share of loading on every exit: success, the early return@launch paths, cancellation, or an
     * exception other than MisskeyException, which is not caught here.
     */
    private fun startAuthenticationProcess(
        serverName: String,
        forceRegisterApp: Boolean
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            authLoadingCount++
            publishLoading()
            try {
                // シークレットの取得
                val appSecret = try {
                    withContext(Dispatchers.Default) {
                        MkyApplicationRegistryRepository(logger).loadAppSecretOrRegister(
                            serverName,
                            forceRegisterApp
                        )
                    }
                } catch (e: MisskeyException) {
                    logger.ee(e)
                    null
                }
                // The secret itself is never logged, only whether it is null.
                logger.dd { "secret: ${if (appSecret == null) "null" else "****"}" }
                if (appSecret == null) {
                    showToast("アプリの登録ができませんでした")
                    return@launch
                }

                // Each of the two fixed 1500 ms pauses delays the process, so the authentication
                // event comes at least three seconds after registration succeeds.
                delay(1500)

                // 認証URLの取得
                val authUrl = try {
                    withContext(Dispatchers.Default) {
                        getAuthenticationUrl(serverName, appSecret)
                    }
                } catch (e: MisskeyException) {
                    logger.ee(e)
                    null
                }
                logger.ii("URL: $authUrl")
                if (authUrl == null) {
                    showToast("認証URLを取得できません")
                    return@launch
                }

                delay(1500)
                logger.dd { "wait done" }

                // 認証を開始するイベントを発行
                _startAuthenticationEvent.emit(
                    Triple(serverName, appSecret, authUrl)
                )
            } finally {
                authLoadingCount--
                publishLoading()
            }
        }
    }

    /**
     * The repository is always built for the Misskey software type. forceReload is passed on to
     * loadAsyncOrNull, and only onRefreshServerList sets it.
     */
    private fun startSearchServers(forceReload: Boolean = false) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            searchLoading = true
            publishLoading()

            // The option is read once when the coroutine starts, so a later toggle applies through
            // the new search that the toggle itself starts.
            val sameLangOption = _uiState.value.sameLanguageOnly
            logger.dd { "sameLanguageOnly[$sameLangOption]" }

            // サーバーリストの取得
            val mkyServers = withContext(Dispatchers.IO) {
                val repository = MkyServerListRepository(
                    logger,
                    MkyServerListRepository.SoftwareType.Misskey
                )
                repository.loadAsyncOrNull(forceReload)
            }
            logger.dd { "misskeyServers: ${mkyServers?.data?.query?.size}" }
            // Loading is cleared right after the fetch, before the list is filtered and published.
            searchLoading = false
            publishLoading()

            try {
                val filteredList = ArrayList<MkyServerNode>()

                // A null result, or null data or query, leaves filteredList empty, so servers
                // becomes an empty list.
                mkyServers?.let {
                    val misskeyServers = it.data?.query
                    logger.dd { "misskey servers: ${misskeyServers?.size}" }

                    misskeyServers?.let { list ->
                        list.forEach { server ->
                            if (server.totalUsers >= 10) {
                                filteredList.add(server)
                            }
                        }
                    }
                }

                logger.ii("total servers: ${filteredList.size}")
                if (filteredList.size > 1) {
                    filteredList.sortByDescending { it.totalUsers }
                }

                if (sameLangOption) {
                    val lang = LocaleConfig.getCurrentLang()
                    logger.dd { "lang: $lang" }
                    // Keeps only servers whose detectedLanguage equals the current app language,
                    // after the sort, so the order by user count stays the same.
                    filteredList.removeAll { it.detectedLanguage != lang }
                }

                _uiState.update { it.copy(servers = filteredList) }

                // Runs the text filter again so filteredServers matches the new servers list and
                // the name already typed.
                filterServers(_uiState.value.serverName)
            } catch (e: Throwable) {
                logger.ee(e)
            }
        }
    }

    /**
     * The search and, if a non-empty initial name is given, authentication with forceRegisterApp
     * true start as two coroutines that run at the same time.
     */
    fun onViewCreated(context: Context, initialInstanceName: String? = null) {
        contextRef = WeakReference(context)

        // サーバーリストの取得開始
        startSearchServers()

        // 初期インスタンス名がある場合は自動で認証を開始
        initialInstanceName?.let {
            if (it.isNotEmpty()) {
                _uiState.update { state -> state.copy(serverName = it) }
                startAuthentication(true)
            }
        }
    }
}
