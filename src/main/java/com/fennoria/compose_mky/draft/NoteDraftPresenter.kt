/*
 * Saves and restores Misskey note drafts for the compose screen. Saving reads the body and CW
 * fields, copies the CW into the activity's reply data and serialises that reply data into a
 * Draft. Attachments are saved with a shared timestamp, and the delegate then stores the draft.
 * Restoring fills the body and reply data at once. It then, inside the activity's lifecycle
 * coroutine, switches back to the draft's account, reloads up to four attachments and refreshes
 * the dependent buttons and fields.
 */
package com.fennoria.compose_mky.draft

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.fennoria.compose.draft.Draft
import com.fennoria.compose.draft.DraftPresenter
import com.fennoria.compose.draft.DraftsDelegate
import com.fennoria.compose_fediverse.R
import com.fennoria.compose_mky.NoteComposeActivity
import com.fennoria.domain.ServiceType
import com.fennoria.shared_core.util.AccountLoader
import java.util.Date
import kotlinx.coroutines.launch

class NoteDraftPresenter(private val mActivity: NoteComposeActivity) : DraftPresenter(mActivity) {
    /**
     * Resolved on first use rather than at construction.
     */
    private val logger by lazy { mActivity.logger }
    override val delegate by lazy { DraftsDelegate(mActivity, logger, NoteDraftRepository()) }
    override val serviceType = ServiceType.Misskey
    override fun packFormToDraftAndSavePhoto(): Draft {
        val bodyEditText = mActivity.findViewById<EditText>(R.id.body_edit)
        val bodyString = bodyEditText.text.toString()
        logger.ii("draft body[$bodyString]")

        // draft オブジェクト作成
        val draft = Draft()
        draft.accountId = mActivity.myAccountIdWIN.accountId.rawValue
        draft.accountInstanceName = mActivity.myAccountIdWIN.instanceName.rawValue
        draft.body = bodyString
        // One timestamp is shared by the saved images and savedAt, so both carry the same time.
        val now = Date()
        // 添付画像の保存
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, now)

        //
        // CW
        //
        val spoilerEditText = mActivity.findViewById<EditText>(R.id.spoiler_edit)
        // The CW must be copied into the reply data before saveToDraft below, because the draft
        // takes its CW from there.
        mActivity.mReplyData.spoilerText = spoilerEditText.text.toString()

        // Reply-to, CW
        mActivity.mReplyData.saveToDraft(draft)

        // 日時保存
        draft.savedAt = now.time
        return draft
    }

    override fun resolveImageUrl(
        accountId: String,
        accountInstanceName: String,
        loadedAccounts: AccountLoader.Result
    ): String? {
        // Lookup uses the account ID only; the instance name is only logged. A matching account of
        // another service type yields null, just like a missing one.
        val account = loadedAccounts.userWrapMap[accountId]
        return if (account != null && account.serviceType == ServiceType.Misskey) {
            logger.dd("accountId[$accountId@$accountInstanceName]: found")
            account.avatarUrl
        } else {
            logger.dd("accountId[$accountId@$accountInstanceName]: not found")
            null
        }
    }

    fun restoreDraft(draftKey: Long) {
        logger.dd("key[$draftKey]")

        val draftRepository = delegate.repository
        val draftList = draftRepository.load()
        // If no stored draft has this key, the method returns without changing the form.
        val idx = draftList.findIndexed { it.draftKey == draftKey }?.second ?: return
        restoreDraft(draftList, idx)
    }

    override fun restoreToForm(draft: Draft) {
        // draft の復元
        // body
        val bodyEditText = mActivity.findViewById<EditText>(R.id.body_edit)
        bodyEditText.setText(draft.body)

        // in-reply-to, CW
        val replyData = mActivity.mReplyData
        replyData.restoreFromDraft(draft)

        // QuoteId has priority in InReplyTo
        val draftQuoteId = replyData.quoteId
        // A quote ID overrides the reply target. For example, quoteId abc sets inReplyToStatusId
        // to "abc".
        if (draftQuoteId != null) {
            replyData.inReplyToStatusId = "$draftQuoteId"
        }

        // update ui
        mActivity.lifecycleScope.launch {
            // 返信先関連の表示を更新する
            mActivity.setupReplyStatusList()

            // アカウント切り替え
            val draftAccountId = draft.accountId
            val draftAccountInstanceName = draft.accountInstanceName
            // "-1" marks a draft with no stored account, so the current account is kept.
            if (draftAccountId != "-1") {
                logger.dd("accountId[$draftAccountId] instanceName[$draftAccountInstanceName]")
                // アカウント一覧を取得
                val accountLoader = AccountLoader(logger, mActivity)
                val (accounts) = accountLoader.loadAsync(serviceTypes = listOf(ServiceType.Misskey))

                // 下書きのアカウントと同一アカウントを取得
                val draftAccount0 = if (draftAccountInstanceName.isNotEmpty()) {
                    accounts.firstOrNull { it.accountId.rawValue == draftAccountId && it.instanceName.rawValue == draftAccountInstanceName }
                } else {
                    // ユーザーID一致のみで判定
                    accounts.firstOrNull { it.accountId.rawValue == draftAccountId }
                }
                draftAccount0?.let { account ->
                    logger.ii("アカウントを復元する: [$draftAccountId][${account.screenName}]")
                    mActivity.switchToOtherAccount(account)
                } ?: run {
                    // If the account cannot be found, only a warning is logged, and the form stays
                    // on the current account.
                    logger.ww("account not found: [$draftAccountId]")
                }
            }

            // 画像
            mActivity.mFileAttachDelegate.mAttachedFiles.clear()
            // Attachments are cleared first, then the four slot keys are restored into indices 0
            // to 3.
            arrayOf("attached_filename1", "attached_filename2", "attached_filename3", "attached_filename4").forEachIndexed { index, prefsKey ->
                delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, prefsKey, index)
            }
            mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.attachedFileCount, null)
            mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()

            // Title
            mActivity.composeViewModel.updateTitle()

            // empty image fix
            if (mActivity.mFileAttachDelegate.attachedFileCount == 0) {
                // 添付画像がない場合
                mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
            }

            // リプライ状態
            mActivity.updateVisibilityButtonState()
            mActivity.updateLocalOnlyButtonState()

            // CW
            mActivity.updateSpoilerAreaState()
            val spoilerEditText = mActivity.findViewById<EditText>(R.id.spoiler_edit)
            // The spoiler text is written after the spoiler area is refreshed, using the CW
            // restored into the reply data.
            spoilerEditText.setText(replyData.spoilerText)
            mActivity.updateSensitiveButton()
        }
    }

    override fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()
        // Returns the key the delegate assigns to the saved draft.
        return delegate.saveToDraft(draft)
    }
}
