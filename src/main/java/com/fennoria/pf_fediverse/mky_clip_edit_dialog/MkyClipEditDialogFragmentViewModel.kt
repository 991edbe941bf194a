/*
 * Backs a dialog that creates a new Misskey clip or edits an existing one. loadArgs must run
 * first: it sets the account and the optional clip id. startInitialLoader then fills the name,
 * description and visibility flows from the server, but only when editing. createOrEdit reads
 * those flows, runs the create or edit use case, deletes the clips cache file and sends the
 * resulting id through dismissEvent. Any failure goes to exceptionOccurred, and progressMessage
 * shows a status while work runs.
 */
package com.fennoria.pf_fediverse.mky_clip_edit_dialog

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.core_fediverse.repository.MkyClipsRepository
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_api.FennoRiaValidationException
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.entity.Clip

class MkyClipEditDialogFragmentViewModel : ComposeViewModel() {
    override val logger = MyLogger("[${MkyClipEditDialogFragmentViewModel::class.java.simpleName}}]")

    /**
     * Set by loadArgs; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN
    /**
     * Null means create mode, non-null means edit mode; createOrEdit and startInitialLoader both
     * branch on it.
     */
    var mEditClipId: String? = null

    val clipPublic = MutableStateFlow(false)
    val clipName = MutableStateFlow("")
    val clipDescription = MutableStateFlow("")

    /**
     * Has no replay, so an emission made while nothing collects is lost. It carries the saved clip
     * id, or null.
     */
    private val _dismissEvent = MutableSharedFlow<String?>()
    val dismissEvent: SharedFlow<String?> = _dismissEvent

    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage = _progressMessage.asStateFlow()

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    private suspend fun loadClipForEdit() {
        try {
            setProgressMessage("Loading...")
            val clip: Clip = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    // The !! holds because startInitialLoader only calls this when mEditClipId is
                    // non-null.
                    Misskey4jUtil.getMisskeyInstance(mTabAccountIdWIN, logger).clips().show(mEditClipId!!).get().also {
                        logger.dd { "clip: ${it.name}" }
                    }
                }
            }
            clipPublic.value = clip.isPublic
            clipName.value = clip.name
            // A missing description becomes an empty string, so the text field never sees null.
            clipDescription.value = clip.description ?: ""
        } catch (e: Exception) {
            logger.ee(e)
            _exceptionOccurred.emit(e)
        } finally {
            // Clears the status on both success and failure.
            setProgressMessage(null)
        }
    }

    /**
     * Launching a coroutine lets plain functions and finally blocks call this without suspending.
     */
    private fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    fun createOrEdit() {
        // The values are read before launching, so edits made while saving do not change what is
        // sent.
        val name = clipName.value
        val description = clipDescription.value
        val isPublic = clipPublic.value
        viewModelScope.launch {
            logger.dd { "name[$name], description[$description], public[$isPublic], mEditClipId[$mEditClipId]" }
            // Only an empty name is rejected; a name of only spaces passes.
            if (name.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Clip name is empty."))
                return@launch
            }
            try {
                // For example, mEditClipId "abc" takes the edit branch. Both branches yield a Clip
                // whose id is passed to dismiss.
                val newClip = if (mEditClipId == null) {
                    logger.dd { "クリップ作成開始" }
                    setProgressMessage("Saving...")
                    MkyCreateClipActionUseCase(name, description, isPublic, mTabAccountIdWIN, logger).startAsync()
                } else {
                    logger.dd { "クリップ編集開始" }
                    setProgressMessage("Editing...")
                    MkyEditClipActionUseCase(mEditClipId!!, name, description, isPublic, mTabAccountIdWIN, logger).startAsync()
                }
                setProgressMessage("Waiting...")
                @Suppress("MagicNumber")
                delay(2000)
                MkyClipsRepository(mTabAccountIdWIN, logger).deleteCacheFile()
                logger.dd { "new clip id[${newClip.id}]" }
                dismiss(newClip.id)
            } catch (e: Exception) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    fun dismiss(clipId: String?) {
        viewModelScope.launch {
            _dismissEvent.emit(clipId)
        }
    }

    fun loadArgs(arguments: Bundle?) {
        // Missing arguments become empty strings rather than failing here.
        mTabAccountIdWIN = AccountIdWIN.of(arguments?.getString("account_id") ?: "", arguments?.getString("account_instance_name") ?: "")
        // An absent key gives null, which selects create mode.
        mEditClipId = arguments?.getString("editClipId")
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            // In create mode nothing loads, and the flows keep their defaults.
            if (mEditClipId != null) {
                loadClipForEdit()
            }
        }
    }
}
