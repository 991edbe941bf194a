/*
 * Keeps at most one progress dialog. showProgressDialog does nothing while one is held, and
 * closeProgressDialog dismisses it and clears the field so the next show creates a new one.
 */
package com.fennoria.rx;

import android.app.ProgressDialog;
import android.content.Context;

import jp.quasatro.util.StringResources;

public class TPRxUtilPack {

    public ProgressDialog mDialog;

    public void closeProgressDialog() {
        if (mDialog != null) {
            StringResources.dismissProgressDialog(mDialog);
            mDialog = null;
        }
    }

    public void showProgressDialog(Context context, String message) {
        if (mDialog == null) {
            mDialog = StringResources.showProgressDialog(context, message, true);
        }
    }
}
