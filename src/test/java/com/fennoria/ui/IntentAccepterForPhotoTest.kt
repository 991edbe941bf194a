package com.fennoria.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fennoria.publish_tw.TweetComposeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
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
        val handler = app.packageManager.queryIntentActivities(share, 0).single().activityInfo.name
        assertEquals(IntentAccepterForPhoto::class.java.name, handler)

        val accepter = Robolectric.buildActivity(IntentAccepterForPhoto::class.java, share.setClassName(app, handler)).create().get()

        val compose = shadowOf(accepter).nextStartedActivityForResult.intent
        assertEquals(TweetComposeActivity::class.java.name, compose.component?.className)
        assertEquals("A title https://example.com/", compose.getStringExtra("BODY"))
        assertEquals(picture, compose.getParcelableExtra<Uri>("URI"))
    }
}
