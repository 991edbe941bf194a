/*
 * The Bundle arguments fix the account and, for an edit, the list id. startInitialLoader then
 * fetches that list into listTitle and listRepliesPolicy, which the screen reads and writes.
 * createOrEdit rejects an empty title, sends either a create or an edit call depending on
 * mEditListId, pauses, and emits the resulting id on dismissEvent. Progress text and errors go out
 * through progressMessage and exceptionOccurred. loadArgs has to run before either network path,
 * because both read the lateinit account.
 */
package com.fennoria.pf_fediverse.mst_list_edit_dialog

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_api.FennoRiaValidationException
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.exception.MastodonException
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.MstListRepliesPolicy
import mastodon4j.api.method.ListsMethod

/**
 * The Mastodon list create/edit dialog's state (no file held it; written from
 * MstListEditDialogFragment's calls, as the Misskey list dialog's view model): the list's title and
 * replies policy, loaded from the server for an edit, and saved by createOrEdit.
 */
class MstListEditDialogFragmentViewModel : ComposeViewModel() {
    override val logger: MyLogger = MyLogger("[${MstListEditDialogFragmentViewModel::class.java.simpleName}]")

    /**
     * Reading this before loadArgs has assigned it throws UninitializedPropertyAccessException.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN

    /**
     * Null means a new list is created; non-null means that list is loaded and edited.
     */
    var mEditListId: String? = null

    /**
     * These defaults stand for a new list. In edit mode, loadListForEdit overwrites them with the
     * server's values.
     */
    val listTitle = MutableStateFlow("")
    val listRepliesPolicy = MutableStateFlow(MstListRepliesPolicy.List)

    /**
     * This has no replay, so an id emitted while no collector is subscribed is dropped.
     */
    private val _dismissEvent = MutableSharedFlow<String?>() // String as list id
    val dismissEvent: SharedFlow<String?> = _dismissEvent

    // progress message ("Loading...", "Saving...", "Editing...", "Waiting...") or null
    private val _progressMessage = MutableStateFlow<String?>(null)
    /**
     * As a StateFlow it keeps the latest message, so a collector that subscribes late still sees
     * the current progress.
     */
    val progressMessage = _progressMessage.asStateFlow()

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    fun loadArgs(args: Bundle?) {
        // If an argument is missing, an empty string is used in its place, and the AccountIdWIN is
        // built from those values.
        val accountId = args?.getString(MstListEditDialogFragment.ARG_KEY_ACCOUNT_ID) ?: ""
        val instanceName = args?.getString(MstListEditDialogFragment.ARG_KEY_ACCOUNT_INSTANCE_NAME) ?: ""
        mTabAccountIdWIN = AccountIdWIN.of(accountId, instanceName)
        // If the key is absent this stays null, which puts the dialog in create mode.
        mEditListId = args?.getString(MstListEditDialogFragment.ARG_KEY_EDIT_LIST_ID)
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            // In create mode nothing is loaded, and the fields keep their defaults.
            if (mEditListId != null) {
                // edit existing list, load list for edit
                loadListForEdit()
            }
        }
    }

    fun createOrEdit() {
        val name = listTitle.value
        viewModelScope.launch {
            logger.dd { "mEditListId[$mEditListId], name[$name]" }

            // Only an empty string is rejected here. A title of spaces alone still reaches the
            // server.
            if (name.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Title is empty."))
                return@launch
            }

            try {
                setProgressMessage(if (mEditListId == null) "Saving..." else "Editing...")
                val list = createOrEditList()

                // After a successful save, "Waiting..." shows for 2000ms before the dialog is
                // dismissed.
                setProgressMessage("Waiting...")

                // 少し待ってから閉じる
                delay(2000)

                logger.dd { "new list id[${list.id}]" }
                // The id is converted to a String because dismissEvent carries String ids.
                dismiss(list.id.toString())
            } catch (e: MastodonException) {
                // When the call fails, dismiss is never reached, so the dialog stays open with its
                // input intact.
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                // The progress text is cleared on every exit: success, failure or cancellation.
                setProgressMessage(null)
            }
        }
    }

    private suspend fun loadListForEdit() {
        try {
            setProgressMessage("Loading...")

            // The id is parsed with toLong. A non-numeric id throws NumberFormatException, and the
            // catch below passes it to exceptionOccurred like any other error.
            val list = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    ListsMethod(Mastodon4jUtil.getMastodonClient(mTabAccountIdWIN, logger))
                        .getList(mEditListId!!.toLong()).executeAndGetValue()
                }
            }

            listTitle.value = list.title
            // If the server gives no policy, List is used, which matches the new-list default.
            listRepliesPolicy.value = list.repliesPolicy ?: MstListRepliesPolicy.List
        } catch (e: Exception) {
            logger.ee(e)
            _exceptionOccurred.emit(e)
        } finally {
            setProgressMessage(null)
        }
    }

    /**
     * Returns the list the server sends back, and createOrEdit takes the new or edited id from it.
     */
    private suspend fun createOrEditList(): MstList {
        val name = listTitle.value
        val policy = listRepliesPolicy.value

        return CoroutineUtil.withNetworkContext {
            val lists = ListsMethod(Mastodon4jUtil.getMastodonClient(mTabAccountIdWIN, logger))
            // Copying the var into a local allows the smart cast to non-null in the else branch.
            val editListId = mEditListId
            if (editListId == null) {
                lists.createList(name, policy).executeAndGetValue()
            } else {
                lists.editList(editListId.toLong(), name, policy).executeAndGetValue()
            }
        }
    }

    /**
     * Each call launches its own coroutine to emit the message.
     */
    private fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    /**
     * A null id means the dialog closed without saving, and a non-null id is the saved list. The
     * function is public so the screen's Cancel button can call it.
     */
    fun dismiss(listId: String?) {
        viewModelScope.launch {
            _dismissEvent.emit(listId)
        }
    }
}
