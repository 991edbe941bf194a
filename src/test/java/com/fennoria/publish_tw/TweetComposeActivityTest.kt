/*
 * Robolectric tests for TweetComposeActivity, opened with only the account id of a Twitter account
 * that setUp adds and tearDown deletes. Tests reach the body through a findViewById helper, since
 * some of them use views by id. They cover four cases: an empty body refused and then restored
 * from a draft; a weighted-length check that shows in the title and the start toast; the hashtag
 * button's long press switching live mode on and off; and a twicca edit plugin result replacing
 * the text and moving the cursor.
 */
package com.fennoria.publish_tw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_common.usecase.LiveTweetDelegate
import com.fennoria.publish_tw.presenter.TweetStartPresenter
import com.fennoria.shared_core.TPConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The Twitter compose screen as ActivityProviderFullImpl opens it (ACCOUNT_ID only).
 */
@RunWith(RobolectricTestRunner::class)
class TweetComposeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The account is built with the full constructor, and the screen name is the
     * withTwitterInstance form. setUp stores it and tearDown removes it by accountIdWIN.
     */
    private val alice = TPAccount(
        ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
        "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
    )

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
    }

    @After
    fun tearDown() {
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
    }

    private fun open(draftKey: Long? = null): TweetComposeActivity {
        // Only ACCOUNT_ID is sent. Unlike the Mastodon and Misskey screens, no instance name is
        // passed.
        val intent = Intent(app, TweetComposeActivity::class.java).putExtra("ACCOUNT_ID", alice.accountId.rawValue)
        draftKey?.let { intent.putExtra("RESTORE_DRAFT_KEY", it) }
        return Robolectric.buildActivity(TweetComposeActivity::class.java, intent).setup().get()
    }

    /**
     * The !! makes a missing view fail right here rather than later with a less clear error.
     */
    private fun TweetComposeActivity.body() = findViewById<EditText>(AppResources.id.body_edit)!!

    @Test
    fun anEmptyTweetIsRefusedAndADraftComesBack() {
        val first = open()
        // With the body still empty, startTweet stops at the input check and shows the toast read
        // next.
        TweetStartPresenter(first).startTweet()
        assertEquals(app.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())

        first.body().setText("kept for later")
        // The key that saveToDraft returns is passed back as RESTORE_DRAFT_KEY to the second
        // activity.
        val key = first.draftPresenter.saveToDraft()
        val second = open(key)
        assertEquals("kept for later", second.body().text.toString())
    }

    @Test
    fun aTweetOverTheWeightedLimitIsRefused() {
        val activity = open()
        // a CJK character counts two: 140 of them fill the 280, 141 are over
        activity.body().setText("あ".repeat(141))
        // Idling lets the text-change handling update the action bar title before it is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // the title puts the count (left or used) before the screen's name
        assertTrue(activity.supportActionBar!!.title.toString(), Regex("""\[-?\d+ chars] .+""").matches(activity.supportActionBar!!.title.toString()))
        TweetStartPresenter(activity).startTweet()
        // The toast formats whichever limit the countTweetAs280 setting selects, so the test reads
        // that setting rather than fixing 280.
        val shownLimit = if (TPConfig.countTweetAs280.value) 280 else 140
        assertEquals(app.getString(R.string.write_view_body_length_error, shownLimit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingLiveModeTakesOutTheTagAndKeepsTheTextTypedAfterIt() {
        // The saved tag is what the long press later appends.
        LiveTweetDelegate().saveHashtags("#live")
        // Live mode starts off, so the first long press turns it on and the second turns it off
        // again.
        TPConfig.liveTweetMode.value = false
        try {
            val activity = open()
            activity.body().setText("hello")
            val hashtagButton = activity.findViewById<View>(AppResources.id.hashtag_button)!!
            // a long press on the hashtag button switches live mode on, then off again
            hashtagButton.performLongClick()
            // Turning live mode on appends the saved tag after a space.
            assertEquals("hello #live", activity.body().text.toString())
            activity.body().append(" more")
            hashtagButton.performLongClick()
            // Turning it off removes the tag and its space, but keeps " more", which was typed
            // after the tag.
            assertEquals("hello more", activity.body().text.toString())
        } finally {
            // Resetting in finally keeps live mode off for later tests even if an assertion fails.
            TPConfig.liveTweetMode.value = false
        }
    }

    @Test
    fun anEditPluginsTextAndCursorAreBothApplied() {
        val activity = open()
        activity.body().setText("hi")
        activity.twiccaEditPluginLauncher.launch(Intent("jp.r246.twicca.ACTION_EDIT_TWEET"))
        // The launcher's start is caught by Robolectric, which gives back the request intent for
        // receiveResult.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // the plugin appends to the text and puts the cursor at its new end
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(Intent.EXTRA_TEXT, "hi there").putExtra("cursor", 8))
        assertEquals("hi there", activity.body().text.toString())
        // The cursor 8 is the length of "hi there", so the selection lands at the end of the new
        // text.
        assertEquals(8, activity.body().selectionStart)
    }
}
