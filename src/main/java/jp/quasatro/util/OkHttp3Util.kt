/*
 * Performs GET requests through OkHttp and follows redirects by hand, up to a fixed count. A
 * single client is built lazily and shared with callers. getUrlResponseWithRedirect builds a new
 * request for each hop and reapplies the caller's block each time. It closes each intermediate
 * redirect response before the next hop, so only the final response stays open for the caller.
 */
package jp.quasatro.util

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * OkHttp による HTTP アクセス。
 */
object OkHttp3Util {

    private const val MAX_REDIRECT_COUNT = 10

    /**
     * Built on first access; the default lazy mode is synchronized, so concurrent first callers
     * get one instance.
     */
    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * アプリ共通の OkHttpClient。
     */
    @JvmStatic
    fun getOkHttpClient(): OkHttpClient = sharedClient

    /**
     * GET でアクセスしてレスポンスを返す。client がリダイレクトを追わない設定でも、Location に従って最大10回まで追う。
     * block ではリクエストヘッダーなどを設定できる(リダイレクト先へのリクエストにも適用する)。
     * URL が null か不正な場合と通信エラーの場合は null を返す。レスポンスは呼び出し元で閉じること。
     */
    @JvmStatic
    @JvmOverloads
    fun getUrlResponseWithRedirect(client: OkHttpClient, urlString: String?, block: ((Request.Builder) -> Unit)? = null): Response? {
        urlString ?: return null
        var url: String = urlString
        try {
            // Runs MAX_REDIRECT_COUNT + 1 passes: the first request plus up to 10 followed
            // redirects. A redirect received on the 11th pass is closed, the loop ends, and the
            // method returns null.
            repeat(MAX_REDIRECT_COUNT + 1) {
                val builder = Request.Builder().url(url)
                block?.invoke(builder)
                val response = client.newCall(builder.build()).execute()
                if (!response.isRedirect) {
                    return response
                }
                val location = response.header("Location")
                val next = location?.let { response.request.url.resolve(it) }
                if (next == null) {
                    return response
                }
                response.close()
                MyLog.dd("redirect [$url] -> [$next]")
                url = next.toString()
            }
            MyLog.ww("too many redirects [$urlString]")
            return null
        } catch (e: IOException) {
            MyLog.e(e)
            return null
        } catch (e: IllegalArgumentException) {
            // 不正な URL
            MyLog.e(e)
            return null
        }
    }
}
