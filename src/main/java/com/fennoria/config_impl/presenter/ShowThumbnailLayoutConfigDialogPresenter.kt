/*
 * Shows an icon menu dialog for choosing one of three photo thumbnail layouts, with the layout now
 * stored in TPConfig marked by an orange left label. Picking an entry stores its raw value in
 * TPConfig, saves it to shared preferences and then runs the caller's afterLogic callback. All
 * three entries follow the same add, persist and mark pattern, so a new layout type needs its own
 * addMenu block here.
 */
package com.fennoria.config_impl.presenter

import android.content.Context

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPHtmlUtil

import jp.quasatro.util.saveIntValue

class ShowThumbnailLayoutConfigDialogPresenter(
    private val context: Context,
) {
    /**
     * Compares the stored int with the type's rawValue. The matching entry gets orange and every
     * other entry gets no label. If the stored value matches none of the three types, no entry is
     * marked.
     */
    private fun getColorIfCurrentLayoutType(type: ThumbnailLayoutType) =
        if (TPConfig.thumbnailLayoutType.value == type.rawValue) {
            TPColor.COLOR_ORANGE
        } else {
            ColorLabel.LABEL_COLOR_NONE
        }

    /**
     * The in-memory value is assigned before saveIntValue, which takes no value argument, so the
     * editor receives the new value. apply() then writes the preferences asynchronously.
     */
    private fun updateTo(type: ThumbnailLayoutType) {
        TPConfig.thumbnailLayoutType.value = type.rawValue
        val edit = PrefUtil.sharedPreferences.edit()
        TPConfig.thumbnailLayoutType.saveIntValue(edit)
        edit.apply()
    }

    fun show(afterLogic: () -> Unit) {
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        dialogBuilder.setTitle(PublicResourceR.string.config_photo_thumbnail_layout)

        dialogBuilder.addMenu(
            MenuIcon(TPIcons.previewLayoutOfficialAppNew),
            TPHtmlUtil.fromHtml(
                context.getString(PublicResourceR.string.config_photo_thumbnail_layout_new_official_app)
            )
        ) {
            // The layout is persisted before afterLogic, so the callback already sees the new
            // TPConfig value.
            updateTo(ThumbnailLayoutType.TwitterOfficialAppNew)
            afterLogic()
        }.setLeftColorLabel(getColorIfCurrentLayoutType(ThumbnailLayoutType.TwitterOfficialAppNew))

        dialogBuilder.addMenu(
            MenuIcon(TPIcons.previewLayoutOfficialAppOld),
            TPHtmlUtil.fromHtml(
                context.getString(PublicResourceR.string.config_photo_thumbnail_layout_old_official_app)
            )
        ) {
            updateTo(ThumbnailLayoutType.TwitterOfficialAppOld)
            afterLogic()
        }.setLeftColorLabel(getColorIfCurrentLayoutType(ThumbnailLayoutType.TwitterOfficialAppOld))

        dialogBuilder.addMenu(
            MenuIcon(TPIcons.previewLayout),
            TPHtmlUtil.fromHtml(
                context.getString(PublicResourceR.string.config_photo_thumbnail_layout_old_fennoria)
            )
        ) {
            updateTo(ThumbnailLayoutType.FennoRiaOriginal)
            afterLogic()
        }.setLeftColorLabel(getColorIfCurrentLayoutType(ThumbnailLayoutType.FennoRiaOriginal))

        // If the dialog is dismissed without a choice, nothing is written and afterLogic is never
        // called.
        dialogBuilder.show()
    }
}
