/*
 * Handles the screen-name picker's result by stripping one leading '@' and opening that user for
 * the stored account id.
 */
package com.fennoria.presenter;

import android.content.Context;

import com.fennoria.ui.ScreenNameSelectDialog;
import com.fennoria.util.TPUtil;

final class ShowUserSelectDialogPresenterFinishListener implements ScreenNameSelectDialog.OnFinishListener {
    final Context $context;
    final long $currentPaneAccountId;

    ShowUserSelectDialogPresenterFinishListener(Context context, long currentPaneAccountId) {
        this.$context = context;
        this.$currentPaneAccountId = currentPaneAccountId;
    }

    @Override
    public final void onSelected(String screenName) {
        boolean hasAtMark = true;
        // Empty input and a lone "@" both return without opening anything; "@bob" becomes "bob"
        // and "bob" is used as is.
        if (screenName.length() == 0) {
            return;
        }
        if (screenName.charAt(0) != '@') {
            hasAtMark = false;
        }
        String name = screenName;
        if (hasAtMark) {
            // 先頭の '@' を除く
            int length = screenName.length();
            name = screenName.substring(1, length);
            if (name.length() == 0) {
                return;
            }
        }
        // Only the first '@' is removed, so "@@bob" is passed on as "@bob".
        TPUtil.showUser(this.$context, this.$currentPaneAccountId, name, true);
    }
}
