/*
 * Handles drafts for the tweet compose screen. Body text, account, attached images and reply state
 * are packed into a Draft and saved through a DraftsDelegate backed by TweetDraftRepository.
 * Restoring sets the text and reply data at once. Then, inside the activity's lifecycle coroutine,
 * it rebuilds the reply list, reloads and switches the account, and re-adds up to four images
 * before refreshing the previews and the title. restoreDraft(key) finds a stored draft by its key
 * and hands it to the base class. Avatar URLs are resolved for Twitter accounts only.
 */
package com.fennoria.publish_tw.draft

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.publish_common.R
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_common.draft.DraftPresenter
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.shared_core.util.AccountLoader
import kotlinx.coroutines.launch
import java.util.Date

class TweetDraftPresenter(private val mActivity: TweetComposeActivity) : DraftPresenter(mActivity) {

    override val serviceType = ServiceType.Twitter

    private val logger by lazy { mActivity.logger }
    /**
     * Created on first use; TweetDraftRepository keeps these drafts under the Tweet draft type.
     */
    override val delegate by lazy {
        DraftsDelegate(mActivity, logger, TweetDraftRepository())
    }

    override fun restoreToForm(draft: Draft) {
        // テキスト復元
        val editText = mActivity.findViewById<EditText>(R.id.body_edit)!!
        editText.setText(draft.body)

        // リプライ状態復元
        val replyData = mActivity.mReplyData
        replyData.restoreFromDraft(draft)
        // If the attachment URL yields a status id, it becomes the only in-reply-to id; otherwise
        // the list keeps its restored value.
        if (replyData.attachmentUrl != null) {
            val statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(replyData.attachmentUrl)
            if (statusId != null) {
                replyData.inReplyToStatusIdList = longArrayOf(statusId.toLong())
            }
        }
        // The account load is asynchronous, so the remaining steps run in lifecycleScope and are
        // cancelled if the activity is destroyed.
        mActivity.lifecycleScope.launch {
            mActivity.setupReplyStatusList()

            // アカウント復元
            val accountId = draft.accountId
            val accountInstanceName = draft.accountInstanceName
            // The string "-1" marks a draft with no account, and account restore is skipped.
            if (accountId != (-1).toString()) {
                val account = AccountLoader(logger, mActivity).loadAsync(serviceTypes=listOf(ServiceType.Twitter)).run {
                    // With an instance name, both the id and the name must match. With an empty
                    // name, for example id "123", the first Twitter account whose id is "123" is
                    // taken.
                    if (accountInstanceName.isNotEmpty()) {
                        accounts.firstOrNull { it.accountId.rawValue == accountId && it.instanceName.rawValue == accountInstanceName }
                    } else {
                        accounts.firstOrNull { it.accountId.rawValue == accountId }
                    }
                }
                if (account != null) {
                    logger.ww("アカウントを復元する: [$accountId][${account.screenName}], instanceName[$accountInstanceName]")
                    mActivity.switchToOtherAccount(account)
                } else {
                    logger.ww("account not found: [$accountId], instanceName[$accountInstanceName]")
                }
            }

            // 添付ファイルの復元
            mActivity.mFileAttachDelegate.mAttachedFiles.clear()

            // 画像復元
            val prefs = listOf("attached_filename1", "attached_filename2", "attached_filename3", "attached_filename4")
            // Each key's index (0 to 3) is the slot the image is restored into.
            for ((i, pref) in prefs.withIndex()) {
                delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, pref, i)
            }

            // プレビュー画面復元
            mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.attachedFileCount, null)
            mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()
            mActivity.composeViewModel.updateTitle()
            // With no images restored, the media selection is cancelled.
            if (mActivity.mFileAttachDelegate.attachedFileCount == 0) {
                mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
            }
        }
    }

    fun restoreDraft(key: Long) {
        logger.dd({ "key[$key]" })
        val drafts = delegate.repository.load()
        // If no draft has this key, nothing happens; the second value of the match is passed on as
        // the index.
        drafts.findIndexed { it.draftKey == key }?.let { restoreDraft(drafts, it.second) }
    }

    /**
     * 下書きとして保存.
     */
    override fun saveToDraft(): Long {
        // Returns whatever DraftsDelegate.saveToDraft gives back for the packed draft.
        val draft = packFormToDraftAndSavePhoto()
        return delegate.saveToDraft(draft)
    }

    override fun packFormToDraftAndSavePhoto(): Draft {
        // 画面からのデータを下書きにセット
        val editText = mActivity.findViewById<EditText>(R.id.body_edit)!!
        val text = editText.text.toString()
        logger.ii("draft body[$text]")
        val draft = Draft()
        draft.accountId = mActivity.myAccountId.rawValue
        // The instance name is always Twitter's, whatever account is chosen.
        draft.accountInstanceName = InstanceName.twitter.rawValue
        draft.body = text

        // 現在添付しているファイルを下書きに保存
        val now = Date()
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, now)

        // 返信状態
        mActivity.mReplyData.saveToDraft(draft)

        draft.savedAt = now.time

        return draft
    }

    override fun resolveImageUrl(accountId: String, accountInstanceName: String, loadedAccounts: AccountLoader.Result): String? {
        // The lookup uses accountId alone; the instance name only shows up in the log lines.
        val accountEntity = loadedAccounts.userWrapMap[accountId]
        if (accountEntity != null && accountEntity.serviceType == ServiceType.Twitter) {
            logger.dd({ "accountId[$accountId@$accountInstanceName]: found" })
            return accountEntity.avatarUrl
        } else {
            logger.dd({ "accountId[$accountId@$accountInstanceName]: not found" })
        }
        return null
    }
}
