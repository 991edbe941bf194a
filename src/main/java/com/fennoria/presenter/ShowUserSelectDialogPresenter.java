/*
 * Opens a screen-name picker dialog whose choice goes to a finish listener bound to the given
 * context and pane account id.
 */
package com.fennoria.presenter;

import android.content.Context;

import com.fennoria.ui.ScreenNameSelectDialog;

public final class ShowUserSelectDialogPresenter {
    public final void show(Context context, long currentPaneAccountId) {
        new ScreenNameSelectDialog(context, new ShowUserSelectDialogPresenterFinishListener(context, currentPaneAccountId)).show();
    }
}
