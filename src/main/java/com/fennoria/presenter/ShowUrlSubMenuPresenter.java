/*
 * Shows a three-row dialog for a URL. The rows open it in a Chrome Custom Tab, open it in the
 * external browser, or copy it to the clipboard. Whichever row is tapped, the handler does that
 * action and then runs afterLogic.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.b.a.a.a.c_2;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

public final class ShowUrlSubMenuPresenter {
    private final FennoRia activity;

    public ShowUrlSubMenuPresenter(FennoRia activity) {
        this.activity = activity;
    }

    public final void show(final String url, final Runnable afterLogic) {
        // show dialog
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        // Row order sets the switch cases in onClick: 0 custom tab, 1 external browser, 2 copy.
        // Inserting a row means renumbering the cases.
        ArrayList items = new ArrayList();
        items.add(IconUtil.createIconItem((Context) activity, R.string.config_open_link_with_internal_browser, a_2.GLOBE, FuncColor.share));
        items.add(IconUtil.createIconItem((Context) activity, R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.share));
        items.add(IconUtil.createIconItem((Context) activity, R.string.browser_url_confirm_copy, c_2.COPY, FuncColor.config));
        builder.setItems((ListAdapter) IconAlertDialogUtil.createAdapter((Context) activity, items), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        // When the custom-tab open returns false, the URL is handed to the
                        // external browser instead.
                        if (!ShowUrlSubMenuPresenter.this.activity.openBrowserWithChromeCustomTabs(url)) {
                            TPUtil.openExternalBrowser((Activity) ShowUrlSubMenuPresenter.this.activity, url);
                            break;
                        }
                        break;
                    case 1:
                        TPUtil.openExternalBrowser((Activity) ShowUrlSubMenuPresenter.this.activity, url);
                        break;
                    case 2:
                        TPUtil.setTextToClipboard((Activity) ShowUrlSubMenuPresenter.this.activity, url);
                        // 0 is the value of Toast.LENGTH_SHORT.
                        Toast.makeText((Context) ShowUrlSubMenuPresenter.this.activity, R.string.browser_url_confirm_copied, 0).show();
                        break;
                }
                // afterLogic runs after every tap, whichever case ran, so it must not be null.
                afterLogic.run();
            }
        });
        builder.create().show();
    }
}
