package jp.quasatro.util

/**
 * 画像のリサイズに失敗したことを表す例外。
 */
class ImageResizeException(message: String?) : Exception(message)
