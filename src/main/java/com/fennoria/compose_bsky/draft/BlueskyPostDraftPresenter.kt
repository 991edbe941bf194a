/*
 * Connects the Bluesky compose screen to the shared draft machinery: the form, attachments and
 * reply data are packed into a Draft and stored through a DraftsDelegate backed by
 * BlueskyPostDraftRepository. Restoring goes the other way. A draft is located by key and the body
 * and reply data are put back at once. The slower steps (reply list, account switch, images,
 * button states) then run in a coroutine on the activity's lifecycle scope, in that order.
 */
package com.fennoria.compose_bsky.draft

import android.widget.EditText

import com.fennoria.compose.draft.Draft
import com.fennoria.compose.draft.DraftPresenter
import com.fennoria.compose.draft.DraftsDelegate
import com.fennoria.compose_bsky.BlueskyPostComposeActivity
import com.fennoria.compose_bsky.R
import com.fennoria.domain.ServiceType
import com.fennoria.domain.UserWrap
import com.fennoria.shared_core.util.AccountLoader

import java.util.Date

import kotlinx.coroutines.launch

import androidx.lifecycle.lifecycleScope

class BlueskyPostDraftPresenter(private val mActivity: BlueskyPostComposeActivity) : DraftPresenter(mActivity) {
    /**
     * Read from the activity on first use, not at construction.
     */
    private val logger by lazy { mActivity.logger }

    override val delegate by lazy { DraftsDelegate(mActivity, logger, BlueskyPostDraftRepository()) }

    override val serviceType: ServiceType = ServiceType.Bluesky

    /**
     * Packing runs first, so images are saved before the draft is stored.
     */
    override fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()
        return delegate.saveToDraft(draft)
    }

    /**
     * 画面の内容をDraftに書き出し画像ファイルを保存する (下書き保存処理の最初の一歩.)
     *
     * @return draft
     */
    override fun packFormToDraftAndSavePhoto(): Draft {
        val bodyEdit = mActivity.findViewById<EditText>(R.id.body_edit)!!
        val body = bodyEdit.text.toString()
        logger.ii("draft body[$body]")
        val draft = Draft()
        // The account id and instance are stored so restoreToForm can reselect the account.
        draft.accountId = mActivity.myAccountIdWIN.accountId.rawValue
        draft.accountInstanceName = mActivity.myAccountIdWIN.instanceName.rawValue
        draft.body = body

        // One timestamp serves both the image saving and savedAt, so they agree.
        val savedAt = Date()

        // 画像ファイル処理
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, savedAt)

        mActivity.mReplyData.saveToDraft(draft)

        draft.savedAt = savedAt.time

        return draft
    }

    /**
     * Matches by accountId only, and the instance name appears only in the log. A non-Bluesky
     * entry gives null, just like a missing one.
     */
    override fun resolveImageUrl(accountId: String, accountInstanceName: String, loadedAccounts: AccountLoader.Result): String? {
        val accountWrap = loadedAccounts.userWrapMap[accountId]
        if (accountWrap != null && accountWrap.serviceType == ServiceType.Bluesky) {
            logger.dd("accountId[$accountId@$accountInstanceName]: found")
            return (accountWrap as UserWrap).avatarUrl
        }

        logger.dd("accountId[$accountId@$accountInstanceName]: not found")
        return null
    }

    /**
     * A key with no matching draft does nothing.
     */
    fun restoreDraft(key: Long) {
        logger.dd("key[$key]")
        val drafts = delegate.repository.load()
        val indexedDraft = drafts.findIndexed { it.draftKey == key }
        if (indexedDraft != null) {
            restoreDraft(drafts, indexedDraft.second)
        }
    }

    /**
     * 指定したDraftで画面を初期化する.
     */
    override fun restoreToForm(draft: Draft) {
        // Body
        mActivity.findViewById<EditText>(R.id.body_edit)!!.setText(draft.body)

        // Reply Status
        mActivity.mReplyData.restoreFromDraft(draft)
        // Account loading and image restore run here, after setupReplyStatusList, without blocking
        // the caller.
        mActivity.lifecycleScope.launch {
            mActivity.setupReplyStatusList()

            // restore account
            val accountId = draft.accountId
            val accountInstanceName = draft.accountInstanceName
            // An accountId of "-1" skips account restore entirely.
            if (accountId != "-1") {
                val tpAccounts = AccountLoader(logger, mActivity).loadAsync(types = listOf(ServiceType.Bluesky)).component1()
                // With an instance name, both fields must match. An empty one matches on the id
                // alone, taking the first hit.
                val account = if (accountInstanceName.isNotEmpty()) {
                    tpAccounts.firstOrNull { it.accountId.rawValue == accountId && it.instanceName.rawValue== accountInstanceName }
                } else {
                    tpAccounts.firstOrNull { it.accountId.rawValue == accountId }
                }
                if (account != null) {
                    logger.ww("アカウントを復元する: [$accountId][${account.screenName}]")
                    mActivity.switchToOtherAccount(account)
                } else {
                    logger.ww("account not found: [$accountId]")
                }
            }

            // restore photos
            mActivity.mFileAttachDelegate.mAttachedFiles.clear()
            for (key in arrayOf("attached_filename1", "attached_filename2", "attached_filename3", "attached_filename4")) {
                // Each slot key maps to list index 0 to 3, and the else branch cannot be reached
                // with these keys.
                val index = when (key) {
                    "attached_filename1" -> 0
                    "attached_filename2" -> 1
                    "attached_filename3" -> 2
                    "attached_filename4" -> 3
                    else -> 0
                }
                delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, key, index)
            }
            mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.attachedFileCount, null)
            mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()
            mActivity.composeViewModel.updateTitle()
            // With no restored files, the media selection is cancelled.
            if (mActivity.mFileAttachDelegate.attachedFileCount == 0) {
                mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
            }

            // Buttons are refreshed last, after any account switch above.
            mActivity.updateVisibilityButtonState()
            mActivity.updateThreadgateButtonState()
            mActivity.updatePostgateButtonState()
            mActivity.updateSensitiveButton()
            mActivity.updateLanguageButton()
        }
    }
}
