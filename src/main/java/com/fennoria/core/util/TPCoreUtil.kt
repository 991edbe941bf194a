/*
 * Groups stateless helpers for the Android client: checks on direct messages and Twitter errors,
 * memory logging, window, status bar and EditText tweaks, intents for app settings and restarts,
 * and checks for installed apps. Some helpers derive display values, such as a hex color string, a
 * version line, a tab icon drawable and a tweet's source name. setupApplicationConfig runs the
 * startup load in a fixed order, reading TPConfig first and then using its values for locale and
 * font size. The object holds no fields, so calls can come in any order apart from that startup
 * step.
 */
package com.fennoria.core.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Process
import android.provider.Settings
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.FileProvider

import com.atermenji.android.iconicdroid.IconicFontDrawable
import com.atermenji.android.iconicdroid.icon.Icon

import com.fennoria.core.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.ColorLabelRepository
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.orMainAccountId
import com.fennoria.core.bridge.CoreBridge
import com.fennoria.domain.AccountId
import com.fennoria.domain.FontSize
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TPColor

import java.io.File

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil
import jp.quasatro.util.VersionInfo

import twitter4j.DirectMessage
import twitter4j.TwitterException

object TPCoreUtil {

    /**
     * The account id falls back to the main account through orMainAccountId, and the sender id is
     * compared as a decimal string with its value.
     */
    fun isSentFromMe(context: Context, accountId: AccountId, dm: DirectMessage): Boolean {
        val accountIdWrapper = accountId.orMainAccountId(context)
        val dateText = TPDateTimeUtil.formatDateText(context, dm.createdAt)
        if (dm.senderId.toString() == accountIdWrapper.value) {
            MyLog.dd("送信元が自分なので無視する myId[${accountIdWrapper}], senderId[${dm.senderId}], id[${dm.id}, $dateText]")
            return true
        }
        MyLog.dd("送信元が自分ではないので新着チェックする myId[${accountIdWrapper}], senderId[${dm.senderId}], id[${dm.id}, $dateText]")
        return false
    }

    fun dumpMemoryUsageLog(logPrefix: String) {
        // Integer division truncates, so 1536 bytes log as 1 KB.
        fun convertSizeInKb(bytes: Long): Int {
            return (bytes / 1024).toInt()
        }

        // dalvik
        val runtime = Runtime.getRuntime()
        val total = convertSizeInKb(runtime.totalMemory())
        val free = convertSizeInKb(runtime.freeMemory())
        val used = total - free
        val max = convertSizeInKb(runtime.maxMemory())

        // Usage is shown against the max heap, not the current total. For example, 51200 KB used
        // of 262144 KB max logs 19%.
        MyLog.d("$logPrefix mem(d): used[${used}KB] total[${total}KB] max[${max}KB] (${(used * 100.0 / max).toInt()}%)")

        // native
        val nativeAllocated = convertSizeInKb(Debug.getNativeHeapAllocatedSize())
        val nativeSize = convertSizeInKb(Debug.getNativeHeapSize())
        val nativeFree = convertSizeInKb(Debug.getNativeHeapFreeSize())

        MyLog.d("$logPrefix mem(n): alloc[${nativeAllocated}KB] heap[${nativeSize}KB] free[${nativeFree}KB]")
    }

    fun createApplicationDetailsSettingsOpenIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName)
        )
    }

    /**
     * If context is null or the attribute does not resolve, resourceId keeps its default of 0.
     */
    fun getSelectableItemBackgroundResourceId(context: Context?): Int {
        // システムから selectableItemBackground を取得
        val typedValue = TypedValue()
        context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        return typedValue.resourceId
    }

    fun setStatusBarColor(window: Window, color: TPColor) {
        // Before Lollipop the window is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        // if there's no color and the navigation-bar is black, don't draw the system bar backgrounds
        if (color.value == Color.BLACK && window.navigationBarColor == Color.BLACK) {
            // A black status bar next to a black navigation bar clears the flag, so the system bar
            // backgrounds are not drawn by the app.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        } else {
            // otherwise, draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        // set the status-bar-color via reflection
        try {
            // The setter is found by reflection, and any failure leaves the current status bar
            // color in place.
            val setStatusBarColor = Window::class.java.getMethod("setStatusBarColor", Int::class.javaPrimitiveType)
            val arg = color.value
            setStatusBarColor.invoke(window, arg)
        } catch (ignore: Exception) {
            return
        }   // nothing we can do
    }

    fun isEmojiMushroomAppInstalled(context: Context): Boolean {
        val pm = context.packageManager
        return isAppInstalled(pm, arrayOf("com.fennoria.emojipicker4t"))
    }

    fun isGoogleTranslateAppInstalled(context: Context) : Boolean {
        val pm = context.packageManager
        return isAppInstalled(pm, arrayOf("com.google.android.apps.translate"))
    }

    /**
     * Returns true as soon as any listed package resolves; each missing package is logged at info
     * level and the loop goes on.
     */
    private fun isAppInstalled(pm: PackageManager, packageNames: Array<String>): Boolean {
        for (pname in packageNames) {
            try {
                pm.getApplicationInfo(pname, 0)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                MyLog.i(e.message, e)
            }
        }
        return false
    }

    /**
     * The authority is the package name plus ".fileprovider", so it must match the provider
     * declared in the manifest or FileProvider throws.
     */
    fun getUriForFileProvider(context: Context, path: String): Uri {
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".fileprovider", File(path)
        )
        MyLog.dd("uri[$uri]")
        return uri
    }

    fun doRestartAfter1Second(context: Context) {
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is held by AlarmManager, so it survives the SIGKILL sent next and relaunches
        // the app about one second later. RTC does not wake a sleeping device.
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 1000] = PendingIntent.getActivity(context, 0, CoreBridge.createFennoRiaIntent(context), 0)
        Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL)
    }

    fun doRestartFennoRiaActivity(activity: Activity) {
        val intent = Intent()
        // Starts a new instance of the same activity class, then finishes the current one.
        intent.setClass(activity, activity.javaClass)
        activity.startActivity(intent)
        activity.finish()
    }

    fun hex(color: TPColor): String {
        val value = color.value
        // Kotlin infix calls run left to right, so this is (value and 0xff0000) shr 16. For
        // example, 0xFF336699 gives "336699", and the alpha byte is dropped.
        val r = value and 0xff0000 shr 16
        val g = value and 0x00ff00 shr 8
        val b = value and 0x0000ff
        return String.format("%02x%02x%02x", r, g, b)
    }

    fun makeVersionText(context: Context): String {
        val versionInfo = VersionInfo.getVersionInfo(context)
        // The type is Any so the code holds either the version code or the "?" placeholder.
        val code: Any = versionInfo?.code ?: "?"
        val name = versionInfo?.name ?: "x.x.x"

        var text = "" + context.getString(R.string.app_name)
        text += " v$name/r$code"
        text += "/" + Build.MANUFACTURER
        text += "/" + Build.MODEL
        text += "/" + Build.VERSION.RELEASE
        return text
    }

    fun setViewPagerIcon(activity: Activity, sb: SpannableStringBuilder, icon: Icon): Drawable {
        // ViewPagerのタブアイコン設定
        val textSizeDip = (FontSize.listTitleSize * 1.5).toInt() // タイトルフォントとサイズを合わせる
        val d = IconicFontDrawable(activity)
        d.setIcon(icon)
        d.setIconColor(0xfff0f0f0.toInt())
        d.setIntrinsicWidth(TkUtil.dipToPixel(activity, textSizeDip))
        d.setIntrinsicHeight(TkUtil.dipToPixel(activity, textSizeDip))
        d.setIconPadding(TkUtil.dipToPixel(activity, textSizeDip / 9.0f).toInt())
        d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        // The span covers only the first character, so sb must already hold at least one character
        // there, or setSpan throws.
        sb.setSpan(ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, " ".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return d
    }

    /**
     * A null context returns before anything is loaded.
     */
    fun setupApplicationConfig(context: Context?) {
        if (context == null) {
            return
        }

        // アプリ全体の設定をロードする --【起動処理】-----------

        // アプリ全体の設定読み込み
        val startMs = System.currentTimeMillis()
        MyLog.d("init app config start ------------------------------")
        val logger = MyLogger("[TPCoreUtil] ")
        // Loaded first, because the locale and font size steps below read its values.
        TPConfig(logger).load()
        MyLog.dWithElapsedTime("[{elapsed}ms] init app config: app-config loaded", startMs)

        // ロケール変更処理
        LocaleConfig(logger).applyLocale(context, TPConfig.locale.value)
        MyLog.dWithElapsedTime("[{elapsed}ms] init app config: set locale", startMs)

        // フォントサイズ
        FontSize.load(TPConfig.fontSizeList.value)
        MyLog.dWithElapsedTime("[{elapsed}ms] init app config: font size setup done", startMs)

        // ラベルカラー文字列パース
        ColorLabelRepository(logger).load(false)
        MyLog.dWithElapsedTime("[{elapsed}ms] init app config: label colors loaded", startMs)

        // フォント読み込み
        FontUtil.load()
        MyLog.dWithElapsedTime("[{elapsed}ms] init app config: font loaded", startMs)
    }

    /**
     * 鍵つきアカウントのタイムラインを見ようとしたときに特定の例外で表示する
     *
     * @return 鍵つきアカウントのタイムライン参照エラーのときに true を返す
     */
    fun showPrivateAccountTimelineWarningToast(context: Context, e: TwitterException?): Boolean {
        // エラーメッセージ取得
        val errorMessage = e?.message
        MyLog.w("error message[$errorMessage]")
        // The private timeline case is recognized only by message text containing both "401" and
        // "Authentication credentials". Any other error, or a null one, returns false with no
        // toast.
        if (errorMessage != null && errorMessage.contains("401") && errorMessage.contains("Authentication credentials")) {
            // 鍵つきアカウントのタイムラインを見ようとした場合に発生
            MyLog.i("private のTLは見れなくて当然なので無視する")
            Toast.makeText(context, R.string.cannot_view_private_account_timeline, Toast.LENGTH_LONG).show()
            return true
        }
        return false
    }

    /**
     * Returns the text between ">" and "<" in the anchor markup, passing the whole source string
     * as the last argument.
     */
    fun getSourceName(source: String): String {
        // see:
        // "<a href=\"http://twitter.com/tweetbutton\" rel=\"nofollow\">Tweet Button</a>"
        // 書式:
        // "<a href=\"[URL]\" rel=\"nofollow\">[ソース名]</a>"
        return StringUtil.extractBetweenStringNotNull(source, ">", "<", source)
    }

    fun setImeLandscapeFix(editText: EditText) {
        // On API 16 and later the EditText is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // API 16以降なら、EXTRACTを抑制するオプションが選択可能になる
            return
        } else {
            // API 15以前では、横画面のEtitText表示を抑制する
            editText.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
    }

    fun setEditMaxLength(editText: EditText, maxLen: Int) {
        // This replaces any filters already on the EditText with a single length filter.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLen))
    }
}
