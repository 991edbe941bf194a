/*
 * Fetches remote messages on the IO dispatcher and publishes only the entry for this app's own
 * package to LiveData on the main thread. Callers start the fetch with startFetchRemoteMessage and
 * observe remoteMessage for the result.
 */
package com.fennoria.login.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.shared_core.domain.RemoteMessage
import com.fennoria.shared_core.repository.RemoteMessageRepository
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LoginActivityViewModel(application: Application, handle: SavedStateHandle) :
    AndroidViewModel(application), KoinComponent {
    private val flavorConstants: FlavorConstants by inject()

    /**
     * Holds the entry for this app's package and is nullable, but the fetch only ever assigns
     * non-null entries, so observers see a value only after a successful match.
     */
    val remoteMessage = MutableLiveData<RemoteMessage.RemoteMessageEntry?>()
    internal val logger:MyLogger by lazy { MyLogger("[LoginVM]: ")}

    @SuppressLint("StaticFieldLeak")
    private val context: Context = getApplication<Application>().applicationContext

    fun startFetchRemoteMessage() {
        try {
            logger.dd { "start" }
            viewModelScope.launch(Dispatchers.Main) {
                // A new repository is built on every call, and fetch runs off the main thread with
                // the global debug flag passed through.
                val remoteMessages = withContext(Dispatchers.IO) {
                    val repository = RemoteMessageRepository(logger, context)
                    repository.fetch(TkConfig.debugMode)
                }
                // 自身のパッケージを取得
                val remoteMessage = remoteMessages.getApplicationEntry(flavorConstants.myPackageName)
                logger.ii("remoteMessage for this app: [$remoteMessage]")
                // When no entry matches, the previous value is kept rather than cleared; setting
                // .value directly works because this block resumes on Dispatchers.Main.
                remoteMessage?.let {
                    this@LoginActivityViewModel.remoteMessage.value = it
                }
            }
        } catch (e: Throwable) {
            logger.ee(e)
        }
    }
}
