package com.fennoria.pf_core

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.SharePattern
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.saveStringValue

class SharePatternSelector(private val f: PagerFragmentImpl) {

    private fun save() {
        PrefUtil.sharedPreferences.edit()
            .apply {
                TPConfig.sharePatternValue.saveStringValue(this)
                apply()
            }
    }

    fun show(
        doShare: () -> Unit,
    ) {
        val makePatternText: (SharePattern) -> String = { pattern: SharePattern ->
            when (pattern) {
                SharePattern.Full -> {
                    f.getString(R.string.share_pattern_selector_full)
                }
                SharePattern.BodyOnly -> f.getString(R.string.share_pattern_selector_body_only)
            }
        }
        show(makePatternText, doShare)
    }

    fun show(
        makePatternText: (SharePattern) -> String,
        doShare: () -> Unit,
    ) {
        f.requireContext().let { context ->
            val builder = createIconAlertDialogBuilderFromIconProvider(context)
            builder.setTitle(R.string.share_pattern_selector_title)
            builder.setIcon(TPIcons.shareWithOtherApps.toDrawable(context))

            fun getCheckOrTransparentIcon(v: SharePattern) = when (TPConfig.sharePattern) {
                v -> IconWithColor(TPIcons.checkIcon)
                else -> TPIcons.transparent
            }

            builder.addMenu(MenuIcon(getCheckOrTransparentIcon(SharePattern.Full)), makePatternText(SharePattern.Full)) {
                TPConfig.sharePatternValue.value = SharePattern.Full.rawValue
                save()
                doShare()
            }
            builder.addMenu(MenuIcon(getCheckOrTransparentIcon(SharePattern.BodyOnly)), makePatternText(SharePattern.BodyOnly)) {
                TPConfig.sharePatternValue.value = SharePattern.BodyOnly.rawValue
                save()
                doShare()
            }

            builder.show()
        }
    }
}
