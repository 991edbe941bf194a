/*
 * Lets the user view and edit three mute lists (users, words and client apps), which are kept in
 * MuteConfig. Each list gets a settings entry whose title shows its current size, and tapping the
 * entry opens a list dialog. From the list dialog, the add button opens an edit dialog, and
 * tapping a row opens a menu to edit or delete that entry. Every change is written in place to the
 * MuteConfig list, then saved and reloaded, then the entry title is refreshed and the list dialog
 * is rebuilt. mMuteItemsDialog carries the open list dialog between these steps, so showMuteItems
 * must run before reopenMuteItemsDialog can do anything.
 */
package com.fennoria.config_impl.ui

import android.content.DialogInterface
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceScreen
import androidx.activity.ComponentActivity
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.asIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import jp.quasatro.ui.MyAlertDialog

class MuteSettingsFragment : ConfigFragmentBase() {
    /**
     * Chooses which MuteConfig list a call works on: MUTE_TYPE_WORD uses words, MUTE_TYPE_USER
     * uses users and MUTE_TYPE_CLIENT uses apps.
     */
    enum class MuteType {
        MUTE_TYPE_WORD,
        MUTE_TYPE_CLIENT,
        MUTE_TYPE_USER,
    }

    /**
     * Holds the last dialog created by showMuteItems. Nothing here sets it back to null, so after
     * any list has been opened once, reopenMuteItemsDialog goes past its null check.
     */
    var mMuteItemsDialog: IconAlertDialog? = null

    /**
     * Adds the three entries in the order users, words, client apps. Each click listener returns
     * true, which marks the click as handled.
     */
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {

        // ミュート・ユーザ
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)
            val muteType = MuteType.MUTE_TYPE_USER
            setMuteTitle(muteType, pref)
            setIcon(pref, EntypoIcon.USER, ConfigColor.DANGER)
            pref.onPreferenceClickListener = OnPreferenceClickListener {
                showMuteItems(muteType, pref)
                true
            }
            root.addPreference(pref)
        }

        // ミュート・ワード
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)
            val muteType = MuteType.MUTE_TYPE_WORD
            setMuteTitle(muteType, pref)
            setIcon(pref, FontAwesomeIcon.FONT, ConfigColor.DANGER)
            pref.onPreferenceClickListener = OnPreferenceClickListener {
                showMuteItems(muteType, pref)
                true
            }
            root.addPreference(pref)
        }

        // ミュート・Twitterアプリ
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)
            val muteType = MuteType.MUTE_TYPE_CLIENT
            setMuteTitle(muteType, pref)
            setIcon(pref, TPIcons.muteApp.icon, ConfigColor.DANGER)
            pref.onPreferenceClickListener = OnPreferenceClickListener {
                showMuteItems(muteType, pref)
                true
            }
            root.addPreference(pref)
        }
    }

    private fun reopenMuteItemsDialog(muteType: MuteType, pref: PreferenceScreen) {
        // 一覧ダイアログが開かれていなければ何もしない
        if (mMuteItemsDialog == null) {
            return
        }

        // Remembers the first visible row so the rebuilt list can be scrolled back to it. For
        // example, if row 5 was at the top, setSelection(5) puts it at the top again. If the
        // dialog has no list view, the position falls back to 0.
        val currentPosition = mMuteItemsDialog?.listView?.firstVisiblePosition ?: 0
        mMuteItemsDialog?.dismiss()

        // showMuteItems reads the lists again and replaces mMuteItemsDialog, so the setSelection
        // call below acts on the new dialog and not on the one just dismissed.
        showMuteItems(muteType, pref)
        mMuteItemsDialog?.listView?.setSelection(currentPosition)
    }

    /**
     * Saves the mute lists with the other settings and loads them back, which rebuilds the user
     * lookup set and clears the cached mute results, so the timelines follow the lists as changed.
     */
    private fun saveAndReload() {
        val config = TPConfig((activity as ConfigActivity).logger)
        config.save()
        config.load()
    }

    /**
     * Builds the title as the label followed by the list size in brackets. For example, a users
     * list holding two names gives the users label followed by "[2]".
     */
    private fun setMuteTitle(muteType: MuteType, pref: PreferenceScreen) {
        val sb = StringBuilder()

        when (muteType) {
            MuteType.MUTE_TYPE_USER -> {
                sb.append(getString(R.string.config_mute_users))
                sb.append("[")
                sb.append(MuteConfig.users.size)
                sb.append("]")
            }

            MuteType.MUTE_TYPE_WORD -> {
                sb.append(getString(R.string.config_mute_words))
                sb.append("[")
                sb.append(MuteConfig.words.size)
                sb.append("]")
            }

            MuteType.MUTE_TYPE_CLIENT -> {
                sb.append(getString(R.string.config_mute_clients))
                sb.append("[")
                sb.append(MuteConfig.apps.size)
                sb.append("]")
            }
        }

        pref.title = sb.toString()
    }

    /**
     * An itemIndex below 0 means a new entry is added. Any other value must be a valid index into
     * the chosen list, whose current text is put in the field to be edited.
     */
    private fun showMuteEditDialog(muteType: MuteType, itemIndex: Int, pref: PreferenceScreen) {
        val activity = activity ?: return
        // EditText 設定
        //  フォーカス時にソフトウェアキーボードを表示する
        val edit = EditText(activity)

        val builder = MyAlertDialog.Builder(activity)
        builder.setView(edit)

        when (muteType) {
            MuteType.MUTE_TYPE_WORD -> {
                edit.setHint(R.string.config_mute_words_hint)
                if (itemIndex >= 0) {
                    edit.setText(MuteConfig.words[itemIndex])
                }
                builder.setTitle(R.string.config_mute_words)
                builder.setMessage(R.string.config_mute_words_message)
                builder.setIcon(TPIcons.muteWord.toDrawable(activity))
            }

            MuteType.MUTE_TYPE_USER -> {
                edit.setHint(R.string.config_mute_users_hint)
                if (itemIndex >= 0) {
                    edit.setText(MuteConfig.users[itemIndex])
                } else {
                    // For a new user, the hint string is also set as the field's text, so the
                    // field starts filled with it instead of empty.
                    edit.setText(R.string.config_mute_users_hint)
                }
                builder.setTitle(R.string.config_mute_users)
                builder.setMessage(R.string.config_mute_users_message)
                builder.setIcon(TPIcons.muteUser.toDrawable(activity))
            }

            MuteType.MUTE_TYPE_CLIENT -> {
                edit.setHint(R.string.config_mute_clients_hint)
                if (itemIndex >= 0) {
                    edit.setText(MuteConfig.apps[itemIndex])
                }
                builder.setTitle(R.string.config_mute_clients)
                builder.setMessage(R.string.config_mute_clients_message)
                builder.setIcon(TPIcons.muteApp.toDrawable(activity))
            }
        }

        // The OK button gets a null listener here. Its real handler is attached after show(), once
        // the button exists.
        builder.setPositiveButton(R.string.common_ok, null)
        builder.setNegativeButton(R.string.common_cancel, null)

        val dialog = builder.create()
        // When the field gains focus, the dialog window is told to keep the soft keyboard visible.
        edit.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        dialog.show()
        // Replaces the OK button's click handling after show(). Because of this, each early return
        // below leaves the dialog open with the typed text kept, and only the dismiss() call at
        // the end closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(View.OnClickListener {
                val text = edit.text.toString()
                // 入力なしの場合は何もしない
                if (text.isEmpty()) {
                    return@OnClickListener
                }
                // カンマを含んでいる場合は登録しない
                if (text.contains(",")) {
                    Toast.makeText(
                        activity,
                        R.string.cannot_include_comma_in_mute,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@OnClickListener
                }

                // ユーザ名の場合は@始まりが必須
                if (muteType == MuteType.MUTE_TYPE_USER) {
                    if (!text.startsWith("@")) {
                        Toast.makeText(activity, "User name must start with '@'", Toast.LENGTH_SHORT)
                            .show()
                        return@OnClickListener
                    }
                }

                val targetList = when (muteType) {
                    MuteType.MUTE_TYPE_WORD -> MuteConfig.words

                    MuteType.MUTE_TYPE_USER -> MuteConfig.users

                    MuteType.MUTE_TYPE_CLIENT -> MuteConfig.apps
                }

                // Only additions are compared with the existing entries, using exact string
                // equality. For example, adding "@abc" to ["@x", "@abc"] shows "Duplicated" and
                // leaves the list unchanged, while adding "@abc" to ["@x"] gives ["@x", "@abc"].
                if (itemIndex < 0) {
                    // 追加
                    var checkOk = true
                    for (data in targetList) {
                        if (data == text) {
                            Toast.makeText(activity, "Duplicated", Toast.LENGTH_SHORT).show()
                            checkOk = false
                            break
                        }
                    }
                    if (checkOk) {
                        targetList.add(text)
                    } else {
                        return@OnClickListener
                    }
                } else {
                    // 更新
                    targetList[itemIndex] = text
                }

                // Only the user type copies into MuteConfig.usersSet, and only by adding, so entries
                // already there stay.
                if (muteType == MuteType.MUTE_TYPE_USER) {
                    // ユーザミュート項目をセットにコピー
                    MuteConfig.usersSet.addAll(MuteConfig.users)
                }

                // Saves before the title and the list dialog are rebuilt, so both show the changed
                // list. The list is reopened before this edit dialog is dismissed.
                saveAndReload()
                setMuteTitle(muteType, pref)
                reopenMuteItemsDialog(muteType, pref)

                dialog.dismiss()
            })
    }

    /**
     * Offers an edit or a delete for the entry at itemIndex, which comes from the row tapped in
     * showMuteItems. The entry's text is used as the menu title.
     */
    private fun showMuteItemMenu(muteType: MuteType, itemIndex: Int, pref: PreferenceScreen) {
        val activity = activity ?: return

        val builder = activity.asIconProvider()
            .createIconAlertDialogBuilder(activity)
        when (muteType) {
            MuteType.MUTE_TYPE_WORD -> builder.setTitle(MuteConfig.words[itemIndex])
            MuteType.MUTE_TYPE_USER -> builder.setTitle(MuteConfig.users[itemIndex])
            MuteType.MUTE_TYPE_CLIENT -> builder.setTitle(MuteConfig.apps[itemIndex])
        }
        builder.addMenu(
            MenuIcon(TPIcons.editMuteData),
            R.string.config_mute_edit
        ) { showMuteEditDialog(muteType, itemIndex, pref) }
        builder.addMenu(
            MenuIcon(TPIcons.deleteMuteData),
            R.string.config_mute_delete
        ) {
            // Removes the entry by position, so itemIndex must still match the list as it was when
            // the row was built. The reopen below rebuilds the rows, so their indexes match the
            // shortened list again.
            when (muteType) {
                MuteType.MUTE_TYPE_WORD -> MuteConfig.words.removeAt(itemIndex)
                MuteType.MUTE_TYPE_USER -> MuteConfig.users.removeAt(itemIndex)
                MuteType.MUTE_TYPE_CLIENT -> MuteConfig.apps.removeAt(itemIndex)
            }

            saveAndReload()
            setMuteTitle(muteType, pref)
            reopenMuteItemsDialog(muteType, pref)
        }

        // The positive button is labelled cancel and has no listener, so it only closes the menu.
        builder.setPositiveButton(R.string.common_cancel, null)
        builder.show()
    }

    /**
     * Builds the list dialog for one mute type, shows it, and stores it in mMuteItemsDialog so
     * that later edits can rebuild it at the same scroll position.
     */
    internal fun showMuteItems(muteType: MuteType, pref: PreferenceScreen) {
        val activity = activity ?: return

        val builder = activity.asIconProvider()
            .createIconAlertDialogBuilder(activity)
        // The when expression sets the dialog's title and icon, and also yields the size of the
        // chosen list, which decides between the empty message and the rows.
        val itemCount = when (muteType) {
            MuteType.MUTE_TYPE_WORD -> {
                builder.setTitle(R.string.config_mute_words)
                builder.setIcon(TPIcons.muteWord.toDrawable(activity))
                MuteConfig.words.size
            }

            MuteType.MUTE_TYPE_USER -> {
                builder.setTitle(R.string.config_mute_users)
                builder.setIcon(TPIcons.muteUser.toDrawable(activity))
                MuteConfig.users.size
            }

            MuteType.MUTE_TYPE_CLIENT -> {
                builder.setTitle(R.string.config_mute_clients)
                builder.setIcon(TPIcons.muteApp.toDrawable(activity))
                MuteConfig.apps.size
            }
        }

        if (itemCount == 0) {
            when (muteType) {
                MuteType.MUTE_TYPE_WORD -> builder.setMessage(R.string.config_mute_no_words)
                MuteType.MUTE_TYPE_USER -> builder.setMessage(R.string.config_mute_no_users)
                MuteType.MUTE_TYPE_CLIENT -> builder.setMessage(R.string.config_mute_no_clients)
            }
        } else {
            val targetList = when (muteType) {
                MuteType.MUTE_TYPE_WORD -> MuteConfig.words

                MuteType.MUTE_TYPE_USER -> MuteConfig.users

                MuteType.MUTE_TYPE_CLIENT -> MuteConfig.apps
            }
            // Adds one row per entry. Each row's lambda captures its own index i, which
            // showMuteItemMenu later uses to read, edit or delete that entry.
            for (i in 0 until itemCount) {
                builder.addMenu(targetList[i]) {
                    showMuteItemMenu(muteType, i, pref)
                }
            }
        }
        builder.setAutoCloseDialog(false)

        builder.setPositiveButton(R.string.config_mute_add, null)
        builder.setNegativeButton(R.string.common_ok, null)

        val dialog = builder.create()
        dialog.show()
        // Like the edit dialog, the add button's handler is attached after show(), and it opens
        // the edit dialog with -1 to add a new entry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            showMuteEditDialog(muteType, -1, pref)
        }
        // Stored only after show(), so a reopen done from the edit or delete paths later finds
        // this dialog.
        mMuteItemsDialog = dialog
    }
}
