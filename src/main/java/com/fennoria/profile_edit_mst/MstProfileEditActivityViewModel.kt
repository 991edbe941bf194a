/*
 * Loads and saves the signed-in user's Mastodon profile for an edit screen. loadIntent must
 * succeed first, because it sets the lateinit account id that every network call reads. Screen
 * values are held as LiveData backed by SavedStateHandle keys, so they are restored together with
 * the saved state. All three operations share progressDialogMessage: a non-null message shows the
 * progress dialog, and null closes it.
 */
package com.fennoria.profile_edit_mst

import android.content.Intent
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.profile_edit_mst.databinding.ActivityMstProfileEditBinding
import com.fennoria.shared_core.util.CoroutineUtil
import java.io.File
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account

class MstProfileEditActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    private val logger = MyLogger("[MstProfileEditVM]: ")

    lateinit var accountIdWIN: AccountIdWIN

    val screenName: MutableLiveData<String> = handle.getLiveData("screenName")
    val name: MutableLiveData<String> = handle.getLiveData("name")
    val note: MutableLiveData<String> = handle.getLiveData("note")
    val fieldNames: MutableLiveData<List<String?>> = handle.getLiveData("fieldNames")
    val fieldValues: MutableLiveData<List<String?>> = handle.getLiveData("fieldValues")
    val userIconUrl: MutableLiveData<String?> = handle.getLiveData("userIconUrl")
    val bannerUrl: MutableLiveData<String?> = handle.getLiveData("bannerUrl")
    /**
     * Number of rows saveProfileAsync reads from fieldsTable, starting at child 0, so the table
     * needs at least this many TableRow children.
     */
    var fieldMax = 4

    // ProgressDialogフラグメントに表示するテキスト
    // - null(非表示)
    // - notNull(表示)
    val progressDialogMessage = handle.getLiveData<String?>("progressDialogMessage")

    /**
     * Returns false if the intent, its extras or ACCOUNT_ID is missing, and accountIdWIN then
     * stays unset. A missing INSTANCE_NAME is read as the empty default instead.
     */
    fun loadIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        val extras = intent.extras ?: return false

        val accountIdRaw = extras.getString("ACCOUNT_ID") ?: return false
        val instanceNameRaw = extras.getString("INSTANCE_NAME", "") ?: return false

        logger.dd { "accountIdRaw[$accountIdRaw], instanceNameRaw[$instanceNameRaw]" }

        accountIdWIN = AccountIdWIN.of(accountIdRaw, instanceNameRaw)
        return true
    }

    fun loadProfileAsync() {
        viewModelScope.launch {
            logger.dd { "ロード開始" }

            // ロード中フラグON
            val credentialAccount = try {
                // Set with .value because viewModelScope runs on the main thread. The finally
                // block clears the message on success, failure and the early return alike.
                progressDialogMessage.value = "Loading..."

                CoroutineUtil.withNetworkContext {
                    Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                        .accounts.verifyCredentials.executeAndGetValue()
                }
            } catch (e: Exception) {
                logger.ee(e)
                // On failure the profile LiveData keep their previous values and nothing is shown
                // beyond the log.
                return@launch
            } finally {
                // ロード中フラグOFF
                progressDialogMessage.value = null
            }

            screenName.value = credentialAccount.userName
            name.value = credentialAccount.displayName
            note.value = credentialAccount.source?.note
            // A missing source or fields list gives an empty list, never null. Names and values
            // are mapped from the same list, so their indexes match.
            fieldNames.value = credentialAccount.source?.fields?.map { it.name }?.toList() ?: emptyList()
            fieldValues.value = credentialAccount.source?.fields?.map { it.value }?.toList() ?: emptyList()
            userIconUrl.value = credentialAccount.avatar
            bannerUrl.value = credentialAccount.header
        }
    }

    // TODO [通信][coroutine]: 複数の画像更新操作が待ち行列になるようにする
    suspend fun saveAvatarOrBannerImageAsync(tempImagePath: String, isAvatar: Boolean) {
        // Runs on the caller's coroutine, and upload failures are not caught, so they reach the
        // caller. Whatever the outcome, the finally block closes the dialog and deletes the
        // temporary file. The assignments below use setValue, which must run on the main thread.
        logger.dd { "Save開始" }

        // 更新時ダイアログ表示
        val account = try {
            CoroutineUtil.withNetworkContext {
                // postValue is used because this block runs inside the network context, off the
                // main thread.
                progressDialogMessage.postValue("Uploading...")
                val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                val file = File(tempImagePath)
                logger.dd { "アイコンアップロード開始: ${file.absolutePath} ${file.length()}" }
                if (isAvatar) {
                    val lastRequestDelegate =
                        LastMastodonRequestDelegate(logger)
                    lastRequestDelegate.withProfileRateLimit("updateAvatar", "updateAvatar") {
                        mastodonClient.accounts.updateAvatar(file, "image/jpeg").execute()
                    }
                } else {
                    val lastRequestDelegate =
                        LastMastodonRequestDelegate(logger)
                    lastRequestDelegate.withProfileRateLimit("updateHeader", "updateHeader") {
                        mastodonClient.accounts.updateHeader(file, "image/jpeg").execute()
                    }
                }.value.apply {
                    // 更新しましたダイアログ表示
                    progressDialogMessage.postValue("Reloading...")
                    // Keeps "Reloading..." visible for two seconds. apply returns the unwrapped
                    // Account, which becomes the result of the try.
                    delay(2000)
                }
            }
        } finally {
            // プログレスダイアログクローズ
            progressDialogMessage.postValue(null)

            // ファイル削除
            File(tempImagePath).delete()
        }

        // 入力値反映
        if (isAvatar) {
            // Only the updated image's URL is written back, and the other one is left as it was.
            userIconUrl.value = account.avatar
            logger.dd { "Avatar: ${account.avatar}" }
        } else {
            bannerUrl.value = account.header
            logger.dd { "Header: ${account.header}" }
        }
    }

    /**
     * Reads the edit fields straight from the binding and returns the updated Account, so any
     * display refresh is up to the caller.
     */
    suspend fun saveProfileAsync(binding: ActivityMstProfileEditBinding): Account {
        logger.dd { "Save開始" }
        return CoroutineUtil.withNetworkContext {
            val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            val displayName = binding.nameEdit.text.toString()
            val note = binding.descriptionEdit.text.toString()
            val fieldNames = ArrayList<String>()
            val fieldValues = ArrayList<String>()
            // Rows with both parts empty are skipped. For rows ("a","1"), ("",""), ("b",""), the
            // call sends names [a, b] and values [1, ""].
            for (i in 0 until fieldMax) {
                val row = binding.fieldsTable.getChildAt(i) as TableRow
                val name = row.findViewById<TextView>(R.id.nameEditText)!!.text.toString()
                val value = row.findViewById<TextView>(R.id.valueEditText)!!.text.toString()
                if (name.isEmpty() && value.isNotEmpty()) {
                    // Thrown before the dialog is shown or any request is sent. The check runs row
                    // by row, so the first row with a value but no name stops the loop.
                    throw ProfileEditValidationException("補足情報の名前が指定されていません")
                }
                if (name.isNotEmpty() || value.isNotEmpty()) {
                    fieldNames.add(name)
                    fieldValues.add(value)
                }
            }
            logger.dd { "names: ${fieldNames.joinToString { it }}" }
            logger.dd { "values: ${fieldValues.joinToString { it }}" }

            // 更新時ダイアログ表示
            progressDialogMessage.postValue("Updating...")

            // The finally block closes the dialog even when the update request throws. The
            // exception itself still reaches the caller.
            try {
            val lastRequestDelegate =
                LastMastodonRequestDelegate(logger)
            lastRequestDelegate.withProfileRateLimit("updateCredential", "updateCredential") {
                mastodonClient.accounts.updateCredential(
                    displayName,
                    note,
                    fieldNames.toList(),
                    fieldValues.toList()
                ).execute()
            }.value.apply {
                // 更新しましたダイアログ表示
                progressDialogMessage.postValue("Reloading...")
                delay(2000)
            }
            } finally {
                // プログレスダイアログクローズ
                progressDialogMessage.postValue(null)
            }
        }
    }
}
