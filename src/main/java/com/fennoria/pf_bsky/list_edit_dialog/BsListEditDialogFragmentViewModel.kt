/*
 * Drives a dialog that creates a new Bluesky list or edits an existing one. loadArgs must run
 * first, because it sets the account and the optional list URI that every other method reads. In
 * edit mode, startInitialLoader fetches the stored list record to fill the title and description
 * and to keep its avatar and labels. createOrEdit validates the title, sends either a create or an
 * edit request, pauses, and then emits the resulting list URI on dismissEvent. Progress text and
 * failures reach the UI through progressMessage and exceptionOccurred.
 */
package com.fennoria.pf_bsky.list_edit_dialog

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsFacetUtil
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_api.FennoRiaValidationException
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphCreateListRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphEditListRequest
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoGetRecordRequest
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsSelfLabels
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.ATUriParser
import work.socialhub.kbsky.util.facet.FacetUtil

class BsListEditDialogFragmentViewModel : ComposeViewModel() {
    /**
     * Lateinit, so reading it before loadArgs has run throws UninitializedPropertyAccessException.
     */
    lateinit var mTabAccountIdWIN: AccountIdWIN
    /**
     * Null means create mode; a non-null URI switches createOrEdit, createOrEditList and
     * startInitialLoader to edit mode.
     */
    var mEditListUri: String? = null
    override val logger = MyLogger("[${BsListEditDialogFragmentViewModel::class.java.simpleName}}]")

    fun loadArgs(args: Bundle?) {
        // Missing arguments become empty strings, so AccountIdWIN.of always gets non-null values.
        val accountId = args?.getString("account_id") ?: ""
        val accountInstanceName = args?.getString("account_instance_name") ?: ""
        mTabAccountIdWIN = AccountIdWIN.of(accountId, accountInstanceName)
        mEditListUri = args?.getString("editListUri")
    }

    var enableExclusive = MutableStateFlow(false)

    val listTitle = MutableStateFlow("")
    val listDescription = MutableStateFlow("")

    /**
     * No replay and no buffer, so a dismiss event emitted while nothing is collecting is dropped.
     */
    private val _dismissEvent = MutableSharedFlow<String>()
    val dismissEvent: SharedFlow<String> = _dismissEvent

    /**
     * Reads the title and description state when it runs, and returns the list URI from the
     * server's response in both modes.
     */
    private suspend fun createOrEditList(): String {
        logger.dd("Save開始")
        val name = listTitle.value
        val description = listDescription.value
        return CoroutineUtil.withNetworkContext {
            Bsky4JUtil.executeWithAutoRetry(mTabAccountIdWIN, logger) { bsky4JClient ->
                if (mEditListUri == null) {
                    // 新規作成
                    val lastRequest = LastBlueskyRequestDelegate(logger)
                    val result = lastRequest.withProfile("/b/createList", "createList") {
                        // Create mode sends the description as plain text with null facets, unlike
                        // edit mode, which extracts facets.
                        val result = bsky4JClient.bluesky.graph().createList(
                            GraphCreateListRequest(
                                auth = bsky4JClient.authProvider,
                                name = name,
                                description = description,
                                descriptionFacets = null,
                            )
                        )
                        result.data.uri
                    }
                    result
                } else {
                    // 編集
                    val lastRequest = LastBlueskyRequestDelegate(logger)
                    val result = lastRequest.withProfile("/b/editList", "editList") {
                        // Parses the typed description into display text plus rich-text facets, so
                        // links or mentions written as text are sent as structured facets.
                        val ff = FacetUtil.extractFacets(description)
                        val result = bsky4JClient.bluesky.graph().editList(
                            GraphEditListRequest(
                                auth = bsky4JClient.authProvider,
                                listUri = mEditListUri!!,
                                name = name,
                                description = ff.displayText(),
                                descriptionFacets = ff.richTextFacets(LinkedHashMap()),
                                avatar = avatarBlob,  // 読み込み時の値をそのまま送信
                                labels = labels,     // 読み込み時の値をそのまま送信
                            )
                        )
                        result.data.uri
                    }
                    result
                }
            }
        }
    }

    private suspend fun loadListForEdit() {
        try {
            setProgressMessage("Loading...")
            // Splits the list URI into the repo DID and record key used to fetch the record from
            // the app.bsky.graph.list collection.
            val atUriParser = ATUriParser.parse(mEditListUri!!)
            val listData = CoroutineUtil.withNetworkContext {
                Bsky4JUtil.executeWithAutoRetry(mTabAccountIdWIN, logger) { bsky4JClient ->
                    val result = bsky4JClient.bluesky.repo().getRecord(
                        RepoGetRecordRequest(
                            repo = atUriParser.did,
                            collection = "app.bsky.graph.list",
                            rkey = atUriParser.rkey,
                        )
                    )
                    // May be null; the fields below then fall back to an empty title and
                    // description and null avatar and labels.
                    result.data.value.asGraphList
                }
            }
            listTitle.value = listData?.name ?: ""

            // Turns the stored text and facets back into editable text, which extractFacets parses
            // again when the edit is saved.
            val ff = com.fennoria.core_bsky.BsFacetUtil.expandFacets(
                listData?.description ?: "",
                listData?.descriptionFacets,
            )
            listDescription.value = ff

            // Avatar and labels are set only here, so an edit saved before this load finishes
            // sends them as null.
            avatarBlob = listData?.avatar

            labels = listData?.labels
        } catch (e: Exception) {
            logger.ee(e)
            // Load failures are reported through exceptionOccurred rather than thrown, and the
            // dialog stays open.
            _exceptionOccurred.emit(e)
        } finally {
            setProgressMessage(null)
        }
    }

    private var avatarBlob: Blob? = null
    private var labels: LabelDefsSelfLabels? = null

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage: StateFlow<String?> = _progressMessage.asStateFlow()

    /**
     * Launches a separate coroutine for each update, so the caller continues without waiting for
     * the new value to be set.
     */
    private fun setProgressMessage(it: String?) {
        viewModelScope.launch { _progressMessage.emit(it) }
    }

    fun createOrEdit() {
        // These copies only serve logging and validation; createOrEditList reads the state again
        // when it runs.
        val name = listTitle.value
        val description = listDescription.value
        viewModelScope.launch {
            logger.dd("mEditListId[$mEditListUri], name[$name], description[$description]")
            // isEmpty rejects only the empty string, so a title of spaces passes. This check
            // returns before the try block, so no progress message is set.
            if (name.isEmpty()) {
                _exceptionOccurred.emit(FennoRiaValidationException("Title is empty."))
                return@launch
            }
            try {
                if (mEditListUri == null) {
                    // 新規作成
                    logger.dd("リスト作成開始")
                    setProgressMessage("Saving...")
                } else {
                    // 編集
                    logger.dd("リスト編集開始")
                    setProgressMessage("Editing...")
                }

                // Any network or API error thrown here skips the wait and the dismiss and goes to
                // the catch block.
                val newListUri = createOrEditList()

                // 指定時間待機する
                setProgressMessage("Waiting...")
                // Keeps "Waiting..." showing for 2000 ms before the dialog is told to dismiss.
                delay(2000L)

                logger.dd("new list uri[$newListUri]")
                dismiss(newListUri)
            } catch (e: Exception) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            } finally {
                // Runs on success and on failure, clearing the progress message after dismiss has
                // been launched.
                setProgressMessage(null)
            }
        }
    }

    /**
     * Emits in a new coroutine, so callers that are not suspending can request the dismissal.
     */
    fun dismiss(newListUri: String) {
        viewModelScope.launch {
            _dismissEvent.emit(newListUri)
        }
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            // Create mode loads nothing, so the title and description stay empty.
            if (mEditListUri != null) {
                loadListForEdit()
            }
        }
    }
}
