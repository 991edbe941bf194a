/*
 * Opens a design-settings menu dialog on a pager fragment's activity. It always has a font-size
 * entry, and it has three thumbnail-layout entries unless the caller turns them off. Each entry
 * opens the matching config provider dialog and calls onUpdated when that dialog reports back. The
 * menu stays open after a pick and closes only through its OK button.
 */
package com.fennoria.core.presenter

import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.PagerFragment
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowDesignConfigDialogPresenter(private val f: PagerFragment) : KoinComponent {
    private val configProvider by inject<ConfigProvider>()
    private val logger = MyLogger("")
    private val config = TPConfig(logger)
    fun show(showListTypeConfig: Boolean = true, onUpdated: () -> Unit) {
        // If the fragment has no activity, nothing is shown and onUpdated is never called.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceIds.string.config_design)
        // Declared lateinit because the OK handler refers to the dialog before builder.create()
        // assigns it. It is assigned before show, so the handler always sees it set.
        lateinit var dialog: IconAlertDialog
        builder.addMenu(
            MenuIcon(
                TPIcons.fontSize
            ), PublicResourceIds.string.config_font_size
        ) {
            configProvider.showFontSizeConfigDialog(activity) {
                logger.dd { "" }
                // The config is reloaded before the font-size list value is read, converted to Int
                // and given to FontSize.load, and only then is onUpdated called.
                config.load()
                FontSize.load(TPConfig.fontSizeList.value.toInt())
                onUpdated()
            }
        }
        // Passing false leaves only the font-size entry and the OK button.
        if (showListTypeConfig) {
            builder.addMenuByAction(MenuActionType.ConfigThumbnailLayout) {
                configProvider.showThumbnailLayoutConfigDialog(activity) {
                    onUpdated()
                }
            }
            builder.addMenuByAction(MenuActionType.ChangeSingleThumbSize) {
                configProvider.showSingleThumbnailSizeConfigDialog(activity) {
                    onUpdated()
                }
            }
            builder.addMenuByAction(MenuActionType.ChangeMultiThumbSize) {
                configProvider.showMultiThumbnailSizeConfigDialog(activity) {
                    onUpdated()
                }
            }
        }
        builder.setPositiveButton(PublicResourceIds.string.menu_ok) {
            dialog.dismiss()
        }
        // With automatic closing off, the OK handler's own dismiss call is what closes the dialog.
        builder.setAutoCloseDialog(false)
        dialog = builder.create()
        dialog.show()
    }
}
