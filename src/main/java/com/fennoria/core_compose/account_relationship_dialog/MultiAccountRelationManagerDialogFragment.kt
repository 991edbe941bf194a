/*
 * A Compose dialog that lists MultiAccountRelationItem rows for one target user and lets the user
 * follow or unfollow that user from each row's account. show() packs the arguments into a Bundle,
 * onCreateView hands them to the view model before building the screen, and onViewCreated starts
 * collecting the view model's events and then starts the initial load. Detail events reach
 * onClickItem, which picks an action from the item's current state. Follow and unfollow go through
 * a presenter from the injected FragmentProvider. Its callbacks update the view model's progress
 * message, change the item's state, delete its relationship cache file and ask for a redraw.
 */
package com.fennoria.core_compose.account_relationship_dialog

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
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.shared_api.MultiAccountRelationItem
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class MultiAccountRelationManagerDialogFragment : AppCompatDialogFragment() {
    /**
     * Lazy, so the delegate is first built when onStart uses it.
     */
    private val delegate by lazy { ComposeDialogFragmentDelegate(this) }
    val viewModel: MultiAccountRelationManagerViewModel by viewModels()
    private val fragmentProvider: FragmentProvider by inject()
    /**
     * Taken from the view model, so the fragment and the view model log through the same instance;
     * it is lazy because viewModel is only used on first access.
     */
    private val logger: MyLogger by lazy { viewModel.logger }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs before content{} is built, so the view model already has the arguments when the
        // screen first composes.
        viewModel.loadArgs(arguments)

        return content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MultiAccountRelationManagerScreen(viewModel = viewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, when the dialog window is in place, so the size is set again each
        // time the dialog comes back.
        delegate.fixDialogSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collectors are launched before the initial load starts; they run only while the view is
        // RESUMED, stop when it pauses and restart when it resumes.
        collectFlows()
        viewModel.startInitialLoader(requireContext())
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Each collect suspends until cancelled, so each flow gets its own child
                // coroutine; otherwise only the first would be collected.
                launch { viewModel.dismissEvent.collect { dismiss() } }
                launch {
                    viewModel.exceptionOccurred.collect {
                        logger.ee(it)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, it)
                    }
                }
                launch {
                    // Each event is destructured into an index and an item; the index is only
                    // logged.
                    viewModel.showDetailEvent.collect { (index, item) ->
                        logger.dd { "showDetailEvent: $index, ${item.state}" }
                        onClickItem(item)
                    }
                }
            }
        }
    }

    private fun onClickItem(item: MultiAccountRelationItem) {
        // Branches on the state held by the item at click time; the same item's state is rewritten
        // after a successful follow or unfollow.
        when (item.state.value) {
            MultiAccountRelationItem.State.Loading -> {
                // ロード中
                logger.dd { "ローディング中なので何もしない" }
            }

            // When errorReason is null, the literal "Error" is shown instead.
            MultiAccountRelationItem.State.Error -> {
                // エラーメッセージ表示
                ShowExceptionMessagePresenter.showErrorMessage(
                    requireContext(),
                    item.errorReason ?: "Error",
                    true
                )
            }

            // Unfollow branch. Each early return below only logs, so the state stays the same and
            // no dialog opens.
            MultiAccountRelationItem.State.Loaded1_MutualFollow,
            MultiAccountRelationItem.State.Loaded2_FollowingOnly -> {
                // フォローを解除する
                val parentFragmentLocal = this.parentFragment ?: run {
                    logger.ee("parentFragment is null")
                    return
                }
                val userIdOnInstance = item.userIdOnInstance ?: run {
                    logger.ee("userIdOnInstance is null")
                    return
                }
                // A new presenter is built on each click for the item's service type, and all
                // callbacks are set before the dialog opens. The first argument to the confirm
                // dialog is false here and true in the follow branch.
                val fupi = fragmentProvider.createFollowUnfollowPresenter(parentFragmentLocal, item.account.serviceType)
                fupi.setOnStart { viewModel.setProgressMessage("Unfollowing...") }
                fupi.setOnFailed { viewModel.setProgressMessage(null) }
                // On success, MutualFollow becomes FollowedOnly and FollowingOnly becomes
                // NotFollowing_NotFollowed, because we still follow no one but they may still
                // follow us. The cache file is then deleted so a later load does not restore the
                // old relation.
                fupi.setOnSuccess {
                    // If the view is already gone, this is null and the message is skipped, but
                    // the state change below still runs.
                    viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch {
                        viewModel.setProgressMessage(getString(R.string.unfollow_done))

                        // メッセージを少しだけ表示した後消去
                        delay(2000)
                        // Cleared 2000 ms after being set; if the view is destroyed during the
                        // delay, the coroutine is cancelled and the message is not cleared here.
                        viewModel.setProgressMessage(null)
                    }

                    // フォロー状況を更新
                    item.state.value =
                        if (item.state.value == MultiAccountRelationItem.State.Loaded1_MutualFollow) {
                            // 相互フォロー / フォロー中
                            // -> フォロワーのみ / フォロー解除
                            MultiAccountRelationItem.State.Loaded3_FollowedOnly
                        } else {
                            // フォローのみ
                            // -> 未フォロー / フォロー解除
                            MultiAccountRelationItem.State.Loaded4_NotFollowing_NotFollowed
                        }

                    // キャッシュファイルも削除
                    viewModel.removeRelationshipCacheFile(item)

                    viewModel.redraw()
                }

                // フォロー解除ダイアログを開く
                fupi.showFollowOrUnfollowConfirmDialog(
                    false,
                    viewModel.mScreenNameWIN,
                    userIdOnInstance,
                    true,
                    item.account
                )
            }

            // Follow branch, the mirror of the unfollow branch: it has the same null guards and a
            // presenter per click.
            MultiAccountRelationItem.State.Loaded3_FollowedOnly,
            MultiAccountRelationItem.State.Loaded4_NotFollowing_NotFollowed -> {
                // フォローする
                val parentFragmentLocal = this.parentFragment ?: run {
                    logger.ee("parentFragment is null")
                    return
                }
                val userIdOnInstance = item.userIdOnInstance ?: run {
                    logger.ee("userIdOnInstance is null")
                    return
                }
                val fupi = fragmentProvider.createFollowUnfollowPresenter(parentFragmentLocal, item.account.serviceType)
                fupi.setOnStart { viewModel.setProgressMessage("Following...") }
                fupi.setOnFailed { viewModel.setProgressMessage(null) }
                // On success, FollowedOnly becomes MutualFollow and NotFollowing_NotFollowed
                // becomes FollowingOnly.
                fupi.setOnSuccess {
                    viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch {
                        viewModel.setProgressMessage(getString(R.string.follow_done))

                        // メッセージを少しだけ表示した後消去
                        delay(2000)
                        viewModel.setProgressMessage(null)
                    }

                    // フォロー状況を更新
                    item.state.value =
                        if (item.state.value == MultiAccountRelationItem.State.Loaded3_FollowedOnly) {
                            // フォロワーのみ / フォロー解除
                            // -> 相互フォロー / フォロー中
                            MultiAccountRelationItem.State.Loaded1_MutualFollow
                        } else {
                            // 未フォロー / フォロー解除
                            // -> フォローのみ / フォロー解除
                            MultiAccountRelationItem.State.Loaded2_FollowingOnly
                        }

                    // キャッシュファイルも削除
                    viewModel.removeRelationshipCacheFile(item)

                    viewModel.redraw()
                }

                // フォローダイアログを開く
                fupi.showFollowOrUnfollowConfirmDialog(
                    true,
                    viewModel.mScreenNameWIN,
                    userIdOnInstance,
                    true,
                    item.account
                )
            }

            // The row for the account itself has no relation to change.
            MultiAccountRelationItem.State.Loaded5_Myself -> {
                logger.dd { "自分自身なので処理不要" }
            }
        }
    }

    companion object {
        /**
         * Public keys, so code that reads the arguments can use the same names as newInstance.
         */
        const val ARG_KEY_SCREEN_NAME = "screen_name"
        const val ARG_KEY_ACCOUNT_ID = "account_id"
        const val ARG_KEY_INSTANCE_NAME = "instance_name"
        const val ARG_KEY_ACCOUNT_INSTANCE_NAME = "account_instance_name"
        const val ARG_KEY_TARGET_USER_SERVICE_TYPE = "target_user_service_type"

        /**
         * Private, so show() is the only way to create the dialog. Each WIN value is stored as two
         * raw strings, a name or id plus an instance name, because the Bundle holds plain values.
         */
        private fun newInstance(
            screenNameWIN: ScreenNameWIN,
            accountIdWIN: AccountIdWIN,
            targetUserServiceType: ServiceType
        ) =
            MultiAccountRelationManagerDialogFragment().apply {
                arguments = bundleOf(
                    ARG_KEY_SCREEN_NAME to screenNameWIN.screenName.rawValue,
                    ARG_KEY_INSTANCE_NAME to screenNameWIN.instanceName.rawValue,
                    ARG_KEY_ACCOUNT_ID to accountIdWIN.accountId.rawValue,
                    ARG_KEY_ACCOUNT_INSTANCE_NAME to accountIdWIN.instanceName.rawValue,
                    ARG_KEY_TARGET_USER_SERVICE_TYPE to targetUserServiceType.rawValue
                )
            }

        fun show(
            target: Fragment,
            screenNameWIN: ScreenNameWIN,
            tabAccountIdWIN: AccountIdWIN,
            targetUserServiceType: ServiceType
        ) {
            // Added to the target's childFragmentManager, so the target becomes this dialog's
            // parentFragment, which onClickItem needs to create the presenter.
            newInstance(
                screenNameWIN,
                tabAccountIdWIN,
                targetUserServiceType
            ).show(
                target.childFragmentManager,
                MultiAccountRelationManagerDialogFragment::class.java.simpleName
            )
        }
    }
}
