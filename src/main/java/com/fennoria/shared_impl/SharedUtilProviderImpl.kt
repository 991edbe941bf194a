/*
 * Supplies the app's implementation of SharedUtilProvider by forwarding each request to shared
 * helpers, repositories and config objects. Theme lookups map a ThemeType and a light/dark flag to
 * a style resource, and the setter methods apply that style to a context or activity.
 * setupApplicationConfig is the startup sequence: it loads the stored config, then applies locale,
 * font sizes, label colors, fonts and the theme that depend on it. Each step is logged with the
 * time elapsed since the sequence began.
 */
package com.fennoria.shared_impl

import android.app.Activity
import android.content.Context
import android.view.Window
import com.fennoria.core.R
import com.fennoria.core.util.NewTweetNotificationIconRepository
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.Theme
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.ColorLabelRepository
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger

internal class SharedUtilProviderImpl : SharedUtilProvider {

    override fun clearMuteStatusIdCache() {
        SharedAppCache.sMuteStatusIdCache.evictAll()
    }

    override fun getNotificationIconRes(notificationIconType: NotificationIconType): Int {
        return when (notificationIconType) {
            // Only NewTweet asks the repository for its currently chosen icon; every other
            // notification type falls back to the launcher icon.
            NotificationIconType.NewTweet -> NewTweetNotificationIconRepository().getCurrentIconResId()
            else -> com.fennoria.shared_core.R.drawable.ic_launcher
        }
    }

    override fun getTheme(context: Context, themeType: ThemeType, lightTheme: Boolean): Int {
        // Each ThemeType has a Light and a Black style variant chosen by lightTheme; for example,
        // WithToolbar with lightTheme false gives MyTheme_WithToolbar_Black. The when has no else
        // branch, so adding a ThemeType means adding a branch here.
        return when (themeType) {
            ThemeType.Default -> if (lightTheme) R.style.MyTheme_Light else R.style.MyTheme_Black
            ThemeType.WithToolbar -> if (lightTheme) R.style.MyTheme_WithToolbar_Light else R.style.MyTheme_WithToolbar_Black
            ThemeType.WithToolbarConfig -> if (lightTheme) R.style.MyTheme_WithToolbarConfig_Light else R.style.MyTheme_WithToolbarConfig_Black
            ThemeType.NoToolbar -> if (lightTheme) R.style.MyTheme_NoActionBar_Light else R.style.MyTheme_NoActionBar_Black
        }
    }

    override fun setTheme(context: Context, themeType: ThemeType, lightTheme: Boolean) {
        context.setTheme(getTheme(context, themeType, lightTheme))
    }

    override fun setThemeWithStatusBar(activity: Activity, themeType: ThemeType) {
        // The theme is applied before the status bar color is set, so the color is taken after the
        // new theme is in place.
        setTheme(activity, themeType)

        // set status bar color
        val win: Window = activity.window
        SharedUtil.setStatusBarColorAsCurrentThemeColor(win)
    }

    override fun setupApplicationConfig(context: Context, logger: MyLogger) {
        val start = System.currentTimeMillis()
        logger.dd { "init app config start ------------------------------" }

        // load config
        TPConfig(logger).load()
        // Every timing log measures from the same start, so the logged times add up: each line
        // shows the total time so far, not the cost of its own step.
        logger.dWithElapsedTime({ "[{elapsed}ms] init app config: app-config loaded" }, start)

        // app locale
        val localeConfig = LocaleConfig(logger)
        localeConfig.applyLocale(context, TPConfig.locale.value)
        logger.dWithElapsedTime({ "[{elapsed}ms] init app config: set locale" }, start)

        // font size
        com.fennoria.domain.FontSize.load(TPConfig.fontSizeList.value)
        logger.dWithElapsedTime({ "[{elapsed}ms] init app config: font size setup done" }, start)

        // update colors
        ColorLabelRepository(logger).load(false)
        logger.dWithElapsedTime({ "[{elapsed}ms] init app config: label colors loaded" }, start)

        // create font
        FontUtil.load()
        logger.dWithElapsedTime({ "[{elapsed}ms] init app config: font loaded" }, start)
        com.fennoria.core_compose.TPComposeFontProvider.setup()
        logger.dWithElapsedTime({ "[{elapsed}ms] init app config: font loaded (for Jetpack Compose)" }, start)

        // The theme is loaded last, after config, colors and fonts are set up.
        Theme.currentTheme.load()
    }

    override fun startImageDownload(context: Context, logger: MyLogger, imageUrl: String, displayName: String) {
        MediaDownloadWorker.startImageDownload(context, logger, imageUrl, displayName)
    }
}
