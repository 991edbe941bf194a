/*
 * The Context overloads sit beside the plain ones and neither forwards to the other, so a subclass
 * must override each variant it wants recorded.
 */
package com.fennoria.common

import android.content.Context

/**
 * アクセス解析の記録先。
 *
 * 解析サービスは使えないため、このクラス自体は何も送信しない。送信を行う実装はこのクラスを継承して各メソッドを上書きする。
 */
open class FirebaseAnalyticsCompat {

    open fun selectItem(itemName: String) {
    }

    open fun selectItem(itemName: String, context: Context) {
    }

    open fun selectContent(path: String) {
    }

    open fun selectContent(path: String, context: Context) {
    }

    open fun login(method: String) {
    }

    open fun tutorialBegin() {
    }

    open fun tutorialComplete() {
    }
}
