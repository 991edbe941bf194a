/*
 * Debug tools for a tweet or a direct message. Their rows either dump the item's JSON through
 * JsonDumpForDebugTask, optionally with a debug mail, or remove a tweet's stored row. Each dialog
 * keeps a list of labels and a parallel list of Runnables, so a tapped index runs its matching
 * task. The removal path edits the fragment's shared mStatusList, mLoadedIdSet and
 * mLastLoadedTime, deletes the database tab record and clears the in-memory image cache. Three
 * seconds later, on the fragment's handler, it deletes cached image files for the statuses still
 * in the list.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.common.ImageCache;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.JsonDumpForDebugTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.Logger;
import jp.quasatro.util.StorageUtil;
import jp.quasatro.util.StringResources;

import twitter4a.DirectMessage;
import twitter4a.Status;
import twitter4a.User;

public class ShowTweetDebugMenuPresenter {
    /**
     * Timeline whose list, id set, adapter, handler and activity the debug actions read and
     * change.
     */
    private final TimelineFragment fragment;

    public ShowTweetDebugMenuPresenter(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * デバッグ用物理データ削除
     * <p>
     * tab record を削除する。
     */
    private void deleteDataRecordForDebug(final Status tempStatus) {
        // Without a host activity there is no database context, so nothing is removed.
        FennoRia tp = fragment.getFennoRiaActivity();
        if (tp == null) {
            return;
        }
        int size = fragment.mStatusList.size();
        // Stops at the first row whose id matches. Removing inside the loop works only because
        // break follows straight after.
        for (int i = 0; i < size; i++) {
            ListData item = fragment.mStatusList.get(i);

            // id が一致する ListData を発見
            if (item.getId() == tempStatus.getId()) {
                fragment.mStatusList.remove(i);
                // Keeps mLoadedIdSet in step with the list by dropping the same id.
                fragment.mLoadedIdSet.remove(tempStatus.getId());

                // 物理レコードの削除
                long recordId = item.getRecordId();
                // A record id of -1 skips the database delete and leaves only the in-memory
                // removal.
                if (recordId != -1L) {

                    // レコード削除
                    Stats.sDBAccessingCount++;
                    SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(tp);
                    MyDatabaseUtil.deleteTabRecord(db, recordId);
                    Stats.incClosedDBAccessCount();
                }

                Logger.d("deleteDataRecordForDebug: deleted");
                break;
            }
        }
        // After the removal, the first remaining row's creation time becomes mLastLoadedTime; with
        // an empty list it stays unchanged. The log shows elapsed whole minutes: a tweet created
        // 7,200,000 ms ago prints 120min.
        Status status = fragment.mStatusList.isEmpty() ? null : fragment.mStatusList.get(0).as(StatusListData.class).getStatus(tp);
        if (status != null) {
            fragment.mLastLoadedTime = status.getCreatedAt().getTime();
            Logger.d("deleteDataRecordForDebug: mLastLoadedTime updated (elapsed:" + ((System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000L / 60L) + "min)");
        }
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }

        // メモリキャッシュもクリア
        ImageCache.clear();

        // 少し待ってから画像キャッシュも削除する
        fragment.mHandler.postDelayed(new Runnable() {
            public void run() {
                deleteLocalImageFilesOnThisTabForDebug(tp);
            }
        }, 3000);
    }

    /**
     * For every STATUS row still in mStatusList, resolves each media URL, builds the cache
     * filename prefix and deletes each file in the cache directory whose name is that prefix
     * followed by at least one more character. Non-status rows, and URLs with no actual media URL,
     * are skipped.
     */
    private void deleteLocalImageFilesOnThisTabForDebug(FennoRia tp) {

        File dir = StorageUtil.getCacheDir(fragment.getActivity());
        if (dir == null) {
            return;
        }

        for (final ListData statusItem : fragment.mStatusList) {
            if (statusItem.type != ListData.Type.STATUS) {
                continue;
            }

            List<MediaUrlDispatcher.UrlEntityResult> urlResults = MediaUrlDispatcher.getMediaUrlsNotNull(statusItem.as(StatusListData.class).getStatus(tp));
            for (MediaUrlDispatcher.UrlEntityResult urlResult : urlResults) {

                String imageUrl = MediaUrlDispatcher.getActualMediaUrl(urlResult.url, false);
                if (imageUrl == null) {
                    continue;
                }

                String filenamePrefix = TPImageUtil.makeLocalImageCacheFilenameWithoutSizePrefix(imageUrl);

                Logger.d("deleteDataRecordForDebug: image file searching... [" + filenamePrefix + "][" + imageUrl + "]");

                // 画像ファイルの検索文字列を作成
                File[] files = dir.listFiles(StringResources.createRegexFilenameFilter(filenamePrefix + ".+"));
                // listFiles returns null when the directory cannot be listed; both that and an
                // empty result skip the loop.
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        f.delete();
                        Logger.d("deleteDataRecordForDebug: image file deleted[" + f.getName() + "]");
                    }
                }
            }
        }
    }

    protected void dumpJsonForDebug(long target, final JsonDumpForDebugTask.Type type, boolean sendDebugMail, String debuginfo) {
        // Starts the dump task with no string arguments. target is a tweet, user or message id,
        // depending on type.
        new JsonDumpForDebugTask(fragment, target, type, sendDebugMail, debuginfo).parallelExecute(new String[0]);
    }

    public void showDebugMenu(final Status tempStatus) {
        DialogHelper.Builder builder = new DialogHelper.Builder(fragment.getActivity());
        builder.setTitle("Debug");

        // Labels and runners are added in pairs, so label i runs itemRunners.get(i).
        final List<String> items = new ArrayList<String>();
        final List<Runnable> itemRunners = new ArrayList<Runnable>();

        // JSON ダンプ
        items.add("JSONダンプ(tweet)");
        itemRunners.add(new Runnable() {
            public void run() {
                dumpJsonForDebug(tempStatus.getId(), JsonDumpForDebugTask.Type.Tweet, false, "");
            }
        });

        // JSON ダンプ + デバッグメール送信
        items.add("JSONダンプ(tweet)+デバッグメール送信");
        itemRunners.add(new Runnable() {
            public void run() {
                dumpJsonForDebug(tempStatus.getId(), JsonDumpForDebugTask.Type.Tweet, true, "json data"
                        + ", id[" + tempStatus.getId() + "]"
                        + ", user[" + (tempStatus.getUser() == null ? null : tempStatus.getUser().getScreenName()) + "]"
                );
            }
        });

        // JSON ダンプ (ユーザー情報) ... ユーザー情報取得テスト with User ID
        User user = tempStatus.getUser();
        // The profile row exists only when the tweet has a user, so the removal row is index 3
        // with a user and index 2 without one.
        if (user != null) {
            items.add("JSONダンプ(profile) @" + user.getScreenName());
            itemRunners.add(new Runnable() {
                public void run() {
                    dumpJsonForDebug(user.getId(), JsonDumpForDebugTask.Type.Profile, false, "");
                }
            });
        }

        // 物理レコード削除
        items.add("物理レコード削除");
        itemRunners.add(new Runnable() {
            public void run() {
                deleteDataRecordForDebug(tempStatus);
            }
        });

        builder.setItems(
                items.toArray(new CharSequence[items.size()])
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        // The guard keeps any index with no matching runner from running anything.
                        if (idx < itemRunners.size()) {
                            itemRunners.get(idx).run();
                        }
                    }
                }
        );
        // The OK button has no listener of its own.
        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }

    /**
     * Same pattern with two rows, both dumping the message by its id. The mail variant adds the
     * sender and recipient screen names to the debug text.
     */
    public void showDebugMenuForDM(final DirectMessage dm) {
        DialogHelper.Builder builder = new DialogHelper.Builder(fragment.getActivity());
        builder.setTitle("Debug");

        final List<String> items = new ArrayList<>();
        final List<Runnable> itemRunners = new ArrayList<>();

        // JSON ダンプ
        items.add("JSONダンプ");
        itemRunners.add(new Runnable() {
            public void run() {
                dumpJsonForDebug(dm.getId(), JsonDumpForDebugTask.Type.DM, false, "");
            }
        });

        // JSON ダンプ + デバッグメール送信
        items.add("JSONダンプ+デバッグメール送信");
        itemRunners.add(new Runnable() {
            public void run() {
                dumpJsonForDebug(dm.getId(), JsonDumpForDebugTask.Type.DM, true, "json data"
                        + ", id[" + dm.getId() + "]"
                        + ", from[" + dm.getSenderScreenName() + "]"
                        + " to[" + dm.getRecipientScreenName() + "]"
                );
            }
        });

        builder.setItems(
                items.toArray(new CharSequence[items.size()])
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        if (idx < itemRunners.size()) {
                            itemRunners.get(idx).run();
                        }
                    }
                }
        );
        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }
}
