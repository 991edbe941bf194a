/*
 * Records timestamped events in one shared instance and writes them as a tab-separated timeline
 * table to perf_log.txt. setup must run first: it sets the start tick that every column offset is
 * measured from, enables recording and gives a fresh item list. While recording is enabled,
 * addEvent and addLogItem append items in call order. dump writes a header row of 100 ms column
 * indices, then one row per item, on a background task that reads the instance's fields when it
 * runs. shutdown disables recording and drops the list.
 */
package com.fennoria.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StorageUtil;

/**
 * パフォーマンスログマネージャ
 */
public class PerfLogManager {
    /**
     * Created eagerly and shared by all callers, since the constructor is private.
     */
    public static PerfLogManager sInstance = new PerfLogManager();

    public long mStartTick;
    /**
     * Stays null until setup and is set back to null by shutdown; the mEnabled checks keep
     * addEvent and addLogItem from touching it at those times.
     */
    public ArrayList<ItemBase> mEvents = null;
    public boolean mEnabled = false;

    /**
     * Width of every row in milliseconds; the default of 5000 gives columns for 0, 100, …, 5000,
     * so 51 columns.
     */
    public int mTimeout = 5 * 1000;


    private PerfLogManager() {
    }

    /**
     * Common base for rows: holds the creation time and the shared column layout that the header
     * and every row must follow.
     */
    private abstract static class ItemBase {
        public final long mTick;
        public static final long DIFF_TIME = 100;

        public ItemBase() {
            // The wall-clock time at construction, so an EventItem is placed by when addEvent
            // created it.
            mTick = System.currentTimeMillis();
        }

        /**
         * Adds the same two fixed cells after the label in the header and in every row, so the
         * timeline columns line up.
         */
        public static void addLeftFixedTabs(StringBuilder sb) {
            sb.append("\t");
            sb.append(" ").append("\t");
        }

        /**
         * The label cell is empty and each column is titled with its index. With a timeout of 350,
         * m takes the values 0, 100, 200 and 300, giving "0\t1\t2\t3\t".
         */
        public static String makeHeaderLine(int timeout) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("");
            addLeftFixedTabs(sb);
            for (long m = 0; m <= timeout; m += DIFF_TIME) {
                sb.append(m/ DIFF_TIME).append("\t");
            }
            sb.append("\n");
            return sb.toString();
        }

        public abstract String makeLine(long startTick, int timeout);
    }

    private static class EventItem extends ItemBase {
        public String mEventText;

        @Override
        public String makeLine(long startTick, int timeout) {
            // 差分msを取得
            long diff = mTick - startTick;

            StringBuilder sb = new StringBuilder(1024);
            sb.append(mEventText);
            addLeftFixedTabs(sb);

            // The text appears in at most one column. A diff of 250 lands only in the column
            // starting at 200 (index 2), while a negative diff or one past the last column leaves
            // the row blank.
            for (long m = 0; m <= timeout; m += DIFF_TIME) {
                // The lower bound is inclusive, so an event exactly on a column edge (diff 200) or
                // at diff 0 lands in the column starting there.
                if (m <= diff && diff < m + DIFF_TIME) {
                    sb.append(mEventText);
                }
                sb.append("\t");
            }
            sb.append("\n");
            return sb.toString();
        }

        /**
         * Returns the item itself so addEvent can create, label and store it in one expression.
         */
        public ItemBase setEventText(String eventText) {
            mEventText = eventText;
            return this;
        }
    }

    public static class LogItem extends ItemBase {
        public String mTitle;
        /**
         * mTimes and mEventNames are parallel lists; addEvent appends to both, so index i in each
         * describes the same event.
         */
        public final ArrayList<Long> mTimes = new ArrayList<>();
        public final ArrayList<String> mEventNames = new ArrayList<>();
        /**
         * Stays 0 until finish is called. mEndTime - startTick is then negative, the loop below
         * breaks at the first column, and the row shows only its title.
         */
        public long mEndTime = 0;

        @Override
        public String makeLine(long startTick, int timeout) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append(mTitle);
            addLeftFixedTabs(sb);

            // One slot per column, in the same count as the header, filled with empty text by
            // default.
            ArrayList<String> logs = new ArrayList<>();
            // 空行作成
            String noEventString = "";
            for (long m = 0; m <= timeout; m += DIFF_TIME) {
                logs.add(noEventString);
            }

            // デフォルトのイベント文字列は無し(以降は直前のイベントを引き継ぐ)
            String eventText = noEventString;

            // 各時間にどのイベントがあるかを調べる
            loop:
            for (int pos = 0; pos < logs.size(); pos++) {
                // 時刻
                long m = pos * DIFF_TIME;

                // 終了後ならループ終了
                if (m > mEndTime - startTick) {
                    break loop;
                }

                // 指定位置に重なるイベントがあれば上書き
                for (int eventPos = 0; eventPos < mTimes.size(); eventPos++) {
                    // 差分msを取得
                    long diff = mTimes.get(eventPos) - startTick;
                    String text = mEventNames.get(eventPos);
                    if (m <= diff && diff < m + DIFF_TIME) {
                        eventText = text;
                    }

                }
                // Writes the carried text, so a column with no event of its own repeats the last
                // event seen.
                logs.set(pos, eventText);
            }

            // アウトプット
            for (String log : logs) {
                sb.append(log).append("\t");
            }

            sb.append("\n");
            return sb.toString();
        }

        // 外部呼び出し処理

        public static void addEvent(LogItem currentItem, String s) {
            // Accepts null because addLogItem returns null while recording is disabled, so callers
            // can pass its result without checking.
            if (currentItem != null) {
                currentItem.addEvent(s);
            }
        }

        public void addTitle(String title) {
            mTitle = title;
        }

        public void addEvent(String eventName) {
            // The same wall clock as the manager's start tick, so makeLine can turn these times
            // into offsets.
            mTimes.add(System.currentTimeMillis());
            mEventNames.add(eventName);
        }

        public void finish() {
            mEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns at once; the file is written later on a MyAsyncTask through parallelExecute.
     */
    public void dump(Context context) {

        // ファイル出力は非同期で実行
        DumpTask task = new DumpTask(context);
        task.parallelExecute();
    }

    /**
     * An inner class, so it reads mTimeout, mEvents and mStartTick from the manager when the task
     * runs, not when dump was called.
     */
    class DumpTask extends MyAsyncTask<Void, Void, Void> {
        public final Context mContext;

        public DumpTask(Context context) {
            mContext = context;
        }

        @Override
        public Void doInBackground(Void... params) {

            if (mContext == null) {
                return null;
            }

            try {
                long start = System.currentTimeMillis();

                File internalFilesDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(mContext);
                // Without the directory nothing is written; the task logs a warning and ends.
                if (internalFilesDir == null) {
                    // 内部ストレージが利用できない
                    MyLog.w("dump error: media not mounted. [perf_log.txt]");
                    return null;
                }

                String filePath = internalFilesDir.getAbsolutePath() + "/perf_log.txt";

                File file = new File(filePath);
                // Removes the file left by an earlier dump before a new one is written.
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }

                // ファイルオープン
                try {
                    FileOutputStream w = new FileOutputStream(filePath);

                    // ヘッダ出力
                    w.write(ItemBase.makeHeaderLine(mTimeout).getBytes("UTF-8"));

                    for (ItemBase item : mEvents) {
                        w.write(item.makeLine(mStartTick, mTimeout).getBytes("UTF-8"));
                    }
                    w.flush();
                    w.close();
                } catch (Exception e) {
                    MyLog.e(e.getMessage(), e);
                    return null;
                }

                // The time covers the storage lookup and file writing as well.
                long elapsed = System.currentTimeMillis() - start;
                MyLog.i(" dumped [" + filePath + "]" + ", elapsed[" + elapsed + "ms]");

                return null;

            } catch (Exception e) {
                MyLog.e(e.getMessage(), e);
            }

            return null;
        }
    }

    /**
     * 開始する。
     */
    public void setup(int timeout) {
        // The base time for every column offset; items record absolute times and are compared
        // against this value only when dumped.
        mStartTick = System.currentTimeMillis();
        mEnabled = true;

        mTimeout = timeout;
        // Each setup starts a new list, which drops items from any earlier run.
        mEvents = new ArrayList<>();
        mEvents.clear();
    }

    public void addEvent(String eventText) {
        if (!mEnabled) {
            return;
        }

        // Stores a single-column marker row stamped with the current time.
        mEvents.add(new EventItem().setEventText(eventText));
    }

    /**
     * Returns the new row so the caller can add events and call finish on it. The row is stamped
     * with eventName as its first event.
     */
    public LogItem addLogItem(String title, String eventName) {
        if (!mEnabled) {
            return null;
        }

        LogItem item = new LogItem();
        item.addTitle(title);
        item.addEvent(eventName);
        mEvents.add(item);
        return item;
    }

    public void shutdown() {
        // After this call, add calls are ignored until setup runs again.
        mEnabled = false;
        mEvents = null;
    }
}
