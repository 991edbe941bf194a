/*
 * Decides whether a Misskey note or renote is muted, returning User, Word or None. Results are
 * kept per note id in SharedAppCache.sMuteStatusIdCache, read before any check and written after a
 * full check; notes involving the viewer's own account return None and are never cached. User
 * checks use toScreenNameWIN with the tab's instance name, word checks use uppercased text, both
 * through one lazily created MuteCheckerDelegate.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.usecase.MuteCheckerDelegate
import java.util.Locale
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note
import misskey4j.entity.User

class MkyMuteChecker(
    private val logger: MyLogger
) {
    private val delegate by lazy { MuteCheckerDelegate(logger) }

    /**
     * CW is tested first and returns early on a hit, otherwise the body test decides; both are
     * uppercased with Locale.US so case folding does not depend on the device locale.
     */
    private fun isMuteWord(note: Note): Boolean {
        // CW
        note.cw?.uppercase(Locale.US)?.let {
            if (delegate.isMuteWordOfUpperCase(it)) return true
        }

        // body
        note.getHumanReadableContent().uppercase(Locale.US).let {
            return delegate.isMuteWordOfUpperCase(it)
        }
    }

    fun isMuteNote(note: Note?, myUserId: AccountId, tabInstanceName: InstanceName) : MuteCheckResult {

        // ミュートユーザ判定
        val noteUser = note?.user ?: return MuteCheckResult.None // 補完されていない場合はミュート判定しない

        return isMuteNote(note, noteUser, myUserId, tabInstanceName)
    }

    fun isMuteRN(note: Note, myAccountId: AccountId, tabInstanceName: InstanceName): MuteCheckResult {
        // ミュートキャッシュ
        SharedAppCache.sMuteStatusIdCache.get(note.id)?.let {
            logger.d("mute by cache[RT] [${note.id}]")
            return it
        }

        val rtNote: User? = note.user
        val noteNoteOfRTed = note.getRenotedNoteOrNote()
        val noteUserOfRTed: User? = noteNoteOfRTed.user

        // If either the renoting user or the renoted note's author is the viewer, the note is not
        // muted and no cache entry is written.
        if (rtNote?.id != myAccountId.rawValue && noteUserOfRTed?.id != myAccountId.rawValue) {

            // Order is renoting user, then original author, then words of the note from
            // getRenotedNoteOrNote only; the outer note's own text is not checked.
            val muteCheckResult = if (isMuteUser(rtNote, tabInstanceName)) {
                MuteCheckResult.User
            } else if (isMuteUser(noteUserOfRTed, tabInstanceName)) {
                MuteCheckResult.User
            } else if (isMuteWord(noteNoteOfRTed)) {
                MuteCheckResult.Word
            } else {
                MuteCheckResult.None
            }
            SharedAppCache.sMuteStatusIdCache.put(note.id, muteCheckResult)
            logger.d("put mute cache[RT] [${note.id}]")
            return muteCheckResult
        } else {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }
    }

    /**
     * ミュートユーザ判定
     */
    fun isMuteUser(user: User?, tabInstanceName: InstanceName): Boolean {
        // A null user never counts as muted.
        user ?: return false

        return delegate.isMuteUser(user.toScreenNameWIN(tabInstanceName))
    }

    fun isMuteUser(screenNameWIN: ScreenNameWIN): Boolean {
        // ミュート？
        return delegate.isMuteUser(screenNameWIN)
    }

    /**
     * ミュートステータス判定
     */
    fun isMuteNote(note: Note?, noteUser: User, myUserId: AccountId, tabInstanceName: InstanceName): MuteCheckResult {

        // ミュートキャッシュ
        note?.let { status ->
            SharedAppCache.sMuteStatusIdCache.get(status.id)?.let {
                logger.d("mute by cache[STATUS][${status.id}][$it]")
                return it
            }
        }

        // 自分のツイートではない場合のみミュート判定をする
        if (noteUser.id == myUserId.rawValue) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        val muteCheckResult = if (isMuteUser(noteUser, tabInstanceName)) {
            MuteCheckResult.User
        } else if (note != null && isMuteWord(note)) {
            MuteCheckResult.Word
        } else {
            MuteCheckResult.None
        }

        note?.let { status ->
            SharedAppCache.sMuteStatusIdCache.put(status.id, muteCheckResult)
            logger.d("put mute cache[STATUS] [${status.id}][$muteCheckResult]")
        }

        return muteCheckResult
    }
}
