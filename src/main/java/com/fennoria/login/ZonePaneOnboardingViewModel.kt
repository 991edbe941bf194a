/*
 * Holds the onboarding screen's state in a single StateFlow. onCreate reads the login type from
 * the intent's "type" extra and stores it. It then starts a coroutine that fetches the remote
 * message and sets the app info text. Every change goes through update with copy, so each step
 * replaces only its own field and leaves the others intact.
 */
package com.fennoria.login

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.login.usecase.GetAppInfoUseCase
import com.fennoria.shared_api.LoginType
import com.fennoria.shared_core.domain.RemoteMessage
import com.fennoria.shared_core.usecase.GetRemoteMessageForCurrentPackageUseCase
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ZonePaneOnboardingViewModel : ViewModel() {
    data class UiState(
        val remoteMessage: RemoteMessage.RemoteMessageEntry? = null,
        val appInfo: String = "ZonePane",
        val type: LoginType = LoginType.NewAccount,
    )

    private val logger by lazy {
        MyLogger("[Onboarding]: ")
    }
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private fun startFetchRemoteMessage() {
        try {
            // The message is written in a coroutine that may finish after onCreate returns, so the
            // appInfo update can be emitted before remoteMessage is set.
            viewModelScope.launch(Dispatchers.Main) {
                _uiState.update {
                    it.copy(remoteMessage = GetRemoteMessageForCurrentPackageUseCase().get(logger))
                }
            }
        } catch (e: Throwable) {
            logger.ee(e)
        }
    }

    fun onCreate(intent: Intent) {
        val strType = intent.getStringExtra("type")
        // A missing extra becomes an empty string before the lookup.
        val type = LoginType.fromValue(strType ?: "")
        logger.dd { "type: $type" }
        _uiState.update { it.copy(type = type) }
        startFetchRemoteMessage()
        _uiState.update { it.copy(appInfo = GetAppInfoUseCase().get()) }
    }
}
