/*
 * Hosts the Bluesky login screen, built in Compose, and turns view-model events into Android
 * actions. onCreateView draws the screen in the current theme. onViewCreated starts collecting the
 * view model's flows, then initializes the view model after a short delay and fills in the user
 * name when the activity holds a re-login account. The collectors run only while the view is
 * resumed. They show toast messages, open URLs in an external browser, and on a login result
 * either start the main activity or show a limit-exceeded toast, closing the hosting activity in
 * both cases.
 */
package com.fennoria.login_fediverse.bluesky

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.Theme
import com.fennoria.login_fediverse.LoginToFediverseActivityViewModel
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class BlueskyLoginFragment : Fragment() {
    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): BlueskyLoginFragment {
            return BlueskyLoginFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }

    internal val activityProvider: ActivityProvider by inject()
    internal val logger = MyLogger(tagPrefix = "[BlueskyLogin]: ")

    internal val viewModel: BlueskyLoginFragmentViewModel by viewModels()

    /**
     * Scoped to the hosting activity, so a re-login account name the activity set is readable
     * here.
     */
    private val activityViewModel: LoginToFediverseActivityViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        return content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                BlueskyLoginFragmentScreen(viewModel)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collectors are set up first, and the delayed initialization below runs 300 ms later on
        // the view's lifecycle scope.
        collectFlows()

        viewLifecycleOwner.lifecycleScope.launch {
            // 少し待ってから初期化する
            delay(300)

            // 再ログイン対応
            viewModel.onViewCreated(context = requireContext())
            // takeIf skips null and empty names, so the user-name field and focus are left
            // unchanged unless a real re-login target exists.
            activityViewModel.reLoginTargetAccountName.value?.takeIf { it.isNotEmpty() }?.let {
                viewModel.userNameOrMailAddress.value = it
                viewModel.focusToPassword()
            }
        }
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors are cancelled when the view drops below RESUMED and restarted on resume,
            // so no toast or activity launch fires while the view is paused.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                launch {
                    viewModel.showToastEvent.collect {
                        logger.dd { "showToastEvent: $it" }
                        Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                    }
                }
                launch {
                    viewModel.loginFinished.collect {
                        logger.dd { "loginFinished: $it" }
                        val activity = requireActivity()
                        if (it) {
                            // アプリ開始

                            logger.dd { "FennoRia start" }
                            startActivity(activityProvider.createMainActivityIntent(activity))
                        } else {
                            // 上限値を超えている場合はトーストで通知して終了
                            Toast.makeText(activity, R.string.over_account_count_in_subscription, Toast.LENGTH_LONG).show()
                        }

                        // Runs after both branches: on success it leaves the main activity on top,
                        // and on failure it ends login after the toast.
                        activity.finish()
                    }
                }

                launch {
                    viewModel.clickUrlEvent.collect {
                        logger.dd { "clickUrlEvent: $it" }
                        TkBrowserUtil.openExternalBrowser(requireActivity(), it)
                    }
                }
            }
        }
    }
}
