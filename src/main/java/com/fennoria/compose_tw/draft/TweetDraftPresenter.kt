/*
 * Implements Twitter draft handling for the tweet compose screen on top of DraftPresenter. Saving
 * packs the body, account, attached images and reply data into a Draft and stores it through a
 * DraftsDelegate backed by TweetDraftRepository. Restoring writes the body and reply data back
 * right away. It then launches a lifecycleScope coroutine that reloads Twitter accounts to switch
 * to the saved one and refills up to four image slots. restoreDraft(key) loads all stored drafts,
 * finds the one with that key and hands it to the base class restore.
 */
package com.fennoria.compose_tw.draft

import android.widget.EditText

import androidx.lifecycle.lifecycleScope

import com.fennoria.compose.R
import com.fennoria.compose.draft.Draft
import com.fennoria.compose.draft.DraftPresenter
import com.fennoria.compose.draft.DraftsDelegate
import com.fennoria.compose_tw.TweetComposeActivity
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.UserWrap
import com.fennoria.shared_core.util.AccountLoader

import java.util.Date

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.launch

class TweetDraftPresenter(
    private val mActivity: TweetComposeActivity
) : DraftPresenter(mActivity) {

    override val serviceType: ServiceType = ServiceType.Twitter

    private val logger: MyLogger by lazy { mActivity.logger }

    /**
     * Created on first use and then kept as one instance, so the repository and delegate are
     * shared by save and restore.
     */
    override val delegate: DraftsDelegate by lazy {
        DraftsDelegate(
            activity = mActivity,
            logger = logger,
            draftRepository = TweetDraftRepository()
        )
    }

    override fun packFormToDraftAndSavePhoto(): Draft {
        val body = mActivity.findViewById<EditText>(R.id.body_edit).text.toString()
        logger.ii("draft body[$body]")

        val draft = Draft()
        draft.accountId = mActivity.myAccountId.rawValue
        draft.accountInstanceName = InstanceName.twitter.rawValue
        draft.body = body
        // One Date is used both for saving images and for savedAt, so the files and the draft
        // share a timestamp.
        val now = Date()

        // 添付画像
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, now)

        // リプライ先を保存
        mActivity.mReplyData.saveToDraft(draft)

        draft.savedAt = now.time
        return draft
    }

    override fun restoreToForm(draft: Draft) {
        // Body
        mActivity.findViewById<EditText>(R.id.body_edit).setText(draft.body)

        // lastCursorPosition は今のところスキップ

        // リプライの復元
        mActivity.mReplyData.restoreFromDraft(draft)
        // If the restored attachment URL is a status URL, its id becomes the only in-reply-to id;
        // otherwise the list from restoreFromDraft is left as is.
        mActivity.mReplyData.run {
            // リプライ状態を復元
            val statusIdStr = attachmentUrl?.let {
                TwitterUrlUtil.extractStatusIdFromStatusUrl(it)
            }
            if (statusIdStr != null) {
                inReplyToStatusIdList = longArrayOf(statusIdStr.toLong())
            }
        }

        // The account switch and image reload need async loading, so they run after this method
        // returns, with setupReplyStatusList first.
        mActivity.lifecycleScope.launch {

            mActivity.setupReplyStatusList()

            // アカウント
            val accountId = draft.accountId
            val accountInstanceName = draft.accountInstanceName
            // アカウント復元
            if (accountId != "-1") {
                val loader = AccountLoader(logger, mActivity)
                val result = loader.loadAsync(
                    serviceTypes = listOf(ServiceType.Twitter)
                )
                // With an instance name, both id and instance name must match; an empty instance
                // name matches on the id alone. If nothing matches, the current account stays and
                // a warning is logged.
                val foundAccount =
                    if (accountInstanceName.isNotEmpty()) {
                        result.accounts.find {
                            it.accountId.rawValue == accountId &&
                                    it.instanceName.rawValue == accountInstanceName
                        }
                    } else {
                        result.accounts.find {
                            it.accountId.rawValue == accountId
                        }
                    }
                if (foundAccount != null) {
                    logger.ww("アカウントを復元する: [$accountId][${foundAccount.screenName}], instanceName[$accountInstanceName]")
                    val account = foundAccount
                    mActivity.switchToOtherAccount(account)
                } else {
                    logger.ww("account not found: [$accountId], instanceName[$accountInstanceName]")
                }
            }

            // 添付画像
            mActivity.mFileAttachDelegate.mAttachedFiles.clear()
            // Slot index i is restored from key i, so the order of these four keys fixes each
            // image's position.
            val attachmentKeyArray = arrayOf(
                "attached_filename1",
                "attached_filename2",
                "attached_filename3",
                "attached_filename4"
            )
            for (i in 0 until 4) {
                delegate.restoreDraftImage(
                    attachedMediaDelegate = mActivity.mFileAttachDelegate,
                    draft = draft,
                    key = attachmentKeyArray[i],
                    index = i
                )
            }
            // バックグランド状態で画像復元
            mActivity.mFileAttachDelegate
                .restoreImageViewInBackground(
                    mActivity.mFileAttachDelegate.attachedFileCount,
                    null
                )

            mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()
            mActivity.composeViewModel.updateTitle()

            // When no file was restored, media selection is cancelled, so the form is left with no
            // media.
            if (mActivity.mFileAttachDelegate.attachedFileCount == 0) {
                mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
            }
        }
    }

    /**
     * The avatar is returned only when the id is in the loaded map and its service type is
     * Twitter; accountInstanceName is used only in the log.
     */
    override fun resolveImageUrl(
        accountId: String,
        accountInstanceName: String,
        loadedAccounts: AccountLoader.Result
    ): String? {
        val userWrap: UserWrap? = loadedAccounts.userWrapMap[accountId]
        return if (userWrap != null && userWrap.serviceType == ServiceType.Twitter) {
            logger.dd("accountId[$accountId@$accountInstanceName]: found")
            userWrap.avatarUrl
        } else {
            logger.dd("accountId[$accountId@$accountInstanceName]: not found")
            null
        }
    }

    fun restoreDraft(key: Long) {
        logger.dd("key[$key]")
        val draftList = delegate.repository.load()
        val found = draftList.findIndexed {
            it.draftKey == key
        }
        // If no draft has the key, nothing is restored and the form is left unchanged.
        if (found != null) {
            restoreDraft(draftList = draftList, found = found.second)
        }
    }

    /**
     * Returns the key that the delegate gives the saved draft.
     */
    override fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()
        return delegate.saveToDraft(draft)
    }
}
