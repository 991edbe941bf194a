/*
 * Opens a dialog to rename a pane, through one shared instance. Search panes get the keyword
 * title, are prefilled from getSearchName() and save to SEARCH_NAME; other panes use LIST_NAME for
 * both prefill and save. On OK with non-empty text, the new name is written to the PaneInfo and
 * afterLogic runs before the dialog closes. An empty entry leaves the dialog open and the pane
 * unchanged.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.domain.PaneType;
import com.fennoria.util.TPUtil;

import jp.quasatro.ui.DialogHelper;

import kotlin.jvm.internal.Intrinsics;

/**
 * タブ名変更ダイアログ表示
 */
public final class ShowChangeTabNameDialogPresenter {
    /**
     * Holds no state; all data arrives through show()'s arguments.
     */
    public static final ShowChangeTabNameDialogPresenter INSTANCE = new ShowChangeTabNameDialogPresenter();

    private ShowChangeTabNameDialogPresenter() {
    }

    /**
     * ペインの名前を変更するダイアログを開く
     *
     * @param context      アクティビティ
     * @param pi           タブ情報
     * @param afterLogic   OKボタン押下後に実行させるロジック
     */
    public final void show(Context context, PaneInfo pi, Runnable afterLogic) {
        EditText edit = new EditText(context);
        TPUtil.setEditTextStyleCompat(edit);
        DialogHelper.Builder builder1 = new DialogHelper.Builder(context);
        // Intrinsics.areEqual is a null-safe equality check, so a null pane type gets the general
        // rename title.
        if (Intrinsics.areEqual(pi.type, PaneType.SEARCH)) {
            builder1.setTitle(R.string.menu_change_keyword);
        } else {
            builder1.setTitle(R.string.menu_change_name);
        }
        builder1.setView(edit);
        builder1.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener)null);
        builder1.setNegativeButton(R.string.common_cancel, (DialogInterface.OnClickListener)null);

        final DialogHelper dialog = builder1.create();
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // キーボードの表示
                    Window win = dialog.getWindow();
                    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // The text is filled after show(), and the positive button is looked up after it as well.
        dialog.show();
        if (Intrinsics.areEqual(pi.type, PaneType.SEARCH)) {
            edit.setText(pi.getSearchName());
        } else {
            edit.setText(pi.getParam("LIST_NAME"));
        }
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the button listener means the dialog closes only through dismiss() below, so
        // an empty name keeps it open.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                String newName = edit.getText().toString();
                if (!(newName.length() == 0)) {
                    if (Intrinsics.areEqual(pi.type, PaneType.SEARCH)) {
                        pi.setParam("SEARCH_NAME", newName);
                    } else {
                        pi.setParam("LIST_NAME", newName);
                    }
                    // 後続処理
                    afterLogic.run();
                    dialog.dismiss();
                }
            }
        });
    }
}
