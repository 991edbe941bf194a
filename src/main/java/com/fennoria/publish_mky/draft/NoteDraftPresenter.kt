/*
 * Handles drafts for the Misskey note compose screen. Saving reads the body, spoiler, reply data
 * and attachments from the activity into a Draft and stores it through a DraftsDelegate backed by
 * NoteDraftRepository. Restoring puts the body and reply data back at once. Account switching,
 * attachment restoring and button-state refreshes run later in a coroutine on the activity's
 * lifecycleScope. resolveImageUrl returns an avatar only for loaded Misskey accounts.
 */
package com.fennoria.publish_mky.draft

import androidx.lifecycle.lifecycleScope
import android.widget.EditText
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_common.draft.DraftPresenter
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_fediverse.R
import com.fennoria.publish_mky.NoteComposeActivity
import com.fennoria.shared_core.util.AccountLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import java.util.Date

class NoteDraftPresenter(
    private val mActivity: NoteComposeActivity
) : DraftPresenter(mActivity) {
    /**
     * Read from the activity on first use, not at construction.
     */
    private val logger: MyLogger by lazy { mActivity.logger }
    /**
     * Built on first access; restoreDraft(key) below also reads drafts through this delegate's
     * repository.
     */
    override val delegate: DraftsDelegate by lazy { DraftsDelegate(mActivity, logger, NoteDraftRepository()) }
    override val serviceType: ServiceType = ServiceType.Misskey

    override fun packFormToDraftAndSavePhoto(): Draft {
        // テキスト
        val noteText = mActivity.findViewById<EditText>(R.id.body_edit)!!.text.toString()
        logger.ii("draft body[$noteText]")

        val draft = Draft()
        draft.accountId = mActivity.myAccountIdWIN.accountId.rawValue
        draft.accountInstanceName = mActivity.myAccountIdWIN.instanceName.rawValue
        draft.body = noteText
        // The same Date goes to the attachment save and becomes savedAt, so both share one
        // timestamp; the spoiler text is copied into mReplyData before mReplyData.saveToDraft so
        // it is stored with the reply data.
        val currentDate = Date()

        // 添付ファイル
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, currentDate)

        // Spoiler
        mActivity.findViewById<EditText>(R.id.spoiler_edit)!!.let { editView ->
            mActivity.mReplyData.spoilerText = editView.text.toString()
        }

        // リプライデータ
        mActivity.mReplyData.saveToDraft(draft)

        draft.savedAt = currentDate.time
        return draft
    }

    override fun resolveImageUrl(
        accountId: String,
        accountInstanceName: String,
        loadedAccounts: AccountLoader.Result
    ): String? {
        // The lookup uses only accountId and the instance name appears only in the log; an entry
        // that is found but is not a Misskey account still yields null.
        val userWrap = loadedAccounts.userWrapMap[accountId]
        if (userWrap?.serviceType == ServiceType.Misskey) {
            // 見つかった
            logger.dd { "accountId[$accountId@$accountInstanceName]: found" }
            return userWrap.avatarUrl
        }
        logger.dd { "accountId[$accountId@$accountInstanceName]: not found" }
        return null
    }

    @Suppress("unused")
    fun restoreDraft(key: Long) {
        logger.dd { "key[$key]" }
        val drafts = delegate.repository.load()
        // If no stored draft has this key, nothing is restored.
        drafts.findIndexed {
            it.draftKey == key
        }?.let { (_, index) ->
            restoreDraft(drafts, index)
        }
    }

    override fun restoreToForm(draft: Draft) {
        // テキスト
        mActivity.findViewById<EditText>(R.id.body_edit)!!
                .setText(draft.body)

        val replyData = mActivity.mReplyData
        replyData.restoreFromDraft(draft)

        // A restored quote id is also set as inReplyToStatusId, so the quoted note is kept as the
        // reference target.
        val quoteId = replyData.quoteId
        if (quoteId != null) {
            // quoteId をセットする
            replyData.inReplyToStatusId = quoteId
        }

        // Everything in this block runs after restoreToForm returns, because loading accounts is
        // asynchronous and the launch is tied to the activity's lifecycle.
        mActivity.lifecycleScope.launch {
            // 参照データを表示
            mActivity.setupReplyStatusList()

            // アカウント復元
            val accountId = draft.accountId
            val accountInstanceName = draft.accountInstanceName
            // An id of "-1" means no account was saved, so the current account is kept.
            if (accountId != "-1") {
                logger.dd { "accountId[$accountId] instanceName[$accountInstanceName]" }

                val loader = AccountLoader(logger, mActivity)
                val serviceTypes = listOf(ServiceType.Misskey)
                val (accounts) = loader.loadAsync(serviceTypes = serviceTypes)
                // A draft holding account id 42 and instance X matches only that pair; if the
                // instance name is empty, the first account with id 42 is taken.
                val tpAccount: TPAccount? = if (accountInstanceName.isNotEmpty()) {
                    // インスタンス名まで含めて検索
                    accounts.firstOrNull {
                        it.accountId.rawValue == accountId && it.instanceName.rawValue == accountInstanceName
                    }
                } else {
                    // インスタンス名がデータにない場合はアカウントIDだけで検索
                    accounts.firstOrNull {
                        it.accountId.rawValue == accountId
                    }
                }

                // アカウント切り替え
                if (tpAccount != null) {
                    logger.ii("アカウントを復元する: [$accountId][${tpAccount.screenName}]")
                    mActivity.switchToOtherAccount(tpAccount)
                } else {
                    logger.ww("account not found: [$accountId]")
                }
            }

            // 添付画像
            mActivity.mFileAttachDelegate.mAttachedFiles.clear()
            // Slots are restored in order, and the index is passed along with each slot name.
            arrayOf(
                    "attached_filename1",
                    "attached_filename2",
                    "attached_filename3",
                    "attached_filename4"
            ).forEachIndexed { index, s ->
                delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, s, index)
            }
            // The image views are rebuilt for the attachment count left after the slots above are
            // restored.
            mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.attachedFileCount, null)
            mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()
            mActivity.composeViewModel.updateTitle()
            // 添付ファイルの数が0の場合はメディア選択を解除する
            if (mActivity.mFileAttachDelegate.attachedFileCount == 0) {
                mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
            }

            // These refreshes come after the reply data and any account switch, so the buttons
            // reflect the restored state; the spoiler text is set only after its area is updated.
            mActivity.updateVisibilityButtonState()
            mActivity.updateLocalOnlyButtonState()
            mActivity.updateSpoilerAreaState()
            mActivity.findViewById<EditText>(R.id.spoiler_edit)!!.setText(replyData.spoilerText)
            mActivity.updateSensitiveButton()
        }
    }

    /**
     * Packs the current form into a Draft and returns the value from the delegate's save.
     */
    override fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()

        return delegate.saveToDraft(draft)
    }
}
