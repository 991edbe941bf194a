/*
 * Backs a dialog that creates a new user list or edits an existing one, holding title, description
 * and visibility as state flows the UI binds to. loadArgs must run first, because it sets the
 * account and, in edit mode, mEditListId, which startInitialLoader then uses to fetch the list and
 * fill the fields. createOrEdit checks the title, sends the v1 create or update call through
 * TPTwitterAPIGate on a network context, and emits the resulting list id on dismissEvent after a
 * pause. Progress text and failures reach the UI through progressMessage and exceptionOccurred.
 */
package com.fennoria.core_compose.tw_list_edit_dialog

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.getV1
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

class TwListEditDialogFragmentViewModel : ComposeViewModel() {
    override val logger = MyLogger("[${TwListEditDialogFragmentViewModel::class.java.simpleName}}]")

    val listTitle = MutableStateFlow("")
    val listDescription = MutableStateFlow("")
    val isPublicList = MutableStateFlow(true)

    /**
     * A MutableSharedFlow with no replay, so a dismiss emitted while nothing collects is not kept
     * for a later collector.
     */
    private val _dismissEvent = MutableSharedFlow<Long?>()
    val dismissEvent: SharedFlow<Long?> = _dismissEvent

    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage: StateFlow<String?> = _progressMessage.asStateFlow()

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred
    /**
     * Set only by loadArgs, so reading it before that call throws.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN
    /**
     * Null means the dialog creates a new list, and a non-null value is the id of the list being
     * edited.
     */
    var mEditListId: Long? = null

    /**
     * The three field values are read before switching context, so the request sends what the
     * fields held when saving began; the null check on mEditListId picks createUserList or
     * updateUserList, and either branch returns the API's UserList.
     */
    private suspend fun createOrEditList(): UserList {
        logger.dd("Save開始")
        val name = listTitle.value
        val description = listDescription.value
        val isPublic = isPublicList.value
        return CoroutineUtil.withNetworkContext {
            val twitter = Twitter4JUtil.getTwitterInstance(mTabAccountIdWIN.accountId)
            if (mEditListId == null) {
                val gate = TPTwitterAPIGate(logger)
                gate.call("v1.createUserList") {
                    twitter.getV1().createUserList(name, isPublic, description)
                }
            } else {
                val gate = TPTwitterAPIGate(logger)
                gate.call("v1.updateUserList") {
                    twitter.getV1().updateUserList(mEditListId!!, name, isPublic, description)
                }
            }
        }
    }

    /**
     * Called only when mEditListId is non-null, which keeps the !! below from failing; any
     * Exception is logged and emitted, and the finally block clears the progress text on both
     * paths.
     */
    private suspend fun loadListForEdit() {
        // 編集時初期表示
        try {
            setProgressMessage("Loading...")

            // (mStatsとしては)ここだけネットワークアクセスなので、これだけ囲う
            val list = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mTabAccountIdWIN.accountId)
                    val gate = TPTwitterAPIGate(logger)
                    gate.call("v1.showUserList") {
                        twitter.getV1().showUserList(mEditListId!!)
                    }.apply {
                        logger.dd("list: $name")
                    }
                }
            }
            listTitle.value = list.name
            listDescription.value = list.description
            isPublicList.value = list.isPublic
        } catch (ex: Exception) {
            logger.ee(ex)
            _exceptionOccurred.emit(ex)
        } finally {
            setProgressMessage(null)
        }
    }

    private fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    fun createOrEdit() {
        // The title is captured before launching, and only a zero-length title is rejected, so a
        // title of a single space passes the check.
        val name = listTitle.value
        viewModelScope.launch {
            logger.dd("mEditListId[${mEditListId}], name[$name]")
            if (name.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Title is empty."))
                return@launch
            }

            try {
                if (mEditListId == null) {
                    logger.dd("リスト作成開始")
                    setProgressMessage("Saving...")
                } else {
                    logger.dd("リスト編集開始")
                    setProgressMessage("Editing...")
                }
                val list = createOrEditList()
                // Shown during the 2000 ms pause that follows a successful save and comes before
                // the dismiss.
                setProgressMessage("Waiting...")
                // 2000ms待ってから閉じる
                delay(2000)
                logger.dd("new list id[${list.id}]")
                // Emits the id of the list just created or updated.
                dismiss(list.id)
            } catch (ex: TwitterException) {
                logger.ee(ex)
                _exceptionOccurred.emit(ex)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    fun dismiss(listId: Long?) {
        viewModelScope.launch {
            _dismissEvent.emit(listId)
        }
    }

    fun loadArgs(args: Bundle?) {
        // A missing bundle or key becomes an empty string.
        val accountId = args?.getString("account_id").orEmpty()
        val accountInstanceName = args?.getString("account_instance_name").orEmpty()
        mTabAccountIdWIN = AccountIdWIN.of(accountId, accountInstanceName)
        // -1 marks the absence of the key: with editListId 42 this gives 42, and with no key or a
        // null bundle it gives null, which selects create mode.
        mEditListId = args?.getLong("editListId", -1L).takeIf { it != -1L }
    }

    fun startInitialLoader() {
        // In create mode this coroutine does nothing, because the fields keep their defaults.
        viewModelScope.launch {
            if (mEditListId != null) {
                loadListForEdit()
            }
        }
    }
}
