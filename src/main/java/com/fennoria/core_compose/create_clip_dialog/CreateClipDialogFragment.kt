/*
 * Hosts a Compose dialog for creating or editing a clip for one account and hands the resulting
 * clip id back to the calling fragment through the fragment result API. show registers a result
 * listener on the caller's child fragment manager and shows the dialog there, with the account id,
 * instance name and optional edit id packed into arguments. When the view is created, the view
 * model reads those arguments and the screen is composed. collectFlows then reacts to dismiss,
 * error and progress events from the view model before the initial load starts.
 */
package com.fennoria.core_compose.create_clip_dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core_compose.R
import com.fennoria.domain.AccountIdWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.launch

class CreateClipDialogFragment : AppCompatDialogFragment() {

    private val viewModel: CreateClipDialogFragmentViewModel by viewModels()
    /**
     * Lazy so the view model is only reached when the first error is logged, after the fragment is
     * attached.
     */
    private val logger: MyLogger by lazy { viewModel.logger }
    private val progressSupport = ProgressDialogSupport()

    companion object {
        const val ARG_KEY_ACCOUNT_ID = "account_id"
        const val ARG_KEY_ACCOUNT_INSTANCE_NAME = "account_instance_name"
        const val ARG_KEY_EDIT_CLIP_ID = "editClipId"
        private const val REQUEST_KEY = "request_key_my_dialog"
        private const val RESULT_KEY_CREATED_OR_EDITED_CLIP_ID = "result_key_created_or_edited_clip_id"

        fun show(target: Fragment, tabAccountIdWIN: AccountIdWIN, editClipId: String?, onResult: ((createdOrEditedClipId: String?) -> Unit)?) {
            val fragment = CreateClipDialogFragment.newInstance(tabAccountIdWIN, editClipId)
            // The listener is bound to the target's view lifecycle, so the target must already
            // have a view. It is registered on the same manager that shows the dialog, which is
            // the manager the dialog posts its result to.
            target.childFragmentManager.setFragmentResultListener(REQUEST_KEY, target.viewLifecycleOwner) { requestKey, bundle ->
                if (requestKey == REQUEST_KEY) {
                    // A result bundle without the key never calls onResult, so cancelling gives no
                    // callback.
                    if (bundle.containsKey(RESULT_KEY_CREATED_OR_EDITED_CLIP_ID)) {
                        onResult?.invoke(bundle.getString(RESULT_KEY_CREATED_OR_EDITED_CLIP_ID))
                    }
                }
            }
            fragment.show(target.childFragmentManager, "ShowMMAccountRelationshipListDialogFragment")
        }

        private fun newInstance(tabAccountIdWIN: AccountIdWIN, editClipId: String?): CreateClipDialogFragment {
            return CreateClipDialogFragment().apply {
                // Applied before the dialog exists, since the style is used when the dialog is
                // created.
                setStyle(STYLE_NO_TITLE, R.style.CustomDialogFragment)
                arguments = bundleOf(
                    ARG_KEY_ACCOUNT_ID to tabAccountIdWIN.accountId.value,
                    ARG_KEY_ACCOUNT_INSTANCE_NAME to tabAccountIdWIN.instanceName.rawValue,
                    ARG_KEY_EDIT_CLIP_ID to editClipId,
                )
            }
        }
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is RESUMED and stops when it drops below that
            // state.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.dismissEvent.collect { createdClipId ->
                        if (createdClipId == null) {
                            // A null id means no clip id was produced, so the user may be asked
                            // before their input is thrown away.
                            confirmThenDismiss()
                        } else {
                            // Posting on parentFragmentManager reaches the listener registered in
                            // show, because the dialog was shown on that manager.
                            parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(
                                RESULT_KEY_CREATED_OR_EDITED_CLIP_ID to createdClipId
                            ))
                            dismiss()
                        }
                    }
                }
                launch {
                    viewModel.exceptionOccurred.collect {
                        logger.ee(it)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, it)
                    }
                }
                launch {
                    viewModel.progressMessage.collect { message ->
                        if (message == null) {
                            progressSupport.close()
                        } else {
                            // A non-null message shows or updates the progress dialog, and a null
                            // message closes it.
                            progressSupport.showOrSetMessage(requireContext(), message)
                        }
                    }
                }
            }
        }
    }

    private fun confirmThenDismiss() {
        // If either field has text, the confirmation below is shown instead of closing at once.
        if (viewModel.clipName.value.isEmpty() && viewModel.clipDescription.value.isEmpty()) {
            // 未入力なら何もせずにダイアログを閉じる
            dismiss()
            return
        }

        val context = requireContext()

        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setTitle(R.string.write_view_finish_confirm_title)
        builder.setMessage(R.string.write_view_finish_confirm_message)
        builder.setPositiveButton(R.string.common_yes) {
            dismiss()
        }
        // A null listener only closes the alert, so the clip dialog stays open with its input.
        builder.setNeutralButton(R.string.common_no, null)
        builder.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs on every view creation, before composing, so the screen sees the arguments.
        viewModel.loadArgs(arguments)

        return ComposeView(requireContext()).apply {
            // Disposes the composition with the fragment's view tree rather than when the view is
            // detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme {
                    CreateClipDialogFragmentScreen(viewModel = viewModel)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then. This gives full width and
        // content height.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        collectFlows()
        // Started after the collectors are launched, though they only become active once the view
        // reaches RESUMED.
        viewModel.startInitialLoader()
    }
}
