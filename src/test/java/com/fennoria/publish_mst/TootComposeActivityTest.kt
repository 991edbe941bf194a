/*
 * Robolectric tests for TootComposeActivity, opened with the account id and instance name of a
 * Mastodon account that setUp adds and tearDown deletes. The open helper builds a fully set-up
 * activity and passes RESTORE_DRAFT_KEY only when a key is given. One test checks that an empty
 * toot gets the input-body toast. The other saves the body as a draft and checks that a second
 * activity opened with the returned key shows the same text.
 */
package com.fennoria.publish_mst

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_mst.presenter.TootStartPresenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The Mastodon compose screen as ActivityProviderFullImpl opens it (ACCOUNT_ID and INSTANCE_NAME).
 */
@RunWith(RobolectricTestRunner::class)
class TootComposeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same value is added in setUp and removed by accountIdWIN in tearDown.
     */
    private val alice = TPAccount.of("1", "alice", "mastodon.example", ServiceType.Mastodon).copy(token = "token-alice")

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
    }

    @After
    fun tearDown() {
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
    }

    private fun open(draftKey: Long? = null): TootComposeActivity {
        val intent = Intent(app, TootComposeActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountId.rawValue)
            .putExtra("INSTANCE_NAME", alice.instanceName.rawValue)
        // A null key leaves the extra out, so the screen opens without restoring anything.
        draftKey?.let { intent.putExtra("RESTORE_DRAFT_KEY", it) }
        return Robolectric.buildActivity(TootComposeActivity::class.java, intent).setup().get()
    }

    @Test
    fun anEmptyTootIsRefused() {
        val activity = open()
        // The body is still empty after setup, so startToot stops at the input check.
        TootStartPresenter(activity).startToot()
        assertEquals(app.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSavedDraftComesBackWhenTheScreenReopensWithIt() {
        val first = open()
        first.binding.bodyEdit.setText("kept for later")
        // saveToDraft returns the draft key that the second open passes as RESTORE_DRAFT_KEY.
        val key = first.draftPresenter.saveToDraft()

        // This is a fresh activity, so its body text can only come from the stored draft.
        val second = open(key)
        assertEquals("kept for later", second.binding.bodyEdit.text.toString())
    }
}
