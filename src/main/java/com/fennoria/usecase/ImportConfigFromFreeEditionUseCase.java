/*
 * Drives the move of settings from the free edition. showMigrationFromFreeEditionConfirmDialog is
 * the entry point: on Yes it reads the free edition's version code and either asks the user to
 * update it (below 289) or starts the free edition's export activity for a result with request
 * code 11; on No it starts OAuth in the external browser instead. doImportConfigFromFreeEdition
 * takes the exported file's path, feeds the file to ImportPreferencesUseCase, and then restarts
 * the app or finishes. Every dialog uses the FennoRia instance in tp as its context, and all
 * activity starts and finishes go through it.
 */
package com.fennoria.usecase;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.config.usecase.ImportPreferencesUseCase;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import jp.quasatro.util.IoUtil;
import jp.quasatro.util.Log;
import jp.quasatro.ui.DialogHelper;

public class ImportConfigFromFreeEditionUseCase {
    /**
     * Dialog context for all three dialogs, and the target of every startActivity,
     * startActivityForResult and finish call in this class.
     */
    private final FennoRia tp;

    public ImportConfigFromFreeEditionUseCase(FennoRia tp) {
        this.tp = tp;
    }

    /**
     * Asks the user to update the free edition before migrating. Both buttons end with
     * tp.finish(), so the current screen closes whichever is chosen, and setNotCancelable leaves
     * no third way out.
     */
    private void showFreeEditionUpdateDialog() {
        DialogHelper.Builder builder = new DialogHelper.Builder(tp);
        builder.setTitle(R.string.free_edition_update_confirm_title)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(R.string.free_edition_update_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.info("無料版のバージョンアップ開始");

                        // The market scheme opens the store app; when no activity handles it,
                        // ActivityNotFoundException falls back to the web store page so the user
                        // still reaches the listing.
                        try {
                            tp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fennoria")));
                        } catch (ActivityNotFoundException e) {
                            tp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.fennoria")));
                        }

                        tp.finish();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tp.finish();
                    }
                })
                .setNotCancelable();
        builder.show();
    }

    /**
     * Imports preferences from the file the free edition exported. On success the file is deleted
     * only after the user taps OK, and then the app restarts. A failed import shows a toast, ends
     * the activity and keeps the file.
     */
    public void doImportConfigFromFreeEdition(String filepath) {
        Log.info("doImportConfigFromFreeEdition[" + filepath + "]");
        // The file is final so the OK listener below can still delete it after this method has
        // returned.
        final File file = new File(filepath);
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // importPreferences reads from the stream here; the finally block closes the
                // stream on every path, including the failure branch that finishes the activity.
                if (ImportPreferencesUseCase.importPreferences(tp, inputStream)) {
                    DialogHelper.Builder builder = new DialogHelper.Builder(tp);
                    builder.setTitle(R.string.title_activity_twit_pane)
                            .setIcon(R.drawable.ic_launcher)
                            .setMessage(R.string.config_import_done_message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A failed delete is only logged; the restart runs either way,
                                    // so the exported file can stay on disk.
                                    if (file.delete()) {
                                        Log.info("doImportConfigFromFreeEdition, deleted");
                                    } else {
                                        Log.error("doImportConfigFromFreeEdition, delete failed");
                                    }
                                    TPCoreUtil.doRestartAfter1Second(tp);
                                }
                            })
                            .setNotCancelable();
                    builder.show();
                } else {
                    Log.warn("doImportConfigFromFreeEdition, import failed[" + filepath + "]");
                    Toast.makeText(tp, "Import failed...", Toast.LENGTH_LONG).show();
                    tp.finish();
                }
            } catch (FileNotFoundException e) {
                Log.info(e);
            } finally {
                IoUtil.closeQuietly(inputStream);
            }
        } else {
            // For a path that does not exist, file.delete() just returns false; the user sees the
            // same toast as for a failed import, and the activity finishes.
            Log.warn("ファイルアクセス不可[" + filepath + "]");
            Toast.makeText(tp, "Import failed...", Toast.LENGTH_LONG).show();
            file.delete();
            tp.finish();
        }
    }

    /**
     * Addresses the free edition's export activity by explicit package and class name and starts
     * it for a result with request code 11.
     */
    public void importConfigFromFreeEdition() {
        Log.info("importConfigFromFreeEdition");

        // 無料版から設定を取り出す
        Intent intent = new Intent();
        intent.setClassName("com.fennoria", "com.fennoria.ExportActivity");
        tp.startActivityForResult(intent, 11);
    }

    public void showMigrationFromFreeEditionConfirmDialog() {
        final DialogHelper.Builder builder = new DialogHelper.Builder(tp);
        builder.setTitle(R.string.migration_from_free_edition_title)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(tp.getString(R.string.migration_from_free_edition_message, tp.getString(R.string.app_name)))
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int versionCode = TPUtil.getFreeEditionVersionCode(tp);
                        Log.info("showMigrationFromFreeEditionConfirmDialog: [" + versionCode + "]");
                        // A version code below 289 goes to the update dialog; for example 288 asks
                        // for an update, while 289 or higher goes straight to the export request.
                        if (versionCode < 289) {
                            showFreeEditionUpdateDialog();
                        } else {
                            importConfigFromFreeEdition();
                        }
                    }
                })
                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining skips the import and starts OAuth through the external
                        // browser, passing false.
                        tp.startOAuthWithExternalBrowser(false);
                    }
                })
                .setNotCancelable();
        builder.show();
    }

}
