package com.fennoria.shared_core.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.VersionInfo
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.TwitterException
import java.io.File

/**
 * App-wide helpers of the lower modules: restarting the main screen, system bars, file sharing
 * URIs, version texts and small dialogs.
 */
object SharedUtil : KoinComponent {

    val flavorConstants: FlavorConstants by inject()

    /**
     * "rrggbb" of the color; alpha is dropped: 0xFF336699 gives "336699".
     */
    fun hex(color: TPColor): String = hex(color.value)

    fun hex(color: Int): String {
        val r = color and 0xff0000 shr 16
        val g = color and 0x00ff00 shr 8
        val b = color and 0x0000ff
        return String.format("%02x%02x%02x", r, g, b)
    }

    /**
     * Starts the activity anew (to apply a theme or settings) and closes this one. The main
     * screen opens on the given tab (STARTUP_TAB) when one is given.
     */
    fun doRestartFennoRiaActivity(activity: Activity, startupTabIndex: Int? = null) {
        val intent = Intent()
        intent.setClass(activity, activity.javaClass)
        if (startupTabIndex != null) {
            intent.putExtra("STARTUP_TAB", startupTabIndex)
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Kills the process; the alarm set just before brings the app back a second later.
     */
    fun doRestartAfter1Second(context: Context) {
        val intent = context.asMainActivityProvider().activityProvider.createRestartActivityIntent(context)
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm has to be set before the kill below, since nothing in this process runs after
        // the signal.
        mgr.set(
            AlarmManager.RTC,
            System.currentTimeMillis() + 1000,
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        )
        Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL)
    }

    /**
     * Android 9 draws some fonts with extra line spacing (fallback line spacing); this turns it
     * off for every TextView under the view and returns how many were changed.
     */
    fun fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(view: View): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0
        }
        return when (view) {
            is TextView -> {
                view.isFallbackLineSpacing = false
                1
            }

            is ViewGroup -> (0 until view.childCount).sumOf { fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(view.getChildAt(it)) }
            else -> 0
        }
    }

    /**
     * Applies the screen orientation setting (-1: follow the sensor / the system).
     */
    fun setRequestedOrientation(activity: Activity) {
        activity.requestedOrientation = TPConfig.screenOrientation.value
    }

    fun createApplicationDetailsSettingsOpenIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName)
        )
    }

    fun getUriForFileProvider(context: Context, path: String): Uri {
        // The authority must match the FileProvider declared in the manifest, and the path must
        // lie under its configured paths or FileProvider throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
        MyLog.dd("uri[$uri]")
        return uri
    }

    fun getSelectableItemBackgroundResourceId(context: Context?): Int {
        return SharedResourceUtil.getSelectableItemBackgroundResourceId(context)
    }

    fun setStatusBarColor(window: Window, color: TPColor) {
        // With a black bar on a black navigation bar nothing is drawn behind the system bars.
        if (color.value == Color.BLACK && window.navigationBarColor == Color.BLACK) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        window.statusBarColor = color.value
    }

    fun setStatusBarColorAsCurrentThemeColor(window: Window) {
        setStatusBarColor(window, Theme.currentTheme.statusBarColor)
    }

    fun isGoogleTranslateAppInstalled(context: Context): Boolean {
        return isAppInstalled(context.packageManager, "com.google.android.apps.translate")
    }

    private fun isAppInstalled(pm: PackageManager, packageName: String): Boolean {
        return try {
            pm.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            MyLog.i(e.message, e)
            false
        }
    }

    /**
     * When the emoji picker app is missing, offers its store page and returns true (the caller
     * then stops); false when it is installed.
     */
    fun showEmojiPickerInstallConfirmDialogIfNotInstalled(context: Context): Boolean {
        if (isAppInstalled(context.packageManager, EMOJI_PICKER_PACKAGE_NAME)) {
            return false
        }
        MyAlertDialog.Builder(context)
            .setTitle(R.string.emojipicker_guide_dialog_title)
            .setMessage(R.string.emojipicker_guide_dialog_message)
            .setPositiveButton(R.string.emojipicker_guide_dialog_download) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$EMOJI_PICKER_PACKAGE_NAME"))
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    MyLog.ee(e)
                }
            }
            .setNegativeButton(android.R.string.cancel)
            .create()
            .show()
        return true
    }

    /**
     * 鍵つきアカウントのタイムラインを見ようとしたときに特定の例外で表示する
     *
     * @return 鍵つきアカウントのタイムライン参照エラーのときに true を返す
     */
    fun showPrivateAccountTimelineWarningToast(context: Context, e: TwitterException?): Boolean {
        val errorMessage = e?.message
        MyLog.w("error message[$errorMessage]")
        // The private-timeline case is recognized only from the message text; a null exception or
        // another message returns false without a toast.
        if (errorMessage != null && errorMessage.contains("401") && errorMessage.contains("Authentication credentials")) {
            MyLog.i("private のTLは見れなくて当然なので無視する")
            Toast.makeText(context, R.string.cannot_view_private_account_timeline, Toast.LENGTH_LONG).show()
            return true
        }
        return false
    }

    /**
     * Shows the (pretty-printed when it parses) JSON; onBuild may add buttons before it shows.
     */
    fun showJsonDumpDialog(
        context: Context,
        json: String,
        title: String? = null,
        onBuild: ((MyAlertDialog.Builder) -> Unit)? = null,
    ) {
        val text = try {
            if (json.trimStart().startsWith("[")) {
                org.json.JSONArray(json).toString(2)
            } else {
                org.json.JSONObject(json).toString(2)
            }
        } catch (e: org.json.JSONException) {
            json
        }
        val builder = MyAlertDialog.Builder(context)
        builder.setTitle(title ?: "JSON")
        builder.setMessage(text)
        builder.setPositiveButton(android.R.string.ok)
        onBuild?.invoke(builder)
        builder.create().show()
    }

    /**
     * Removes the whitespace (line breaks too) at the end of the text, keeping its spans.
     */
    fun trimTrailingWhitespace(source: CharSequence): CharSequence {
        var i = source.length
        while (i > 0 && Character.isWhitespace(source[i - 1])) {
            i--
        }
        return source.subSequence(0, i)
    }

    /**
     * "<app name> v<version>/r<code>/<maker>/<model>/<Android release>".
     */
    fun makeVersionWithModelText(context: Context): String {
        val versionInfo = VersionInfo.getVersionInfo(context)
        // Missing version info yields "vx.x.x/r?" in the text.
        val code: Any = versionInfo?.code ?: "?"
        val name = versionInfo?.name ?: "x.x.x"
        return context.getString(R.string.app_name) +
                " v$name/r$code" +
                "/" + Build.MANUFACTURER +
                "/" + Build.MODEL +
                "/" + Build.VERSION.RELEASE
    }

    /**
     * Marks the version in the text as a subscriber's: " v1.2.3" becomes " v1.2.3(subs)" for the
     * editions with an active subscription; other texts stay as they are.
     */
    fun replaceSubsVersion(edition: FennoRiaEdition, text: String): String {
        if (!edition.name.endsWith("WithSubscription")) {
            return text
        }
        val version = StringUtil.extractMatchString("( v[0-9][0-9.]*)", text, null) ?: return text
        return text.replaceFirst(version, "$version(subs)")
    }

    private const val EMOJI_PICKER_PACKAGE_NAME = "com.fennoria.emojipicker4t"
}
