/*
 * Manages the stored draft list by loading it from DraftRepository, editing it through Drafts and
 * saving it back. Auto-saving marks a draft and trims old auto-saves to a limit set in
 * preferences. Pinning moves a draft to the end, and restoring returns a draft, dropping it from
 * the list only when it is a plain draft. Attachment files are copied back into FileAttachDelegate
 * slots on restore. Methods that take a Drafts argument edit the caller's list, while
 * autoSaveDraft and saveToDraft load their own.
 */
package com.fennoria.publish_common.draft

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.usecase.FileAttachDelegate
import java.io.FileNotFoundException
import java.util.Date
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger

class DraftsDelegate(
    private val context: Context,
    private val logger: MyLogger,
    val repository: DraftRepository
) {
    /**
     * Only edits the given list and saves nothing. A draft with attachments is always appended.
     * One without is skipped when any attachment-free draft already has an equal body.
     */
    fun addCurrentDraftToDrafts(currentData: Draft, drafts: Drafts) {
        var needToAdd = true
        if (!currentData.hasAttachedFile) {
            // 添付ファイルがない場合、同じ本文の下書きを重複して持ち続けることはしない。
            val body = currentData.body
            drafts.forEach {
                if (!it.hasAttachedFile) {
                    if (body == it.body) {
                        needToAdd = false
                    }
                }
            }
        }
        if (needToAdd) {
            // 重複がなければ追加する
            drafts.add(currentData)
        }
    }

    // 自動保存
    //
    // 自動保存数が設定値を超えていたら古いものを削除する。
    fun autoSaveDraft(draftKey: Long) {
        logger.dd { "start" }

        val preferences = PrefUtil.getSharedPreferences()

        // 下書きデータの読み込み
        val drafts = repository.load()
        // When no draft has this key, nothing is marked, and the trimming below still runs on the
        // loaded list.
        val findResult = drafts.findIndexed {
            it.draftKey == draftKey
        }
        if (findResult != null) {
            val (targetItem, index) = findResult
            logger.dd { "found target at $index, mark as auto-save" }
            targetItem.type = Draft.Type.AutoSave
            targetItem.savedAt = Date().time
        }

        // 保存上限数
        val maxAutoSaveItemCount = try {
            (preferences.getString("AutoSaveCount", "3") ?: "3").toInt()
        } catch (e: NumberFormatException) {
            logger.e(e)
            3
        }


        // 必要なら古い自動保存データを削除する

        // autoSaveCount を数える
        var autoSaveCount = 0
        drafts.forEach { draft ->
            if (draft.type == Draft.Type.AutoSave) {
                autoSaveCount++
            }
        }

        // With 5 auto-saves and a limit of 3, deleteCount is 2. With exactly 3 it is 0 and nothing
        // is removed.
        if (autoSaveCount >= maxAutoSaveItemCount) {
            // 古いものから順に削除する
            // 削除数 = autoSaveCount - 保存上限数
            val deleteCount = autoSaveCount - maxAutoSaveItemCount
            logger.dd { "delete old auto-save[$deleteCount]" }

            var autoSavedIndexes = ArrayList<Int>()
            var loopCount = 0
            // The first deleteCount auto-saves in list order are removed along with their media
            // files. Indexes are gathered in ascending order, as Drafts.deleteAt needs.
            drafts.forEachIndexed { index, draft ->
                if (draft.type == Draft.Type.AutoSave) {
                    if (loopCount < deleteCount) {
                        loopCount++

                        logger.dd { "delete old auto-save at[$index]" }
                        // 添付ファイルがあれば削除する
                        draft.deleteAttachedMediaFiles(context)

                        // 削除対象に追加する
                        autoSavedIndexes.add(index)
                    }
                }
            }

            // 削除対象を削除
            drafts.deleteAt(autoSavedIndexes.toIntArray())
        }

        // データを保存する
        repository.save(drafts)

        logger.ii("saved-auto-drafts[${drafts.size()}]")
    }

    /**
     * Unpinning leaves the draft in place. Pinning removes it and appends it at the end, and the
     * list is saved either way.
     */
    fun pinOrUnpinDraft(drafts: Drafts, selectedDraftIndex: Int) {
        // 対象の下書きを取得
        val draft = drafts[selectedDraftIndex]
        if (draft.type == Draft.Type.Pinned) {
            // ピン留め解除
            draft.type = Draft.Type.Draft
        } else {
            // ピン留めする(末尾に移動する)
            drafts.deleteAt(selectedDraftIndex)
            drafts.add(draft)
            draft.type = Draft.Type.Pinned
        }

        // ドラフト保存
        repository.save(drafts)
    }

    /**
     * Only the Draft type is removed from the list. The list is saved in every case and the draft
     * is returned to the caller.
     */
    fun restoreDraft(drafts: Drafts, draftIndex: Int): Draft {
        // 下書きからの復帰処理
        val draft = drafts[draftIndex]

        // 処理前ログ
        logger.dd {
            val id = draft.draftKey
            "restore draft[$draftIndex] type[${draft.type}], id[$id], body[${draft.body}]"
        }

        when (draft.type) {
            Draft.Type.Draft -> {
                // 下書きなので削除する
                logger.dd { "下書きなので削除する" }
                drafts.deleteAt(draftIndex)
            }
            Draft.Type.Pinned -> {
                // ピン留めなので削除しない
                logger.dd { "ピン留めなので削除しない" }
            }
            Draft.Type.AutoSave -> {
                // 自動保存なので削除しない
                logger.dd { "自動保存なので削除しない" }
            }
        }
        // 下書きデータ保存
        repository.save(drafts)
        return draft
    }

    /**
     * afKey names the stored file, and its description is read from afKey + "_description". i
     * picks the attachment slot in the FileAttachDelegate name arrays and must be within their
     * bounds. Returns false when the key is absent or the file cannot be opened or copied.
     */
    fun restoreDraftImage(fileAttachDelegate: FileAttachDelegate, draft: Draft, afKey: String, i: Int): Boolean {
        // 復帰予定画像ファイルを取得(gif, mp4, jpg)

        val fileDraft = draft.getString(afKey)
        if (fileDraft != null) {
            try {
                // 戻し先ファイル名を生成し、コピーする
                val inputStream = context.openFileInput(fileDraft)

                // 生成元のファイルの拡張子を維持して、内部ファイルを生成する
                var newPhotoPath: String = FileAttachDelegate.PHOTO_FILENAMES_JPG[i]
                if (fileDraft.endsWith(".gif")) {
                    newPhotoPath = FileAttachDelegate.PHOTO_FILENAMES_GIF[i]
                } else if (fileDraft.endsWith(".mp4")) {
                    newPhotoPath = FileAttachDelegate.VIDEO_FILENAMES[i]
                }

                val outputStream = context.openFileOutput(newPhotoPath, Context.MODE_PRIVATE)

                // If the copy fails, false is returned before any source file is deleted.
                if (IOUtil.copyFile(inputStream, outputStream)) {
                    val description = draft.getString(afKey + "_description")
                    val attachedMedia = AttachedMedia(newPhotoPath).also {
                        it.description = description
                    }
                    fileAttachDelegate.mAttachedFiles.add(attachedMedia)

                    logger.ii("draft: restored file:[$fileDraft]=>[$newPhotoPath]")
                } else {
                    return false
                }

                // データ破棄
                when (draft.type) {
                    // The stored source file is removed only for the Draft type, as in
                    // restoreDraft, so pinned and auto-saved drafts keep their media.
                    Draft.Type.Draft -> {
                        // 下書きなので削除する
                        context.deleteFile(fileDraft)
                        logger.ii("draft: deleted photo[$fileDraft]")
                    }

                    Draft.Type.Pinned -> {
                        // ピン留めなので削除しない
                    }
                    Draft.Type.AutoSave -> {
                        // 自動保存なので削除しない
                    }
                }
                return true
            } catch (e: FileNotFoundException) {
                logger.ee(e)
            }
        }
        return false
    }

    /**
     * Loads the full list itself, appends the draft and saves, so a Drafts held by a caller does
     * not see this entry. The draft's key is returned.
     */
    fun saveToDraft(draft: Draft): Long {
        // [新アイテム追加]
        logger.dd { "new draft entry[" + draft.toJson() + "]" }
        val drafts = repository.load()
        drafts.add(draft)
        repository.save(drafts)

        logger.ii("saved drafts:${drafts.size()}")

        return draft.draftKey
    }
}
