package com.fennoria.shared_core

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.imageLoader
import coil.memory.MemoryCache
import coil.request.ImageRequest
import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.ServiceType
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.HttpParameter
import twitter4j.HttpRequest
import twitter4j.RequestMethod

/**
 * Helpers around Coil's image requests for the timeline pictures.
 */
object CoilUtil : KoinComponent {
    private val accountProvider: AccountProvider by inject()

    /**
     * The image of url (blurred or not) if Coil still holds it in memory.
     */
    fun loadFromMemoryCache(context: Context, url: String, blurred: Boolean): Drawable? {
        val key = MemoryCache.Key(if (blurred) "$url(blur)" else url)
        val bitmap = context.imageLoader.memoryCache?.get(key)?.bitmap ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Media of Twitter's direct messages (ton.twitter.com) is served only with the account's
     * OAuth header; the main Twitter account's is added to such requests.
     */
    fun addAuthorizationHeaderIfTwitter(builder: ImageRequest.Builder, url: String) {
        if (!url.startsWith("https://ton.twitter.com/")) return
        if (accountProvider.mainAccountServiceType != ServiceType.Twitter) return
        val twitter = accountProvider.twitterInstance
        val request = HttpRequest(RequestMethod.GET, url, arrayOf<HttpParameter>(), null, null)
        val header = twitter.authorization.getAuthorizationHeader(request) ?: return
        builder.addHeader("Authorization", header)
    }

    /**
     * Blurs the loaded image; it is cached apart from the plain one.
     */
    fun addBlurTransformation(builder: ImageRequest.Builder, context: Context) {
        builder.transformations(BlurTransformation(context))
    }
}
