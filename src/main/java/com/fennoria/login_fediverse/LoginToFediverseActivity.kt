/*
 * Hosts a three-page login pager for Mastodon, Misskey and Bluesky. onCreate first applies shared
 * config and theme, then copies intent extras into the saved-state view model, builds the pager,
 * and finally reads the view model back to pick the starting page and to decide whether the tab
 * strip is shown. Callers normally build the launching intent with createIntent.
 */
package com.fennoria.login_fediverse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import com.google.android.material.tabs.TabLayout
import com.fennoria.login_fediverse.databinding.ActivityLoginToFediverseBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

class LoginToFediverseActivity : AppCompatActivity() {
    private val sharedUtilProvider: SharedUtilProvider by inject()

    private val logger = MyLogger("[FediverseLogin]: ")

    private lateinit var binding: ActivityLoginToFediverseBinding
    private val viewModel by viewModels<LoginToFediverseActivityViewModel> {
        SavedStateViewModelFactory(application, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.dd { "start" }
        // Config and theme are applied before super.onCreate, so they are in place before any
        // views are inflated.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.NoToolbar)
        super.onCreate(savedInstanceState)

        binding = ActivityLoginToFediverseBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Extras overwrite the saved-state values on every onCreate, including recreation. A
        // missing string extra stores null, which initialTabType then maps to Mastodon.
        viewModel._initialTabType.value = intent.getStringExtra("INITIAL_TAB_TYPE")
        // A missing boolean extra defaults to false, which leaves the tab strip visible.
        viewModel._mInstanceSelectMode.value = intent.getBooleanExtra("INSTANCE_SELECT_MODE", false)

        viewModel.refreshTargetInstanceName.value = intent.getStringExtra("REFRESH_TARGET_INSTANCE_NAME")
        viewModel.refreshTargetServerName.value = intent.getStringExtra("REFRESH_TARGET_SERVER_NAME")
        viewModel.reLoginTargetAccountName.value = intent.getStringExtra("RE_LOGIN_TARGET_ACCOUNT_NAME")

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        val sectionsPagerAdapter = LoginToFediverseSectionsPagerAdapter(this, supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        binding.viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = binding.tabs
        tabs.setupWithViewPager(binding.viewPager)

        // These indices must match the adapter's getItem order. For example, the value "Bluesky"
        // selects page 2.
        val focusIndex = when (viewModel.initialTabType) {
            LoginToFediverseActivityViewModel.InitialTabType.Mastodon -> 0
            LoginToFediverseActivityViewModel.InitialTabType.Misskey -> 1
            LoginToFediverseActivityViewModel.InitialTabType.Bluesky -> 2
        }
        binding.viewPager.currentItem = focusIndex

        // Only the tab strip is hidden; the pager still holds all three pages and opens on the
        // page chosen above.
        if (viewModel.mInstanceSelectMode) {
            // タブを消す
            tabs.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Only the tab-type extra is set here. Activities started this way therefore have select
         * mode false and null refresh and re-login targets. For example, createIntent(ctx,
         * Misskey) stores "Misskey" and opens page 1.
         */
        fun createIntent(
            context: Context,
            initialTabType: LoginToFediverseActivityViewModel.InitialTabType
        ): Intent {
            return Intent(context, LoginToFediverseActivity::class.java).apply {
                putExtra(
                    "INITIAL_TAB_TYPE",
                    initialTabType.value
                )
            }
        }
    }
}
