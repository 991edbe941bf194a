/*
 * Adds two things to AsyncTask: management of one progress dialog per task, and a start method
 * that runs tasks on the shared thread pool. The dialog is kept in mDialog. myShowProgressDialog
 * opens it only when none is open, and myCloseProgressDialog closes it and clears the field so it
 * can be shown again.
 */
package jp.quasatro.util

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Build

// ＊＊＊使い方＊＊＊
//
// コンストラクタからの呼び出し方は以下の通り。
// コンストラクタを呼び出したあとに execute ではなく parallelExecute を呼ぶ。
//
// SampleAsyncTask(context).parallelExecute()
//
// プログレスダイアログは AsyncTask.onPreExecute() の先頭で呼ぶ
// 次の例は、キャンセル不可のプログレスダイアログを表示する場合の例。
//
//  override fun onPreExecute() {
//      myShowProgressDialog(context, "new_artivle_notify_loading_all_articles", false)
//  }
//
// プログレスダイアログのクローズは AsyncTask.onPostExecute() の先頭で呼ぶ
abstract class MyAsyncTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>() {

    var mDialog: ProgressDialog? = null

    fun myCloseProgressDialog(): Boolean {
        val dialog = mDialog
        if (dialog != null) {
            DialogUtil.safeCloseDialog(dialog)
            mDialog = null
            return true
        } else {
            return false
        }
    }

    @JvmOverloads
    fun myShowProgressDialog(context: Context?, message: String, cancelable: Boolean = true): Boolean {
        if (context == null) return false

        if (mDialog != null) return false
        mDialog = DialogUtil.showProgressDialog(context, message, cancelable)
        return mDialog  != null
    }

    @SuppressLint("ObsoleteSdkInt")
    open fun parallelExecute(vararg params: Params): AsyncTask<Params, Progress, Result>? {
        var rv: AsyncTask<Params, Progress, Result>? = null
        try {
            // From HONEYCOMB_MR2 up, the task runs on THREAD_POOL_EXECUTOR so several tasks can
            // run at once; older levels use plain execute.
            rv = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params)
            } else {
                super.execute(*params)
            }
        } catch (e: Exception) {
            // Any exception from starting the task, such as starting one that has already run, is
            // logged, and the method then returns null.
            MyLog.e(e)
        }
        return rv
    }
}
