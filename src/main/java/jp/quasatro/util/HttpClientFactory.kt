/*
 * Each call builds a new OkHttpClient object with the configuration the OkHttp3Util client has at
 * that moment.
 */
package jp.quasatro.util

import okhttp3.OkHttpClient

/**
 * 以前の版の呼び出し元が使う OkHttpClient の生成。アプリ共通のクライアントと接続プールなどを共有した新しいクライアントを返す。
 */
object HttpClientFactory {

    @JvmStatic fun createClient(): OkHttpClient = OkHttp3Util.getOkHttpClient().newBuilder().build()
}
