package com.fennoria.core_tw.util

/**
 * 未サポートのTwitter APIを呼び出そうとした場合の例外
 */
class UnsupportedTwitterAPIException(message: String) : Exception(message)
