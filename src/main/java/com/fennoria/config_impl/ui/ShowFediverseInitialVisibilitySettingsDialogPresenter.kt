/*
 * The publish settings' "initial visibility per account" row: picks a Mastodon or Misskey account,
 * then the visibility its new toots or notes start with, and stores the choice in
 * InitialVisibilityRepository, which the compose screens read.
 */
package com.fennoria.config_impl.ui

import androidx.fragment.app.Fragment
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.repository.InitialVisibilityRepository
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowFediverseInitialVisibilitySettingsDialogPresenter(private val fragment: Fragment) : KoinComponent {

    private val accountRepository: AccountRepository by inject()

    fun showDialog() {
        // A fragment with no context (not attached) shows no dialog.
        val context = fragment.context ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.config_initial_visibility_per_account)
        // Only Mastodon and Misskey accounts become rows, and accounts of other services are left
        // out. With no such account, the dialog shows its title alone.
        accountRepository.accounts
            .filter { it.serviceType == ServiceType.Mastodon || it.serviceType == ServiceType.Misskey }
            .forEach { account ->
                val current = InitialVisibilityRepository.instance.load()
                    ?.firstOrNull { it.accountIdWIN == account.accountIdWIN }?.initialVisibility
                // A caption reads like "alias@instance [public]". The bracketed part appears only
                // when a visibility is already saved for this account. The saved list is loaded
                // again for each account.
                val caption = account.getAccountAliasOrScreenName() + "@" + account.instanceName +
                    (current?.let { " [$it]" } ?: "")
                // Tapping a row opens the second dialog for that account.
                builder.addMenu(caption) { showVisibilityDialog(account) }
            }
        builder.create().show()
    }

    private fun showVisibilityDialog(account: TPAccount) {
        val context = fragment.context ?: return
        // Misskey accounts get Misskey's visibility names, and other accounts (here only Mastodon)
        // get Mastodon's. The chosen string is stored exactly as the service spells it.
        val values = if (account.serviceType == ServiceType.Misskey) {
            listOf(MkyVisibilityType.Public, MkyVisibilityType.Home, MkyVisibilityType.Followers, MkyVisibilityType.Specified)
                .map { it.rawValue }
        } else {
            listOf(Status.Visibility.Public, Status.Visibility.Unlisted, Status.Visibility.Private, Status.Visibility.Direct)
                .map { it.value }
        }
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(account.getAccountAliasOrScreenName())
        values.forEach { value ->
            builder.addMenu(value) {
                // The value is saved on tap. The first dialog's captions were built before this,
                // so the new value appears the next time showDialog runs.
                InitialVisibilityRepository.instance.save(account.accountIdWIN, value)
            }
        }
        builder.create().show()
    }
}
