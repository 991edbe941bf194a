/*
 * Builds the notification settings page and copies several choices into a private "notification"
 * preferences file, next to the values the preference framework stores for each item.
 * addPreferenceContents first creates notification channels from that file, then adds items in a
 * fixed order; some are gated on the Android version, so O and above get buttons that open the
 * system channel screens, while older versions get ringtone, vibration, LED and LED color items.
 * The ringtone picker returns through onActivityResult to handleRingtone, and the LED color dialog
 * returns through save. Both paths write the same value to the main store and the notification
 * file, then refresh the item's summary or title.
 */
package com.fennoria.config.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import c.b.a.a.a.IconType
import c.b.a.a.a.MenuIconType
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.ConfigColor
import com.fennoria.config.R
import com.fennoria.core.PeriodicConfig
import com.fennoria.core.util.NotificationUtil
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.di.asIconProvider
import jp.quasatro.util.MyLog

class ConfigSubFragment_NotificationSettings : ConfigFragmentBase() {
    /**
     * Opens a new editor on the private "notification" file, which the caller must commit. It
     * throws IllegalStateException when the fragment has no activity, so it may only run while the
     * fragment is attached.
     */
    private fun createNotificationSharedPreferencesEditor(): SharedPreferences.Editor {
        val activity = activity ?: throw IllegalStateException()
        @SuppressLint("InlinedApi")
        val editor = activity.getSharedPreferences(
            "notification",
            Context.MODE_PRIVATE
        ).edit()
        return editor
    }

    /**
     * Reads the URI held in the extra called name, updates the ringtone summary and stores the URI
     * twice. requestCode and resultCode are not read here; onActivityResult has already matched
     * the request code.
     */
    @SuppressLint("CommitPrefEdits")
    private fun handleRingtone(requestCode: Int, resultCode: Int, data: Intent, name: String) {
        MyLog.dd("has ringtone extra[$name]")
        // A missing or null extra gives null, which the summary shows as silent and the save turns
        // into removal of the key.
        val uri: Uri? = data.getParcelableExtra(name)
        MyLog.dd("uri[$uri]")

        // サマリの更新
        val preference = findPreference<Preference>("NotificationRingtone") as Preference
        mySetRingtonePreferenceSummary(preference, uri?.toString())

        // The main store is written first, then a separate editor on the notification file gets
        // the same URI.
        val prefs = PrefUtil.getSharedPreferences(activity)!!
        val editor = prefs.edit()!!
        // 通常設定
        mySaveRingtonePreference(uri, editor)

        // 通知のみの設定
        mySaveRingtonePreference(uri, createNotificationSharedPreferencesEditor())
    }

    /**
     * A null or empty URI removes the key instead of storing an empty string, so readers see it as
     * absent. commit() writes synchronously, and its boolean result is ignored.
     */
    private fun mySaveRingtonePreference(uri: Uri?, editor: SharedPreferences.Editor) {
        MyLog.dd("save[$uri]")
        if (uri != null && uri.toString().isNotEmpty()) {
            editor.putString("NotificationRingtone", uri.toString())
        } else {
            editor.remove("NotificationRingtone")
        }
        editor.commit()
    }

    /**
     * A null preference is skipped. A null or empty string shows the silent text. Otherwise the
     * ringtone title becomes the summary, and if RingtoneManager returns no ringtone for the URI,
     * the previous summary is kept.
     */
    private fun mySetRingtonePreferenceSummary(preference: Preference?, uriString: String?) {
        if (preference == null) {
            return
        }
        val context = activity
        if (uriString == null || uriString.isEmpty()) {
            preference.setSummary(R.string.config_notification_ringtone_silent)
        } else {
            val uri = Uri.parse(uriString)
            val ringtone = RingtoneManager.getRingtone(context, uri)
            if (ringtone != null) {
                val title = ringtone.getTitle(context)
                preference.summary = title
                MyLog.d("mySetRingtonePreferenceSummary: title[$title]")
            }
        }
    }

    /**
     * A null info means the default color. The title is refreshed from the color returned by the
     * main-store write, and then the notification file gets the same value.
     */
    private fun save(info: LabelColor.ColorInfo?, screen: PreferenceScreen) {
        val prefs = PrefUtil.getSharedPreferences(activity)!!
        val editor = prefs.edit()
        setNotificationLedColorTitle(screen, saveItem(info, editor))
        saveItem(info, createNotificationSharedPreferencesEditor())
    }

    /**
     * Returns the color that now applies. For null it removes the key and returns
     * COLOR_TRANSPARENT, which setNotificationLedColorTitle treats as the default. Otherwise it
     * stores the int of info.defaultColor and returns that color.
     */
    private fun saveItem(info: LabelColor.ColorInfo?, editor: SharedPreferences.Editor): TPColor {
        val value = if (info == null) {
            editor.remove("NotificationLEDColor")
            TPColor.COLOR_TRANSPARENT
        } else {
            val value = info.defaultColor
            editor.putInt("NotificationLEDColor", value.value)
            value
        }
        editor.commit()
        return value
    }

    /**
     * The transparent default is drawn with the STREAMING color, and any other value is drawn in
     * its own color. For a real color, the label of the matching ColorInfo is added to the title
     * in parentheses.
     */
    private fun setNotificationLedColorTitle(screen: PreferenceScreen, value: TPColor) {
        mySetIcon(
            screen, IconType.LIGHT_UP,
            if (value == TPColor.COLOR_TRANSPARENT) {
                ConfigColor.STREAMING
            } else {
                value
            }
        )
        // The base title is set before any match is searched for, because the same screen is
        // retitled after every choice. Without this, an earlier "(label)" suffix would stay after
        // picking the default or a color with no matching entry.
        screen.setTitle(R.string.config_notification_led_color)
        if (value != TPColor.COLOR_TRANSPARENT) {
            // 色がついている場合
            // 種別名の追記
            val infoList = LabelColor.getAllColorInfo()
            // Only the first ColorInfo whose defaultColor equals the value is used; if none
            // matches, the plain title remains.
            for (info in infoList) {
                if (info.defaultColor == value) {
                    screen.title = getString(R.string.config_notification_led_color) + "(" +
                            getString(info.defaultLabelNameId) + ")"
                    break
                }
            }
        } else {
            // デフォルトの場合
            // なにもしない
        }
    }

    /**
     * Does nothing when the fragment is detached. Each menu entry calls save with the same screen,
     * so picking an entry both stores the color and retitles the item.
     */
    private fun showLEDColorSettingDialog(screen: PreferenceScreen) {
        val context = activity
        if (context != null) {
            val alertDialogBuilder =
                context.asIconProvider().createIconAlertDialogBuilder(context)
            alertDialogBuilder.setTitle(R.string.config_notification_led_color)

            // 選択肢の設定
            alertDialogBuilder.addMenu(
                R.string.default_color,
                IconType.BACK, TPColor.COLOR_TRANSPARENT
            ) { save(null, screen) }
            // After the default entry, one entry is added per color, in the order getAllColorInfo
            // returns them.
            val colorInfoList = LabelColor.getAllColorInfo()
            for (info in colorInfoList) {
                alertDialogBuilder.addMenu(info.defaultLabelNameId, MenuIconType.STOP, info.defaultColor) {
                    save(info, screen)
                }
            }

            // 表示
            val dialog = alertDialogBuilder.create()
            dialog.show()
        }
    }

    /**
     * Items are added to root in the order written below, and each is added before its listeners
     * or enabled state are set. Some listeners look up other items by key, so those items must
     * exist by the time the user changes a value.
     */
    @SuppressLint("InlinedApi")
    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {
        val notificationSharedPreferences = activity.getSharedPreferences(
            "notification",
            Context.MODE_PRIVATE
        )
        // Channels are built from the notification file, which the change listeners below keep
        // filled with the chosen values.
        NotificationUtil.createNotificationChannels(activity, notificationSharedPreferences)

        // 時間指定通知間隔
        var pref: Preference
        run {
            val prefUseInterval = CheckBoxPreference(activity)
            prefUseInterval.key = "UseIntervalNotification"
            prefUseInterval.setTitle(R.string.config_use_interval_notification)
            prefUseInterval.setSummary(R.string.config_use_interval_notification_summary)
            mySetIcon(prefUseInterval, IconType.CLOCK, ConfigColor.STREAMING)
            prefUseInterval.setDefaultValue(false)
            root.addPreference(prefUseInterval)
            // Enables or disables the interval list to match the checkbox. The !! throws if the
            // list is missing, but it is added just below. Returning true lets the framework keep
            // the new value.
            prefUseInterval.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val checked = newValue as Boolean
                    findPreference<Preference>("NotificationIntervalMinutes")!!.isEnabled = checked
                    true
                }

            // 通知間隔選択
            val listPref = ListPreference(activity)
            listPref.key = "NotificationIntervalMinutes"
            listPref.setTitle(R.string.config_notification_interval)
            val intervalTextEntries = resources.getStringArray(R.array.config_notification_interval_entries)
            // The minute values are matched by index to the text entries from the resource array,
            // so that array needs the same count and order.
            val intervalValueEntries = arrayOf(
                "3", "5", "10", "20", "30", "60", "120"
            )
            listPref.entries = intervalTextEntries
            listPref.entryValues = intervalValueEntries
            listPref.setDefaultValue("10")
            mySetIcon(listPref, IconType.HOURGLASS, ConfigColor.STREAMING)
            root.addPreference(listPref)
            // Sets the starting enabled state from the stored setting, because the listener above
            // only runs on later changes.
            listPref.setEnabled(PeriodicConfig.useIntervalNotification(activity))
            mySetListPreferenceSummaryAndChangeListener(listPref)
        }
        run {
            // 返信通知表示
            val prefShowReply = CheckBoxPreference(activity)
            prefShowReply.key = "ShowReplyNotification"
            prefShowReply.setTitle(R.string.config_show_reply_notification)
            mySetIcon(prefShowReply, IconType.REPLY, ConfigColor.STREAMING)
            prefShowReply.setDefaultValue(true)
            root.addPreference(prefShowReply)


            // 通知ティッカー
            val prefReplyTickerType = ListPreference(activity)
            prefReplyTickerType.key = "ReplyNotificationTickerType"
            prefReplyTickerType.setTitle(R.string.config_reply_notification_ticker_type)
            val entries = resources.getStringArray(R.array.config_reply_notification_ticker_type_entries)
            val keys = arrayOf("name", "name_content", "content")
            prefReplyTickerType.entries = entries
            prefReplyTickerType.entryValues = keys
            prefReplyTickerType.setDefaultValue("content")
            mySetIcon(prefReplyTickerType, IconType.PROGRESS_0, ConfigColor.STREAMING)
            root.addPreference(prefReplyTickerType)
            // The summary is set once from the current value; the listener below keeps it current
            // after each change.
            mySetListPreferenceSummary(prefReplyTickerType, prefReplyTickerType.value)

            // Updates the summary and writes the value straight into the notification file, where
            // an empty string removes the key. Returning true lets the framework store it as well.
            prefReplyTickerType.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    MyLog.d("onPreferenceChange: [" + newValue + "]")
                    mySetListPreferenceSummary(
                        prefReplyTickerType,
                        newValue as String
                    )
                    // 通知(のみ)用は即時保存
                    val editor = createNotificationSharedPreferencesEditor()
                    if (newValue.toString().isEmpty()) {
                        editor.remove("ReplyNotificationTickerType")
                    } else {
                        editor.putString("ReplyNotificationTickerType", newValue.toString())
                    }
                    editor.commit()
                    true
                }

            // 通知チャンネル設定画面の起動、Android8.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pf = preferenceManager.createPreferenceScreen(activity)
                pf.title = getString(R.string.config_advanced_settings_category) +
                    "(" + getString(R.string.pane_name_reply) + ")"
                mySetIcon(pf, IconType.NOTE, ConfigColor.STREAMING)
                pf.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_reply")
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    startActivity(intent)
                    true
                }
                root.addPreference(pf)
            }
        }
        run {
            // DM通知表示
            pref = CheckBoxPreference(activity)
            pref.key = "ShowDMNotification"
            pref.setTitle(R.string.config_show_dm_notification)
            mySetIcon(pref, IconType.MAIL, ConfigColor.STREAMING)
            pref.setDefaultValue(true)
            root.addPreference(pref)

            // 通知チャンネル設定画面の起動、Android8.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Same as the reply item, but it opens the "channel_dm" channel.
                val pf = preferenceManager.createPreferenceScreen(activity)
                pf.title = getString(R.string.config_advanced_settings_category) +
                    "(" + getString(R.string.pane_name_thread_list) + ")"
                mySetIcon(pf, IconType.NOTE, ConfigColor.STREAMING)
                pf.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_dm")
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    startActivity(intent)
                    true
                }
                root.addPreference(pf)
            }
        }
        // The per-app sound, vibration and LED items exist only below Android O; newer versions
        // get the channel items above instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 通知音
            val prefRingtone = Preference(activity)
            prefRingtone.key = "NotificationRingtone"
            prefRingtone.setTitle(R.string.config_notification_ringtone)
            mySetIcon(prefRingtone, IconType.NOTE, ConfigColor.STREAMING)
            val prefs = PrefUtil.getSharedPreferences(activity)
            // Builds a notification-sound picker that offers the Default and Silent items and
            // preselects the URI stored in the main store.
            prefRingtone.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    var ringtoneManager: Intent
                    // show the ringtone picker
                    ringtoneManager = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    // allow user to select a notification sound
                    ringtoneManager.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                    // show 'Default' item in the list
                    ringtoneManager.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    // show 'Silent' item in the list
                    ringtoneManager.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                    // no specific uri for the 'Default' item
                    ringtoneManager.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, null as Uri?)
                    // preselect the ringtone stored in preferences
                    val ringtoneUri = prefs!!.getString("NotificationRingtone", null)
                    MyLog.dd("current ringtone: $ringtoneUri")
                    // An empty stored string counts as no existing selection. The request code 4
                    // used below must match the check in onActivityResult, or the result is
                    // ignored.
                    ringtoneManager.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        if (ringtoneUri != null && ringtoneUri.isNotEmpty()) Uri.parse(ringtoneUri) else null as Uri?
                    )

                    // launch the ringtone picker
                    startActivityForResult(ringtoneManager, 4) // 自前の番号
                    true
                }
            prefRingtone.setDefaultValue(null)
            root.addPreference(prefRingtone)
            // Sets the starting summary from the main store; later changes arrive through
            // handleRingtone.
            mySetRingtonePreferenceSummary(prefRingtone, prefs!!.getString("NotificationRingtone", null))


            // 振動
            pref = CheckBoxPreference(activity)
            pref.key = "NotificationVibration"
            pref.setTitle(R.string.config_notification_vibration)
            mySetIcon(pref, IconType.MOBILE, ConfigColor.STREAMING)
            pref.setDefaultValue(false)
            root.addPreference(pref)

            //（振動の）即時保存
            pref.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
                MyLog.d("onPreferenceChange: [" + newValue + "]")
                // 通知(のみ)用は即時保存
                val editor = createNotificationSharedPreferencesEditor()
                if (newValue == null) {
                    editor.remove("NotificationVibration")
                } else {
                    editor.putBoolean("NotificationVibration", newValue as Boolean)
                }
                editor.commit()
                true
            }

            // LED点灯
            pref = CheckBoxPreference(activity)
            pref.key = "NotificationLED"
            pref.setTitle(R.string.config_notification_led)
            mySetIcon(pref, IconType.LIGHT_UP, ConfigColor.STREAMING)
            pref.setDefaultValue(false)
            root.addPreference(pref)

            // (LED点灯の)即時保存
            pref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    MyLog.d("onPreferenceChange: [" + newValue + "]")
                    // The LED flag is copied to the notification file, and the color item is
                    // enabled only while the LED is on.
                    val checked = newValue as Boolean
                    // 通知(のみ)用の即時保存
                    val editor = createNotificationSharedPreferencesEditor()
                    editor.putBoolean("NotificationLED", checked)
                    editor.commit()

                    // The !! lookup works because the color item is added right after this
                    // listener is set and before the user can change anything.
                    findPreference<Preference>("NotificationLEDColor")!!.isEnabled =
                        checked
                    true
                }

            // LED点灯色
            run {
                val pf = preferenceManager.createPreferenceScreen(activity)
                pf.key = "NotificationLEDColor"
                val prefs = PrefUtil.getSharedPreferences(
                    activity
                )!!
                // A missing key falls back to the transparent value. For example, with no saved
                // color, TPColor(COLOR_TRANSPARENT.value) gives a STREAMING icon and the plain
                // title.
                val intValue = prefs.getInt("NotificationLEDColor", TPColor.COLOR_TRANSPARENT.value)
                setNotificationLedColorTitle(pf, TPColor(intValue))
                pf.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        showLEDColorSettingDialog(
                            pf
                        )
                        true
                    }
                // The starting enabled state reads the stored LED flag, matching what the listener
                // above sets later.
                pf.isEnabled = prefs.getBoolean("NotificationLED", false)
                root.addPreference(pf)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 通知バー操作
            val prefShowNotificationButton = CheckBoxPreference(activity)
            prefShowNotificationButton.key = "ShowNotificationButton"
            prefShowNotificationButton.setTitle(R.string.config_show_notification_button)
            mySetIcon(prefShowNotificationButton, IconType.REPLY, ConfigColor.STREAMING)
            prefShowNotificationButton.setDefaultValue(true)
            root.addPreference(prefShowNotificationButton)

            // （通知バー操作の）即時保存
            prefShowNotificationButton.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    MyLog.d("onPreferenceChange: [" + newValue + "]")
                    // Same copy pattern as vibration: null removes the key and a Boolean is stored
                    // otherwise.
                    val editor = createNotificationSharedPreferencesEditor()
                    if (newValue == null) {
                        editor.remove("ShowNotificationButton")
                    } else {
                        editor.putBoolean("ShowNotificationButton", newValue as Boolean)
                    }
                    editor.commit()
                    true
                }
        }
    }

    /**
     * Results without data or extras return before super is called. For request 4, both extras are
     * handled in turn, so when both are present the second one overwrites the stored URI and the
     * summary.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        MyLog.dd("request[$requestCode] result[$resultCode] data[$data]")
        if (data == null || data.extras == null) {
            return
        }
        if (requestCode == 4) {
            //
            // 通知音
            //
            MyLog.dd("notification ringtone")
            if (data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                handleRingtone(requestCode, resultCode, data, RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            }
            if (data.hasExtra("android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")) {
                handleRingtone(requestCode, resultCode, data, "android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
