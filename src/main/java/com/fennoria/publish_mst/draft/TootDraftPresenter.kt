/*
 * Saves and restores Mastodon compose drafts for TootComposeActivity by reading and writing the
 * activity's views and reply and attachment state directly. Saving packs the body, spoiler text,
 * reply data and images into a Draft and stores it through a DraftsDelegate backed by
 * TootDraftRepository. Restoring looks a draft up by key and hands it to the base class.
 * restoreToForm fills the body at once, then in the activity's lifecycle scope switches account,
 * reloads up to four attachments and refreshes the visibility, spoiler and sensitive controls. The
 * activity's views must therefore exist whenever these methods run.
 */
package com.fennoria.publish_mst.draft

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_common.draft.DraftPresenter
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_fediverse.R
import com.fennoria.publish_mst.TootComposeActivity
import com.fennoria.domain.ServiceType
import com.fennoria.shared_core.util.AccountLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import java.util.Date

class TootDraftPresenter(private val mActivity: TootComposeActivity) : DraftPresenter(mActivity) {
    private val logger: MyLogger by lazy { mActivity.logger }

    /**
     * Created on first access, so the repository is not built until a save or load actually
     * happens.
     */
    override val delegate: DraftsDelegate by lazy {
        DraftsDelegate(mActivity, logger, TootDraftRepository())
    }

    override val serviceType = ServiceType.Mastodon

    @Suppress("UsePropertyAccessSyntax")
    override fun packFormToDraftAndSavePhoto(): Draft {
        val body = mActivity.findViewById<EditText>(R.id.body_edit)!!.text.toString()

        logger.ii("draft body[$body]")

        val draft = Draft()
        draft.accountId = mActivity.myAccountIdWIN.accountId.rawValue
        draft.accountInstanceName = mActivity.myAccountIdWIN.instanceName.rawValue
        draft.body = body

        // 画像を保存
        val date = Date()
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, date)

        // 投稿情報を保存
        val etSpoilerText = mActivity.findViewById<EditText>(R.id.spoiler_edit)!!
        // Spoiler text is copied into reply data before saveToDraft so it is stored along with the
        // other reply fields.
        mActivity.mReplyData.spoilerText = etSpoilerText.text.toString()
        mActivity.mReplyData.saveToDraft(draft)

        // 戻り
        draft.savedAt = date.time
        return draft
    }

    /**
     * Returns the avatar only when the account id is present in the loaded map and belongs to
     * Mastodon; the instance name is used only in the log, not for matching.
     */
    override fun resolveImageUrl(
        accountId: String,
        accountInstanceName: String,
        loadedAccounts: AccountLoader.Result
    ): String? {
        val userWrap = loadedAccounts.userWrapMap[accountId]
        return if (userWrap?.serviceType == ServiceType.Mastodon) {
            logger.dd("accountId[$accountId@$accountInstanceName]: found")
            userWrap.avatarUrl
        } else {
            logger.dd("accountId[$accountId@$accountInstanceName]: not found")
            null
        }
    }

    /**
     * If no stored draft has this key, the method returns silently and the form is left untouched.
     */
    fun restoreDraft(key: Long) {
        logger.dd("key[$key]")
        val drafts = delegate.repository.load()

        val (_, index) = drafts.findIndexed {
            it.draftKey == key
        } ?: return

        restoreDraft(drafts, index)
    }

    // Draft を UI に反映
    override fun restoreToForm(draft: Draft) {
        // ui resume
        mActivity.findViewById<EditText>(R.id.body_edit)!!.setText(draft.body)
        val replyData = mActivity.mReplyData
        replyData.restoreFromDraft(draft)
        val quoteId = replyData.quoteId
        // When a quote id was restored, it is also used as the reply target.
        if (quoteId != null) {
            replyData.inReplyToStatusId = quoteId
        }
        mActivity.lifecycleScope.launch {
            mActivity.setupReplyStatusList()

            // アカウントを復元
            val accountId = draft.accountId
            val instanceName = draft.accountInstanceName
            // "-1" is treated as no saved account, so the current account is kept.
            if (accountId != "-1") {
                val loadedAccounts =
                    AccountLoader(logger, mActivity).loadAsync(null, listOf(ServiceType.Mastodon))

                // An empty instance name falls back to matching by id alone, picking the first
                // loaded account with that id.
                val account = if (instanceName.isNotEmpty()) {
                    loadedAccounts.accounts.firstOrNull {
                        it.accountId.rawValue == accountId && it.instanceName.rawValue == instanceName
                    }
                } else {
                    loadedAccounts.accounts.firstOrNull {
                        it.accountId.rawValue == accountId
                    }
                }
                if (account != null) {
                    logger.ww("アカウントを復元する: [$accountId][${account.screenName}]")
                    mActivity.switchToOtherAccount(account)
                } else {
                    logger.ww("account not found: [$accountId]")
                }
            }

            // Existing attachments are cleared first so the four slots below are filled only from
            // this draft.
            mActivity.mFileAttachDelegate.run {
                mAttachedFiles.clear()
                // ui resume
                val prefixes = arrayOf(
                    "attached_filename1",
                    "attached_filename2",
                    "attached_filename3",
                    "attached_filename4"
                )
                for (index in 0 until 4) {
                    val prefix = prefixes[index]
                    delegate.restoreDraftImage(this, draft, prefix, index)
                }
                restoreImageViewInBackground(attachedFileCount, null)
                updateMediaSelectPreviewButtonState()
                mActivity.composeViewModel.updateTitle()

                // With no attachment restored, the media selection is cancelled as a whole by
                // passing null.
                if (attachedFileCount == 0) {
                    cancelMediaSelectionByIndex(null)
                }
            }

            // 公開範囲を restore
            mActivity.updateVisibilityButtonState()
            mActivity.updateSpoilerAreaState()
            mActivity.findViewById<EditText>(R.id.spoiler_edit)!!.setText(replyData.spoilerText)
            mActivity.updateSensitiveButton()
        }
    }

    /**
     * Returns the key chosen by the delegate, which can then be passed to restoreDraft.
     */
    override fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()
        val newKey = delegate.saveToDraft(draft)
        return newKey
    }
}
