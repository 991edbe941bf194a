package com.fennoria.shared_api

import android.app.Activity
import android.content.Context
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.Theme
import jp.quasatro.util.MyLogger

/**
 * App-wide helpers the lower modules need from the app: themes, config setup, notification icons
 * and image downloads.
 */
interface SharedUtilProvider {

    fun clearMuteStatusIdCache()

    fun getNotificationIconRes(notificationIconType: NotificationIconType): Int

    /**
     * The style resource of themeType in its light or dark variant.
     */
    fun getTheme(context: Context, themeType: ThemeType, lightTheme: Boolean): Int

    fun setTheme(context: Context, themeType: ThemeType, lightTheme: Boolean = Theme.currentTheme.isLightTheme)

    /**
     * Sets the theme and colors the status bar with the theme's color.
     */
    fun setThemeWithStatusBar(activity: Activity, themeType: ThemeType)

    /**
     * Loads the config, locale, font sizes, label colors, fonts and theme.
     */
    fun setupApplicationConfig(context: Context, logger: MyLogger)

    fun startImageDownload(context: Context, logger: MyLogger, imageUrl: String, displayName: String)
}
