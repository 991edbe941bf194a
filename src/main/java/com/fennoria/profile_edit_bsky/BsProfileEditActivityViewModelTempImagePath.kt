/*
 * Returns the temporary path that saveImageFromUri gives for the image at dataUri, or null if it
 * gives none.
 */
package com.fennoria.profile_edit_bsky

import android.content.Context
import android.net.Uri

suspend fun BsProfileEditActivityViewModel.tempImagePath(dataUri: Uri, context: Context): String? {
    // 画像データをテンポラリフォルダに保存する
    val tempImagePath = saveImageFromUri(dataUri, context)
    return tempImagePath
}
