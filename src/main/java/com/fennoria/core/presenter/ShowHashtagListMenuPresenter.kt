package com.fennoria.core.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.R
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider

/**
 * Offers the recently used hashtags, newest first, as a menu; the chosen one (without "#") goes
 * to onHashtagSelected. With none recorded a toast says so and no menu opens.
 */
class ShowHashtagListMenuPresenter(private val context: Context) {

    fun show(onHashtagSelected: (String) -> Unit) {
        val hashtags = RecentHashtags.load(PrefUtil.getSharedPreferences())
        if (hashtags.isEmpty()) {
            Toast.makeText(context, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show()
            return
        }

        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setTitle(R.string.hashtag)
        for (tag in hashtags) {
            builder.addMenu(MenuIcon(TPIcons.hashtagIcon), "#$tag") {
                onHashtagSelected(tag)
            }
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.show()
    }
}
