/*
 * Builds three preference entries for muted users, words and clients, each titled with its list
 * size, and drives a chain of dialogs that edit the shared Mute lists. Tapping an entry opens a
 * list dialog built by showMuteConfigDialog. Tapping a row opens showMuteMenu with that row's
 * index, while the list dialog's add button or the menu's edit item opens showMuteEditDialog with
 * index -1 or the row index. Each add, edit or delete calls Mute.saveAndReload, recomputes the
 * entry title, and closes and rebuilds the list dialog held in mCurrentMuteDialog so its rows and
 * indices match the list.
 */
package com.fennoria.config.ui

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.preference.PreferenceScreen

import com.fennoria.config.ConfigColor
import com.fennoria.config.R
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.Mute
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconUtil
import com.fennoria.icon_api.di.asIconProvider

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import jp.quasatro.ui.MyAlertDialog

class ConfigSubFragment_MuteSettings : ConfigFragmentBase() {
    /**
     * Selects which Mute list, strings and icon each dialog works on; every when below covers all
     * three cases.
     */
    enum class MuteType {
        MUTE_TYPE_WORD,
        MUTE_TYPE_CLIENT,
        MUTE_TYPE_USER,
    }

    /**
     * Most recently shown list dialog, which the edit and delete handlers dismiss and rebuild
     * after a change. It stays null until the first list dialog is shown, and while null no
     * rebuild happens.
     */
    private var mCurrentMuteDialog: IconAlertDialog? = null
    /**
     * Sets the entry title to its label followed by the current list size in brackets, so a users
     * list holding 3 names gives the users label then "[3]". Called when the entries are built and
     * after each add, edit or delete, which keeps the count current.
     */
    private fun mySetMuteTitle(type: MuteType, pref: PreferenceScreen) {
        val sb = StringBuilder()
        val count = when(type) {
            MuteType.MUTE_TYPE_USER -> {
                sb.append(getString(R.string.config_mute_users)).append("[")
                Mute.users.size
            }
            MuteType.MUTE_TYPE_WORD -> {
                sb.append(getString(R.string.config_mute_words)).append("[")
                Mute.words.size
            }
            MuteType.MUTE_TYPE_CLIENT -> {
                sb.append(getString(R.string.config_mute_clients)).append("[")
                Mute.clients.size
            }
        }
        pref.title = sb.append(count).append("]").toString()
    }

    /**
     * Shows the list dialog for one Mute list: a message when the list is empty, otherwise one row
     * per entry whose click opens the per-entry menu. Does nothing if the fragment has no
     * activity.
     */
    private fun showMuteConfigDialog(muteType: MuteType, pref: PreferenceScreen) {
        getActivity()?.let { activity ->
            val builder = activity.asIconProvider().createIconAlertDialogBuilder(activity)
            // The size is read once here and drives both the empty check and the row loop below.
            val size = when(muteType) {
                MuteType.MUTE_TYPE_WORD -> {
                    builder.setTitle(R.string.config_mute_words)
                    builder.setIcon(IconUtil.createIconicFontDrawable(activity, FontAwesomeIcon.FONT, IconSize.DEFAULT_DIP, FuncColor.config))
                    Mute.words.size
                }
                MuteType.MUTE_TYPE_USER -> {
                    builder.setTitle(R.string.config_mute_users)
                    builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.USER, IconSize.DEFAULT_DIP, FuncColor.config))
                    Mute.users.size
                }
                MuteType.MUTE_TYPE_CLIENT -> {
                    builder.setTitle(R.string.config_mute_clients)
                    builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.COG, IconSize.DEFAULT_DIP, FuncColor.config))
                    Mute.clients.size
                }
            }
            if (size == 0) {
                when(muteType) {
                    MuteType.MUTE_TYPE_WORD -> builder.setMessage(R.string.config_mute_no_words)
                    MuteType.MUTE_TYPE_USER -> builder.setMessage(R.string.config_mute_no_users)
                    MuteType.MUTE_TYPE_CLIENT -> builder.setMessage(R.string.config_mute_no_clients)
                }
            } else {
                when(muteType) {
                    MuteType.MUTE_TYPE_WORD -> {
                        // Each row's lambda captures its index i, so the row built for position 2
                        // keeps opening the menu for position 2. Rebuilding the dialog after a
                        // change is what keeps these captured indices matching the list.
                        for (i in 0 until size) {
                            builder.addMenu(Mute.words[i], 0) {
                                showMuteMenu(muteType, i, pref)
                            }
                        }
                    }
                    MuteType.MUTE_TYPE_USER -> {
                        for (i in 0 until size) {
                            builder.addMenu(Mute.users[i], 0) {
                                showMuteMenu(muteType, i, pref)
                            }
                        }
                    }
                    MuteType.MUTE_TYPE_CLIENT -> {
                        for (i in 0 until size) {
                            builder.addMenu(Mute.clients[i], 0) {
                                showMuteMenu(muteType, i, pref)
                            }
                        }
                    }
                }
            }
            // Null handlers here; the add handler is attached to the positive button after show().
            builder.setPositiveButton(R.string.config_mute_add, null)
            builder.setNegativeButton(R.string.common_ok, null)
            val dialog = builder.create()
            dialog.show()
            // getButton is called after show(), once the dialog's buttons exist. Passing -1 tells
            // the edit dialog to append a new entry rather than replace one.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                showMuteEditDialog(muteType, -1, pref)
            }
            // Remembered so that later edits and deletes can close and rebuild this dialog.
            mCurrentMuteDialog = dialog
        }
    }

    /**
     * Opens a text-entry dialog for one Mute list; index -1 adds a new entry, while index 0 or
     * more edits that entry and prefills the field with it. The entered text is validated, written
     * into the list and saved, then the title is refreshed and the list dialog rebuilt.
     */
    private fun showMuteEditDialog(
        type: MuteType,
        index: Int,
        pref: PreferenceScreen
    ) {
        getActivity()?.let { activity ->
            val editText = EditText(activity)
            val builder = MyAlertDialog.Builder(activity)
            builder.setView(editText)
            when(type) {
                MuteType.MUTE_TYPE_WORD -> {
                    editText.setHint(R.string.config_mute_words_hint)
                    if (index >= 0) {
                        editText.setText(Mute.words[index])
                    }
                    builder.setTitle(R.string.config_mute_words)
                    builder.setMessage(R.string.config_mute_words_message)
                    builder.setIcon(IconUtil.createIconicFontDrawable(activity, FontAwesomeIcon.FONT, IconSize.DEFAULT_DIP, FuncColor.config))
                }
                MuteType.MUTE_TYPE_USER -> {
                    editText.setHint(R.string.config_mute_users_hint)
                    if (index >= 0) {
                        editText.setText(Mute.users[index])
                    } else {
                        editText.setText(R.string.config_mute_users_hint)
                    }
                    builder.setTitle(R.string.config_mute_users)
                    builder.setMessage(R.string.config_mute_users_message)
                    builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.USER, IconSize.DEFAULT_DIP, FuncColor.config))
                }
                MuteType.MUTE_TYPE_CLIENT -> {
                    editText.setHint(R.string.config_mute_clients_hint)
                    if (index >= 0) {
                        editText.setText(Mute.clients[index])
                    }
                    builder.setTitle(R.string.config_mute_clients)
                    builder.setMessage(R.string.config_mute_clients_message)
                    builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.COG, IconSize.DEFAULT_DIP, FuncColor.config))
                }
            }
            builder.setPositiveButton(R.string.common_ok, null)
            builder.setNegativeButton(R.string.common_cancel, null)
            val dialog = builder.create()
            // When the text field gains focus, the dialog window requests that the soft keyboard
            // stay visible.
            editText.onFocusChangeListener = object: View.OnFocusChangeListener {
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    if (hasFocus) {
                        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    }
                }
            }
            dialog.show()
            // Attached after show(). Each rejected input returns before the dismiss() call at the
            // end, so nothing is written to any list.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val tag = editText.text.toString()
                // Rules in order: empty text is ignored without a message, any comma is refused
                // with a toast, and a user entry must begin with '@'. For example "spam,ad" as a
                // word is refused, "someone" as a user is refused, and "@someone" passes.
                if (tag.isEmpty()) {
                    return@setOnClickListener
                }
                if (tag.contains(",")) {
                    Toast.makeText(activity, R.string.cannot_include_comma_in_mute, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (type == MuteType.MUTE_TYPE_USER && !tag.startsWith("@")) {
                    Toast.makeText(activity, "The user name must start with '@'", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Index -1 appends, so adding to a 2-entry list places the new text at index 2;
                // any other index overwrites that entry in place.
                when(type) {
                    MuteType.MUTE_TYPE_WORD -> {
                        if (index >= 0) {
                            Mute.words[index] = tag
                        } else {
                            Mute.words.add(tag)
                        }
                    }
                    MuteType.MUTE_TYPE_USER -> {
                        if (index >= 0) {
                            Mute.users[index] = tag
                            Mute.usersSet.addAll(Mute.users)
                        } else {
                            Mute.users.add(tag)
                            Mute.usersSet.add(tag)
                        }
                    }
                    MuteType.MUTE_TYPE_CLIENT -> {
                        if (index >= 0) {
                            Mute.clients[index] = tag
                        } else {
                            Mute.clients.add(tag)
                        }
                    }
                }
                // Saved and reloaded before the title is recomputed, so the bracketed count
                // reflects the change.
                Mute.saveAndReload(activity)
                mySetMuteTitle(type, pref)
                // Reopen the list dialog so that it shows the updated entries
                mCurrentMuteDialog?.let { currentDialog ->
                    currentDialog.dismiss()
                    // The list dialog is reopened rather than updated in place because its row
                    // lambdas captured their indices when it was built.
                    showMuteConfigDialog(type, pref)
                }
                // The edit dialog closes only after the list has been changed and saved.
                dialog.dismiss()
            }
        }
    }

    /**
     * Per-entry menu titled with the entry text, offering edit with the same index and delete.
     * Delete removes by index, saves, refreshes the title and rebuilds the list dialog. For
     * example, deleting index 0 of [a, b] leaves [b], and the rebuilt dialog maps its single row
     * to index 0.
     */
    private fun showMuteMenu(type: MuteType, index: Int, pref: PreferenceScreen) {
        getActivity()?.let { activity ->
            val builder = activity.asIconProvider().createIconAlertDialogBuilder(activity)
            val title = when(type) {
                MuteType.MUTE_TYPE_WORD -> {
                    Mute.words[index]
                }
                MuteType.MUTE_TYPE_USER -> {
                    Mute.users[index]
                }
                MuteType.MUTE_TYPE_CLIENT -> {
                    Mute.clients[index]
                }
            }
            builder.setTitle(title)
            // Passing the row's index makes the edit dialog prefill and overwrite that entry
            // instead of appending.
            builder.addMenu(R.string.config_mute_edit) {
                showMuteEditDialog(type, index, pref)
            }
            builder.addMenu(R.string.config_mute_delete) {
                when(type) {
                    MuteType.MUTE_TYPE_WORD -> {
                        Mute.words.removeAt(index)
                    }
                    MuteType.MUTE_TYPE_USER -> {
                        Mute.users.removeAt(index)
                    }
                    MuteType.MUTE_TYPE_CLIENT -> {
                        Mute.clients.removeAt(index)
                    }
                }
                Mute.saveAndReload(context)
                mySetMuteTitle(type, pref)
                mCurrentMuteDialog?.let { currentDialog ->
                    currentDialog.dismiss()
                    showMuteConfigDialog(type, pref)
                }
            }
            // Only a cancel button; the menu items carry the actions.
            builder.setPositiveButton(R.string.common_cancel, null)
            builder.show()
        }
    }

    /**
     * Adds three entries to root in the order users, words, clients. Each is titled from its list
     * size, given an icon in the DANGER color, and opens its list dialog on click, returning true
     * to mark the click handled.
     */
    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {
        with(preferenceManager) {
            // Mute Users
            run {
                val muteType = MuteType.MUTE_TYPE_USER
                // createPreferenceScreen is called on preferenceManager through the enclosing with
                // block.
                val pref = createPreferenceScreen(activity)
                mySetMuteTitle(muteType, pref)
                mySetIcon(pref, EntypoIcon.USER, ConfigColor.DANGER)
                pref.setOnPreferenceClickListener {
                    showMuteConfigDialog(muteType, pref)
                    true
                }
                root.addPreference(pref)
            }
            // Mute Words
            run {
                val muteType = MuteType.MUTE_TYPE_WORD
                val pref = createPreferenceScreen(activity)
                mySetMuteTitle(muteType, pref)
                mySetIcon(pref, FontAwesomeIcon.FONT, ConfigColor.DANGER)
                pref.setOnPreferenceClickListener {
                    showMuteConfigDialog(muteType, pref)
                    true
                }
                root.addPreference(pref)
            }
            // Mute Clients
            run {
                val muteType = MuteType.MUTE_TYPE_CLIENT
                val pref = createPreferenceScreen(activity)
                mySetMuteTitle(muteType, pref)
                mySetIcon(pref, EntypoIcon.COG, ConfigColor.DANGER)
                pref.setOnPreferenceClickListener {
                    showMuteConfigDialog(muteType, pref)
                    true
                }
                root.addPreference(pref)
            }
        }
    }
}
