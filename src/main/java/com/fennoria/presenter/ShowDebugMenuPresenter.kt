/*
 * Shows a debug menu dialog and a set of sub-dialogs, all built on the FennoRia instance passed to
 * the constructor. The menu is two parallel lists, labels and Runnables, so the index the dialog
 * reports on a tap picks the action at that same index. Some entries open further dialogs: the job
 * list, a file browser, no-retweet ids, stored users and the debug-mode pause. Others act at once,
 * such as the test notification, restart, perf log, protocol toggle and cache clearing. Rows that
 * only show database, heap and image-cache figures get empty Runnables, and delayed work is posted
 * on the activity's mHandler.
 */
package com.fennoria.presenter

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobScheduler
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import com.fennoria.R
import com.fennoria.FennoRia
import com.fennoria.common.ImageCache
import com.fennoria.core.AppCache
import com.fennoria.core.data.StatusListData
import com.fennoria.core.db.MyDatabaseUtil
import com.fennoria.core.util.IconAlertDialogUtil
import com.fennoria.core.util.IconItem
import com.fennoria.core.util.IconUtil
import com.fennoria.core.util.PerfLogManager
import com.fennoria.core.util.PrefUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.core.util.Twitter4AUtil
import com.fennoria.db.SQLiteUtil
import com.fennoria.db.sqlite.MyRawDataSQLite
import com.fennoria.domain.LabelColor
import com.fennoria.domain.Stats
import com.fennoria.task.AutoCacheDeleteTask
import com.fennoria.ui.fragments.TimelineFragment
import com.fennoria.usecase.NotificationUseCase
import com.fennoria.util.AccountUtil
import com.fennoria.util.TPUtil

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.b.a.a.a.a_2

import jp.quasatro.util.DebugSettings
import jp.quasatro.util.FileUtil
import jp.quasatro.util.Logger
import jp.quasatro.util.StorageUtil
import jp.quasatro.ui.DialogHelper

import twitter4a.AlternativeHttpClientImpl

import java.io.File
import java.util.ArrayList

/**
 * Builds and shows the debug menu for the FennoRia screen and its sub-dialogs. Every dialog here
 * is created on the activity passed in.
 */
class ShowDebugMenuPresenter(private val tp: FennoRia) {

    /**
     * Acts only when the current fragment is a TimelineFragment whose status list is non-empty and
     * whose first entry is StatusListData; in every other case it returns silently, with no toast.
     */
    private fun doDebugNotification() {
        val fragment = tp.getCurrentFragmentAs(TimelineFragment::class.java) ?: return

        if (fragment.mStatusList.size > 0) {
            val status = fragment.mStatusList[0]
            if (status is StatusListData) {
                Toast.makeText(tp, "1秒後に通知します", Toast.LENGTH_SHORT).show()

                // The one-second sleep runs on the io scheduler, so the UI thread is not held.
                // observeOn moves completion back to the main thread, where the notification is
                // built and shown.
                Completable.create { emitter ->
                    SystemClock.sleep(1000L)
                    emitter.onComplete()
                }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).doOnComplete {
                            NotificationUseCase.showNewReplyNotification(tp, tp, status.getStatus(tp), true)
                        }.subscribe()
            }
        }
    }

    /**
     * Writes one line per color label: a 1-based, two-digit index, then the user count zero-padded
     * to four digits, then the label name. For example, the third label with 7 users gives "
     * color03=0007" followed by its name.
     */
    private fun gatherColorLabelInfoForDebug(sharedPreferences: SharedPreferences): String {
        val colorLabels = StringBuilder()
        var count = 0
        for (colorInfo in LabelColor.getAllColorInfo()) {
            if (count > 0) {
                colorLabels.append("\n")
            }
            // count is incremented inside the append, so the "0" pad is decided on the old value.
            // With count 8 the label becomes color09; with count 9 it becomes color10 and is not
            // padded.
            colorLabels.append(" color").append(if (count < 9) "0" else "").append(++count).append("=")
            val size = colorInfo.users.size
            // Counts of 1000 or more are appended with no padding, so the column only lines up
            // below that.
            if (size < 10) {
                colorLabels.append("000").append(size)
            } else if (size < 100) {
                colorLabels.append("00").append(size)
            } else if (size < 1000) {
                colorLabels.append("0").append(size)
            } else {
                colorLabels.append(size)
            }
            colorLabels.append(" ").append(colorInfo.getColorName(tp, sharedPreferences))
        }
        return "ColorLabels: \n" + colorLabels.toString()
    }

    /**
     * Starts with the size of tabtweets.db in whole KB, using integer division (a 1500-byte file
     * shows 1KB), then adds row counts read from the readable database.
     */
    private fun gatherDBInfoForDebug(sharedPreferences: SharedPreferences): String {
        val dbPath = tp.applicationInfo.dataDir + "/databases/tabtweets.db"
        var debugInfo = ""
        val dbFile = File(dbPath)
        if (dbFile.exists()) {
            debugInfo += "DB: " + dbFile.length() / 1024 + "KB"
        } else {
            debugInfo += "DB: not found"
        }

        // The counter raised here and incClosedDBAccessCount after the last query bracket this
        // database access in Stats. An exception thrown between them skips the second call.
        Stats.sDBAccessingCount++
        val db = MyDatabaseUtil.getReadableDatabase(tp)
        // account_tab_info
        debugInfo += "\n  account_tab_info: " + SQLiteUtil.getIntVal(db, "SELECT count(tabid) FROM account_tab_info", null, 0)
        debugInfo += "\n  tab_record: " + SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record", null, 0)
        // The current-tab lines appear only when there is a current pane with a non-null tabKey.
        // The user id comes from the "TwitterUserId" preference and defaults to 0.
        tp.currentPaneInfo?.let {
            val tabKey = it.tabKey
            if (tabKey != null) {
                val userId = sharedPreferences.getLong("TwitterUserId", 0)
                // The id from getTabIdOrCreate filters the tab_record count below, while the
                // printed tabid comes from a separate getTabId lookup.
                val tabId = MyDatabaseUtil.getTabIdOrCreate(db, userId, tabKey)
                debugInfo += "\n  tabid(current): " + MyDatabaseUtil.getTabId(db, userId, tabKey)
                // The tab id is passed as a string bind argument for the "?" placeholder.
                debugInfo += "\n  tab_record(current): " + SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=?", arrayOf(tabId.toString() + ""), 0)
            }
        }
        Stats.incClosedDBAccessCount()

        return debugInfo
    }

    /**
     * Follows the same pattern as the main database report, for raw_data.db with a single row
     * count. It uses the same Stats counter pair around the query.
     */
    private fun gatherRawDataDBInfoForDebug(): String {
        val dbPath = tp.applicationInfo.dataDir + "/databases/raw_data.db"
        var debugInfo = ""
        val dbFile = File(dbPath)
        if (dbFile.exists()) {
            debugInfo += "DB(raw): " + dbFile.length() / 1024 + "KB"
        } else {
            debugInfo += "DB(raw): not found"
        }

        Stats.sDBAccessingCount++
        val db = MyRawDataSQLite.getReadableDatabase(tp)
        // raw_data
        debugInfo += "\n  raw_data: " + SQLiteUtil.getIntVal(db, "SELECT count(*) FROM raw_data", null, 0)
        Stats.incClosedDBAccessCount()
        return debugInfo
    }

    /**
     * Only checks whether the Realm file exists and how large it is. The file is never opened, so
     * the Stats counters are not touched.
     */
    private fun gatherRealmDBInfoForDebug(): String {
        val dbPath = tp.applicationInfo.dataDir + "/files/db.realm"
        var debugInfo = ""
        val dbFile = File(dbPath)
        if (dbFile.exists()) {
            debugInfo += "DB(Realm): " + dbFile.length() / 1024 + "KB"
        } else {
            debugInfo += "DB(Realm): not found"
        }
        return debugInfo
    }

    /**
     * Shows every pending JobScheduler job as its toString, one per line, or "No jobs" when the
     * list is empty. The API-level annotation matches the SDK check in showDebugMenu that gates
     * this entry.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showAllJobSchedulers(pane: FennoRia) {
        val scheduler = pane.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        var message = ""
        val jobInfos = scheduler.allPendingJobs
        if (jobInfos.isEmpty()) {
            message = "No jobs"
        } else {
            for (jobInfo in jobInfos) {
                message += jobInfo.toString() + "\n"
            }
        }
        val dialog = DialogHelper.Builder(pane)
        dialog.setTitle("JobScheduler一覧")
        dialog.setMessage(message)
        dialog.show()
    }

    /**
     * Asks before copying the file into the external storage directory under its own name. When
     * that directory is null, the method only logs a warning and returns, with no toast.
     */
    private fun showCopyConfirmDialog(path: String) {
        val dialog = DialogHelper.Builder(tp)
        dialog.setTitle("Copy to Storage?")
        dialog.setPositiveButton(R.string.common_yes) { _, _ ->
            val src = File(path)

            val mediaDir = StorageUtil.getExternalStorageDir(tp)
            if (mediaDir == null) {
                Logger.w("error: media not mounted. [$path]")
                return@setPositiveButton
            }

            val destPath = mediaDir.absolutePath + "/" + src.name
            // The Boolean result of FileUtil.copyFile picks the success or the error toast; both
            // show the destination path.
            if (FileUtil.copyFile(src, File(destPath))) {
                Toast.makeText(tp, "Copy done[" + destPath + "]", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(tp, "Copy error[" + destPath + "]", Toast.LENGTH_LONG).show()
            }
        }
        dialog.setNegativeButton(R.string.common_no, null)
        dialog.show()
    }

    /**
     * Opens log.txt from the external storage directory in a text viewer through a FileProvider
     * URI, with read permission granted. When the directory is null, nothing happens.
     */
    private fun showDebugLogs() {
        var url: Uri?
        try {
            val mediaDir = StorageUtil.getExternalStorageDir(tp)
            if (mediaDir != null) {
                url = TPUtil.getUriForFileProvider(tp, mediaDir.absolutePath + "/log.txt")
                Logger.i("url[" + url + "]")
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(url, "text/plain")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                tp.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Logger.e(e)
            Toast.makeText(tp, e.message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Logger.e(e)
        }

    }

    /**
     * Lists the direct children of rootDir, sorted by absolute path. Directories get a folder
     * icon, .png and .jpg files a picture icon, .html files a doc icon, and other files an info
     * icon; every file also shows its size.
     */
    private fun showInternalCacheFile(rootDir: String) {
        Logger.d("showInternalCacheFile[$rootDir]")
        val items = ArrayList<IconItem>()
        // listFiles returns null when the path is not a listable directory; that case shows "no
        // files" and opens no dialog. An empty directory still opens a dialog, just with no header
        // row.
        val files = File(rootDir).listFiles()
        if (files == null) {
            // ファイルなし
            Toast.makeText(tp, "no files", Toast.LENGTH_SHORT).show()
            return
        }
        // sort by path
        files.sortBy { it.absolutePath }

        Logger.v("internal files: " + files.size)
        if (files.isNotEmpty()) {
            // This header row sits at position 0, which is why the click handler subtracts one to
            // map back into files.
            items.add(IconItem("---- " + files.size + "files", 0))
            for (file in files) {
                try {
                    // Both callers pass a rootDir ending in "/", so removing it leaves a name
                    // relative to the folder being shown.
                    var showName = file.absolutePath.replace(rootDir, "")
                    if (file.isDirectory) {
                        items.add(IconUtil.createIconItem(tp, showName, a_2.FOLDER, -0xff66bc))
                    } else {
                        var iconType = a_2.INFO
                        if (showName.endsWith(".png") || showName.endsWith(".jpg")) {
                            iconType = a_2.PICTURE
                        } else if (showName.endsWith(".html")) {
                            iconType = a_2.DOC
                        }

                        showName += " : "
                        // Sizes of 1024 bytes or more are shown in whole KB; for example, 5000
                        // bytes shows "4KB" after integer division. Smaller files are shown in
                        // bytes.
                        if (file.length() >= 1024L) {
                            showName += file.length() / 1024L
                            showName += "KB"
                        } else {
                            showName += file.length()
                            showName += "B"
                        }

                        items.add(IconUtil.createIconItem(tp, showName, iconType, -0x5f5f60))
                    }
                } catch (e: Exception) {
                    Logger.e(e)
                }

            }
        }

        val builder = DialogHelper.Builder(tp)
        builder.setTitle(rootDir)
        // The adapter gets no click listener. Clicks are handled by the ListView listener set
        // after create(), because that listener needs the created dialog's list.
        builder.setAdapter(IconAlertDialogUtil.createAdapter(tp, items), null as DialogInterface.OnClickListener?)
        builder.setPositiveButton(R.string.common_ok, null)
        val dialog = builder.create()
        dialog.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            Logger.d("[$position]")
            val pos = position - 1
            if (pos < 0 || pos >= files.size) {
                return@OnItemClickListener
            }
            val path = files[pos].absolutePath
            // A directory reopens this same method with a trailing "/", so names at the next level
            // are stripped correctly; a file goes to the copy dialog instead.
            if (files[pos].isDirectory) {
                showInternalCacheFile(path + "/")
            } else {
                showCopyConfirmDialog(path)
            }
        }

        dialog.show()
    }

    private fun showInternalCacheFiles() {
        // Starts the browser at the app's internal files directory.
        showInternalCacheFile(tp.applicationInfo.dataDir + "/files/")
    }

    /**
     * Lists the raw ids in the no-retweets cache for the main account. "Lookup" opens
     * ShowNoRetweetUsersPresenter, and "Refresh" calls loadNoRetweetsIds(true).
     */
    private fun showNoRetweetsIds() {

        val dialog = DialogHelper.Builder(tp)

        val screenName = AccountUtil.getMainAccountId(tp)
        val cache = AppCache.getNoRetweetsIdsManager(screenName)
        val ids = cache.rawHash
        dialog.setTitle("" + ids.size + " ids for [" + screenName + "]")

        // The array is sized from the cache first, then filled by index while iterating, so each
        // id becomes its string form.
        val items = Array(ids.size) { "" }
        for ((i, id) in ids.withIndex()) {
            items[i] = id.toString()
        }
        dialog.setItems(items, null)
        dialog.setPositiveButton("Lookup") { _, _ ->
            val presenter = ShowNoRetweetUsersPresenter(tp)
            presenter.show()
        }

        dialog.setItems(items, null)

        // negative
        dialog.setNegativeButton(R.string.common_cancel, null)

        // neutral
        dialog.setNeutralButton("Refresh") { _, _ -> tp.loadNoRetweetsIds(true) }

        // show
        dialog.show()
    }

    private fun showScreenNameInfo() {
        // total counts every user_info row, while data holds at most 50 entries from
        // getUserInfoList, so the title can read something like "[50/120]".
        val total = SQLiteUtil.getIntVal(MyDatabaseUtil.getReadableDatabase(tp), "SELECT count(user_id) FROM user_info", null, 0)
        val data = MyDatabaseUtil.getUserInfoList(tp, null, 50)

        Logger.d("showScreenNameInfo: " + data.size)

        val builder = DialogHelper.Builder(tp)
        builder.setTitle("complement info [" + data.size + "/" + total + "]")

        val items = ArrayList<IconItem>()
        for (info in data) {
            // A nonzero lastMentionedAt picks the reply icon; otherwise the user icon is used.
            if (info.lastMentionedAt != 0L) {
                items.add(IconUtil.createIconItem(tp, info.screenName, a_2.REPLY, -0xeb8701))
            } else {
                items.add(IconUtil.createIconItem(tp, info.screenName, a_2.USER, -0xff66bc))
            }
        }

        builder.setAdapter(IconAlertDialogUtil.createAdapter(tp, items), null as DialogInterface.OnClickListener?)
        builder.setPositiveButton(R.string.common_ok, null)
        val dialog = builder.create()
        // This list has no header row, so position indexes data directly; a tap shows that user's
        // name in a toast.
        dialog.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val info = data[position]
            Toast.makeText(tp, info.name, Toast.LENGTH_SHORT).show()
        }

        dialog.show()
    }

    /**
     * Calls setup with 10000, then posts a task on mHandler for 10 seconds later that dumps the
     * log and shuts it down, in that order.
     */
    private fun startPerfLog() {
        Toast.makeText(tp, "perf log start[10sec]", Toast.LENGTH_SHORT).show()

        // セットアップ
        PerfLogManager.sInstance.setup(10000)
        tp.mHandler.postDelayed({
            PerfLogManager.sInstance.dump(tp)
            PerfLogManager.sInstance.shutdown()

            Toast.makeText(tp, "dump done", Toast.LENGTH_SHORT).show()
        }, 10000L)
    }

    /**
     * Every items.add is paired with exactly one runnables.add, so the tapped index runs the
     * matching action. Adding a label without its Runnable would shift every later action by one.
     */
    fun showDebugMenu() {

        val dialog = DialogHelper.Builder(tp)
        dialog.setTitle("Debug")

        val items = ArrayList<String>()
        val runnables = ArrayList<Runnable>()

        // デバッグモードを解除する項目
        items.add("デバッグモードの一時解除")
        runnables.add(Runnable { showDebugModeCancelMenu() })

        // アプリ設定を開く
        items.add("端末のアプリ設定を開く")
        runnables.add(Runnable { tp.startActivity(TPCoreUtil.createApplicationDetailsSettingsOpenIntent(tp)) })

        // 通知テスト
        items.add(tp.getString(R.string.show_debug_notification))
        runnables.add(Runnable { doDebugNotification() })

        // Below Lollipop, both this label and its Runnable are skipped, so the two lists stay
        // aligned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // JobScheduler一覧
            items.add("JobScheduler一覧")
            runnables.add(Runnable { showAllJobSchedulers(tp) })
        }

        // Restart
        items.add("アプリ再起動")
        runnables.add(Runnable { TPCoreUtil.doRestartAfter1Second(tp) })

        // 内部キャッシュ
        items.add(tp.getString(R.string.show_internal_cache))
        runnables.add(Runnable { showInternalCacheFiles() })

        // Debug log
        items.add(tp.getString(R.string.show_debug_log))
        runnables.add(Runnable { showDebugLogs() })

        // Perf log
        items.add("性能測定開始(perf_log)")
        runnables.add(Runnable { startPerfLog() })

        // HTTP/2対応状況
        items.add(Twitter4AUtil.dumpHttp2Info(AccountUtil.getTwitterInstance(tp)))
        runnables.add(Runnable {
            val prefs = PreferenceManager.getDefaultSharedPreferences(tp.applicationContext)
            val editor = prefs.edit()
            if (AlternativeHttpClientImpl.sPreferHttp2) {
                AlternativeHttpClientImpl.sPreferHttp2 = false
                AlternativeHttpClientImpl.sPreferSpdy = AlternativeHttpClientImpl.sPreferHttp2
                editor.putString("PreferProtocol20140417", "HTTP/1.1")
            } else {
                AlternativeHttpClientImpl.sPreferHttp2 = true
                AlternativeHttpClientImpl.sPreferSpdy = AlternativeHttpClientImpl.sPreferHttp2
                editor.putString("PreferProtocol20140417", "HTTP/2.0")
            }
            editor.apply()
            // The toast reads back the static flags after the flip, so it shows the new state.
            Toast.makeText(tp, "SPDY:" + (if (AlternativeHttpClientImpl.sPreferSpdy) "Enabled" else "Disabled") + ",HTTP/2:" + if (AlternativeHttpClientImpl.sPreferHttp2) "Enabled" else "Disabled", Toast.LENGTH_LONG).show()
        })

        items.add("Users for complementation")
        runnables.add(Runnable { showScreenNameInfo() })

        // ノーリツイート非表示ユーザーID一覧
        items.add("リツイート非表示ユーザーID一覧")
        runnables.add(Runnable { showNoRetweetsIds() })

        // Review
        items.add("Show Review Dialog")
        runnables.add(Runnable { tp.showReviewDialog() })

        // DEBUG
        val sharedPreferences = PrefUtil.getSharedPreferences(tp)
        // Everything below, including showing the dialog, needs non-null preferences; when
        // PrefUtil returns null, no menu appears at all.
        if (sharedPreferences != null) {
            items.add(gatherDBInfoForDebug(sharedPreferences))
            // Rows that only display information get empty Runnables to keep the indices aligned.
            runnables.add(Runnable {})
            items.add(gatherRawDataDBInfoForDebug())
            runnables.add(Runnable {})
            items.add(gatherRealmDBInfoForDebug())
            runnables.add(Runnable {})

            val fragment = tp.getCurrentFragmentAs(TimelineFragment::class.java)

            var debugInfo = ""
            // Timeline figures are added only when the current fragment is a TimelineFragment.
            if (fragment != null) {
                debugInfo += "ListView count: " + fragment.lineCount + "\n"
                debugInfo += "StatusList count: " + fragment.mStatusList.size + "\n"
                debugInfo += "StatusCache count: " + AppCache.sStatusCache.size + "\n"
            }
            val usedByteK = ImageCache.getTotalBytes() / 1024
            val limitByteK = ImageCache.getLimitBytes() / 1024
            // The percent uses integer arithmetic; for example, 30000 KB used of a 40000 KB limit
            // gives 75.
            val percent = 100 * usedByteK / limitByteK
            debugInfo += "ImageCache: " + usedByteK + "/" + limitByteK + "KB (" + percent + "%)\n"
            debugInfo += "[" + ImageCache.getCacheInfo() + "]"

            items.add(debugInfo)
            runnables.add(Runnable {})

            val rt = Runtime.getRuntime()
            val max = rt.maxMemory() / 1024 //[kbyte]
            val total = rt.totalMemory() / 1024 //[kbyte]
            val free = rt.freeMemory() / 1024 //[kbyte]
            val used = total - free
            // Heap use is total minus free, measured against maxMemory. For example, 48000KB used
            // of a 192000KB max gives 25%.
            val percent2 = (used.toDouble() * 100.0 / max.toDouble()).toInt()
            items.add("Dalvik Heap: used[" + used + "KB] total[" + total + "KB] max[" + max + "KB] (" + percent2 + "%)")
            runnables.add(Runnable {})

            // The native heap figures are converted to KB and truncated to Int.
            val nativeTotal = (Debug.getNativeHeapAllocatedSize() / 1024L).toInt() //[kbyte]
            val nativeHeap = (Debug.getNativeHeapSize() / 1024L).toInt() //[kbyte]
            val nativeFree = (Debug.getNativeHeapFreeSize() / 1024L).toInt() //[kbyte]
            items.add("Native Heap: alloc[" + nativeTotal + "KB] heap[" + nativeHeap + "KB] free[" + nativeFree + "KB]")
            runnables.add(Runnable {})

            // color label

            items.add(gatherColorLabelInfoForDebug(sharedPreferences))
            runnables.add(Runnable {})

            // 自動キャッシュ削除

            items.add("自動キャッシュ削除")
            // A tap starts AutoCacheDeleteTask through parallelExecute.
            runnables.add(Runnable { AutoCacheDeleteTask(tp).parallelExecute() })

            // Clear Image Cache

            items.add("Clear Image Cache")
            runnables.add(Runnable { ImageCache.clear() })

            // ダミーデータのロード

            items.add("ダミーデータのロード(dummy.json)")
            runnables.add(Runnable {
                // The fragment is fetched again at tap time rather than reusing the one read when
                // the menu was built.
                val fragment2 = tp.getCurrentFragmentAs(TimelineFragment::class.java)
                if (fragment2 != null) {
                    fragment2.loadDummyJsonData()
                }
            })

            // configure
            dialog.setItems(items.toTypedArray()) { _, which ->
                if (which < runnables.size) {
                    runnables[which].run()
                }
            }

            dialog.setPositiveButton(R.string.common_ok, null)

            // show
            val alertDialog = dialog.create()
            alertDialog.show()

            // Memory usage is logged under the "DebugInfo" tag after the dialog is shown.
            TPUtil.dumpMemoryUsageLog("DebugInfo")
        }
    }

    /**
     * Turns debug mode off and hides debugGraphView for the chosen time; a delayed post on
     * mHandler then restores both. Picking again before it ends posts a second restore.
     */
    fun showDebugModeCancelMenu() {
        val dialog = DialogHelper.Builder(tp)
        dialog.setTitle("解除時間")

        // Each index of PROF_SEC matches one of the five labels; for example, the fourth item
        // (index 3) waits 120 * 1000 = 120000 ms.
        val PROF_SEC = intArrayOf(10, 30, 60, 120, 300)

        dialog.setItems(arrayOf("10秒", "30秒", "60秒", "2分", "5分")) { _, which ->

            DebugSettings.debugMode = false
            tp.findViewById<View>(R.id.debugGraphView).visibility = View.GONE

            tp.mHandler.postDelayed({
                DebugSettings.debugMode = true
                tp.findViewById<View>(R.id.debugGraphView).visibility = View.VISIBLE
            }, (PROF_SEC[which] * 1000).toLong())
        }
        dialog.show()
    }
}
