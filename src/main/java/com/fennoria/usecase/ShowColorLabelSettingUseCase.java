/*
 * Shows a dialog that assigns a color label to a user or clears it, and that can open the list of
 * users under a label. Row 0 is the "none" row, and row i for i ≥ 1 maps to
 * LabelColor.getAllColorInfo()[i-1]. A pick updates LabelColor, saves it, refreshes every tab and
 * closes the dialog through the activity's mCurrentDialog, which is set right after show(). Colors
 * that have members get a right icon that opens their user list.
 */
package com.fennoria.usecase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.b.a.a.a.a_2;
import com.b.a.a.a.e_2;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.LabelColor;

import java.util.ArrayList;

import jp.quasatro.log.AppLog;
import jp.quasatro.ui.DialogHelper;

import twitter4a.User;

public class ShowColorLabelSettingUseCase {
    /**
     * The activity hosts the dialog, holds the current-dialog slot used to close it, and refreshes
     * the tabs.
     */
    private final FennoRia fennoRia;

    public ShowColorLabelSettingUseCase(FennoRia fennoRia) {
        this.fennoRia = fennoRia;
    }

    // カラーラベル設定ダイアログを表示
    public void showColorLabelSetting(final User user) {
        final Activity activity = fennoRia;

        final DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitleText("@" + user.getScreenName());

        final ArrayList<IconItem> items = new ArrayList<>();

        // 「なし」を先頭に追加
        items.add(IconUtil.createIconItem(activity, R.string.no_color_label, e_2.STOP, 0));

        // カラーラベル一覧
        final SharedPreferences pref = PrefUtil.getSharedPreferences(activity);
        // One listener is shared by every color row, and position counts the none row, so position
        // 1 is the first color.
        IconItem.OnIconItemClickListener iconClickListener = new IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int position) {
                final LabelColor.ColorInfo colorInfo = LabelColor.getAllColorInfo()[position - 1];    // 「なし」を先頭追加して位置ずれするのでー1
                showColorLabelUsers(colorInfo.colorId, colorInfo.getColorName(activity, pref));
            }

            @Override
            public void onClickText(int position) {
                AppLog.debug("position[" + position + "]");
                // Tapping the row text applies the label exactly as a list click would.
                onColorLabelUserSelected(position, user, activity);
                // Closing through fennoRia relies on mCurrentDialog being set after show() below.
                fennoRia.safeCloseCurrentDialog();
            }
        };
        for (LabelColor.ColorInfo colorInfo : LabelColor.getAllColorInfo()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(colorInfo.getColorName(activity, pref));
            final int startPos = ssb.length();
            // The member count goes in parentheses at 80% size, for example "name (3)" with " (3)"
            // drawn smaller.
            ssb.append(" (" + colorInfo.users.size() + ")");
            ssb.setSpan(new RelativeSizeSpan(0.8f), startPos, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The check icon depends on whether the label's users contain this user's id. The
            // right-icon listener is null for a label with no users, so an empty list can't be
            // opened.
            items.add(IconUtil.createIconItem(activity,
                    ssb,
                    colorInfo.users.contains(user.getId()) ? e_2.OK : e_2.STOP,
                    colorInfo.getColor(),
                    (colorInfo.users.size() == 0) ? null : iconClickListener,
                    a_2.NUMBERED_LIST)
                    .setLeftLabelColor(colorInfo.getColor()));
        }

        // ダイアログ生成
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLog.debug("which[" + which + "]");
                onColorLabelUserSelected(which, user, activity);
                fennoRia.safeCloseCurrentDialog();
            }
        };
        // The same listener goes to both the adapter and the builder, so a tap taken by either one
        // reaches onColorLabelUserSelected.
        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items, listener), listener);

        final DialogHelper dialog = builder.create();
        dialog.show();
        fennoRia.mCurrentDialog = dialog;   // 後で閉じられるように保持
    }

    // カラーラベルユーザー一覧表示
    private void showColorLabelUsers(long colorId, final String colorName) {
        // Opens the user list for one label and passes its id and display name; the account id is
        // given as -1.
        Intent intent = FennoRia.createIntent(fennoRia, 21, -1L);

        intent.putExtra("COLOR_ID", colorId);
        intent.putExtra("COLOR_NAME", colorName);
        fennoRia.startActivity(intent);
    }

    /**
     * which 0 removes the user's color; any other value sets the colorId at index which-1, so
     * which 2 gives the second entry. The users are saved and every tab is refreshed in both
     * cases.
     */
    private void onColorLabelUserSelected(int which, User user, Activity activity) {
        AppLog.debug("which[" + which + "] user[@" + user.getScreenName() + "]");

        if (which == 0) {
            // 「なし」は色設定を削除
            LabelColor.removeUserColor(user.getId());
        } else {
            // 対応する colorId を取得
            int colorId = LabelColor.getAllColorInfo()[which - 1].colorId;  // 「なし」を先頭追加して位置ずれするのでー1
            LabelColor.setUserColor(user.getId(), colorId);
        }
        LabelColor.saveUsers(activity);

        fennoRia.updateAllTabs();
    }
}
