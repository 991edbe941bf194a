/*
 * Passes on what OkHttp3Util.getOkHttpClient returns, without building a new client.
 */
package jp.quasatro.util

import okhttp3.OkHttpClient

/**
 * 以前の版の呼び出し元が使う、アプリ共通の OkHttpClient。OkHttp3Util のものを返す。
 */
object HttpClientHolder {

    @JvmStatic fun getClient(): OkHttpClient = OkHttp3Util.getOkHttpClient()
}
