/*
 * Runs database housekeeping for a timeline tab in the background after a half-second wait, as
 * long as the fragment still exists. It counts this tab's records whose data id is below the last
 * loaded list item, and starts DeleteOldTabRecordsTask when any exist. It then finds the
 * updated_at of the user_info row after the 1000 newest. When more than 10 older rows were never
 * mentioned, it starts DeleteOldUserInfoTask. The static sRunning flag is raised during the work
 * and lowered in onPostExecute.
 */
package com.fennoria.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.fennoria.FennoRia;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.MyAsyncTask;

public class AutoCheckToDeleteOldTabRecordsTask extends MyAsyncTask<Void, Void, Void> {
	/**
	 * Public static flag raised only after the wait and the fragment check, so a run whose
	 * fragment is gone leaves it untouched.
	 */
	public static boolean sRunning = false;
	
	private final FennoRia mTp;
	private final String mTabKey;

	private final WeakReference<TimelineFragment> mFragmentRef;

	public AutoCheckToDeleteOldTabRecordsTask(TimelineFragment f, FennoRia tp, String tabKey) {
		mTp = tp;
		mTabKey = tabKey;
		mFragmentRef = new WeakReference<>(f);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// 0.5秒ウェイトする
		SystemClock.sleep(500);
		
		// If the fragment was collected during the wait, no checks run.
		final TimelineFragment fragment = mFragmentRef.get();
		if (fragment == null) {
			return null;
		}
		
		// ここまでやってきたら running フラグを立てる
		sRunning = true;
		
		long startTime = System.currentTimeMillis();
		
		SQLiteDatabase db;
		long targetTabId;
		long lastItemDataId;
		try {
			// Paired with incClosedDBAccessCount in the finally block, which also runs when an
			// exception is rethrown.
			Stats.sDBAccessingCount++;
			db = MyDatabaseUtil.getReadableDatabase(mTp);
			targetTabId = fragment.getTabIdOrCreate(mTp);
			lastItemDataId = fragment.getLastListViewItemDataId();
			
			{
				// タブ保持未取得データ数のチェック
				int countNotLoaded = SQLiteUtil.getIntVal(db,
						"SELECT count(rid) FROM tab_record WHERE tabid=? AND did < ?",
						new String[] {
								String.valueOf(targetTabId),
								String.valueOf(lastItemDataId)
						}, 0);
				AppLog.debug("未ロードデータ件数: " + countNotLoaded + " (last id=" + lastItemDataId + ")");
				
				// This task only counts; the deleting is done by a separate task run in parallel.
				if (countNotLoaded > 0) {
					// 最古ツイートID以前のデータを削除する
					new DeleteOldTabRecordsTask(fragment, countNotLoaded, targetTabId).parallelExecute();
				}
				
				AppLog.infoElapsed("checked not-loaded records[" + countNotLoaded + "][" + mTabKey + "] elapsed[{elapsed}ms]", startTime);
			}
			
			try {
				// 不要ユーザ情報の削除
				//   1000番目のユーザ情報の更新日時より古く、かつリプが無いユーザデータを削除する
				long updatedAtOfRecord1000th = SQLiteUtil.getLongVal(db,
						"SELECT updated_at FROM user_info ORDER BY updated_at DESC LIMIT 1 OFFSET ?",
						new String[] {"1000"}, 0L);
				
				int countDeletable = SQLiteUtil.getIntVal(db,
						"SELECT count(user_id) FROM user_info WHERE updated_at < ? AND last_mentioned_at=0",
						new String[] {
								String.valueOf(updatedAtOfRecord1000th),
						}, 0);
				
				// Cleanup starts only with at least 11 deletable rows.
				if (countDeletable > 10) {
					// 古いユーザ情報を削除する
					new DeleteOldUserInfoTask(fragment, updatedAtOfRecord1000th).parallelExecute();
				}
				
				AppLog.infoElapsed("checked not deleted user_info records[" + countDeletable + "][" + updatedAtOfRecord1000th + "] elapsed[{elapsed}ms]", startTime);

			} catch (SQLiteException e) {
				// user_infoテーブルが存在しない場合は再作成する
				if (e.getMessage().contains("no such table: user_info")) {
					AppLog.info("force re-create 'user_info' table");
					SQLiteDatabase writableDatabase = MyDatabaseUtil.getWritableDatabaseWithRetry(mTp);
					// The table is only recreated here; no cleanup count is taken for it in this
					// run.
					MyDatabaseUtil.DatabaseHelper.createUserInfo(writableDatabase);
				} else {
					throw e;
				}
			}
			
		} finally {
			Stats.incClosedDBAccessCount();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		sRunning = false;
	}
}
