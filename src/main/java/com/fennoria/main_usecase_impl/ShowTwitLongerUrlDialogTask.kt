/*
 * Fetches the full text of a TwitLonger short link and shows it in a dialog. A progress dialog
 * opens before the background work starts. The background step takes the post id from the URL and
 * requests that post. When the task finishes, it closes the progress dialog. A null result comes
 * from a URL with no id or from the request helper, and it hands off to the external-browser
 * callback. Any other result opens an alert.
 */
package com.fennoria.main_usecase_impl

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context

import com.fennoria.core_tw.util.TwitLongerUtil
import com.fennoria.shared_core.asMainOkHttpClientProvider

import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.StringUtil

import okhttp3.Request

@SuppressLint("StaticFieldLeak")
class ShowTwitLongerUrlDialogTask(
    private val mContext: Context,
    private val mUrl: String?,
    private val mOpenExternalBrowserAction: () -> Unit,
    private val mOnFinishAction: () -> Unit
) :
    MyAsyncTask<Void, Void, TwitLongerUtil.TwitLongerResponse>() {

    override fun onPreExecute() {
        myShowProgressDialog(mContext, "Loading...")
    }

    override fun doInBackground(vararg params: Void?): TwitLongerUtil.TwitLongerResponse? {
        // URL から投稿IDを取り出す
        val postId = StringUtil.extractMatchString("https?://tl.gd/([^/]+)", mUrl, null)
        if (postId == null) {
            return null
        }

        val okHttpClient = mContext.asMainOkHttpClientProvider().provideOkHttpClient
        return TwitLongerUtil.getTwitLongerRequest(
            okHttpClient.newCall(
                Request.Builder()
                    .url("https://api.twitlonger.com/2/posts/$postId")
                    .get()
                    .addHeader("X-API-KEY", "YOUR_TWITLONGER_API_KEY")
                    .build()
            )
        )
    }

    override fun onPostExecute(response: TwitLongerUtil.TwitLongerResponse?) {
        myCloseProgressDialog()
        if (response == null) {
            mOpenExternalBrowserAction()
            return
        }

        showTwitLongerResponse(response)
    }

    /**
     * The OK button runs the finish callback, and the other button opens the browser.
     */
    private fun showTwitLongerResponse(response: TwitLongerUtil.TwitLongerResponse) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("@" + response.screenName)
        builder.setMessage(response.content + "\n\n" + response.postTime)
        builder.setPositiveButton(R.string.common_ok) { _, _ -> mOnFinishAction() }
        builder.setNegativeButton(R.string.browser_open_browser_button) { _, _ -> mOpenExternalBrowserAction() }
        // Dismissing with back or an outside tap counts as OK, so the caller's finish action still
        // runs.
        builder.setOnCancelListener { mOnFinishAction() }

        builder.create().show()
    }
}
