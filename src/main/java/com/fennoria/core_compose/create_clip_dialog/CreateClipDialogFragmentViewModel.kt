/*
 * ViewModel behind a dialog that creates a new Misskey clip or edits an existing one. loadArgs
 * reads the account and an optional clip id from the Bundle, and startInitialLoader then fills the
 * name, description and visibility flows from the server when editing. createOrEdit checks the
 * name, runs the create or edit use case, clears the clip cache and emits the clip id on
 * dismissEvent. Progress text and failures reach the UI through progressMessage and
 * exceptionOccurred.
 */
package com.fennoria.core_compose.create_clip_dialog

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_api.FennoRiaValidationException
import com.fennoria.shared_core.repository.MkyClipsRepository
import com.fennoria.shared_core.util.Misskey4jUtil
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

class CreateClipDialogFragmentViewModel : ViewModel() {
    val logger = MyLogger("[MMRelationListViewModel]")

    var isPreview = false
    /**
     * Set only by loadArgs, so loadArgs must run before any method that reads it.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN
    /**
     * Null means create mode. A non-null id switches both startInitialLoader and createOrEdit to
     * edit mode.
     */
    var mEditClipId: String? = null
    val clipPublic = MutableStateFlow(false)
    val clipName = MutableStateFlow("")
    val clipDescription = MutableStateFlow("")

    private suspend fun loadClipForEdit() {
        try {
            setProgressMessage("Loading...")

            val clip = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val instance = Misskey4jUtil.getMisskeyInstance(mTabAccountIdWIN, logger)
                    instance.clips().show(mEditClipId!!).get().also {
                        logger.dd("clip: ${it.name}")
                    }
                }
            }
            clipPublic.value = clip.isPublic
            clipName.value = clip.name
            // A null description becomes an empty string, so the text field always holds a string.
            clipDescription.value = clip.description ?: ""
        } catch (e: Exception) {
            logger.ee(e)
            // Load failures are reported rather than rethrown. The three fields keep whatever
            // values they had before.
            _exceptionOccurred.emit(e)
        } finally {
            setProgressMessage(null)
        }
    }

    fun createOrEdit() {
        // The values are read before launching, so edits made while the save runs do not change
        // what is sent.
        val name = this.clipName.value
        val description = this.clipDescription.value
        val cpublic = this.clipPublic.value
        viewModelScope.launch {
            logger.dd("name[$name], description[$description], public[$cpublic], mEditClipId[$mEditClipId]")

            // Only a zero-length name is rejected. A name of spaces passes this check.
            if (name.isEmpty()) {
                _exceptionOccurred.emit(
                    FennoRiaValidationException(
                        "Clip name is empty."
                    )
                )
                return@launch
            }

            try {
                val clip = if (mEditClipId == null) {
                    logger.dd("クリップ作成開始")
                    setProgressMessage("Saving...")
                    MkyCreateClipActionUseCase(
                        name,
                        description,
                        cpublic,
                        mTabAccountIdWIN,
                        logger
                    )
                        .startAsync()
                } else {
                    logger.dd("クリップ編集開始")
                    setProgressMessage("Editing...")
                    MkyEditClipActionUseCase(
                        mEditClipId!!,
                        name,
                        description,
                        cpublic,
                        mTabAccountIdWIN,
                        logger
                    )
                        .startAsync()
                }

                // After the use case returns, "Waiting..." is shown for a fixed 2000 ms before the
                // cache file is removed and the dialog is dismissed.
                setProgressMessage("Waiting...")
                delay(2000)
                MkyClipsRepository(mTabAccountIdWIN, logger)
                    .deleteCacheFile()      // 作成・更新があったのでキャッシュファイルを消す

                logger.dd("new clip id[${clip.id}]")

                dismiss(clip.id)
            } catch (e: MisskeyException) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                // Runs on success and on failure. Because setProgressMessage launches its own
                // coroutine, the clear is queued rather than immediate.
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
        // Missing arguments give empty strings for both the account id and the instance name.
        mTabAccountIdWIN = AccountIdWIN.of(
            arguments?.getString("account_id") ?: "",
            arguments?.getString("account_instance_name") ?: "",
        )
        mEditClipId = arguments?.getString("editClipId")
    }

    private val _redrawCount = MutableStateFlow(0)
    val redrawCount = _redrawCount.asStateFlow()

    fun redraw() {
        logger.dd("do refresh[${_redrawCount.value}]")
        viewModelScope.launch {
            // Each call raises the count by one, for example 0 to 1, so collectors see a new value
            // every time.
            _redrawCount.emit(_redrawCount.value + 1)
        }
    }

    /**
     * No replay is configured, so a dismiss emitted while nothing is collecting is not delivered
     * later.
     */
    private val _dismissEvent = MutableSharedFlow<String?>()
    val dismissEvent: SharedFlow<String?> = _dismissEvent

    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage = _progressMessage.asStateFlow()

    /**
     * The update happens in a launched coroutine, so the new message appears after this method
     * returns.
     */
    fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    fun setPreviewItems() {
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            // In create mode nothing is loaded, and the fields keep their defaults of false and
            // empty strings.
            if (mEditClipId != null) {
                loadClipForEdit()
            }
        }
    }
}
