/*
 * Fetches one tweet's raw JSON for debugging, writes it pretty-printed to an app file, then either
 * opens the file in a viewer or passes it to the debug-log sender. dump runs the fetch on the IO
 * dispatcher inside the fragment's coroutine target and always calls doDump with useDebugLog
 * false. doDump takes everything as arguments, so it needs no instance.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import jp.quasatro.util.IOUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import twitter4j.getTweets

class DumpLabsJsonForDebugUseCase(
    val f: PagerFragmentImpl,
    val accountId: AccountId,
) {
    val logger = f.logger

    fun dump(tweetId: Long) {
        // The context is taken before launching, because requireContext throws once the fragment
        // is detached.
        val tpActivity = f.requireContext()
        f.coroutineTarget.launch {
            try {
                // A null response gives null text, which doDump reports as "json data not found".
                val jsonText = withContext(Dispatchers.IO) {
                    val twitter = CoroutineUtil.getTwitterInstance(tpActivity, accountId)
                    val response = twitter.getTweets(arrayOf(tweetId))
                    response?.asString()
                }

                logger.dd("result size[${jsonText?.length}]")
                doDump(jsonText, tpActivity, f, tweetId, false, "")
            } catch (e: Throwable) {
                // A failure in the fetch or in doDump ends in the common Twitter error toast.
                CoroutineUtil.showCommonTwitterErrorMessageToast(tpActivity, e)
            }
        }
    }

    companion object {
        fun doDump(
            jsonText: String?,
            context: Context,
            f: PagerFragmentImpl,
            tweetId: Long,
            useDebugLog: Boolean,
            mMailMessage: String
        ) {
            // With no JSON, nothing is written. A warning is logged and a long toast names the
            // tweet id.
            if (jsonText == null) {
                val message = "json data not found[$tweetId]"
                f.logger.w(message)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                return
            }
            try {
                // Parsing first means invalid JSON throws here and is only logged below, with no
                // file written.
                val jsonObject = JSONObject(jsonText)
                val filePath = IOUtil.dumpFileToInternalStorageAppFilesDirectory(
                    "output.json",
                    jsonObject.toString(2),
                    context
                )

                // On this path the written file isn't referenced; sendDebugLog gets only the
                // context, a subject and mMailMessage.
                if (useDebugLog) {
                    f.fennoRiaActivity?.mainUseCaseProvider?.sendDebugLog(context, "json dump", mMailMessage)
                } else {
                    // 開く
                    val intent = Intent().apply {
                        action = Intent.ACTION_VIEW
                        val uri = SharedUtil.getUriForFileProvider(context, filePath!!)
                        f.logger.dd("url[$uri]")
                        setDataAndType(uri, "text/plain")
                        // The read grant lets the external viewer open the FileProvider uri.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    f.startActivity(intent)
                }
            } catch (e: ActivityNotFoundException) {
                // With no app able to view text/plain, the exception message is shown as a toast.
                f.logger.e(e)
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Other failures, such as bad JSON, a null file path or a write error, are only
                // logged, with no toast.
                f.logger.e(e)
            }
        }
    }
}
