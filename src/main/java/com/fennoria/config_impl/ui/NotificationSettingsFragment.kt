/*
 * Builds the notification section of the settings screen and keeps a second copy of several values
 * in a private SharedPreferences file named "notification". addPreferenceContents first sets up
 * the notification channels, then adds entries whose set depends on the API level: on Android 8.0+
 * it adds rows that open the system page of the reply and DM channels, and below 8.0 it adds
 * ringtone, vibration, LED and LED-color entries. Change listeners on the ticker, vibration, LED
 * and notification-button entries copy the new value into the "notification" file. The ringtone
 * and LED color are saved by hand, both to the main prefs from PrefUtil and to that file. The
 * ringtone picker answers through onActivityResult, which refreshes the summary and stores the
 * picked URI.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences.Editor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.ConfigConst
import com.fennoria.config_impl.R
import com.fennoria.core.NotificationConfig
import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPColor.Companion.COLOR_TRANSPARENT
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.repository.NotificationRepository
import com.fennoria.shared_core.util.NotificationUtil
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

class NotificationSettingsFragment : ConfigFragmentBase() {

    /**
     * Entries appear in the order they are added to root. Some listeners reach other entries by
     * key through findPreference, so a key used there must match the key set on the target entry.
     */
    @SuppressLint("InlinedApi")
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {

        // The repository reads the same "notification" file that
        // createNotificationSharedPreferencesEditor() writes; the channels are set up from it
        // before any entry is built.
        NotificationUtil.createNotificationChannels(activity, NotificationRepository(MyLogger(""), activity))

        // インターバル通知を有効にするか
        run {
            val preference = CheckBoxPreference(activity).apply {
                key = "UseIntervalNotification"
                setTitle(R.string.config_use_interval_notification)
                setSummary(R.string.config_use_interval_notification_summary)
                setIcon(this, EntypoIcon.CLOCK, ConfigColor.STREAMING)
                setDefaultValue(false)
            }
            root.addPreference(preference)
            // Returning true lets the checkbox store its new value as usual. The listener only
            // switches the interval list on or off to match.
            preference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val enabled = newValue as Boolean
                    // This runs at change time, when the interval list is already on the screen.
                    // If no entry has that key, the safe call makes it a no-op.
                    findPreference<Preference>("NotificationIntervalMinutes")?.isEnabled = enabled
                    true
                }
        }

        // インターバル通知のインターバル
        // ※有効/無効は個別に制御する(setEnabled)
        run {
            val preference = ListPreference(activity).apply {
                key = "NotificationIntervalMinutes"
                setTitle(R.string.config_notification_interval)
                val titles = resources.getStringArray(R.array.config_notification_interval_entries)
                // These values are minutes and pair by index with the titles array, so both must
                // have the same count and order. For example, the third title must describe "10",
                // the default.
                val values = arrayOf("3", "5", "10", "20", "30", "60", "120")

                entries = titles
                entryValues = values
                setDefaultValue("10")
                setIcon(this, EntypoIcon.HOURGLASS, ConfigColor.STREAMING)
            }
            root.addPreference(preference)

            // The starting enabled state is read from NotificationConfig's usePeriodicUpdater, not
            // from this checkbox. After that, the UseIntervalNotification listener drives it.
            preference.isEnabled = NotificationConfig().usePeriodicUpdater
            // "%s" is set after the entry is added, as on the ticker list, so the summary shows
            // the chosen interval's title.
            preference.summary = "%s"
        }

        // リプライの通知を表示するか
        run {
            val preference = CheckBoxPreference(activity).apply {
                key = "ShowReplyNotification"
                setTitle(R.string.config_show_reply_notification)
                setIcon(this, EntypoIcon.REPLY, ConfigColor.STREAMING)
                setDefaultValue(true)
            }
            root.addPreference(preference)
        }

        // リプライ通知の表示方法
        ListPreference(activity).run {
            key = "ReplyNotificationTickerType"
            setTitle(R.string.config_reply_notification_ticker_type)
            val titles = resources.getStringArray(R.array.config_reply_notification_ticker_type_entries)
            // The stored value is one of these three strings, and they pair by index with the
            // ticker-type titles array.
            val values = arrayOf("name", "name_content", "content")
            entries = titles
            entryValues = values
            setDefaultValue("content")
            setIcon(this, EntypoIcon.PROGRESS_0, ConfigColor.STREAMING)
            root.addPreference(this)
            // "%s" shows the entry of the stored value, when the screen opens and after a change.
            summary = "%s"

            // set listeners
            this.setOnPreferenceChangeListener { _, newValue ->
                MyLog.d("onPreferenceChange: [$newValue]")

                // The value is mirrored into the "notification" file. An empty string removes the
                // key there instead of storing "", so readers of that file fall back to their own
                // default.
                val value = newValue as String

                val editor = createNotificationSharedPreferencesEditor()
                if (value.isEmpty()) {
                    editor.remove("ReplyNotificationTickerType")
                } else {
                    editor.putString("ReplyNotificationTickerType", value)
                }
                // commit() writes synchronously, so the copy is on disk before this listener
                // returns true.
                editor.commit()

                true
            }
        }

        // (Android 8.0+) チャンネル設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val categoryScreen = preferenceManager.createPreferenceScreen(activity)
            // The title is the advanced-settings label followed by the pane name in parentheses,
            // for example "Advanced(Reply)".
            val title = getString(R.string.config_advanced_settings_category) + "(${getString(R.string.pane_name_reply)})"
            categoryScreen.title = title
            setIcon(categoryScreen, EntypoIcon.NOTE, ConfigColor.STREAMING)

            categoryScreen.setOnPreferenceClickListener {
                // The system opens the settings page of the channel with id "channel_reply" in
                // this app's package. The page is located by that id, so it must equal the id the
                // channel was created with.
                val intent = Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "channel_reply")
                    putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
                startActivity(intent)
                return@setOnPreferenceClickListener true
            }

            root.addPreference(categoryScreen)
        }

        // DM の通知を表示するか
        run {
            val preference = CheckBoxPreference(activity).apply {
                key = "ShowDMNotification"
                setTitle(R.string.config_show_dm_notification)
                setIcon(this, EntypoIcon.MAIL, ConfigColor.STREAMING)
                setDefaultValue(true)
            }
            root.addPreference(preference)
        }

        // (Android 8.0+) チャンネル設定(DM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val categoryScreen = preferenceManager.createPreferenceScreen(activity)
            val title = getString(R.string.config_advanced_settings_category) + "(${getString(R.string.pane_name_thread_list)})"
            categoryScreen.title = title
            setIcon(categoryScreen, EntypoIcon.NOTE, ConfigColor.STREAMING)

            categoryScreen.setOnPreferenceClickListener {
                val intent = Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    // Same as the reply row, but for the channel with id "channel_dm".
                    putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "channel_dm")
                    putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
                startActivity(intent)
                return@setOnPreferenceClickListener true
            }

            root.addPreference(categoryScreen)
        }

        // On Android 8.0+ sound, vibration and light belong to the channels opened above, so these
        // app-level entries are added only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 通知音
            run {
                val sharedPreferences = PrefUtil.getSharedPreferences(activity)
                val preference = Preference(activity).apply {
                    key = "NotificationRingtone"
                    setTitle(R.string.config_notification_ringtone)
                    setIcon(this, EntypoIcon.NOTE, ConfigColor.STREAMING)

                    setOnPreferenceClickListener {
                        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                            // The cast to Parcelable? picks the Parcelable overload of putExtra
                            // for the null value.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, null as Parcelable?)
                        }

                        // 現在選択されている通知音
                        val uri: Uri? = run {
                            // The current ringtone is read from the main prefs when the row is
                            // clicked, so it reflects the last value saved by handleRingtone.
                            val ringtone = sharedPreferences!!
                                    .getString("NotificationRingtone", null)

                            MyLog.dd("current ringtone: $ringtone")
                            // A missing or empty value means silent, and it is passed to the
                            // picker as a null existing URI. For example, "" gives null, while a
                            // stored content URI string is parsed into a Uri.
                            if (ringtone == null || ringtone.isEmpty()) {
                                // サイレント
                                null
                            } else {
                                Uri.parse(ringtone)
                            }
                        }

                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri)
                        // The picker's answer comes back in onActivityResult under
                        // REQUEST_NOTIFICATION_RINGTONE.
                        startActivityForResult(intent, ConfigConst.REQUEST_NOTIFICATION_RINGTONE)

                        true
                    }
                    setDefaultValue(null)
                }
                root.addPreference(preference)
                // The summary is filled once from the stored value when the screen is built. After
                // that, handleRingtone refreshes it.
                mySetRingtonePreferenceSummary(
                    preference,
                    sharedPreferences!!.getString("NotificationRingtone", null)
                )
            }

            // バイブレーション
            run {
                val preference = CheckBoxPreference(activity).apply {
                    key = "NotificationVibration"
                    setTitle(R.string.config_notification_vibration)
                    setIcon(this, EntypoIcon.MOBILE, ConfigColor.STREAMING)
                    setDefaultValue(false)
                }
                root.addPreference(preference)
                preference.setOnPreferenceChangeListener { _, newValue: Any? ->
                    MyLog.d("onPreferenceChange: [$newValue]")
                    val editor = createNotificationSharedPreferencesEditor()
                    // For a Boolean, the value is stored in the "notification" file. A null value
                    // clears the key instead.
                    if (newValue == null) {
                        editor.remove("NotificationVibration")
                    } else {
                        editor.putBoolean("NotificationVibration", newValue as Boolean)
                    }
                    editor.commit()
                    true
                }
            }

            // 通知時のLED点灯
            run {
                val preference = CheckBoxPreference(activity).apply {
                    key = "NotificationLED"
                    setTitle(R.string.config_notification_led)
                    setIcon(this, EntypoIcon.LIGHT_UP, ConfigColor.STREAMING)
                    setDefaultValue(false)
                }
                root.addPreference(preference)
                preference.setOnPreferenceChangeListener { _, newValue: Any? ->
                    MyLog.d("onPreferenceChange: [$newValue]")
                    val enabled = newValue as Boolean
                    val editor = createNotificationSharedPreferencesEditor()
                    // The LED flag is always written as a Boolean. The cast above throws if
                    // newValue is not one.
                    editor.putBoolean("NotificationLED", enabled)
                    editor.commit()
                    // Keeps the LED color row usable only while the LED is on.
                    findPreference<Preference>("NotificationLEDColor")?.isEnabled = enabled
                    true
                }
            }

            // 通知時のLED点灯の色
            run {
                // A PreferenceScreen serves as a plain clickable row. Its key lets the LED
                // listener find it, while the color itself is stored by save().
                val preference = preferenceManager.createPreferenceScreen(activity)
                preference.key = "NotificationLEDColor"

                // 設定値読み出し
                val sharedPreferences =
                    PrefUtil.getSharedPreferences(activity)!!

                // 表示更新
                setNotificationLedColorTitle(
                    preference,
                    TPColor(
                        sharedPreferences.getInt(
                            "NotificationLEDColor",
                            COLOR_TRANSPARENT.value
                        )
                    )
                )

                preference.setOnPreferenceClickListener {
                    showLEDColorSettingDialog(preference)
                    true
                }

                val enabled: Boolean =
                    sharedPreferences.getBoolean(
                        "NotificationLED",
                        false
                    )
                // The enabled state comes from the stored LED flag, default false, so a fresh
                // install shows the color row disabled.
                preference.isEnabled = enabled

                root.addPreference(preference)
            }
        }

        // 通知バーのボタンを表示するか
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            run {
                val preference = CheckBoxPreference(activity).apply {
                    key = "ShowNotificationButton"
                    setTitle(R.string.config_show_notification_button)
                    setIcon(this, EntypoIcon.REPLY, ConfigColor.STREAMING)
                    setDefaultValue(true)
                }
                root.addPreference(preference)
                preference.setOnPreferenceChangeListener { _, newValue: Any? ->
                    MyLog.d("onPreferenceChange: [$newValue]")
                    // The value is mirrored into the "notification" file. A null value clears the
                    // key there.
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
    }

    /**
     * Sets the row's icon and title from the color. COLOR_TRANSPARENT stands for "no color chosen"
     * and gives the ConfigColor.STREAMING icon with the bare title.
     */
    private fun setNotificationLedColorTitle(preference: PreferenceScreen, ledColor: TPColor) {
        setIcon(
            preference,
            EntypoIcon.LIGHT_UP,
            if (ledColor == COLOR_TRANSPARENT)
                ConfigColor.STREAMING // TODO: needs default color ?
            else
                ledColor
        )
        preference.setTitle(R.string.config_notification_led_color)
        if (ledColor != COLOR_TRANSPARENT) {
            // A color name is added to the title only when the color equals one of the color
            // labels' colors. Otherwise the plain title stays.
            for (colorInfo in ColorLabel.allColorBoxes) {
                // Colors are compared with TPColor equality. The break keeps the first matching
                // box's name when two boxes share a color.
                if (colorInfo.color == ledColor) {
                    preference.title =
                        getString(R.string.config_notification_led_color) + "(" + colorInfo.getBoxName(requireContext(), PrefUtil.sharedPreferences) + ")"
                    break
                }
            }
        }
    }

    /**
     * Writes one LED color to the given editor and commits it. It returns the color that now
     * applies: COLOR_TRANSPARENT when info is null, because the key was removed, or otherwise the
     * box's color.
     */
    private fun saveItem(info: ColorBox?, editor: Editor): TPColor {
        var intColor = COLOR_TRANSPARENT
        if (info == null) {
            editor.remove("NotificationLEDColor")
        } else {
            intColor = info.color
            editor.putInt("NotificationLEDColor", intColor.value)
        }
        editor.commit()
        return intColor
    }

    /**
     * Saves the main prefs first and refreshes the row from the color saveItem returns, then
     * writes the same choice to the "notification" file. Passing null clears both.
     */
    private fun save(info: ColorBox?, preference: PreferenceScreen) {
        // save to main prefs
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)!!
        val editor = sharedPreferences.edit()
        val intColor = saveItem(info, editor)
        setNotificationLedColorTitle(preference, intColor)

        // save to notification prefs
        val notificationEditor = createNotificationSharedPreferencesEditor()
        saveItem(info, notificationEditor)
    }

    private fun showLEDColorSettingDialog(preference: PreferenceScreen) {
        // The dialog needs an attached activity. When the fragment is detached, nothing is shown.
        val activity = activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(R.string.config_notification_led_color)

        // The first menu item resets to the default color: it passes null to save, which removes
        // the stored key.
        builder.addMenu(MenuIcon(TPIcons.reset.icon, COLOR_TRANSPARENT), R.string.default_color) {
            save(null, preference)
        }

        for (colorInfo in ColorLabel.allColorBoxes) {
            // One menu item is added per color box, labelled with the same box name the row title
            // uses.
            builder.addMenu(MenuIcon(TPIcons.colorSampleIcon, colorInfo.color), colorInfo.getBoxName(activity, PrefUtil.sharedPreferences)) {
                save(colorInfo, preference)
            }
        }
        builder.create().show()
    }

    /**
     * Shows the ringtone title as the summary. A null preference is ignored, and a null or empty
     * value shows the silent text.
     */
    private fun mySetRingtonePreferenceSummary(preference: Preference?, value: String?) {
        if (preference == null) {
            return
        }

        val activity = activity
        if (value == null || value.isEmpty()) {
            preference.setSummary(R.string.config_notification_ringtone_silent)
        } else {
            // If the URI cannot be resolved to a ringtone, getRingtone returns null and the
            // previous summary stays.
            val ringtone = RingtoneManager.getRingtone(activity, Uri.parse(value))
            if (ringtone != null) {
                val title = ringtone.getTitle(activity)
                preference.summary = title
                MyLog.d("mySetRingtonePreferenceSummary: title[$title]")
            }
        }
    }

    /**
     * A null URI or an empty URI string counts as silent and removes the key rather than storing
     * "". The commit is synchronous.
     */
    private fun mySaveRingtonePreference(uri: Uri?, editor: Editor) {
        MyLog.dd("save[$uri]")

        if (uri != null && uri.toString().isNotEmpty()) {
            // 指定あり
            editor.putString("NotificationRingtone", uri.toString())
        } else {
            // サイレント
            editor.remove("NotificationRingtone")
        }
        editor.commit()
    }

    /**
     * Each call opens a fresh editor on the private "notification" file, and callers must commit
     * it themselves. It throws IllegalStateException when the fragment has no activity.
     */
    @SuppressLint("InlinedApi")
    private fun createNotificationSharedPreferencesEditor(): Editor {
        val context = activity ?: throw IllegalStateException()
        val sharedPreferences =
            context.getSharedPreferences("notification", Context.MODE_PRIVATE)
        return sharedPreferences.edit()
    }

    /**
     * Reads the Uri stored under key and updates the ringtone row's summary. It then saves the
     * same value to the main prefs and to the "notification" file. A null Uri shows the silent
     * summary and removes the key in both places.
     */
    @SuppressLint("CommitPrefEdits")
    private fun handleRingtone(requestCode: Int, resultCode: Int, data: Intent, key: String) {
        MyLog.dd("has ringtone extra[$key]")
        val uri = data.getParcelableExtra<Uri>(key)
        MyLog.dd("uri[$uri]")

        // 表示更新
        mySetRingtonePreferenceSummary(
            findPreference("NotificationRingtone"),
            uri?.toString()
        )

        // main prefs
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)!!
        val editor = sharedPreferences.edit()
        mySaveRingtonePreference(uri, editor)

        // notification prefs
        val notificationEditor = createNotificationSharedPreferencesEditor()
        mySaveRingtonePreference(uri, notificationEditor)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        MyLog.dd("request[$requestCode] result[$resultCode] data[$data]")

        // Without data or extras there is nothing to read, and the method returns before the super
        // call.
        data ?: return
        data.extras ?: return

        when (requestCode) {
            // 通知音の選択結果
            ConfigConst.REQUEST_NOTIFICATION_RINGTONE -> {
                MyLog.dd("notification ringtone")
                // Both extras are checked independently. When both are present, both are handled
                // in this order, so the custom ringtone URI is stored last and wins.
                if (data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                    handleRingtone(requestCode, resultCode, data, RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                }
                if (data.hasExtra("android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")) {
                    handleRingtone(requestCode, resultCode, data, "android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
