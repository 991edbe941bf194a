/*
 * ViewModel for a dialog that creates a Misskey user list or renames an existing one. loadArgs
 * must run first to set the account and the optional list id. startInitialLoader then fills
 * listTitle from the server when a list id was given, and createOrEdit validates the title, calls
 * create or update off the main thread, waits two seconds and emits the resulting list id on
 * dismissEvent. Progress text and failures reach the UI through progressMessage and
 * exceptionOccurred.
 */
package com.fennoria.pf_fediverse.mky_list_edit_dialog

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_api.FennoRiaValidationException
import com.fennoria.shared_core.util.CoroutineUtil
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
import misskey4j.api.request.UsersListsShowRequest
import misskey4j.entity.List

class MkyListEditDialogFragmentViewModel : ComposeViewModel() {
    override val logger: MyLogger = MyLogger("[${MkyListEditDialogFragmentViewModel::class.java.simpleName}}]")

    /**
     * Set only by loadArgs; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN
    /**
     * Null selects create mode, non-null selects edit mode; startInitialLoader, createOrEdit and
     * createOrEditList all branch on it.
     */
    var mEditListId: String? = null

    var enableExclusive = MutableStateFlow(false)
    val listTitle = MutableStateFlow("")

    private val _dismissEvent = MutableSharedFlow<String?>() // String as list id
    val dismissEvent: SharedFlow<String?> = _dismissEvent // listen this to dismiss dialog

    // progress message ("Loading...", "Saving...", "Editing...", "Waiting...") or null
    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage = _progressMessage.asStateFlow()

    /**
     * No replay or buffer is configured, so an exception emitted while nothing collects is
     * dropped.
     */
    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    fun loadArgs(args: Bundle?) {
        // Missing arguments become empty strings rather than failing here.
        val accountId = args?.getString("account_id") ?: ""
        val instanceName = args?.getString("account_instance_name") ?: ""
        mTabAccountIdWIN = AccountIdWIN.of(accountId, instanceName)
        mEditListId = args?.getString("editListId")
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            if (mEditListId == null) {
                // nothing to do, create new list
            } else {
                // edit existing list, load list for edit
                loadListForEdit()
            }
        }
    }

    fun createOrEdit() {
        // Captured once at call time, so validation sees the title as it was when the user
        // confirmed.
        val name = listTitle.value
        viewModelScope.launch {
            logger.dd { "mEditListId[$mEditListId], name[$name]" }

            // is valid input?
            if (name.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Title is empty."))
                return@launch
            }

            try {
                // Both branches call the same method and differ only in progress text; create
                // versus update is decided inside createOrEditList.
                val list = if (mEditListId == null) {
                    logger.dd { "リスト作成開始" }

                    setProgressMessage("Saving...")
                    createOrEditList()
                } else {
                    logger.dd { "リスト編集開始" }

                    setProgressMessage("Editing...")
                    createOrEditList()
                }

                setProgressMessage("Waiting...")

                // 少し待ってから閉じる
                delay(2000)

                logger.dd { "new list id[${list.id}]" }
                dismiss(list.id.toString())
            } catch (e: MisskeyException) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                // Runs on success and on failure, so the progress indicator is always cleared.
                setProgressMessage(null)
            }
        }
    }

    private suspend fun loadListForEdit() {
        try {
            setProgressMessage("Loading...")

            // 対象リストの情報を取得して表示に反映する
            val list = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    // Only reached from the edit branch of startInitialLoader, so the list id is
                    // non-null here.
                    val request = UsersListsShowRequest.builder().listId(mEditListId).build()
                    val misskey = Misskey4jUtil.getMisskeyInstance(mTabAccountIdWIN, logger)
                    val list = misskey.lists().show(request).get()
                    logger.dd { "list: ${list.name}" }
                    list
                }
            }

            listTitle.value = list.name
        } catch (e: Exception) {
            logger.ee(e)
            _exceptionOccurred.emit(e)
        } finally {
            setProgressMessage(null)
        }
    }

    private suspend fun createOrEditList(): List {
        logger.dd { "Save開始" }

        val name = listTitle.value

        return CoroutineUtil.withNetworkContext {
            val misskey = Misskey4jUtil.getMisskeyInstance(mTabAccountIdWIN, logger)
            if (mEditListId == null) {
                // リスト作成
                misskey.lists().create(name).get()
            } else {
                // リスト名を編集
                misskey.lists().update(mEditListId!!, name).get()
            }
        }
    }

    /**
     * Emits in its own coroutine, so callers never suspend on the update.
     */
    private fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    /**
     * A null id is accepted, letting the dialog close without reporting a list.
     */
    fun dismiss(listId: String?) {
        viewModelScope.launch {
            _dismissEvent.emit(listId)
        }
    }
}
