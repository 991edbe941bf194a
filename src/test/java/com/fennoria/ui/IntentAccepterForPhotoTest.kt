/*
 * Tests the app's share entry. The first test resolves an ACTION_SEND through the package manager
 * to IntentAccepterForPhoto and reads the compose intent the accepter starts. The second sends six
 * pictures with ACTION_SEND_MULTIPLE, then runs TweetComposeActivity on the resulting intent until
 * its attach delegate reports four files. Because the compose screen needs a Twitter account, the
 * second test first opens fresh databases, sets twitter4j's HTTP properties to the local
 * TwitterServer and stores an account. At its end it deletes the account and stops the server.
 */
package com.fennoria.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import java.io.File
import java.util.Base64
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's share entry: another app's ACTION_SEND reaches IntentAccepterForPhoto through the
 * manifest, which opens the compose screen with the shared text and picture.
 */
@RunWith(RobolectricTestRunner::class)
class IntentAccepterForPhotoTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sharedTextAndAPictureOpenTheComposeScreenWithThem() {
        val picture = Uri.parse("content://media/external/images/media/1")
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_SUBJECT, "A title")
            .putExtra(Intent.EXTRA_TEXT, "https://example.com/")
            .putExtra(Intent.EXTRA_STREAM, picture)
        // single fails if no activity or several activities answer the share, so this also checks
        // that the manifest gives exactly one handler.
        val handler = app.packageManager.queryIntentActivities(share, 0).single().activityInfo.name
        assertEquals(IntentAccepterForPhoto::class.java.name, handler)

        // setClassName makes the intent explicit for the handler found above. Only create runs, so
        // the compose screen read next must have been started during onCreate.
        val accepter = Robolectric.buildActivity(IntentAccepterForPhoto::class.java, share.setClassName(app, handler)).create().get()

        // Robolectric records started activities instead of launching them; this takes the one
        // started for a result.
        val compose = shadowOf(accepter).nextStartedActivityForResult.intent
        assertEquals(TweetComposeActivity::class.java.name, compose.component?.className)
        assertEquals("A title https://example.com/", compose.getStringExtra("BODY"))
        assertEquals(picture, compose.getParcelableExtra<Uri>("URI"))
    }

    @Test
    fun ofSixSharedPicturesTheComposeScreenAttachesTheFirstFour() {
        com.fennoria.db_impl.openFreshDatabases()
        // the Twitter compose screen's requests go to the Twitter stand-in (twitter4j takes its
        // HTTP client once per JVM, so a later Twitter test relies on this being set first too)
        val server = TwitterServer()
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", server.start(0))
        val alice = TPAccount(
            ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
            "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
        )
        // The account goes in through the AccountRepository registered in Koin's global context,
        // the same instance the app resolves.
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        // a 1x1 PNG shared six times
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
        // Six cache files with identical bytes become six file URIs. The list is an ArrayList
        // because putParcelableArrayListExtra takes one.
        val pictures = ArrayList((1..6).map { i ->
            Uri.fromFile(File(app.cacheDir, "shared$i.png").apply { writeBytes(png) })
        })
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures)
            .setClassName(app, IntentAccepterForPhoto::class.java.name)
        val accepter = Robolectric.buildActivity(IntentAccepterForPhoto::class.java, share).create().get()
        val compose = shadowOf(accepter).nextStartedActivityForResult.intent

        // setup takes the screen through create, start and resume, which is when it begins
        // attaching the shared pictures.
        val screen = Robolectric.buildActivity(TweetComposeActivity::class.java, compose).setup().get()

        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper every 20 ms until four files are attached; check throws
        // IllegalStateException after 10 000 ms. The extra idle and the equality check after the
        // loop catch a fifth or sixth attachment that the loop's own condition would let through.
        while (screen.mFileAttachDelegate.attachedFileCount < 4) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "the pictures were not attached" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, screen.mFileAttachDelegate.attachedFileCount)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        server.stop()
    }
}
