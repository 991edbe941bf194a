/*
 * Returns whatever saveImageFromUri yields for the chosen banner Uri, possibly null.
 */
package com.fennoria.profile_edit_bsky

import android.content.Context
import android.net.Uri

internal suspend fun BsProfileEditActivityViewModel.bannerTempImagePath(dataUri: Uri, context: Context): String? =
    saveImageFromUri(dataUri, context)
