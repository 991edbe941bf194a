/*
 * Stateless Android helpers: heap usage text for logs, dip and sp to pixel conversion, sharing
 * text and copying to the clipboard, locale and device checks, query parsing, pending intent flags
 * and version text. The download helpers are chained: the nullable variant catches every throwable
 * from the response-pair variant and returns a pair of nulls, and the plain string variant keeps
 * only the second member of that pair. The only shared state is the emulator result, computed on
 * the first call and reused afterwards.
 */
package jp.quasatro.util

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.view.View
import java.io.FilenameFilter
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object TkUtil {

    /**
     * Each size is divided down to whole KB before the subtraction, so used is total minus free in
     * KB; the percentage is used over max, e.g. 51200 used of 262144 max gives 19%.
     */
    fun dalvikHeapInfoString(): String {
        val runtime = Runtime.getRuntime()
        val dalvikInUseInKb = (runtime.totalMemory() / 1024L).toInt()
        val dalvikFreeInKb = (runtime.freeMemory() / 1024L).toInt()
        val dalvikUsedInKb = dalvikInUseInKb - dalvikFreeInKb
        val dalvikMaxInKb = (runtime.maxMemory() / 1024L).toInt()
        return "Dalvik Heap: used[${dalvikUsedInKb.toCommaSeparatedString}KB]" +
                " total[${dalvikInUseInKb.toCommaSeparatedString}KB]" +
                " max[${dalvikMaxInKb.toCommaSeparatedString}KB]" +
                " (${(dalvikUsedInKb * 100.0 / dalvikMaxInKb).toInt()}%)"
    }

    /**
     * The three native values are read by separate calls, so alloc plus free need not equal heap
     * exactly.
     */
    fun nativeHeapInfoString(): String {
        val nativeInUseInKb = (Debug.getNativeHeapAllocatedSize() / 1024L).toInt()
        val nativeHeapInKb = (Debug.getNativeHeapSize() / 1024L).toInt()
        val nativeFreeInKb = (Debug.getNativeHeapFreeSize() / 1024L).toInt()
        return "Native Heap: alloc[${nativeInUseInKb.toCommaSeparatedString}KB]" +
                " heap[${nativeHeapInKb.toCommaSeparatedString}KB]" +
                " free[${nativeFreeInKb.toCommaSeparatedString}KB]"
    }

    /**
     * A null context or null resources gives back the input unscaled instead of throwing.
     */
    fun dipToPixel(context: Context?, dip: Float): Float {
        return context?.resources?.let {
            dipToPixel(it, dip)
        } ?: dip
    }

    /**
     * The product is truncated toward zero, so 5 dip at density 1.5 gives 7 pixels, not 8.
     */
    fun dipToPixel(res: Resources?, dip: Int): Int {
        return res?.let {
            (it.displayMetrics.density * dip).toInt()
        } ?: dip
    }

    /**
     * Scales as a Float and truncates only at the end, so 5 at density 1.5 becomes 7.5 and then 7.
     */
    fun dipToPixel(context: Context?, dip: Int): Int {
        return dipToPixel(context, dip.toFloat()).toInt()
    }

    fun dipToPixel(res: Resources?, dip: Float): Float {
        return res?.let {
            dip * it.displayMetrics.density
        } ?: dip
    }

    fun dipToPx(context: Context?, dip: Int): Int = dipToPixel(context, dip)

    fun dipToPxByResources(res: Resources?, dip: Int): Int = dipToPixel(res, dip)

    /**
     * Returns from inside the nested run blocks only when both context and resources are present;
     * otherwise it falls through and returns sp unscaled.
     */
    fun spToPixel(context: Context?, sp: Float): Float {
        context?.run {
            resources?.run {
                return spToPixel(this, sp)
            }
        }
        return sp
    }

    fun spToPixel(res: Resources, sp: Float): Float {
        // Uses scaledDensity, which follows the font scale, unlike the dip overloads, which use
        // density.
        return sp * res.displayMetrics.scaledDensity
    }

    fun getFileRegexFilter(regex: String): FilenameFilter {
        // The whole file name must match, not just part of it; the pattern is compiled again for
        // each name, and a null name is rejected.
        return FilenameFilter { _, name -> name?.matches(regex.toRegex()) ?: false }
    }


    fun doShareAsText(context: Context, url: String, subject: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // The intent is started directly without a chooser, so the context must be able to start
        // an activity.
        context.startActivity(shareIntent)
    }

    fun setTextToClipboard(context: Context, textToCopy: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has an empty label and replaces the current primary clip.
        cm.setPrimaryClip(
            ClipData.newPlainText("", textToCopy)
        )
    }

    fun isJapanLocale(): Boolean {
        val locale = Locale.getDefault()

        MyLog.dd("locale: lang[${locale.language}], country[${locale.country}]")
        // Only the country of the default locale is compared, ignoring case, so Japanese language
        // with another country gives false.
        return locale.country.compareTo("JP", ignoreCase = true) == 0
    }

    private var isEmulatorChecked = false
    private var isEmulatorCache = false

    /**
     * Both device and brand must equal "generic"; the answer is stored in the two fields on the
     * first call and never recomputed.
     */
    internal fun isEmulator(): Boolean {
        if (!isEmulatorChecked) {
            isEmulatorCache = false
            if (Build.DEVICE == "generic"
                && Build.BRAND == "generic"
            ) {
                isEmulatorCache = true
            }
            isEmulatorChecked = true
        }

        return isEmulatorCache
    }

    /**
     * Any value other than the three known constants gives "?".
     */
    fun visibilityToText(visibility: Int): String {
        when (visibility) {
            View.GONE -> return "GONE"
            View.VISIBLE -> return "VISIBLE"
            View.INVISIBLE -> return "INVISIBLE"
        }
        return "?"
    }

    fun setViewLayerTypeToSoftware(view: View?) {
        view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    fun setBackground(view: View, drawable: Drawable?) {
        view.background = drawable
    }

    /**
     * True when the active network can reach the internet; a null context gives false.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The first length characters of text, or all of it when shorter.
     */
    fun getHeadingText(text: String, length: Int): String {
        return if (text.length > length) text.substring(0, length) else text
    }

    /**
     * Like getHeadingText, with "..." appended only when text was cut.
     */
    fun getHeadingTextWithDots(text: String, length: Int): String {
        return getHeadingText(text, length) + if (text.length > length) "..." else ""
    }

    /**
     * Downloads with the app's shared client; see the overload below.
     */
    fun downloadStringWithRedirect(urlString: String?): String? {
        return downloadStringWithRedirect(OkHttp3Util.getOkHttpClient(), urlString)
    }

    /**
     * Returns only the body text, or null on any failure.
     */
    fun downloadStringWithRedirect(client: OkHttpClient, urlString: String?, block: (Request.Builder.() -> Unit)? = null): String? {
        return downloadStringWithRedirectAsResponsePairOrNull(client, urlString, block).second
    }

    /**
     * A fixed desktop browser user-agent header is set before the caller's optional block runs on
     * the same argument. A missing body is logged and thrown; every throwable is logged and
     * rethrown. The body is read in full as text and the reader is closed by use.
     */
    fun downloadStringWithRedirectAsResponsePair(client: OkHttpClient, urlString: String?, block: (Request.Builder.() -> Unit)? = null): Pair<Response?, String?> {
        var response: Response? = null
        try {
            response = OkHttp3Util.getUrlResponseWithRedirect(client, urlString) {
                it.header(
                    "user-agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Safari/537.36"
                )
                block?.invoke(it)
            }
            // レスポンスボディの InputStream
            val responseBody = response?.body?.byteStream()

            if (responseBody == null) {
                MyLog.e("response is null")
                throw Exception("response is null")
            } else {
                responseBody.bufferedReader().use { reader ->
                    val bodyString = reader.readText()
                    return Pair(response, bodyString)
                }
            }
        } catch (e: Throwable) {
            MyLog.e(e)
            throw e
        }
    }

    /**
     * Never throws: any failure, including a missing body, becomes Pair(null, null), so callers
     * cannot tell the causes apart.
     */
    fun downloadStringWithRedirectAsResponsePairOrNull(client: OkHttpClient, urlString: String?, block: (Request.Builder.() -> Unit)? = null): Pair<Response?, String?> {
        return try {
            downloadStringWithRedirectAsResponsePair(client, urlString, block)
        } catch (e: Throwable) {
            Pair(null, null)
        }
    }

    /**
     * The text after the first question mark is split on ampersands; only trailing empty segments
     * are dropped, segments without an equals sign are skipped, later keys overwrite earlier ones,
     * and nothing is URL-decoded. Example: "x=1&y=&x=2" gives x=2 and y as an empty string.
     */
    fun getParamsFromUrl(url: String): HashMap<String, String> {

        val hashMap = HashMap<String, String>()

        val paramsString = StringUtil.extractMatchString("""\?(.*)$""", url, "") ?: return hashMap
        if (paramsString.isEmpty()) {
            return hashMap
        }

        paramsString.split("&".toRegex()).dropLastWhile { it.isEmpty() }.forEach { element ->
            val eqIndex = element.indexOf('=')
            if (eqIndex >= 0 && element.length >= eqIndex + 1) {
                val pair = Pair(element.substring(0, eqIndex), element.substring(eqIndex + 1))
                hashMap[pair.first] = pair.second
            }
        }

        return hashMap
    }

    @SuppressLint("InternalInsetResource")
    fun getNavBarHeight(context: Context): Int {
        val result = 0
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else result
    }

    @get:JvmName("pendingIntentImmutableFlagIfOverMValue")
    val pendingIntentImmutableFlagIfOverM: Int
        get() = getPendingIntentImmutableFlagIfOverM()

    /**
     * Below M the result is 0, so OR-ing it into other flags leaves them unchanged.
     */
    fun getPendingIntentImmutableFlagIfOverM(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
    }

    /**
     * Below S the result is 0, so OR-ing it into other flags leaves them unchanged.
     */
    fun getPendingIntentMutableFlagIfOverS(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
    }

    /**
     * Replaces %VER% with the version name and %REV% with the code; without version info they
     * become "x.x.x" and "?".
     */
    fun getAppVersionString(context: Context, stringId: Int): String {
        val version = VersionInfo.getVersionInfo(context)

        val verCode = version?.code?.toString() ?: "?"
        val verName = version?.name ?: "x.x.x"

        var s = context.getString(stringId)
        s = s.replace("%VER%", verName)
        s = s.replace("%REV%", verCode)
        return s
    }

    /**
     * Only API levels above P are checked for the night bit; older versions always give false.
     */
    fun isDarkModeConfiguration(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            true
        } else {
            false
        }
    }

    /**
     * The cheap contains test runs first so the regex is skipped for other URLs; a match needs a
     * numeric status id followed by "/photo".
     */
    fun isTwitterGifImageUrl(url: String): Boolean {
        return url.contains("://twitter.com/") &&
                url.matches("""^https?://twitter\.com/.*?/status/[0-9]+/photo.*""".toRegex())
    }
}
