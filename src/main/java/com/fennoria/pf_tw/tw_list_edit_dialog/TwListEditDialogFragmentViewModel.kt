/*
 * Backs a dialog that creates a new Twitter list or edits an existing one, holding title,
 * description and visibility as state flows the UI binds to. loadArgs must run first: it sets the
 * account and, when an edit id is passed, the list id that startInitialLoader uses to fetch and
 * fill the fields. createOrEdit validates the title, saves through the v1 API via
 * TPTwitterAPIGate, waits, then emits the list id on dismissEvent. Progress text goes out on
 * progressMessage and failures on exceptionOccurred, so the view collects all three flows.
 */
package com.fennoria.pf_tw.tw_list_edit_dialog

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.TwitterException
import twitter4j.UserList

/**
 * リスト編集ダイアログの ViewModel
 */
class TwListEditDialogFragmentViewModel : ComposeViewModel() {
    override val logger = MyLogger("[${TwListEditDialogFragmentViewModel::class.java.simpleName}}]")

    val listTitle = MutableStateFlow("")
    val listDescription = MutableStateFlow("")
    val isPublicList = MutableStateFlow(true)

    /**
     * Set only by loadArgs; any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN
    /**
     * Null means create mode, any other value is the id of the list being edited.
     */
    var mEditListId: Long? = null

    /**
     * Without replay or buffer, an emit made while no collector is active is dropped rather than
     * held for later.
     */
    private val _dismissEvent = MutableSharedFlow<Long?>()
    val dismissEvent: SharedFlow<Long?> = _dismissEvent

    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage: StateFlow<String?> = _progressMessage.asStateFlow()

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    /**
     * Reads the three fields before switching context, so what is saved is their value at call
     * time; mEditListId picks create or update.
     */
    private suspend fun createOrEditList(): UserList {
        logger.dd { "Save開始" }

        val name = listTitle.value
        val description = listDescription.value
        val isPublic = isPublicList.value

        return CoroutineUtil.withNetworkContext {
            val twitterInstance = Twitter4JUtil.getTwitterInstance(mTabAccountIdWIN.accountId)

            if (mEditListId == null) {
                TPTwitterAPIGate(logger).call("v1.createUserList") {
                    twitterInstance.v1.createUserList(name, isPublic, description)
                }
            } else {
                TPTwitterAPIGate(logger).call("v1.updateUserList") {
                    twitterInstance.v1.updateUserList(mEditListId!!, name, isPublic, description)
                }
            }
        }
    }

    /**
     * Fills the editable fields from the server; any exception is logged and forwarded, and the
     * progress text is cleared in every case.
     */
    private suspend fun loadListForEdit() {
        try {
            setProgressMessage("Loading...")
            val list = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val twitterInstance = Twitter4JUtil.getTwitterInstance(mTabAccountIdWIN.accountId)

                    val list = TPTwitterAPIGate(logger).call("v1.showUserList") {
                        twitterInstance.v1.showUserList(mEditListId!!)
                    }
                    logger.dd { "list: ${list.name}" }
                    list
                }
            }
            listTitle.value = list.name
            listDescription.value = list.description
            isPublicList.value = list.isPublic
        } catch (e: Exception) {
            logger.ee(e)
            _exceptionOccurred.emit(e)
        } finally {
            setProgressMessage(null)
        }
    }

    /**
     * Each call launches its own coroutine, so the update lands after the caller has moved on.
     */
    private fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    fun createOrEdit() {
        val name = listTitle.value

        viewModelScope.launch {
            logger.dd { "mEditListId[$mEditListId], name[$name]" }
            // isEmpty checks length only, so a title of spaces passes and goes to the API.
            if (name.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Title is empty."))
                return@launch
            }

            // Only TwitterException is caught and forwarded; finally clears the progress text on
            // success and failure alike.
            try {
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
                delay(2000L) // 反映まで適当な間隔を空ける
                logger.dd { "new list id[${list.id}]" }

                // ダイアログを閉じる
                dismiss(list.id)
            } catch (e: TwitterException) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    fun dismiss(listId: Long?) {
        viewModelScope.launch {
            _dismissEvent.emit(listId)
        }
    }

    /**
     * Must follow loadArgs; in create mode it loads nothing.
     */
    fun startInitialLoader() {
        viewModelScope.launch {
            if (mEditListId != null) {
                loadListForEdit()
            }
        }
    }

    fun loadArgs(arguments: Bundle?) {
        // Missing keys or a null bundle give empty strings to AccountIdWIN.of.
        val accountId = arguments?.getString("account_id") ?: ""
        val accountInstanceName = arguments?.getString("account_instance_name") ?: ""
        mTabAccountIdWIN = AccountIdWIN.of(accountId, accountInstanceName)

        // -1 marks no edit id: a bundle without "editListId" yields -1, mapped to null (create
        // mode), while 12345 stays 12345 (edit mode).
        arguments?.getLong("editListId", -1)?.let {
            if (it == -1L) {
                null
            } else {
                it
            }
        }.let {
            mEditListId = it
        }
    }
}
