/*
 * Holds the state of a Mastodon profile editor and talks to the server for it. loadIntent must
 * succeed first, because it sets the account that every request method uses to get a client.
 * Loaded values go into LiveData backed by the SavedStateHandle, which the screen observes.
 * progressDialogMessage carries a status text while a request runs and is reset to null in a
 * finally block.
 */
package com.fennoria.mst_profile_edit

import android.content.Intent
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.LastMastodonRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mst_profile_edit.databinding.ActivityMstProfileEditBinding
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import java.io.File

class MstProfileEditActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    private val logger = MyLogger("[MstProfileEditVM]: ")

    /**
     * Set only by loadIntent; reading it before a successful loadIntent throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountIdWIN: AccountIdWIN

    // 表示用データ
    val screenName = handle.getLiveData<String?>("screenName")
    val name = handle.getLiveData<String?>("name")
    val note = handle.getLiveData<String?>("note")
    val fieldNames = handle.getLiveData<List<String>>("fieldNames")
    val fieldValues = handle.getLiveData<List<String>>("fieldValues")
    val userIconUrl = handle.getLiveData<String?>("userIconUrl")
    val bannerUrl = handle.getLiveData<String?>("bannerUrl")

    /**
     * Number of rows saveProfileAsync reads from the fields table, so the table must hold at least
     * this many TableRow children or the cast there fails.
     */
    var fieldMax = 4

    // 処理中の表示用
    val progressDialogMessage = handle.getLiveData<String?>("progressDialogMessage")

    /**
     * Uploads tempImagePath as the avatar when isAvatar is true and as the header otherwise,
     * always as image/jpeg. The finally block clears the progress text and deletes the temp file
     * even when the upload throws, and the exception still reaches the caller. The URL is then set
     * with value, not postValue, so this must resume on the main thread.
     */
    suspend fun saveAvatarOrBannerImageAsync(tempImagePath: String, isAvatar: Boolean) {
        logger.dd("Save開始")
        val account = try {
            CoroutineUtil.withNetworkContext {
                progressDialogMessage.postValue("Uploading...")
                val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)

                val imageFile = File(tempImagePath)
                logger.dd("アイコンアップロード開始: ${imageFile.absolutePath} ${imageFile.length()}")
                val account = if (isAvatar) {
                    LastMastodonRequestDelegate(logger).withProfileRateLimit("updateAvatar", "updateAvatar") {
                        mastodonClient.getAccounts().updateAvatar(imageFile, "image/jpeg").execute()
                    }
                } else {
                    LastMastodonRequestDelegate(logger).withProfileRateLimit("updateHeader", "updateHeader") {
                        mastodonClient.getAccounts().updateHeader(imageFile, "image/jpeg").execute()
                    }
                }

                progressDialogMessage.postValue("Reloading...")
                // The account is returned only after a two-second pause while Reloading... is
                // shown.
                delay(2000L)

                account
            }
        } finally {
            progressDialogMessage.postValue(null)

            File(tempImagePath).delete()
        }
        if (isAvatar) {
            userIconUrl.value = account.avatar
            logger.dd("Avatar: ${account.avatar}")
        } else {
            bannerUrl.value = account.header
            logger.dd("Header: ${account.header}")
        }
    }

    /**
     * Reads the name, the note and fieldMax field rows straight from the views, then sends them in
     * one updateCredential call. A row with both texts empty is skipped. ("a","") is sent with an
     * empty value, while ("","x") throws ProfileEditValidationException before any request or
     * progress text. names and values grow together, so the same index pairs them.
     */
    suspend fun saveProfileAsync(binding: ActivityMstProfileEditBinding): Account {
        logger.dd("Save開始")
        return CoroutineUtil.withNetworkContext {
            val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)

            val displayName = binding.nameEdit.text.toString()
            val description = binding.descriptionEdit.text.toString()

            val names = ArrayList<String>()
            val values = ArrayList<String>()
            for (i in 0 until fieldMax) {
                val tableRow = binding.fieldsTable.getChildAt(i) as TableRow
                val name = tableRow.findViewById<TextView>(R.id.nameEditText).text.toString()
                val value = tableRow.findViewById<TextView>(R.id.valueEditText).text.toString()

                if (name.isEmpty() && value.isNotEmpty()) {
                    throw ProfileEditValidationException("補足情報の名前が指定されていません")
                }
                if (name.isNotEmpty() || value.isNotEmpty()) {
                    names.add(name)
                    values.add(value)
                }
            }

            logger.dd("names: ${names.joinToString { it }}")
            logger.dd("values: ${values.joinToString { it }}")

            progressDialogMessage.postValue("Updating...")
            try {
            val account = LastMastodonRequestDelegate(logger).withProfileRateLimit("updateCredential", "updateCredential") {
                mastodonClient.getAccounts().updateCredential(displayName, description, names.toList(), values.toList()).execute()
            }

            progressDialogMessage.postValue("Reloading...")
            delay(2000L)

            account
            } finally {
                progressDialogMessage.postValue(null)
            }
        }
    }

    /**
     * Returns true only when the extras hold ACCOUNT_ID. A null intent or null extras also returns
     * false and leaves accountIdWIN unset.
     */
    fun loadIntent(intent: Intent?): Boolean {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val accountIdRaw = extras.getString("ACCOUNT_ID") ?: return false
                val instanceNameRaw = extras.getString("INSTANCE_NAME", "") ?: return false
                logger.dd("accountIdRaw[$accountIdRaw], instanceNameRaw[$instanceNameRaw]")
                accountIdWIN = AccountIdWIN.of(accountIdRaw, instanceNameRaw)
                return true
            }
        }
        return false
    }

    /**
     * On any Exception this only logs and returns, so earlier LiveData values stay as they were.
     */
    fun loadProfileAsync() {
        viewModelScope.launch {
            logger.dd("ロード開始")
            val account = try {
                progressDialogMessage.value = "Loading..."
                CoroutineUtil.withNetworkContext {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    mastodonClient.getAccounts().getVerifyCredentials().execute()
                }
            } catch (e: Exception) {
                logger.dd("ロード失敗: $e")
                return@launch
            } finally {
                progressDialogMessage.value = null
            }
            screenName.value = account.userName
            name.value = account.displayName
            note.value = account.source?.note

            // When source or its fields are null, both lists become empty, so names and values
            // keep equal length.
            fieldNames.value = account.source?.fields?.map { it.name }?.toList() ?: listOf()
            fieldValues.value = account.source?.fields?.map { it.value }?.toList() ?: listOf()

            userIconUrl.value = account.avatar
            bannerUrl.value = account.header
        }
    }
}
