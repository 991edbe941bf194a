/*
 * Lets the user edit a Misskey profile. loadIntent must run first, because it sets the account id
 * that every network call below reads. loadProfileAsync fetches the current user and fills the
 * LiveData that the screen observes. saveAvatarOrBannerImageAsync uploads a local image as a drive
 * file and points the avatar or the banner at it. saveProfileAsync checks the name, the
 * description and the field rows, read straight from the binding, then sends one update.
 * progressDialogMessage holds a status text while work runs, and a finally block sets it back to
 * null when each load or save ends.
 */
package com.fennoria.profile_edit_mky

import android.content.Intent
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.profile_edit_mky.databinding.ActivityMkyProfileEditBinding
import com.fennoria.shared_core.util.CoroutineUtil
import java.io.File
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.api.request.files.FilesCreateRequest
import misskey4j.api.request.i.IRequest
import misskey4j.api.request.i.IUpdateRequest
import misskey4j.entity.Field
import misskey4j.entity.User

class MkyProfileEditActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    private val logger = MyLogger("[MstProfileEditVM]: ")

    // IN: AccountIdWIN
    lateinit var accountIdWIN: AccountIdWIN
    /**
     * These values are backed by SavedStateHandle keys, so they are restored along with the rest
     * of the saved state.
     */
    val screenName = handle.getLiveData<String>("screenName")
    val name = handle.getLiveData<String>("name")
    val description = handle.getLiveData<String>("description")
    val fieldNames = handle.getLiveData<List<String>>("fieldNames")
    val fieldValues = handle.getLiveData<List<String>>("fieldValues")
    val userIconUrl = handle.getLiveData<String>("userIconUrl")
    val bannerUrl = handle.getLiveData<String>("bannerUrl")
    /**
     * This is the number of rows that saveProfileAsync reads from fieldsTable. Each index below it
     * must have a TableRow child, or the cast fails.
     */
    var fieldMax = 16

    val progressDialogMessage = handle.getLiveData<String>("progressDialogMessage")

    /**
     * Returns false when there are no extras or no ACCOUNT_ID. A missing INSTANCE_NAME falls back
     * to the given default and does not fail the load.
     */
    fun loadIntent(intent: Intent?): Boolean {
        intent?.extras?.let { extras ->
            val accountIdRaw = extras.getString("ACCOUNT_ID") ?: return false
            val instanceNameRaw = extras.getString("INSTANCE_NAME", "") ?: return false

            logger.dd {
                "accountIdRaw[$accountIdRaw], instanceNameRaw[$instanceNameRaw]"
            }
            accountIdWIN = AccountIdWIN.of(accountIdRaw, instanceNameRaw)

            return true
        }
        return false
    }

    fun loadProfileAsync() {
        viewModelScope.launch {
            logger.dd { "ロード開始" }

            // On any exception the error is logged and the LiveData values keep their old
            // contents. The finally block still clears the dialog.
            val user = try {
                // value is assigned directly, because viewModelScope runs this code on the main
                // dispatcher before it switches to the network context.
                progressDialogMessage.value = "Loading..."
                CoroutineUtil.withNetworkContext {
                    val misskey = Misskey4jUtil.getMisskeyInstance(this@MkyProfileEditActivityViewModel.accountIdWIN, logger)
                    logger.dd { "misskey: ${misskey.host}" }

                    val request = IRequest.builder()
                        .build()

                    val result = misskey.accounts().i(request)
                    result.get()
                }
            } catch (e: Exception) {
                logger.ee(e)
                return@launch
            } finally {
                progressDialogMessage.value = null
            }

            screenName.value = user.username
            name.value = user.name
            description.value = user.description
            // Null fields become empty lists. Names and values stay parallel, so the same index
            // refers to the same field in both lists.
            fieldNames.value = user.fields?.map { it.name }?.toList() ?: emptyList()
            fieldValues.value = user.fields?.map { it.value }?.toList() ?: emptyList()
            userIconUrl.value = user.avatarUrl
            bannerUrl.value = user.bannerUrl
        }
    }

    /**
     * There is no catch block, so upload and update failures reach the caller, but only after the
     * finally block has cleared the dialog and deleted the temp file.
     */
    suspend fun saveAvatarOrBannerImageAsync(tempImagePath: String, isAvatar: Boolean) {
        logger.dd { "Save開始" }

        val user = try {
            CoroutineUtil.withNetworkContext {
                // postValue is used because this block may run off the main thread.
                progressDialogMessage.postValue("Uploading...")
                val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                // upload
                val filesCreateResult = run {
                    val file = File(tempImagePath)
                    logger.dd { "アイコンアップロード開始: ${file.absolutePath} ${file.length()}" }

                    val lastRequestDelegate = LastMisskeyRequestDelegate(logger)
                    // The upload goes through the rate limiter under the "updateAvatar" keys, even
                    // when the image is a banner.
                    lastRequestDelegate.withProfileRateLimit("updateAvatar", "updateAvatar") {
                        val filesRequest = FilesCreateRequest.builder()
                            .file(file)
                            .name(file.name)
                            .isSensitive(false)
                            .force(false)
                            .build()
                        misskey.files().create(filesRequest)
                    }.get()
                }
                progressDialogMessage.postValue("Updating...")
                delay(1000)

                // update
                val updateRequest = IUpdateRequest
                    .builder().also {
                        // The id of the one uploaded file goes to either avatarId or bannerId,
                        // never to both.
                        if (isAvatar) {
                            it.avatarId(filesCreateResult.id)
                        } else {
                            it.bannerId(filesCreateResult.id)
                        }
                    }
                    .build()
                misskey.accounts().iUpdate(
                    updateRequest
                ).get().also {
                    progressDialogMessage.postValue("Reloading...")
                    delay(2000)
                }
            }
        } finally {
            progressDialogMessage.postValue(null)
            // The temp image is deleted whether the save succeeded or failed, so a failed save
            // needs a new image file before it can be retried.
            File(tempImagePath).delete()
        }

        // Only the URL that matches isAvatar is refreshed from the user returned by iUpdate. The
        // other URL keeps its current value.
        if (isAvatar) {
            userIconUrl.value = user.avatarUrl
            logger.dd { "Avatar: ${user.avatarUrl}" }
        } else {
            bannerUrl.value = user.bannerUrl
            logger.dd { "Header: ${user.bannerUrl}" }
        }
    }

    /**
     * Returns the updated user. Invalid input throws ProfileEditValidationException before any
     * network request is made, and no field after the first invalid one is checked.
     */
    suspend fun saveProfileAsync(binding: ActivityMkyProfileEditBinding): User {
        logger.dd { "Save開始" }

        try {
            return CoroutineUtil.withNetworkContext {
                // プロフィール情報を取得
                // 名前
                val nextName = binding.nameEdit.text.toString().let {
                    // A name is rejected when its length is outside 1 to 50. For example, an empty
                    // name has length 0 and fails, and a 51-character name also fails.
                    if (it.length !in 1..50) {
                        // input error
                        throw ProfileEditValidationException("名前は1～50文字で入力してください")
                    }
                    it
                }

                // 自己紹介
                val nextDescription = binding.descriptionEdit.text.toString().let {
                    // An empty description is allowed. A description of 1501 characters is
                    // rejected.
                    if (it.length > 1500) {
                        // input error
                        throw ProfileEditValidationException("自己紹介は1500文字以内で入力してください")
                    }
                    it
                }

                // 追加情報テーブルチェック
                val nextFields: List<Field> = mutableListOf<Field>().also { nextFields ->
                    for (i in 0 until fieldMax) {
                        // Rows are read by index, from 0 up to fieldMax minus 1, which covers
                        // indices 0 to 15 with the default value.
                        val fieldTableRow = binding.fieldsTable.getChildAt(i) as TableRow
                        val nextFieldName: String = fieldTableRow.findViewById<TextView>(
                            R.id.nameEditText
                        )!!.text.toString()
                        val nextFieldValue: String = fieldTableRow.findViewById<TextView>(
                            R.id.valueEditText
                        )!!.text.toString()

                        // A row where only one of the two halves is filled rejects the whole save,
                        // and no update is sent.
                        if (nextFieldName.isEmpty() && nextFieldValue.isNotEmpty()) {
                            // input error
                            throw ProfileEditValidationException("追加情報の名前が指定されていません")
                        }

                        if (nextFieldName.isNotEmpty() && nextFieldValue.isEmpty()) {
                            // input error
                            throw ProfileEditValidationException("追加情報の値が指定されていません")
                        }

                        // Rows with both halves empty are skipped. For example, if only rows 0 and
                        // 3 are filled, the result is a list of two fields in row order.
                        if (nextFieldName.isNotEmpty() || nextFieldValue.isNotEmpty()) {
                            nextFields.add(
                                Field().also {
                                    it.name = nextFieldName
                                    it.value = nextFieldValue
                                }
                            )
                        }
                    }
                }
                logger.dd {
                    "fields: ${nextFields.joinToString { "${it.name}=${it.value}" }}"
                }

                progressDialogMessage.postValue("Updating...")
                val lastRequestDelegate = LastMisskeyRequestDelegate(logger)
                // The profile update uses its own rate-limit keys, separate from the ones used by
                // the image upload.
                lastRequestDelegate.withProfileRateLimit("mk/update", "iUpdate") {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    val updateRequest = IUpdateRequest
                        .builder()
                        .also {
                            it.name(nextName)
                            it.description(nextDescription)
                            // With every row empty, an empty list is sent so all fields are removed.
                            it.fields(nextFields)
                        }
                        .build()
                    misskey.accounts().iUpdate(
                        updateRequest
                    ).get()
                }.also {
                    progressDialogMessage.postValue("Reloading...")
                    delay(2000)
                }
            }
        } finally {
            // The dialog is cleared on success, on a validation error and on a network failure
            // alike.
            progressDialogMessage.postValue(null)
        }
    }
}
