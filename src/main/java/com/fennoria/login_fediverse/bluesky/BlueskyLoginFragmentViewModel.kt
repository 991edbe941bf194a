/*
 * Holds the Bluesky login form and turns a button click into a session request against the
 * bsky.social service, then into a stored account. The screen writes the input flows, shows the
 * loading flag, and collects the event flows for toast text, the finished result, URL clicks and
 * focus. When onViewCreated has stored a context, failure messages use the localized text. The
 * request runs on the IO dispatcher inside viewModelScope, and a failure ends in a toast instead
 * of an account. Before storing, a new account is refused once ten Bluesky accounts exist.
 */
package com.fennoria.login_fediverse.bluesky

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_bsky.BlueskyExceptionToMessageConverter
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.public_resource.R
import java.lang.ref.WeakReference
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.domain.Service

/**
 * Logs in to Bluesky with a handle (or mail address) and an app password: the session the server
 * creates becomes the account (its access and refresh tokens).
 */
class BlueskyLoginFragmentViewModel : ComposeViewModel(), KoinComponent {

    override val logger = MyLogger("[BlueskyLogin]: ")

    private val accountRepository: AccountRepository by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    val userNameOrMailAddress = MutableStateFlow("")
    val password = MutableStateFlow("")
    val loading = MutableStateFlow(false)

    private val _showToastEvent = MutableSharedFlow<String>()
    val showToastEvent: SharedFlow<String> = _showToastEvent

    /**
     * true: the account is stored; false: it is a new account over the limit, not stored.
     */
    private val _loginFinished = MutableSharedFlow<Boolean>()
    val loginFinished: SharedFlow<Boolean> = _loginFinished

    private val _clickUrlEvent = MutableSharedFlow<String>()
    val clickUrlEvent: SharedFlow<String> = _clickUrlEvent

    private val _focusToPasswordEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val focusToPasswordEvent: SharedFlow<Unit> = _focusToPasswordEvent

    /**
     * Holds the application context weakly; only the failure message reads it, and a null here
     * falls back to "Failed".
     */
    private var contextRef: WeakReference<Context>? = null

    fun onViewCreated(context: Context) {
        contextRef = WeakReference(context.applicationContext)
    }

    fun focusToPassword() {
        // tryEmit does not suspend, and the single extra buffer slot lets it succeed while a
        // collector is still handling the previous event.
        _focusToPasswordEvent.tryEmit(Unit)
    }

    fun onClickUrl(url: String) {
        viewModelScope.launch {
            _clickUrlEvent.emit(url)
        }
    }

    fun onLoginButtonClicked() {
        // Example: " @alice.bsky.social " becomes "alice.bsky.social"; the password is used
        // exactly as typed.
        val identifier = userNameOrMailAddress.value.trim().removePrefix("@")
        val password = password.value
        if (identifier.isEmpty() || password.isEmpty()) {
            return
        }

        viewModelScope.launch {
            loading.value = true
            // loading is cleared in finally, so it drops on success and on failure alike, before
            // the account is checked and stored.
            val session = try {
                withContext(Dispatchers.IO) {
                    BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).server().createSession(
                        ServerCreateSessionRequest().also {
                            it.identifier = identifier
                            it.password = password
                        }
                    ).data
                }
            } catch (e: Exception) {
                logger.ee(e)
                val failed = contextRef?.get()?.getString(R.string.common_failed_message) ?: "Failed"
                // The message is the failure prefix, a newline, and then the converter's text for
                // the exception or, when the converter gives null, the exception's own message.
                _showToastEvent.emit("$failed\n${BlueskyExceptionToMessageConverter.formatException(e) ?: e.message}")
                return@launch
            } finally {
                loading.value = false
            }
            logger.ii("session created: did[${session.did}], handle[${session.handle}]")

            val accountId = AccountId(session.did)
            // An account counts as new when no stored account matches the session's did at
            // bsky_social.
            val isNewAccount = accountRepository.getAccountByAccountId(accountId.withInstance(InstanceName.bsky_social)) == null
            // Example: with ten Bluesky accounts stored, a new did ends with loginFinished false,
            // while a did already stored goes on to addNewAccount whatever the count.
            if (isNewAccount && accountRepository.accounts.count { it.serviceType == ServiceType.Bluesky } >= 10) {
                _loginFinished.emit(false)
                return@launch
            }

            accountRepository.addNewAccount(
                accountId,
                ScreenName(session.handle),
                InstanceName.bsky_social,
                session.accessJwt,
                session.refreshJwt,
                "",
                null,
                ServiceType.Bluesky,
            )
            firebaseAnalytics.login("bluesky.password")
            _loginFinished.emit(true)
        }
    }
}
