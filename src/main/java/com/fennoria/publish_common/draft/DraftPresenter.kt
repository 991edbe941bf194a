/*
 * Base class for per-service draft handling on a compose screen. Subclasses pack the form into a
 * Draft, restore a Draft into the form and resolve account icon URLs, while storage goes through
 * delegate and its repository. addFormToDrafts and deleteDraft chain these steps in a fixed order.
 */
package com.fennoria.publish_common.draft

import com.fennoria.domain.ServiceType
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.shared_core.util.AccountLoader

import jp.quasatro.util.MyLogger

abstract class DraftPresenter(private val mActivity: ComposeActivityBase) {

    private val logger: MyLogger by lazy { mActivity.logger }

    abstract val delegate: DraftsDelegate

    abstract fun saveToDraft(): Long

    var onPinButtonClicked: ((item: DraftWithOriginalIndex) -> Unit)? = null

    abstract val serviceType: ServiceType

    /**
     * フォームの状態からドラフトを作成する
     */
    abstract fun packFormToDraftAndSavePhoto(): Draft

    fun addFormToDrafts(drafts: Drafts) {
        // An untouched form produces no draft.
        if (!mActivity.isInitialInputState()) {
            // 入力済みの場合
            val productDraft = packFormToDraftAndSavePhoto()
            delegate.addCurrentDraftToDrafts(productDraft, drafts)
        }
    }

    abstract fun restoreToForm(draft: Draft)

    /**
     * Loads the list, removes the first draft whose draftKey matches along with its media files,
     * then saves the whole list. If nothing matches, the error is logged and nothing is saved.
     */
    fun deleteDraft(draftKey: Long) {
        // drafts を読み込む
        val drafts = delegate.repository.load()

        // ターゲットを削除する
        val index = drafts.findIndexed { it.draftKey == draftKey }?.second
        if (index == null) {
            logger.ee("draft not found: $draftKey")
            return
        }

        drafts[index].deleteAttachedMediaFiles(mActivity)
        drafts.deleteAt(index)

        // drafts を保存する
        delegate.repository.save(drafts)
        logger.ii("deleted draft: $draftKey at $index")
    }

    abstract fun resolveImageUrl(
        accountId: String,
        accountKey: String,
        loadedAccounts: AccountLoader.Result
    ): String?

    fun restoreDraft(drafts: Drafts, position: Int) {
        return restoreToForm(delegate.restoreDraft(drafts, position))
    }
}
