/*
 * Implements ConfigProvider by mapping each call onto one config module service: a campaign
 * presenter built for an activity and coroutine target, export of preferences to a default path,
 * import of preferences from a file stream, and five settings dialogs. Each dialog is opened by a
 * new presenter, and the caller's onChanged callback is handed on to it.
 */
package com.fennoria.config_impl.di;

import android.app.Activity;
import android.content.Context;

import com.fennoria.common.util.CoroutineTarget;
import com.fennoria.config.presenter.CampaignPresenterImpl;
import com.fennoria.config_impl.presenter.ShowFontSizeSettingDialogPresenter;
import com.fennoria.config_impl.presenter.ShowLinkAreaThumbnailSizeConfigDialogPresenter;
import com.fennoria.config_impl.presenter.ShowMultiThumbnailSizeConfigDialogPresenter;
import com.fennoria.config_impl.presenter.ShowSingleThumbnailSizeConfigDialogPresenter;
import com.fennoria.config_impl.presenter.ShowThumbnailLayoutConfigDialogPresenter;
import com.fennoria.config_impl.usecase.ExportPreferencesUseCase;
import com.fennoria.config_impl.usecase.ImportPreferencesUseCase;
import com.fennoria.config_api.CampaignPresenter;
import com.fennoria.config_api.ConfigProvider;

import org.jetbrains.annotations.NotNull;

import java.io.FileInputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Exposes the config module through ConfigProvider; each method hands straight to a presenter or
 * use case and keeps no state of its own.
 */
public final class ConfigProviderImpl implements ConfigProvider {
    @NotNull
    @Override
    public CampaignPresenter campaignPresenter(@NotNull Activity activity, @NotNull CoroutineTarget coroutineTarget) {
        // Java callers can still pass null despite @NotNull; this throws naming the parameter
        // instead of failing later inside the presenter.
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(coroutineTarget, "coroutineTarget");
        // A new presenter is built on every call and tied to the given activity.
        return new CampaignPresenterImpl(activity, coroutineTarget);
    }

    @NotNull
    @Override
    public String exportPreferencesXmlFileToDefaultPath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Calls through the use case's companion object, so no use case instance is created here;
        // the returned String comes straight from it.
        return ExportPreferencesUseCase.Companion.exportPreferencesXmlFileToDefaultPath(context);
    }

    @Override
    public boolean importPreferencesFrom(@NotNull Context context, @NotNull FileInputStream inputStream) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        // The boolean result is the import use case's own, and this method does not close the
        // stream itself.
        return ImportPreferencesUseCase.Companion.importPreferencesFrom(context, inputStream);
    }

    /**
     * The dialog methods run none of the parameter checks used above and pass activity and
     * callback straight on.
     */
    @Override
    public void showFontSizeConfigDialog(@NotNull Activity activity, @NotNull Function0<Unit> onChanged) {
        // A fresh presenter is made per call; onChanged goes to show rather than the constructor,
        // and the presenter decides when it runs.
        new ShowFontSizeSettingDialogPresenter(activity).show(onChanged);
    }

    @Override
    public void showThumbnailLayoutConfigDialog(@NotNull Activity activity, @NotNull Function0<Unit> onChanged) {
        // Same pattern as the font size dialog, for the thumbnail layout setting.
        new ShowThumbnailLayoutConfigDialogPresenter(activity).show(onChanged);
    }

    @Override
    public void showSingleThumbnailSizeConfigDialog(@NotNull Activity activity, @NotNull Function0<Unit> onChanged) {
        new ShowSingleThumbnailSizeConfigDialogPresenter(activity).show(onChanged);
    }

    @Override
    public void showMultiThumbnailSizeConfigDialog(@NotNull Activity activity, @NotNull Function0<Unit> onChanged) {
        // The single, multi and link area size dialogs each have their own presenter class, even
        // though the call shape is identical.
        new ShowMultiThumbnailSizeConfigDialogPresenter(activity).show(onChanged);
    }

    @Override
    public void showLinkAreaThumbnailSizeConfigDialog(@NotNull Activity activity, @NotNull Function0<Unit> onChanged) {
        new ShowLinkAreaThumbnailSizeConfigDialogPresenter(activity).show(onChanged);
    }
}
