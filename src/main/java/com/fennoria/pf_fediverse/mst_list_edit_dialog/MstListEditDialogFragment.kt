/*
 * Shows a dialog for creating or editing a Mastodon list and passes the resulting list id and
 * title back to the fragment that opened it. `show` builds the dialog from an account and an
 * optional list id, registers a result listener on the caller's child fragment manager, and then
 * displays the dialog. On screen, a Compose screen is backed by the view model, and `collectFlows`
 * turns the view model's dismiss, error and progress flows into dismissal, toasts and a progress
 * dialog. The back key and the close path both go through `confirmThenDismiss`, which only asks
 * for confirmation when the user has made changes.
 */
package com.fennoria.pf_fediverse.mst_list_edit_dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.compose.material3.MaterialTheme
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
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
import mastodon4j.api.entity.MstListRepliesPolicy

class MstListEditDialogFragment : AppCompatDialogFragment() {

    /**
     * Created lazily on first use, so the fragment is fully constructed before the delegate
     * receives it.
     */
    private val delegate by lazy { ComposeDialogFragmentDelegate(this) }

    val viewModel: MstListEditDialogFragmentViewModel by viewModels()
    val logger: MyLogger by lazy { viewModel.logger }
    /**
     * Shared by every emission of progressMessage, so a later message updates the progress dialog
     * already open instead of opening a second one.
     */
    val progressSupport = ProgressDialogSupport()

    companion object {
        const val ARG_KEY_EDIT_LIST_ID = "editListId"
        const val ARG_KEY_ACCOUNT_ID = "account_id"
        const val ARG_KEY_ACCOUNT_INSTANCE_NAME = "account_instance_name"

        // The listener registered in show and the result set in collectFlows must both use this
        // key, or the result is never delivered.
        private const val REQUEST_KEY = "request_key_my_dialog"
        private const val RESULT_KEY_CREATED_OR_EDITED_LIST_ID = "result_key_created_or_edited_list_id"
        private const val RESULT_KEY_CREATED_OR_EDITED_LIST_NAME = "result_key_created_or_edited_list_name"

        /**
         * リストの作成・編集ダイアログを表示する
         */
        fun show(
            target: Fragment,
            editListId: String?,
            tabAccountIdWIN: AccountIdWIN,
            onSuccess: (String?, String?) -> Unit,
        ) {
            val dialog = newInstance(tabAccountIdWIN, editListId)

            // The dialog is shown on target's childFragmentManager, which makes that manager its
            // parentFragmentManager, the one collectFlows sets the result on. Binding the listener
            // to target's view lifecycle removes it when that view is destroyed.
            target.childFragmentManager.setFragmentResultListener(REQUEST_KEY, target.viewLifecycleOwner) { requestKey, bundle ->
                when (requestKey) {
                    REQUEST_KEY -> {
                        onSuccess(
                            bundle.getString(RESULT_KEY_CREATED_OR_EDITED_LIST_ID),
                            bundle.getString(RESULT_KEY_CREATED_OR_EDITED_LIST_NAME),
                        )
                    }
                }
            }

            dialog.show(target.childFragmentManager, "MstListEditDialogFragment")
        }

        private fun newInstance(
            tabAccountIdWIN: AccountIdWIN,
            editListId: String?,
        ) = MstListEditDialogFragment().apply {
            // Style must be set before the dialog is created, so it is applied here, ahead of
            // show.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogFragment)
            arguments = bundleOf(
                ARG_KEY_ACCOUNT_ID to tabAccountIdWIN.accountId.rawValue,
                ARG_KEY_ACCOUNT_INSTANCE_NAME to tabAccountIdWIN.instanceName.rawValue,
                ARG_KEY_EDIT_LIST_ID to editListId,
            )
        }
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors run only while the fragment is resumed; they are cancelled on pause
            // and restarted on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // A null id means the user asked to close without saving, so confirmation may
                    // be needed. A non-null id is a saved list, and its current title is sent
                    // along as the list name.
                    viewModel.dismissEvent.collect { editedListId ->
                        if (editedListId == null) {
                            confirmThenDismiss()
                        } else {
                            parentFragmentManager.setFragmentResult(
                                REQUEST_KEY,
                                bundleOf(
                                    RESULT_KEY_CREATED_OR_EDITED_LIST_ID to editedListId,
                                    RESULT_KEY_CREATED_OR_EDITED_LIST_NAME to viewModel.listTitle.value,
                                )
                            )
                            // The result is set before dismissing, so the listener in show gets
                            // it.
                            dismiss()
                        }
                    }
                }
                launch {
                    viewModel.exceptionOccurred.collect { e ->
                        logger.ee(e)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                    }
                }
                launch {
                    viewModel.progressMessage.collect {
                        if (it == null) {
                            progressSupport.close()
                        } else {
                            progressSupport.showOrSetMessage(requireContext(), it)
                        }
                    }
                }
            }
        }
    }

    /**
     * A new form with an empty title and the List replies policy closes straight away. A title
     * such as "Friends", or any other policy, shows the delegate's confirmation first.
     */
    internal fun confirmThenDismiss() {
        // タイトルを変更しておらず 初期値から変更されていない場合 は 何も確認せずに閉じる
        val title = viewModel.listTitle.value
        val policy = viewModel.listRepliesPolicy.value
        if (title.isEmpty() && policy == MstListRepliesPolicy.List) {
            dismiss()
            return
        }

        delegate.confirmThenDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Touches outside the dialog are disabled, so closing can only happen through the paths
        // that check for unsaved changes.
        delegate.disableCancelOnTouchOutside()
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The back key goes through the same confirmation check as a close request from the view
        // model.
        delegate.setBackKeyEvent { confirmThenDismiss() }

        // Arguments are loaded before the Compose content is built, so the screen starts with the
        // account and list id in place.
        viewModel.loadArgs(arguments)
        return content {
            MaterialTheme {
                MstListEditDialogFragmentScreen(viewModel = viewModel)
            }
        }
    }

    override fun onDestroyView() {
        // Clears the back-key handler set in onCreateView, so it does not outlive the view.
        delegate.clearBackKeyEvent()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Sizing happens in onStart, when the dialog window exists.
        delegate.fixDialogSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collectors are set up before the initial load starts, so its progress, errors and
        // dismiss events have a consumer.
        collectFlows()

        viewModel.startInitialLoader()
    }
}
