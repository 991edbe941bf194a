package com.fennoria.core.repository

import android.text.Html
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import java.util.regex.Pattern

/**
 * Reads a page's link card from its HTML: og:title (else the title tag), og:description (else the
 * description meta tag) and og:image, made absolute against the page URL.
 */
class LinkFacetRepository(private val logger: MyLogger) {

    /**
     * Null when the page can't be downloaded.
     */
    suspend fun getFacetByURL(url: String): TPLinkFacet? {
        val html = withContext(Dispatchers.IO) {
            TkUtil.downloadStringWithRedirect(url)
        }
        if (html == null) {
            logger.ww("cannot load [$url]")
            return null
        }
        return parseFacet(url, html)
    }

    fun parseFacet(url: String, html: String): TPLinkFacet {
        val title = findMetaContent(html, "og:title")
            ?: find(html, "<title[^>]*>(.*?)</title>")
            ?: ""
        val description = findMetaContent(html, "og:description") ?: findMetaContent(html, "description")
        val thumbnail = findMetaContent(html, "og:image")?.let { image ->
            try {
                URL(URL(url), image).toString()
            } catch (e: Exception) {
                logger.ww("invalid image url [$image]")
                null
            }
        }
        return TPLinkFacet(url, title, description, thumbnail)
    }

    /**
     * The content of a meta tag named (property or name) key, with its HTML entities decoded; the
     * attributes may come in either order.
     */
    private fun findMetaContent(html: String, key: String): String? {
        val name = Pattern.quote(key)
        return find(html, "<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]*?content=[\"']([^\"']*)[\"']")
            ?: find(html, "<meta[^>]+content=[\"']([^\"']*)[\"'][^>]*?(?:property|name)=[\"']$name[\"']")
    }

    private fun find(html: String, regex: String): String? {
        val matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE or Pattern.DOTALL).matcher(html)
        if (!matcher.find()) {
            return null
        }
        return Html.fromHtml(matcher.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
