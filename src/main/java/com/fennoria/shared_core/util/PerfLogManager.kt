/*
 * Records timing events for a performance trace and writes them as a tab-separated grid, with one
 * row per event or timed item and one column per 100 ms slot, counted from setup up to the
 * timeout. setup stamps the start time and turns recording on; addEvent and addLogItem append rows
 * only while it is on; dump writes a header and the rows to perf_log.txt in the app's internal
 * files directory; shutdown turns recording off and drops the rows. dump reads mEvents and
 * mTimeout, so it must run after setup and before shutdown. A shared instance is kept in
 * sInstance.
 */
package com.fennoria.shared_core.util

import android.content.Context
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

// Androidパフォーマンス測定用ログクラス
//
//  追加読み込みの開始から終了までの動きに沿ってこの行のどの位置でイベントがあったかをテキストで記録する
//
class PerfLogManager {
    private var mStartTick: Long = 0
    private var mEnabled = false
    private var mTimeout = 5000

    abstract class ItemBase {
        /**
         * Set when the item is created; EventItem places its text by this time.
         */
        val mTick: Long = System.currentTimeMillis()
        abstract fun makeLine(startTick: Long, mTimeout: Int): String
    }

    class EventItem(val mEventText: String) : ItemBase() {
        /**
         * Writes the event text once as the row label and again in the slot whose 100 ms window
         * contains the elapsed time. With a timeout of 5000 there are 51 columns (0 to 5000 in
         * steps of 100), and an event 250 ms after setup lands in column 2 (200 <= 250 < 300). A
         * time exactly on a boundary, such as 200, lands in the slot starting there, and a time
         * past the timeout shows only as the label.
         */
        override fun makeLine(startTick: Long, mTimeout: Int): String {
            val diffTime = mTick - startTick
            val builder = StringBuilder(1024)
            builder.append(mEventText)
            addLeftFixedTabs(builder)
            var curTime: Long = 0
            while (curTime <= mTimeout) {
                if (curTime <= diffTime && diffTime < curTime + DIFF_TIME) {
                    builder.append(mEventText)
                }
                builder.append("\t")
                curTime += DIFF_TIME
            }
            builder.append("\n")
            return builder.toString()
        }
    }

    class LogItem : ItemBase() {
        private var mTitle: String? = null
        /**
         * Stays 0 until finish is called; makeLine stops at the first slot past this time, so
         * without finish every cell after the label stays empty.
         */
        private var mEndTime: Long = 0
        private val mTimes = ArrayList<Long>()
        private val mEventNames = ArrayList<String>()

        fun addTitle(title: String) {
            mTitle = title
        }

        fun addEvent(name: String) {
            mTimes.add(System.currentTimeMillis())
            mEventNames.add(name)
        }

        fun finish() {
            mEndTime = System.currentTimeMillis()
        }

        override fun makeLine(startTick: Long, timeout: Int): String {
            val builder = StringBuilder(1024)
            builder.append(mTitle)
            addLeftFixedTabs(builder)
            val items = ArrayList<String?>()
            var l: Long = 0
            while (l <= timeout) {
                items.add("")
                l += DIFF_TIME
            }
            var curTime: Long = 0
            // 直前のイベント名は次のスロットへ引き継ぐ
            var currentValue: String? = ""
            // Each slot takes the last listed event whose time falls inside its window
            // and otherwise keeps the previous name. With events at 50 and 320 ms, columns 0 to 2
            // hold the first name and column 3 onward holds the second, up to the slot after
            // finish.
            for (i in items.indices) {
                val currentTick = curTime
                if (currentTick > mEndTime - startTick) {
                    break
                }
                for (j in mTimes.indices) {
                    val number = mTimes[j] - startTick
                    val ev = mEventNames[j]

                    if (currentTick <= number && number < currentTick + DIFF_TIME) {
                        currentValue = ev
                    }
                }
                items[i] = currentValue
                curTime += DIFF_TIME
            }
            for (item in items) {
                builder.append(item)
                builder.append("\t")
            }
            builder.append("\n")
            return builder.toString()
        }

        companion object {
            /**
             * Accepts null, so callers can pass the null that addLogItem returns while recording
             * is off.
             */
            fun addEvent(item: LogItem?, c: String) {
                item?.addEvent(c)
            }
        }
    }

    private var mEvents: ArrayList<ItemBase>? = null

    /**
     * Starts a fresh list, dropping the rows of any earlier run.
     */
    fun setup(timeout: Int) {
        mStartTick = System.currentTimeMillis()
        mEnabled = true
        mTimeout = timeout
        mEvents = ArrayList()
        mEvents!!.clear()
    }

    fun shutdown() {
        mEnabled = false
        mEvents = null
    }

    fun addEvent(eventText: String) {
        if (!mEnabled) {
            return
        }
        // mEvents is non-null whenever mEnabled is true, because setup sets both and shutdown
        // clears both.
        mEvents!!.add(EventItem(eventText))
    }

    /**
     * Returns the item so the caller can add more events and call finish later; returns null while
     * recording is off.
     */
    fun addLogItem(title: String, name: String): LogItem? {
        if (!mEnabled) {
            return null
        }
        val item = LogItem()
        item.addTitle(title)
        item.addEvent(name)
        mEvents!!.add(item)
        return item
    }

    // ログをファイルに出力する
    suspend fun dump(context: Context?) {
        MyLogger("").dd { "start" }
        // The file work runs on the IO dispatcher, and any Exception thrown inside is logged and
        // not rethrown.
        withContext(Dispatchers.IO) {
            try {
                val start = System.currentTimeMillis()
                val internalStorageAppFilesDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context) ?: run {
                    MyLog.ww("dump error: media not mounted. [perf_log.txt]")
                    return@withContext
                }
                // 書き込み用ファイル名
                val filename = internalStorageAppFilesDir.absolutePath + "/perf_log.txt"
                val destFile = File(filename)
                if (destFile.exists()) {
                    // 既にファイルが存在したら一旦削除
                    destFile.delete()
                }
                // Writes the header first, then every row in the order it was added, all encoded
                // as UTF-8.
                FileOutputStream(filename).use { fos ->

                    fos.write(makeHeaderLine(mTimeout).toByteArray(charset("UTF-8")))
                    for (item in mEvents!!) {
                        fos.write(item.makeLine(mStartTick, mTimeout).toByteArray(charset("UTF-8")))
                    }
                    fos.flush()
                    fos.close()
                }
                MyLog.ii(" done [$filename], elapsed[" + (System.currentTimeMillis() - start) + "ms]")
            } catch (e: Exception) {
                // 無視する
                MyLog.e(e.message, e)
            }
        }
    }

    companion object {
        private const val DIFF_TIME: Long = 100

        /**
         * The column headers are slot indexes (l / 100), so a timeout of 5000 gives 0 through 50,
         * matching the columns of every row built with the same timeout.
         */
        fun makeHeaderLine(timeout: Int): String {
            val builder = StringBuilder(1024)
            builder.append("")
            addLeftFixedTabs(builder)
            var l: Long = 0
            while (l <= timeout) {
                builder.append(l / DIFF_TIME)
                builder.append("\t")
                l += DIFF_TIME
            }
            builder.append("\n")
            return builder.toString()
        }

        /**
         * Adds two cells after the label, in the header and in every row alike, so that all
         * columns line up.
         */
        private fun addLeftFixedTabs(builder: StringBuilder) {
            builder.append("\t") // これで左にスペースができる
            builder.append(" \t") // これで左にスペースができる
        }

        /**
         * A mutable shared instance, so callers can replace it.
         */
        var sInstance = PerfLogManager()
    }
}
