/*
 * Finds the activities that answer the twicca pick-trend action and shows them, sorted by display
 * name, in an icon list dialog. Tapping one starts that plugin for a result. show() is the entry
 * point. It queries the package manager and stops with a toast when nothing matches. Only then
 * does it pass the sorted list to the private dialog builder.
 */
package com.fennoria.presenter;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.TwiccaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quasatro.ui.DialogHelper;

public class ShowTwiccaTrendPluginPresenter {
    private final FennoRia tp;

    public ShowTwiccaTrendPluginPresenter(FennoRia tp) {
        this.tp = tp;
    }

    /**
     * The click handler indexes resolveInfo by the tapped row, so the rows built from it must keep
     * the list's order.
     */
    private void showTwiccaPickTrendAppList(final List<ResolveInfo> resolveInfo, PackageManager pm) {
        DialogHelper.Builder builder = new DialogHelper.Builder(tp);

        // twicca プラグイン一覧
        ArrayList<IconItem> items = new ArrayList<>();
        TwiccaUtil.addTwiccaPluginsToItems(tp, resolveInfo, pm, items);

        // アダプタ作成
        ListAdapter adapter = IconAlertDialogUtil.createAdapter(tp, items);
        builder.setItems(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ResolveInfo info = resolveInfo.get(which);

                // setComponent pins the intent to the tapped activity's package and class, so only
                // that plugin receives it and no chooser appears; request code 5 is what the
                // result handling must match.
                final Intent intent = new Intent("jp.r246.twicca.ACTION_PICK_TREND");
                //noinspection SpellCheckingInspection
                intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));

                tp.startActivityForResult(intent, 5);
            }
        });

        builder.create().show();
    }

    public void show() {
        final PackageManager pm = tp.getPackageManager();

        Intent mainIntent = new Intent("jp.r246.twicca.ACTION_PICK_TREND");
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty query result shows a short toast and opens no dialog.
        if (resolveInfoList.size() == 0) {
            Toast.makeText(tp, R.string.twicca_plugin_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // Sorting before the dialog is built makes both the labels and the click indexes follow
        // display-name order.
        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(pm));

        showTwiccaPickTrendAppList(resolveInfoList, pm);
    }
}
