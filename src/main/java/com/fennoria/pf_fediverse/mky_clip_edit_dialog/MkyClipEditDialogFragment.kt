/*
 * Shows a Compose dialog for creating or editing a clip and returns the resulting clip ID to the
 * calling fragment through the fragment result API. The companion's show registers a result
 * listener on the caller's child fragment manager, builds the dialog with account and clip
 * arguments, then shows it there. On the dialog side, onCreateView loads those arguments into the
 * view model and renders the screen, and onViewCreated starts collecting the view model's flows
 * before it starts the initial loader. A non-null ID from the dismiss event is posted as the
 * result before closing, while a null one goes through the discard confirmation.
 */
package com.fennoria.pf_fediverse.mky_clip_edit_dialog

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
import com.fennoria.common.R as CommonR
import com.fennoria.domain.TPIcons

class MkyClipEditDialogFragment : AppCompatDialogFragment() {
    /**
     * Created on first use, which is the back-key registration in onCreateView.
     */
    private val delegate by lazy { ComposeDialogFragmentDelegate(this) }
    internal val viewModel by viewModels<MkyClipEditDialogFragmentViewModel>()

    /**
     * Lazy, so the view model is first read when something is logged rather than while the
     * fragment is being constructed.
     */
    internal val logger: MyLogger by lazy { viewModel.logger }
    internal val progressSupport = ProgressDialogSupport()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Back presses go through the same empty-input check as cancel, so typed text is not
        // dropped without asking.
        delegate.setBackKeyEvent {
            confirmThenDismiss()
        }

        // Arguments must be loaded before content is built, because the title choice reads
        // mEditClipId.
        viewModel.loadArgs(arguments)

        return content {
            MaterialTheme {
                // onCancel emits a null dismiss event, which the collector below turns into
                // confirmThenDismiss.
                EditDialogFragmentScreen(
                    viewModel = viewModel,
                    // A null mEditClipId means a new clip is being created.
                    titleId = if (viewModel.mEditClipId == null) R.string.menu_create_clip else R.string.menu_edit_clip,
                    icon = TPIcons.createClip,
                    name = viewModel.clipName,
                    nameLabelId = R.string.clip_name,
                    description = viewModel.clipDescription,
                    descriptionLabelId = R.string.clip_description,
                    isPublic = viewModel.clipPublic,
                    publicLabelId = R.string.create_clip_public,
                    okLabelId = CommonR.string.common_ok,
                    onCancel = { viewModel.dismiss(null) },
                    onOk = viewModel::createOrEdit,
                )
            }
        }
    }

    override fun onDestroyView() {
        // Unregisters the back handler set in onCreateView so it does not outlive the view.
        delegate.clearBackKeyEvent()
        super.onDestroyView()
    }

    /**
     * ダイアログのサイズを調整する
     */
    override fun onStart() {
        super.onStart()

        delegate.fixDialogSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection is set up before the loader starts, so the loader's dismiss, error and
        // progress flows already have collectors.
        collectFlows()

        viewModel.startInitialLoader()
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors run only while the view is resumed; they are cancelled on pause and
            // restarted on resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // 終了イベントの監視
                launch {
                    viewModel.dismissEvent.collect { clipId ->
                        if (clipId == null) {
                            confirmThenDismiss()
                        } else {
                            // 作った／編集したクリップIDの戻し
                            parentFragmentManager.setFragmentResult(
                                REQUEST_KEY,
                                bundleOf(RESULT_KEY_CREATED_OR_EDITED_CLIP_ID to clipId)
                            )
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
                    // A null message closes the progress dialog; any non-null text opens it or
                    // replaces the shown text.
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

    internal fun confirmThenDismiss() {
        // すべて未入力の場合は何も確認せず終了する
        if (viewModel.clipName.value.isEmpty() && viewModel.clipDescription.value.isEmpty()) {
            dismiss()
        } else {
            // 変更破棄部分の確認
            delegate.confirmThenDismiss()
        }
    }

    companion object {

        const val ARG_KEY_EDIT_CLIP_ID = "editClipId"
        const val ARG_KEY_ACCOUNT_ID = "account_id"
        const val ARG_KEY_ACCOUNT_INSTANCE_NAME = "account_instance_name"

        /**
         * Shared by setFragmentResult and the listener; the dialog's parentFragmentManager is the
         * target's childFragmentManager it was shown on.
         */
        private const val REQUEST_KEY = "request_key_my_dialog"

        private const val RESULT_KEY_CREATED_OR_EDITED_CLIP_ID = "result_key_created_or_edited_clip_id"

        /**
         * 作成したクリップIDを受け取るコールバックをセットで表示する
         *
         * @param target このダイアログを呼び出すFragment
         * @param callbackCreatedOrEditedClipId クリップ情報の変更結果を受け取るコールバック
         */
        fun show(
            target: Fragment,
            tabAccountIdWIN: AccountIdWIN,
            editClipId: String?,
            callbackCreatedOrEditedClipId: ((String?) -> Unit)?
        ) {
            val dialog = newInstance(tabAccountIdWIN, editClipId)

            // ダイアログからの戻り値受付設定
            target.childFragmentManager.setFragmentResultListener(
                REQUEST_KEY,
                target.viewLifecycleOwner
            ) { requestKey, bundle ->
                if (requestKey != REQUEST_KEY) {
                    return@setFragmentResultListener
                }
                // The callback runs only when the result key is present; getString may still hand
                // it null.
                if (bundle.containsKey(RESULT_KEY_CREATED_OR_EDITED_CLIP_ID)) {
                    callbackCreatedOrEditedClipId?.invoke(bundle.getString(RESULT_KEY_CREATED_OR_EDITED_CLIP_ID))
                }
            }

            dialog.show(
                target.childFragmentManager,
                "MkyClipEditDialogFragment"
            )
        }

        private fun newInstance(tabAccountIdWIN: AccountIdWIN, editClipId: String?): MkyClipEditDialogFragment {
            return MkyClipEditDialogFragment().also {
                // Style is set before show so the dialog is created with no title and the custom
                // theme.
                it.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogFragment)
                // 渡す情報
                // - インスタンス名
                it.arguments = bundleOf(
                    ARG_KEY_ACCOUNT_ID to tabAccountIdWIN.accountId.rawValue,
                    ARG_KEY_ACCOUNT_INSTANCE_NAME to tabAccountIdWIN.instanceName.rawValue,
                    ARG_KEY_EDIT_CLIP_ID to editClipId,
                )
            }
        }
    }
}
