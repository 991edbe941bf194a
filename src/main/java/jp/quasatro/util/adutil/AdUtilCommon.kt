/*
 * Keeps an ad configuration JSON in the default shared preferences and reloads it once its stored
 * expiry time has passed. autoLoadAdConfigIfExpired checks the expiry against the clock. If it has
 * passed, doLoadAdConfig starts a coroutine that waits, downloads the text on the IO dispatcher
 * and passes it to saveJson. saveJson stores the text only when it parses as a JSON object.
 */
package jp.quasatro.util.adutil

import android.content.Context
import android.preference.PreferenceManager
import com.fennoria.common.util.CoroutineTarget
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object AdUtilCommon {

    /**
     * Set at the start of each load coroutine and cleared in finally, so a failed download also
     * resets it; autoLoadAdConfigIfExpired never reads it.
     */
    var sAdConfigLoading = false

    // 設定済ミリ秒
    const val PREF_KEY_AD_EXPIRED_AT = "ad_expired_at"

    // 設定値
    const val PREF_KEY_AD_CONFIG_JSON = "ad_config_json"

    private fun doLoadAdConfig(context: Context, configUrl: String, target: CoroutineTarget) {
        target.coroutineScope.launch(target.coroutineContext) {
            sAdConfigLoading = true
            try {
                MyLog.dd("delaying...")
                // A cancellation during this wait is caught below, and the flag is still cleared.
                delay(5000)

                val text = withContext(Dispatchers.IO) {
                    MyLog.dd("start : $configUrl")
                    TkUtil.downloadStringWithRedirect(configUrl)
                }
                MyLog.dd("done[${text?.length}]")

                saveJson(context, text)
            } catch (e: Throwable) {
                MyLog.ee(e)
            } finally {
                sAdConfigLoading = false
            }
        }
    }

    private fun saveJson(context: Context, s: String?) {
        // A null download leaves both stored values unchanged, so the next check tries again.
        if (s == null) return

        val json = try {
            JSONObject(s)
        } catch (e: JSONException) {
            MyLog.e(e)
            return
        }

        try {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            pref.edit()
                    .putString(PREF_KEY_AD_CONFIG_JSON, s)
                    .also { editor ->
                        if (json.has("expires_sec")) {
                            try {
                                val second = json.getInt("expires_sec")
                                // For example, expires_sec 3600 sets the expiry to now plus
                                // 3,600,000 ms. Without this key the old expiry stays, so a past
                                // expiry reloads on every check.
                                editor.putLong(PREF_KEY_AD_EXPIRED_AT, System.currentTimeMillis() + second * 1000L)
                            } catch (e: JSONException) {
                                MyLog.e(e)
                            }
                        }
                    }
                    .apply()

            MyLog.i(" ad rate config loaded:[$s]")
        } catch (e: Throwable) {
            MyLog.e(e)
        }
    }

    fun autoLoadAdConfigIfExpired(context: Context, configUrl: String, ct: CoroutineTarget) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // This is 0 when nothing is stored, so the first call always loads.
        val configElapsedTime = pref.getLong(PREF_KEY_AD_EXPIRED_AT, 0L)

        val currentTime = System.currentTimeMillis()
        val diff = configElapsedTime - currentTime

        MyLog.dd(" adConfig: elapsed=${diff / 1000}sec")
        if (currentTime > configElapsedTime) {
            // 期限切れ。更新する
            doLoadAdConfig(context, configUrl, ct)
        }
    }
}
