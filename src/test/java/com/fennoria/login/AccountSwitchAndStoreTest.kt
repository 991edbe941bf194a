/*
 * Checks that the account repository and the account provider, built separately on the same
 * application context, work on one stored account list under Robolectric. Accounts added through
 * the repository show up in the provider's current-account fields. Choosing a repository entry
 * with saveCurrentAccountToSharedPreferences switches those fields, and deletion removes an entry.
 * storeRules checks which ids are refused, counting per service type, which service keeps OAuth 2
 * data, and how moveAccount reorders the list. Each test starts from an empty store because
 * LoginTestApplication.onCreate clears the repository's process-wide cache.
 */
package com.fennoria.login

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Switching the current account and removing accounts in the account store, and the store's rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LoginTestApplication::class)
class AccountSwitchAndStoreTest {

    /**
     * The repository and provider are two objects on one context; the assertions below only hold
     * because both read the same stored data.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = AccountRepositoryImpl(context)
    private val provider = AccountProviderImpl(context)

    /**
     * Every account gets the token "token-" plus its name; the other arguments are passed as
     * shown.
     */
    private fun add(id: String, name: String, instance: InstanceName, type: ServiceType) =
        repository.addNewAccount(AccountId(id), ScreenName(name), instance, "token-$name", "", "", null, type)

    @Test
    fun theCurrentAccountSwitchesAndARemovedAccountIsGone() {
        // InstanceName.twitter is stored as the instance "twitter.com", as the AccountIdWIN
        // assertion below requires.
        add("1001", "alice", InstanceName.twitter, ServiceType.Twitter)
        add("7", "bob", InstanceName("mastodon.example"), ServiceType.Mastodon)
        // the last account added is the current one
        assertEquals(AccountIdWIN.of("7", "mastodon.example"), provider.mainAccountIdWIN)

        // Index 0 is alice because the list keeps insertion order.
        provider.saveCurrentAccountToSharedPreferences(repository.accounts[0])
        assertEquals(AccountIdWIN.of("1001", "twitter.com"), provider.mainAccountIdWIN)
        assertEquals(ServiceType.Twitter, provider.mainAccountServiceType)
        assertEquals("alice", provider.mainAccountScreenName?.rawValue)

        // Deletion is keyed by id and instance name together; true means an entry was removed.
        assertTrue(repository.deleteAccount(AccountIdWIN.of("7", "mastodon.example")))
        assertEquals(listOf("alice"), repository.accounts.map { it.screenName.rawValue })
        // The typed count covers only that service, so alice is not counted.
        assertEquals(0, repository.getAccountCount(ServiceType.Mastodon))
    }

    @Test
    fun storeRules() {
        // ids 0 and -1 are never stored
        add("0", "zero", InstanceName.twitter, ServiceType.Twitter)
        // Neither refused id leaves a trace, so the total below is still 0.
        add("-1", "minus", InstanceName.twitter, ServiceType.Twitter)
        assertEquals(0, repository.getAccountCount())

        add("1001", "alice", InstanceName.twitter, ServiceType.Twitter)
        add("7", "bob", InstanceName("mastodon.example"), ServiceType.Mastodon)
        add("8", "carol", InstanceName("mastodon.example"), ServiceType.Mastodon)
        // Two Mastodon ids on one instance are both kept.
        assertEquals(2, repository.getAccountCount(ServiceType.Mastodon))

        // OAuth 2 tokens are kept for Twitter accounts only
        assertTrue(repository.updateAccountOAuth2Info(AccountId("1001"), "at", "rt", "tweet.read", 123L))
        // Index 0 is alice because "zero" and "minus" were never stored.
        assertTrue(repository.accounts[0].hasOAuth2Info)
        // The call returns true for a Mastodon account too, so only hasOAuth2Info shows that
        // nothing was kept.
        assertTrue(repository.updateAccountOAuth2Info(AccountId("7"), "at", "rt", "read", 123L))
        assertFalse(repository.accounts[1].hasOAuth2Info)

        // moving puts the account at the new position of the list without it
        repository.moveAccount(0, 2)
        // From [alice, bob, carol], alice is taken out, leaving [bob, carol], and then inserted at
        // index 2, which gives [bob, carol, alice].
        assertEquals(listOf("bob", "carol", "alice"), repository.accounts.map { it.screenName.rawValue })
    }
}
