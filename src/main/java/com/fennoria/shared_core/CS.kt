package com.fennoria.shared_core

import android.Manifest
import android.os.Build

/**
 * Constants shared by the screens.
 */
object CS {

    /**
     * The permission that lets the compose screens read the pictures to attach: READ_MEDIA_IMAGES
     * from Android 13, READ_EXTERNAL_STORAGE before.
     */
    val PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
}
