package com.fennoria.config_api

import android.app.Activity
import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import java.io.FileInputStream

/**
 * The settings module's functions that other modules open: config dialogs, the campaign screen
 * and the export/import of the preferences. onChanged runs after the user changed the value.
 */
interface ConfigProvider {

    fun campaignPresenter(activity: Activity, coroutineTarget: CoroutineTarget): CampaignPresenter

    /**
     * Returns the path of the written file.
     */
    fun exportPreferencesXmlFileToDefaultPath(context: Context): String

    /**
     * Returns true when the preferences were read and applied.
     */
    fun importPreferencesFrom(context: Context, inputStream: FileInputStream): Boolean

    fun showFontSizeConfigDialog(activity: Activity, onChanged: () -> Unit)

    fun showThumbnailLayoutConfigDialog(activity: Activity, onChanged: () -> Unit)

    fun showSingleThumbnailSizeConfigDialog(activity: Activity, onChanged: () -> Unit)

    fun showMultiThumbnailSizeConfigDialog(activity: Activity, onChanged: () -> Unit)

    fun showLinkAreaThumbnailSizeConfigDialog(activity: Activity, onChanged: () -> Unit)
}
