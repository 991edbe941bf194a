/*
 * Shows a Compose dialog for creating or editing a Twitter list and reports the result to the
 * fragment that opened it. show() registers a fragment-result listener on the caller's child
 * fragment manager, then shows the dialog there. The dialog loads its account and list id from its
 * arguments into the view model and binds EditDialogFragmentScreen to the view model's state.
 * While resumed, it collects three view model flows. A non-null dismiss event carries the saved
 * list id, which is sent with the current title as the fragment result before the dialog closes.
 * Errors become a common error message, and progress messages drive a progress dialog.
 */
package com.fennoria.pf_tw.tw_list_edit_dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core_compose.ComposeDialogFragmentDelegate
import com.fennoria.core_compose.R
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.launch
import androidx.compose.material3.MaterialTheme
import androidx.fragment.compose.content
import com.fennoria.domain.TPIcons
import com.fennoria.pf_fediverse.mky_clip_edit_dialog.EditDialogFragmentScreen
import com.fennoria.public_resource.R as PublicResourceIds

/**
 * Twitter list create/edit dialog fragment (no file held it; written in the form of the Misskey list edit dialog for its callers).
 */
class TwListEditDialogFragment : AppCompatDialogFragment() {

    companion object {
        // 引数のキー
        const val ARG_KEY_ACCOUNT_ID = "account_id"
        /**
         * The account id and its instance name are stored as two raw strings for the view model to
         * read back in loadArgs.
         */
        const val ARG_KEY_ACCOUNT_INSTANCE_NAME = "account_instance_name"
        const val ARG_KEY_EDIT_LIST_ID = "editListId"  // 追加・更新対象ID

        // ダイアログとの結果連携用のキー
        private const val REQUEST_KEY = "request_key_my_dialog"
        // ダイアログの処理結果
        private const val RESULT_KEY_CREATED_OR_EDITED_LIST_ID = "result_key_created_or_edited_list_id"
        private const val RESULT_KEY_CREATED_OR_EDITED_LIST_NAME = "result_key_created_or_edited_list_name"

        /**
         * Private, so callers must use show, which registers the result listener before creating
         * the dialog.
         */
        private fun newInstance(
            tabAccountIdWIN: AccountIdWIN,
            editListId: Long?,
        ): TwListEditDialogFragment {
            val dialog = TwListEditDialogFragment()
            // The deprecated setStyle call removes the dialog's title bar and applies the custom
            // dialog style.
            @Suppress("DEPRECATION")
            dialog.setStyle(STYLE_NO_TITLE, R.style.CustomDialogFragment)
            dialog.arguments = Bundle().apply {
                putString(ARG_KEY_ACCOUNT_ID, tabAccountIdWIN.accountId.rawValue)
                putString(ARG_KEY_ACCOUNT_INSTANCE_NAME, tabAccountIdWIN.instanceName.rawValue)
                // A null editListId is stored as -1, the view model's "no list" marker.
                putLong(ARG_KEY_EDIT_LIST_ID, editListId ?: -1L)
            }
            return dialog
        }

        /**
         * リスト作成・編集ダイアログを開く
         * @param fragment ダイアログを開く Fragment
         */
        fun show(
            fragment: Fragment,
            tabAccountId: AccountIdWIN,
            listId: Long?,
            callback: (listId: Long?, listName: String?) -> Unit,
        ) {
            val dialog = newInstance(tabAccountId, listId)

            // The listener and the dialog share fragment's childFragmentManager, which is the
            // dialog's parentFragmentManager, so its setFragmentResult reaches this callback. The
            // listener is tied to fragment's view lifecycle and is dropped when that view is
            // destroyed.
            fragment.childFragmentManager.setFragmentResultListener(REQUEST_KEY, fragment.viewLifecycleOwner) { key, bundle ->
                if (key == REQUEST_KEY) {
                    // 処理結果の取得
                    val createdOrEditedListId = bundle.getLong(RESULT_KEY_CREATED_OR_EDITED_LIST_ID, -1L).takeIf { it != -1L }
                    // The name is null when the bundle lacks the key.
                    val createdOrEditedListName = bundle.getString(RESULT_KEY_CREATED_OR_EDITED_LIST_NAME)
                    // 呼び出し元にコールバック
                    callback(createdOrEditedListId, createdOrEditedListName)
                }
            }
            // The dialog is added to the same manager the listener watches.
            dialog.show(fragment.childFragmentManager, "TwListEditDialogFragment")
        }
    }

    /**
     * Lazy, because the delegate wraps this fragment instance.
     */
    private val delegate by lazy { ComposeDialogFragmentDelegate(this) }

    internal val viewModel: TwListEditDialogFragmentViewModel by viewModels()

    internal val logger: MyLogger by lazy {
        viewModel.logger
    }

    /**
     * One progress dialog is shown and updated per message and closed when the message becomes
     * null.
     */
    internal val progressSupport = ProgressDialogSupport()

    /**
     * Used by the back key and by a null dismiss event. An empty title closes at once; a non-empty
     * title goes through the delegate's confirmThenDismiss.
     */
    private fun confirmThenDismiss() {
        if (viewModel.listTitle.value.isNotEmpty()) {
            delegate.confirmThenDismiss()
        } else {
            dismiss()
        }
    }

    /**
     * Outside-touch cancelling is disabled before super creates the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // ダイアログの外をタップして閉じないようにする
        delegate.disableCancelOnTouchOutside()
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The back key handler is set per view and cleared again in onDestroyView.
        delegate.setBackKeyEvent(::confirmThenDismiss)
        // 引数ロード
        viewModel.loadArgs(arguments)

        return content {
            MaterialTheme {
                // titleId reads mEditListId, which loadArgs has just set. A null id gives the
                // create title, and any other id gives the edit title.
                EditDialogFragmentScreen(
                    viewModel = viewModel,
                    titleId = if (viewModel.mEditListId == null) R.string.menu_create_list else R.string.menu_list_edit,
                    icon = TPIcons.editList,
                    name = viewModel.listTitle,
                    nameLabelId = PublicResourceIds.string.list_name_text,
                    description = viewModel.listDescription,
                    descriptionLabelId = PublicResourceIds.string.list_description_text,
                    isPublic = viewModel.isPublicList,
                    publicLabelId = PublicResourceIds.string.privacy_public,
                    okLabelId = PublicResourceIds.string.private_save_button,
                    onCancel = { viewModel.dismiss(null) },
                    onOk = viewModel::createOrEdit,
                )
            }
        }
    }

    /**
     * Removes the back key handler registered in onCreateView, so it does not outlive the view.
     */
    override fun onDestroyView() {
        delegate.clearBackKeyEvent()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The size is fixed on every start, after super.onStart has shown the dialog window.
        delegate.fixDialogSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The collectors are launched before the initial loader is started.
        collectFlows()

        viewModel.startInitialLoader()
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is RESUMED. It is cancelled on pause, relaunched
            // on resume, and ends with the view lifecycle.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // Null takes the same path as the back key. A non-null value is the created or
                    // edited list id, sent with the title as it stands at that moment.
                    viewModel.dismissEvent.collect { dismissEvent ->
                        if (dismissEvent == null) {
                            // ダイアログを閉じる
                            confirmThenDismiss()
                        } else {
                            // 呼び出し元にフラグメント結果を送る
                            parentFragmentManager.setFragmentResult(
                                REQUEST_KEY,
                                bundleOf(
                                    RESULT_KEY_CREATED_OR_EDITED_LIST_ID to dismissEvent,
                                    RESULT_KEY_CREATED_OR_EDITED_LIST_NAME to viewModel.listTitle.value,
                                )
                            )
                            // ダイアログを閉じる
                            dismiss()
                        }
                    }
                }
                launch {
                    viewModel.exceptionOccurred.collect {
                        // Each exception is logged first and then shown as the common error toast
                        // or dialog.
                        logger.ee(it)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, it)
                    }
                }
                launch {
                    // A null message closes the progress dialog; any other message shows it or
                    // updates its text.
                    viewModel.progressMessage.collect { progressMessage ->
                        if (progressMessage == null) {
                            progressSupport.close()
                        } else {
                            progressSupport.showOrSetMessage(requireContext(), progressMessage)
                        }
                    }
                }
            }
        }
    }
}
