package com.fennoria.custom_emoji_picker.adapter

import android.app.Activity
import android.widget.ImageView
import com.fennoria.domain.TPEmoji
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import j4.a_2
import u4.i_2

internal object CustomEmojiPickerRendererUtil {
    /**
     * Chooses the loader by the animation setting. Both branches load e.url into imageView. The
     * application context must implement AppBaseInterface, or the cast throws.
     */
    fun load(imageView: ImageView, e: TPEmoji, activity: Activity) {
        if (TPConfig.isCustomEmojiPickerAnimationEnabled.value) {
            // Gifアニメーション再生可能なImageLoaderを用いて再生する
            val applicationContext = activity.applicationContext as AppBaseInterface
            val loader = applicationContext.imageLoaderForAnimation
            loader.b(
                i_2.a_2(imageView.context)
                    .b(e.url)
                    .u(imageView)
                    .a()
            )
        } else {
            // 静止画として読み込む
            a_2.a(imageView.context)
                .b(
                    i_2.a_2(imageView.context)
                        .b(e.url)
                        .u(imageView)
                        .a()
                )
        }
    }

}
