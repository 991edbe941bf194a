/*
 * Connects the Bluesky compose activity to the shared draft machinery. Saving reads the body,
 * account, reply data and attached images from the activity into a Draft, then passes it to
 * DraftsDelegate. Restoring by key loads every stored draft and passes the list and the matching
 * index to the inherited restoreDraft. restoreToForm writes a Draft back into the form, then
 * switches the account, reloads the images and refreshes the buttons inside a lifecycle coroutine.
 * resolveImageUrl gives an avatar URL only for loaded Bluesky accounts.
 */
package com.fennoria.publish_bsky.draft

import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.ServiceType
import com.fennoria.publish_bsky.BlueskyPostComposeActivity
import com.fennoria.publish_bsky.R
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_common.draft.DraftPresenter
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.shared_core.util.AccountLoader
import kotlinx.coroutines.launch
import java.util.Date

class BlueskyPostDraftPresenter(private val mActivity: BlueskyPostComposeActivity) : DraftPresenter(mActivity) {

    /**
     * Lazy, so the activity's logger is not read until the presenter first logs.
     */
    private val logger by lazy { mActivity.logger }

    /**
     * Built once on first use with a new BlueskyPostDraftRepository; restoreDraft(draftKey) also
     * reads drafts through delegate.repository.
     */
    override val delegate: DraftsDelegate by lazy {
        DraftsDelegate(mActivity, logger, BlueskyPostDraftRepository())
    }

    override val serviceType: ServiceType = ServiceType.Bluesky

    override fun packFormToDraftAndSavePhoto(): Draft {
        val body = (mActivity.findViewById<View>(R.id.body_edit) as EditText).text.toString()
        logger.ii("draft body[$body]")

        val draft = Draft()
        // Raw id and instance name are stored here; restoreToForm compares them against loaded
        // accounts.
        draft.accountId = mActivity.myAccountIdWIN.accountId.rawValue
        draft.accountInstanceName = mActivity.myAccountIdWIN.instanceName.rawValue
        draft.body = body

        // 保存日時を更新
        val nowDate = Date()

        // 画像処理
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, nowDate)

        // リプライデータ保存
        mActivity.mReplyData.saveToDraft(draft)

        // 保存日時の更新
        draft.savedAt = nowDate.time

        // The same Date goes to saveImagesToDraft and to savedAt (epoch milliseconds), so both
        // carry one timestamp.
        return draft
    }

    override fun resolveImageUrl(
        accountId: String,
        accountInstanceName: String,
        loadedAccounts: AccountLoader.Result
    ): String? {
        // The lookup uses accountId alone; accountInstanceName only appears in the logs. A missing
        // entry or a non-Bluesky account both return null.
        val userWrap = loadedAccounts.userWrapMap[accountId]
        if (userWrap?.serviceType == ServiceType.Bluesky) {
            // 一致する場合
            logger.dd { "accountId[$accountId@$accountInstanceName]: found" }
            return userWrap.avatarUrl
        } else {
            logger.dd { "accountId[$accountId@$accountInstanceName]: not found" }
        }
        return null
    }

    fun restoreDraft(draftKey: Long) {
        logger.dd { "key[$draftKey]" }

        val drafts = delegate.repository.load()
        // If no stored draft has this key, the chain stops at null and the form is left unchanged.
        drafts.findIndexed {
            it.draftKey == draftKey
        }?.also { (_, index) ->
            restoreDraft(drafts, index)
        }
    }

    override fun restoreToForm(draft: Draft) {
        (mActivity.findViewById<View>(R.id.body_edit) as EditText).setText(draft.body)

        // リプライデータ復元
        mActivity.mReplyData.restoreFromDraft(draft)
        // The body and reply data are set synchronously, but account loading and image restoring
        // run in this coroutine tied to the activity's lifecycle.
        mActivity.lifecycleScope.launch {
            mActivity.setupReplyStatusList()
            // アカウントを切り替えておく
            val accountId = draft.accountId
            val accountInstanceName = draft.accountInstanceName
            // When the stored accountId is "-1", the account is not switched.
            if (accountId != "-1") {
                val (loadedAccounts) = AccountLoader(logger, mActivity)
                    .loadAsync(serviceTypes = listOf(ServiceType.Bluesky))
                // An empty instance name falls back to matching by id alone, so the first Bluesky
                // account with that id wins.
                val account = if (accountInstanceName.isNotEmpty()) {
                    loadedAccounts.find { it.accountId.rawValue == accountId && it.instanceName.rawValue == accountInstanceName }
                } else {
                    loadedAccounts.find { it.accountId.rawValue == accountId }
                }
                if (account != null) {
                    logger.ww("アカウントを復元する: [$accountId][${account.screenName}]")
                    mActivity.switchToOtherAccount(account)
                } else {
                    logger.ww("account not found: [$accountId]")
                }
            }

            // 画像読み込み
            mActivity.mFileAttachDelegate.mAttachedFiles.clear()
            // Any previous attachments are cleared first. Slots 0 to 3 are then filled from the
            // keys attached_filename1 to attached_filename4.
            val filename1 = "attached_filename1"
            val filename2 = "attached_filename2"
            val filename3 = "attached_filename3"
            val filename4 = "attached_filename4"
            delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, filename1, 0)
            delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, filename2, 1)
            delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, filename3, 2)
            delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, filename4, 3)
            // Previews are rebuilt from the count left after the four restore calls.
            mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.attachedFileCount, null)
            mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()

            // タイトルを更新する
            mActivity.composeViewModel.updateTitle()

            //  画像が一つもない場合は解除しておく
            if (mActivity.mFileAttachDelegate.attachedFileCount == 0) {
                mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
            }

            // 公開範囲ボタン等を更新
            mActivity.updateVisibilityButtonState()
            // These button updates run last, after a possible account switch.
            mActivity.updateThreadgateButtonState()
            mActivity.updatePostgateButtonState()
            mActivity.updateSensitiveButton()
            mActivity.updateLanguageButton()
        }
    }

    /**
     * Packs the form first, then saves the draft; the returned Long comes from
     * DraftsDelegate.saveToDraft.
     */
    override fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()
        return delegate.saveToDraft(draft)
    }
}
