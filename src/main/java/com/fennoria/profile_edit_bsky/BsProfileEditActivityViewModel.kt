/*
 * Backs a Bluesky profile edit screen: it loads the account's profile into saved state fields,
 * lets the screen edit display name and description, and uploads new avatar or banner images or
 * removes the banner. Loading must run first, because it sets accountIdWIN, which every later
 * request reads. Image changes follow one chain: save a resized copy to a temp file, upload it as
 * a blob, update the profile, wait, then reload while keeping unsaved text edits. Results reach
 * the activity through three flows: effect for one-shot UI actions, progressMessage for status
 * text, and exceptionOccurred for failures.
 */
package com.fennoria.profile_edit_bsky

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.SavedStateHandleSaveableApi
import androidx.lifecycle.viewmodel.compose.saveable
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.orMainAccountId
import jp.quasatro.util.ImageShrinker
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.share.Blob

@Suppress("TooManyFunctions")
@OptIn(SavedStateHandleSaveableApi::class)
class BsProfileEditActivityViewModel(
    handle: SavedStateHandle,
) : ComposeViewModel() {

    companion object {
        /**
         * The name is fixed, so each avatar or banner upload overwrites the same internal file.
         */
        private const val TEMP_IMAGE_FILENAME = "upload_temp_image.jpg"
    }

    /**
     * Set by loadIn; reading it before loading has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountIdWIN: AccountIdWIN

    override val logger = MyLogger("[BsProfileEditVM]: ")

    /**
     * The saveable delegates store these values in the SavedStateHandle, so they survive process
     * recreation as well as configuration changes.
     */
    var loading: Boolean by handle.saveable { mutableStateOf(false) }

    /**
     * Each operation resets this to null in its finally block, so null marks that no operation is
     * in progress.
     */
    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage = _progressMessage.asStateFlow()

    var bannerUrl: String by handle.saveable { mutableStateOf("") }
        private set

    var avatarUrl: String by handle.saveable { mutableStateOf("") }
        private set

    var displayName: String by handle.saveable { mutableStateOf("") }
        private set

    var description: String by handle.saveable { mutableStateOf("") }
        private set

    /**
     * One-shot requests for the activity, such as opening an image picker, asking before closing,
     * or closing.
     */
    sealed class Effect {
        data object ChooseIconImage : Effect()
        data object ChooseBannerImage : Effect()
        data object ShowBannerMenu : Effect()
        data object ConfirmDismiss : Effect()
        data object Dismiss : Effect()
    }

    /**
     * It has no replay or buffer, so an effect emitted while no collector is active is dropped and
     * not delivered later.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    /**
     * Internal so that extension code of this class can also report failures; the screen sees only
     * the read-only view.
     */
    internal val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    fun load(intent: Intent) {
        // A missing ACCOUNT_ID extra becomes AccountId("-1"), which is then passed through
        // orMainAccountId.
        val accountId = intent.getStringExtra("ACCOUNT_ID")
            .let { AccountId(it ?: "-1") }
            .orMainAccountId()
        logger.dd { "accountId[$accountId]" }

        viewModelScope.launch {
            loadIn(accountId)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    internal suspend fun loadIn(accountId: AccountId) {
        // This is set before the try block, so even a failed load leaves an account for later
        // saves.
        accountIdWIN = AccountIdWIN(accountId, InstanceName.bsky_social)

        try {
            loading = true

            // If loading throws, the four fields keep their previous values and the exception is
            // emitted. A reload failure therefore never reaches the caller's catch.
            val detailed = loadUserIn()

            // Missing profile values become empty strings. An empty bannerUrl later makes the
            // banner button open the picker directly.
            bannerUrl = detailed.banner ?: ""
            avatarUrl = detailed.avatar ?: ""
            displayName = detailed.displayName ?: ""
            description = detailed.description ?: ""
        } catch (e: Exception) {
            _exceptionOccurred.emit(e)
        } finally {
            loading = false
        }
    }

    private suspend fun loadUserIn(): ActorDefsProfileViewDetailed {
        // Stats.useNetworkConnection wraps the network call, and the IO dispatcher keeps the
        // blocking call off the main thread.
        return Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                loadUserInFromAccount()
            }
        }
    }

    fun onCancelButtonClicked() {
        // confirm quit
        viewModelScope.launch {
            _effect.emit(Effect.ConfirmDismiss)
        }
    }

    fun onSaveButtonClicked() {
        // upload
        updateProfileContent()
    }

    fun onClickUserIcon() {
        viewModelScope.launch {
            _effect.emit(Effect.ChooseIconImage) // open image picker on activity
        }
    }

    fun selectBannerButtonClicked() {
        viewModelScope.launch {
            // With a banner present, the menu offers a choice such as removal, which reaches
            // saveOrRemoveBannerImage with a null uri.
            if (bannerUrl.isNotEmpty()) {
                _effect.emit(Effect.ShowBannerMenu) // if banner is set => show menu
            } else {
                _effect.emit(Effect.ChooseBannerImage) // open image picker on activity
            }
        }
    }

    /**
     * Sets the state directly without any network call, so a preview can show fixed values.
     */
    fun setPreviewData(isLoading: Boolean, displayName: String, description: String) {
        loading = isLoading
        this.displayName = displayName
        this.description = description
    }

    fun changeDisplayName(displayName: String) {
        this.displayName = displayName
    }

    fun changeDescription(description: String) {
        this.description = description
    }

    /**
     * The image changes only the avatar. Text edits are not sent here and are kept locally across
     * the reload.
     */
    fun updateProfileImage(dataUri: Uri, context: Context) {
        viewModelScope.launch {
            try {
                setProgressMessage("Saving...")
                // Decoding and compressing the image block the thread, so they run on IO.
                val fullPath = withContext(Dispatchers.IO) {
                    saveImageFromUri(dataUri, context)
                }
                logger.dd { "saved: $fullPath" }

                setProgressMessage("Uploading...")
                val blob = uploadBlobIn(fullPath)

                setProgressMessage("Updating...")
                Stats.useNetworkConnection {
                    updateProfileImageRequest(blob)
                }

                setProgressMessage("Waiting...")
                // wait a moment before re-loading
                delay(500)

                setProgressMessage("Loading...")
                // re-load, keeping the unsaved text edits
                val editedName = displayName
                val editedDescription = description
                loadIn(accountIdWIN.accountId)
                displayName = editedName
                description = editedDescription
            } catch (e: Exception) {
                _exceptionOccurred.emit(e)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    private fun updateProfileContent() {
        viewModelScope.launch {
            try {
                // アップロード中メッセージ表示
                setProgressMessage("Updating...")

                // 変更保存
                Stats.useNetworkConnection {
                    // Sends the current displayName and description, with avatar and banner passed
                    // as null.
                    updateProfileContentRequest()
                }

                // 更新したのでアクティビティ閉じる
                _effect.emit(Effect.Dismiss)
            } catch (e: Exception) {
                _exceptionOccurred.emit(e)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    internal suspend fun uploadBlobIn(fullPath: String): Blob {
        val blob = Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                // Reads the temp file and uploads it. The returned Blob is what the avatar or
                // banner update refers to.
                uploadBlobInBlob(fullPath)
            }
        }
        logger.dd { "blob: ${blob.mimeType}, ${blob.size} bytes" }
        return blob
    }

    // バナー画像更新
    @Suppress("TooGenericExceptionCaught")
    fun saveOrRemoveBannerImage(uri: Uri?, context: Context) {
        viewModelScope.launch {
            try {
                // A null uri means removing the banner: the same update call gets a null blob
                // instead of an uploaded one.
                if (uri != null) {
                    // アップロード中メッセージ表示
                    setProgressMessage("Saving...")

                    val fullPath = withContext(Dispatchers.IO) {
                        saveImageFromUri(uri, context)
                    }
                    logger.dd { "saved: $fullPath" }

                    setProgressMessage("Uploading...")
                    val blob = uploadBlobIn(fullPath)

                    setProgressMessage("Updating...")
                    Stats.useNetworkConnection {
                        saveOrRemoveBannerImage(blob)
                    }
                } else {
                    // no image selected => remove the banner
                    setProgressMessage("Updating...")
                    Stats.useNetworkConnection {
                        saveOrRemoveBannerImage(null)
                    }
                }

                setProgressMessage("Waiting...")
                // wait a moment before re-loading
                delay(500)

                setProgressMessage("Loading...")
                val editedName = displayName
                val editedDescription = description
                // Same reload as in updateProfileImage: the text edits are saved first and written
                // back afterwards, so the banner refresh does not discard them.
                loadIn(accountIdWIN.accountId) // re-load
                displayName = editedName
                description = editedDescription
            } catch (e: Exception) {
                _exceptionOccurred.emit(e)
            } finally {
                setProgressMessage(null)
            }
        }
    }

    internal fun saveImageFromUri(uri: Uri, context: Context): String {
        // Both the width and height limits use this single configured size.
        val uploadImageSize = TPConfig(logger).uploadImageSize
        var bitmap: Bitmap? = null
        try {
            bitmap = ImageUtil.loadAndResizeImage(
                    uri, uploadImageSize, uploadImageSize, context, null, logger
            )
        } catch (e: OutOfMemoryError) {
            logger.ee(e)
            throw e
        }
        // A null result from the loader is turned into an exception, so callers emit it through
        // exceptionOccurred like other failures.
        if (bitmap == null) {
            logger.ee("bitmap is null")
            throw Exception("bitmap is null")
        }
        // The returned path is the only handle that uploadBlobIn needs. The file stays at this
        // path until the next upload overwrites it.
        val fullPath = StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME)
        ImageShrinker(logger, context).shrinkTo(100, fullPath, bitmap, "", 1000000)
        return fullPath
    }

    internal fun setProgressMessage(message: String?) {
        logger.dd { "$message" }
        // Emitting inside a new coroutine lets this non-suspending function be called from any
        // code.
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    private suspend fun updateProfileContentRequest(): Response<ActorUpdateProfileResponse> {
        val response = withContext(Dispatchers.IO) {
            val delegate = LastBlueskyRequestDelegate(logger)
            // The "/b/updateProfile" and "updateProfile" labels tag this request for
            // LastBlueskyRequestDelegate.
            delegate.withProfile("/b/updateProfile", "updateProfile") {
                // The request is built inside the block from the current property values, so
                // whatever text is present when the request runs is what gets sent.
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    val req = ActorUpdateProfileRequest(
                        client.authProvider,
                        displayName = displayName,
                        description = description,
                        avatar = null,
                        banner = null,
                    )
                    client.bluesky
                        .actor()
                        .updateProfile(req)
                }
            }
        }
        return response
    }

    /**
     * Sends only the avatar blob, with display name, description and banner passed as null. No
     * dispatcher switch happens here: updateProfileImageRequest runs it on the IO dispatcher.
     */
    internal fun updateProfileImageBlock(
        client: BlueskyClient,
        avatarBlob: Blob,
    ): Response<ActorUpdateProfileResponse> {
        // Passing the other fields as null leaves them out of this request, unlike
        // updateProfileContentRequest, which passes avatar and banner as null.
        val req = ActorUpdateProfileRequest(
            client.authProvider,
            displayName = null,
            description = null,
            avatar = avatarBlob,
            banner = null,
        )
        return client.bluesky
            .actor()
            .updateProfile(req)
    }
}
