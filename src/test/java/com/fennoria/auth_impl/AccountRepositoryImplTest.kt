/*
 * Checks the account store under Robolectric. Accounts added to AccountRepositoryImpl keep their
 * order and can be found by AccountIdWIN. A fresh AccountProviderImpl built on the same context
 * reads the last added account as current, so the two classes share state through the app context.
 * The tests also probe re-adding the same account, deleting it twice and moving past the end of
 * the list.
 */
package com.fennoria.auth_impl

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryImplTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun addedAccountsAreStoredBecomeCurrentAndCanBeRemoved() {
        val repository = AccountRepositoryImpl(context)
        repository.addNewAccount(TPAccount.of("1", "alice", "twitter.com", ServiceType.Twitter))
        repository.addNewAccount(TPAccount.of("2", "bob", "mastodon.example", ServiceType.Mastodon).update(0xff0000, "work"))

        assertEquals(listOf("alice", "bob"), repository.accounts.map { it.screenName.rawValue })
        assertEquals("work", repository.getAccountByAccountId(AccountIdWIN.of("2", "mastodon.example"))!!.accountAlias)
        // This is built after the adds and nothing is saved to it directly, yet it reports bob,
        // the last account added, as the main account, so addNewAccount also makes the account
        // current.
        val provider = AccountProviderImpl(context)
        assertEquals(AccountIdWIN.of("2", "mastodon.example"), provider.mainAccountIdWIN)
        assertEquals(ServiceType.Mastodon, provider.mainAccountServiceType)

        // adding the same account again keeps its color and alias
        repository.addNewAccount(TPAccount.of("2", "bob", "mastodon.example", ServiceType.Mastodon))
        // The count is still 2: adding the same id and host again makes no new entry. Index 1
        // keeps the alias "work" even though the new TPAccount had none.
        assertEquals(2, repository.getAccountCount())
        assertEquals("work", repository.accounts[1].accountAlias)

        assertTrue(repository.deleteAccount(AccountIdWIN.of("1", "twitter.com")))
        // A second delete of the same id returns false, so deleteAccount reports whether anything
        // was removed.
        assertFalse(repository.deleteAccount(AccountIdWIN.of("1", "twitter.com")))
        // After the current account is cleared, isAlreadyLogin is false even though bob is still
        // stored.
        provider.removeCurrentAccount()
        assertFalse(provider.isAlreadyLogin)
    }

    @Test(expected = IllegalArgumentException::class)
    fun movingAnAccountOutOfTheListIsRefused() {
        val repository = AccountRepositoryImpl(context)
        repository.addNewAccount(TPAccount.of("1", "alice", "twitter.com", ServiceType.Twitter))
        // With one account, index 1 is past the end, and the test expects IllegalArgumentException
        // here.
        repository.moveAccount(0, 1)
    }
}
