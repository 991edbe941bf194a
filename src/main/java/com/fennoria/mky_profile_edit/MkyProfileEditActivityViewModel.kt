/*
 * Holds the state of a Misskey profile-edit screen for one account and runs its load and save
 * requests. loadIntent must succeed first, because it sets accountIdWIN, which every network
 * method reads. loadProfileAsync fills the saved-state LiveData fields from the server's user
 * record. The two save methods check or upload input on the network context, then send an i/update
 * request through LastMisskeyRequestDelegate. Each step posts a message to progressDialogMessage,
 * and a finally block clears it to null so the screen can dismiss its dialog.
 */
package com.fennoria.mky_profile_edit

import android.content.Intent
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mky_profile_edit.databinding.ActivityMkyProfileEditBinding
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.api.request.files.FilesCreateRequest
import misskey4j.api.request.i.IRequest
import misskey4j.api.request.i.IUpdateRequest
import misskey4j.entity.Field
import misskey4j.entity.User
import java.io.File

class MkyProfileEditActivityViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val logger = MyLogger("[MstProfileEditVM]: ")

    /**
     * Set only by loadIntent; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var accountIdWIN: AccountIdWIN

    /**
     * Each value lives in the SavedStateHandle under its own key, so it survives process
     * recreation.
     */
    val screenName = savedStateHandle.getLiveData<String>("screenName")
    val name = savedStateHandle.getLiveData<String>("name")
    val description = savedStateHandle.getLiveData<String>("description")
    val fieldNames = savedStateHandle.getLiveData<List<String?>>("fieldNames")
    val fieldValues = savedStateHandle.getLiveData<List<String?>>("fieldValues")
    val userIconUrl = savedStateHandle.getLiveData<String>("userIconUrl")
    val bannerUrl = savedStateHandle.getLiveData<String>("bannerUrl")
    /**
     * Number of rows saveProfileAsync reads from fieldsTable; the table must hold at least this
     * many TableRow children, or the cast in the loop throws.
     */
    var fieldMax = 16
    val progressDialogMessage = savedStateHandle.getLiveData<String?>("progressDialogMessage")

    /**
     * Returns false when the intent, its extras or the ACCOUNT_ID string is missing, and true once
     * accountIdWIN is set.
     */
    fun loadIntent(intent: Intent?): Boolean {
        intent?.extras?.also { extras ->
            val accountIdRaw = extras.getString("ACCOUNT_ID") ?: return false

            val instanceNameRaw = extras.getString("INSTANCE_NAME", "") ?: return false
            logger.dd("accountIdRaw[$accountIdRaw], instanceNameRaw[$instanceNameRaw]")

            accountIdWIN = AccountIdWIN.of(accountIdRaw, instanceNameRaw)
            return true
        } ?: return false
    }

    /**
     * Returns the updated User from iUpdate. A ProfileEditValidationException reaches the caller
     * before any request is sent, and the finally still clears the progress message.
     */
    suspend fun saveProfileAsync(binding: ActivityMkyProfileEditBinding): User {
        logger.dd("Save開始")
        try {
            return CoroutineUtil.withNetworkContext {
                val nameText = binding.nameEdit.text.toString()
                // For example, an empty name or one of 51 characters is rejected.
                if (nameText.length !in 1..50) // 1-50文字
                    throw ProfileEditValidationException("名前は1～50文字で入力してください")

                val descriptionText = binding.descriptionEdit.text.toString()
                if (descriptionText.length > 1500) // 0-1500文字
                    throw ProfileEditValidationException("自己紹介は1500文字以内で入力してください")

                val fieldList = ArrayList<Field>()
                // A row with both cells empty is skipped, but one half-filled row aborts the whole
                // save.
                for (i in 0 until fieldMax) {
                    val row = binding.fieldsTable.getChildAt(i) as TableRow
                    val fieldNameText = row.findViewById<TextView>(R.id.nameEditText).text.toString()
                    val fieldValueText = row.findViewById<TextView>(R.id.valueEditText).text.toString()

                    if (fieldNameText.isEmpty() && fieldValueText.isNotEmpty()) {
                        throw ProfileEditValidationException("追加情報の名前が指定されていません")
                    }
                    if (fieldNameText.isNotEmpty() && fieldValueText.isEmpty()) {
                        throw ProfileEditValidationException("追加情報の値が指定されていません")
                    }
                    // Only rows with both name and value filled get here, because the two checks
                    // above have already thrown for half-filled rows.
                    if (fieldNameText.isNotEmpty() || fieldValueText.isNotEmpty()) {
                        fieldList += Field().also {
                            it.name = fieldNameText
                            it.value = fieldValueText
                        }
                    }
                }
                logger.dd("fields: " + fieldList.joinToString {
                    "${it.name}=${it.value}"
                })

                // postValue is used because this runs off the main thread, where LiveData setValue
                // is not allowed.
                progressDialogMessage.postValue("Updating...")

                // 続けて連続してアクセスしたい場合に一定時間待機する
                val misskeyRequestUtil = LastMisskeyRequestDelegate(logger)

                // The block's result, the updated User, becomes the result of withNetworkContext
                // and so of this method.
                misskeyRequestUtil.withProfileRateLimit("mk/update", "iUpdate") {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    val builder = IUpdateRequest.builder()
                    builder.name(nameText)
                    builder.description(descriptionText)
                    // With no filled rows the request carries no fields at all.
                    if (fieldList.isNotEmpty()) {
                        builder.fields(fieldList)
                    }
                    misskey.accounts().iUpdate(builder.build()).get()
                }.also {
                    progressDialogMessage.postValue("Reloading...")
                    // Keeps "Reloading..." on screen for two seconds before the method returns.
                    delay(2000)
                }
            }
        } finally {
            progressDialogMessage.postValue(null)
        }
    }

    /**
     * Uploads the image as a drive file, then points the avatar or banner at that file's id.
     */
    suspend fun saveAvatarOrBannerImageAsync(tempImagePath: String, isAvatarImage: Boolean) {
        logger.dd("Save開始")
        try {
            CoroutineUtil.withNetworkContext {
                progressDialogMessage.postValue("Uploading...")
                val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                val file = File(tempImagePath)

                logger.dd("アイコンアップロード開始: ${file.absolutePath} ${file.length()}")

                // 続けて連続してアクセスしたい場合に一定時間待機する
                val misskeyRequestUtil = LastMisskeyRequestDelegate(logger)
                val response = misskeyRequestUtil.withProfileRateLimit(
                    "updateAvatar",
                    "updateAvatar"
                ) {
                    misskey.files().create(
                        FilesCreateRequest.builder()
                            .file(file)
                            .name(file.name)
                            .isSensitive(false)
                            .force(false)
                            .build()
                    )
                }

                // get() waits for the upload to finish, and the new file's id is then used for the
                // i/update below.
                val fileId = response.get().id
                progressDialogMessage.postValue("Updating...")
                // ちょっと待機する
                delay(1000)

                // i/updateでアイコン更新
                val request = IUpdateRequest.builder().also {
                    if (isAvatarImage) {
                        it.avatarId(fileId)
                    } else {
                        it.bannerId(fileId)
                    }
                }.build()
                misskey.accounts().iUpdate(request).get().also {
                    progressDialogMessage.postValue("Reloading...")
                    delay(2000)
                }
            }
        } finally {
            progressDialogMessage.postValue(null)
            // The temp image is deleted whether the upload succeeded or failed.
            File(tempImagePath).delete()
        }.also { user ->
            // ユーザーアイコンURLを反映する
            if (isAvatarImage) {
                userIconUrl.value = user.avatarUrl
                logger.dd("Avatar: ${user.avatarUrl}")
            } else {
                bannerUrl.value = user.bannerUrl
                logger.dd("Header: ${user.bannerUrl}")
            }
        }
    }

    /**
     * Launches in viewModelScope, so the coroutine is cancelled when the ViewModel is cleared.
     */
    fun loadProfileAsync() {
        viewModelScope.launch {
            logger.dd("ロード開始")
            try {
                // setValue works here because viewModelScope runs on the main thread, unlike the
                // posts inside withNetworkContext.
                progressDialogMessage.value = "Loading..."
                CoroutineUtil.withNetworkContext {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    logger.dd("misskey: ${misskey.host}")
                    misskey.accounts().i(IRequest.builder().build()).get()
                }
            } catch (e: Exception) {
                logger.ee(e)
                // On any failure the error is logged and every field keeps its previous value; the
                // finally below still clears the dialog.
                return@launch
            } finally {
                progressDialogMessage.value = null
            }.also { user ->
                screenName.value = user.username
                name.value = user.name
                this@MkyProfileEditActivityViewModel.description.value = user.description
                // A null field list becomes two empty lists; names and values stay paired by
                // index.
                fieldNames.value = user.fields?.map { it.name }.orEmpty()
                fieldValues.value = user.fields?.map { it.value }.orEmpty()
                userIconUrl.value = user.avatarUrl
                bannerUrl.value = user.bannerUrl
            }
        }
    }
}
