/*
 * Starts an asynchronous Coil load of an emoji's URL into an ImageView. A config flag picks the
 * loader: the application's animation-capable loader when animation is enabled, otherwise the
 * default loader from the view's context.
 */
package com.fennoria.custom_emoji_picker.adapter

import android.app.Activity
import android.widget.ImageView
import com.fennoria.domain.TPEmoji
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import coil.imageLoader
import coil.request.ImageRequest

internal object CustomEmojiPickerRendererUtil {
    fun load(imageView: ImageView, e: TPEmoji, activity: Activity) {
        if (TPConfig.isCustomEmojiPickerAnimationEnabled.value) {
            // Gifアニメーション再生可能なImageLoaderを用いて再生する
            val applicationContext = activity.applicationContext as AppBaseInterface
            val loader = applicationContext.imageLoaderForAnimation
            loader.enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(e.url)
                    .target(imageView)
                    .build()
            )
        } else {
            // 静止画として読み込む
            imageView.context.imageLoader
                .enqueue(
                    ImageRequest.Builder(imageView.context)
                        .data(e.url)
                        .target(imageView)
                        .build()
                )
        }
    }

}
