/*
 * Registers the app's default shared preferences file with Android's backup service, under the key
 * "prefs", when the backup agent is created.
 */
package com.fennoria

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

import jp.quasatro.util.MyLog

class FennoRiaBackupAgent : BackupAgentHelper() {
    companion object {
        private const val PREFS_BACKUP_KEY = "prefs"
    }

    override fun onCreate() {
        MyLog.d("FennoRiaBackupAgent.onCreate")

        super.onCreate()

        // "<package>_preferences" is the file name the platform uses for the default shared
        // preferences.
        val prefBackupHelper = SharedPreferencesBackupHelper(this, "${packageName}_preferences")
        addHelper(PREFS_BACKUP_KEY, prefBackupHelper)
    }
}
