/*
 * Holds four no-payload LiveData signals that let the settings screen's parts tell each other to
 * share, refresh timeline display settings, simplify the toolbar or restore it. Each action method
 * posts a null Unit to its LiveData, and the getters expose the same objects for observing.
 */
package com.fennoria.config.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.Unit;

public final class ConfigActivityViewModel extends ViewModel {
    public final MutableLiveData<Unit> shareButtonSelected = new MutableLiveData<>();
    public final MutableLiveData<Unit> timelineDisplaySettingsUpdated = new MutableLiveData<>();
    public final MutableLiveData<Unit> onShowSimpleToolbar = new MutableLiveData<>();
    public final MutableLiveData<Unit> onRestoreToolbar = new MutableLiveData<>();

    
    public final MutableLiveData<Unit> getOnRestoreToolbar() {
        return this.onRestoreToolbar;
    }

    
    public final MutableLiveData<Unit> getOnShowSimpleToolbar() {
        return this.onShowSimpleToolbar;
    }

    
    public final MutableLiveData<Unit> getShareButtonSelected() {
        return this.shareButtonSelected;
    }

    
    public final MutableLiveData<Unit> getTimelineDisplaySettingsUpdated() {
        return this.timelineDisplaySettingsUpdated;
    }

    /**
     * setValue must run on the main thread. Storing null still bumps the LiveData version, so
     * every active observer fires even though the value never changes. The other three trigger
     * methods follow the same rule.
     */
    public final void restoreToolbar() {
        this.onRestoreToolbar.setValue(null);
    }

    public final void selectShareButton() {
        this.shareButtonSelected.setValue(null);
    }

    public final void showSimpleToolbar() {
        this.onShowSimpleToolbar.setValue(null);
    }

    public final void updatedTimelineDisplaySettings() {
        this.timelineDisplaySettingsUpdated.setValue(null);
    }
}
