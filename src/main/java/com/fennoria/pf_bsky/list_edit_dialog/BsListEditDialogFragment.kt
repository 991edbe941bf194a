/*
 * Shows a dialog for creating or editing a list for one account and hands the saved list's URI and
 * name back to the fragment that opened it. The companion's show builds the arguments, registers a
 * result listener on the target's child fragment manager, then shows the dialog in that same
 * manager. The view model reads those arguments, and a Compose edit screen is built on its title
 * and description state. While the view is resumed, the fragment collects three view model flows:
 * close events, errors and progress messages. Cancel, back and a close event without a URI all go
 * through confirmThenDismiss.
 */
package com.fennoria.pf_bsky.list_edit_dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.compose.material3.MaterialTheme
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core_compose.ComposeDialogFragmentDelegate
import com.fennoria.core_compose.R
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.pf_fediverse.mky_clip_edit_dialog.EditDialogFragmentScreen
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.launch

internal class BsListEditDialogFragment : AppCompatDialogFragment() {
    private val viewModel: BsListEditDialogFragmentViewModel by viewModels()
    private val delegate by lazy { ComposeDialogFragmentDelegate(this) }

    /**
     * An empty title means nothing is worth keeping, so the dialog closes at once. Otherwise the
     * delegate asks the user to confirm before dismissing.
     */
    fun confirmThenDismiss() {
        if (viewModel.listTitle.value.isEmpty()) {
            dismiss()
            return
        }
        delegate.confirmThenDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // ダイアログ外部のタッチによるキャンセルを無効にする
        delegate.disableCancelOnTouchOutside()

        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The back key is routed through the same confirmation as the cancel button. The handler
        // is cleared in onDestroyView so it does not outlive the view.
        delegate.setBackKeyEvent { confirmThenDismiss() }

        // Arguments must be loaded before content is built, because the screen title is chosen
        // from mEditListUri. A null URI selects the create-list title, and any URI selects the
        // edit title.
        viewModel.loadArgs(arguments)
        return content {
            MaterialTheme {
                EditDialogFragmentScreen(
                    viewModel = viewModel,
                    titleId = if (viewModel.mEditListUri == null) PublicResourceIds.string.menu_create_list else PublicResourceIds.string.menu_list_edit,
                    icon = TPIcons.editList,
                    name = viewModel.listTitle,
                    nameLabelId = PublicResourceIds.string.list_name_text,
                    okLabelId = PublicResourceIds.string.private_save_button,
                    onCancel = { confirmThenDismiss() },
                    onOk = viewModel::createOrEdit,
                    description = viewModel.listDescription,
                    descriptionLabelId = PublicResourceIds.string.list_description_text,
                )
            }
        }
    }

    override fun onDestroyView() {
        delegate.clearBackKeyEvent()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // ダイアログ表示サイズの調整
        delegate.fixDialogSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The collectors are bound to the view lifecycle, so a recreated view gets a fresh set
        // instead of duplicates.
        collectFlows()
        viewModel.startInitialLoader()
    }

    private val logger: MyLogger by lazy { viewModel.logger }
    private val progressSupport = ProgressDialogSupport()


    private fun collectFlows() {
        //==========================================================================================
        // 入力イベントFlowの購読
        //==========================================================================================
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is resumed. The block is cancelled on pause and
            // started again on the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // A null URL means the view model asked to close with no result, so it takes
                    // the same path as cancel. A non-null URL is published with the current title.
                    // The dialog was shown in the target's child fragment manager, so
                    // parentFragmentManager is the manager that show registered the listener on.
                    viewModel.dismissEvent.collect { resultListUrl ->
                        if (resultListUrl == null) {
                            confirmThenDismiss()
                        } else {
                            val resultListName = viewModel.listTitle.value
                            parentFragmentManager.setFragmentResult(
                                REQUEST_KEY, bundleOf(
                                    RESULT_KEY_CREATED_OR_EDITED_LIST_URI to resultListUrl,
                                    RESULT_KEY_CREATED_OR_EDITED_LIST_NAME to resultListName
                                )
                            )
                            dismiss()
                        }
                    }
                }
                launch {
                    // Each error is logged first and then shown as the common error toast or
                    // dialog.
                    viewModel.exceptionOccurred.collect { e ->
                        logger.ee(e)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(
                            context,
                            e
                        )
                    }
                }

                //==================================================================================
                // 表示のみのリアクション系Flowの購読
                //==================================================================================
                launch {
                    // A null message closes the progress dialog. A non-null message opens it, or
                    // updates the text if it is already open.
                    viewModel.progressMessage.collect { message ->
                        if (message == null) {
                            progressSupport.close()
                        } else {
                            progressSupport.showOrSetMessage(requireContext(), message)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The same key is used by setFragmentResult and by the listener in show, so the two must
         * stay equal for results to arrive.
         */
        private const val REQUEST_KEY = "request_key_my_dialog"
        private const val RESULT_KEY_CREATED_OR_EDITED_LIST_URI = "result_key_created_or_edited_list_uri"
        private const val RESULT_KEY_CREATED_OR_EDITED_LIST_NAME = "result_key_created_or_edited_list_name"

        /**
         * These keys name the entries newInstance puts in the arguments bundle, which onCreateView
         * passes to viewModel.loadArgs.
         */
        internal const val ARG_KEY_ACCOUNT_ID = "account_id"
        internal const val ARG_KEY_ACCOUNT_INSTANCE_NAME = "account_instance_name"
        internal const val ARG_KEY_EDIT_LIST_URI = "editListUri"

        /**
         * The listener is registered before the dialog is shown and is bound to the target's view
         * lifecycle, so it stops receiving once that view is destroyed. Both values reach
         * onSuccess as nullable, because getString returns null for a missing key.
         */
        fun show(
            target: Fragment,
            editListUrl: String?,
            tabAccountIdWIN: AccountIdWIN,
            onSuccess: (resultListUrl: String?, resultListName: String?) -> Unit
        ) {
            val dialogFragment = newInstance(tabAccountIdWIN, editListUrl)
            target.childFragmentManager.setFragmentResultListener(
                REQUEST_KEY,
                target.viewLifecycleOwner
            ) { requestKey, bundle ->
                if (requestKey != REQUEST_KEY) {
                    return@setFragmentResultListener
                }
                onSuccess(
                    bundle.getString(RESULT_KEY_CREATED_OR_EDITED_LIST_URI),
                    bundle.getString(RESULT_KEY_CREATED_OR_EDITED_LIST_NAME),
                )
            }
            dialogFragment.show(target.childFragmentManager, "BsListEditDialogFragment")
        }

        private fun newInstance(
            tabAccountWIN: AccountIdWIN,
            editListUrl: String?
        ): BsListEditDialogFragment {
            val fragment = BsListEditDialogFragment()
            // The dialog has no title bar and uses the shared custom dialog style.
            fragment.setStyle(STYLE_NO_TITLE, R.style.CustomDialogFragment)
            // The account is stored as its two raw values. A null editListUrl makes the dialog a
            // create dialog.
            fragment.arguments = bundleOf(
                ARG_KEY_ACCOUNT_ID to tabAccountWIN.accountId.rawValue,
                ARG_KEY_ACCOUNT_INSTANCE_NAME to tabAccountWIN.instanceName.rawValue,
                ARG_KEY_EDIT_LIST_URI to editListUrl
            )
            return fragment
        }
    }
}
