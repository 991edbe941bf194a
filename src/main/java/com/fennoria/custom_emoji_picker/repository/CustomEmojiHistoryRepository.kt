/*
 * Keeps an ordered in-memory list of emoji shortcodes per instance, stored as one comma-joined
 * preference string under prefKeyPrefix plus the instance name. load rebuilds the list from
 * storage and keeps only allowed codes, the editing methods change only memory, and save writes
 * the list back. updateEmojiHistoryToTopOrAdd runs these steps in that order after it fetches the
 * instance's emojis.
 */
package com.fennoria.custom_emoji_picker.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.core_fediverse.MstEmojisRepository
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.runBlocking

class CustomEmojiHistoryRepository(
    private val logger: MyLogger,
    private val prefKeyPrefix: String = "HistoryCodes_"
) {
    private val mShortcodes = ArrayList<String>()

    /**
     * Only the first match is removed before the code goes in at index 0, so [a,b,c] with b
     * becomes [b,a,c].
     */
    fun addOrMoveToTop(shortcode: String) {
        // まずは既存リストから消す
        val cnt = mShortcodes.size
        for (i in 0 until cnt) {
            if (shortcode == mShortcodes[i]) {
                // 発見、消して抜ける
                mShortcodes.removeAt(i)
                break
            }
        }
        // 先頭に追加
        mShortcodes.add(0, shortcode)

        // With 1001 entries the loop removes only index 1000, which leaves exactly 1000; with
        // exactly 1000 the range is empty.
        if (mShortcodes.size >= 1000) {
            // MAX超えたら末尾の不要な分を削除
            for (i in mShortcodes.size - 1 downTo 1000) {
                mShortcodes.removeAt(i)
            }
        }
    }

    operator fun get(i: Int): String {
        return mShortcodes[i]
    }

    /**
     * Returns the backing list itself, so it reflects later edits.
     */
    val shortcodes: List<String>
        get() = mShortcodes

    /**
     * If the key is missing, the current list stays as it is; otherwise the list is cleared, and
     * any code not in emojiSet is dropped for good at the next save.
     */
    fun load(instanceName: InstanceName, emojiSet: Set<String>) {
        val pref = PrefUtil.getSharedPreferences()
            .getString("$prefKeyPrefix$instanceName", null)
        if (pref != null) {
            mShortcodes.clear()
            for (code in pref.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
                if (!emojiSet.contains(code)) {
                    logger.dd { "invalid shortcode[$code]" }
                    continue
                }
                mShortcodes.add(code)
            }
        }
    }

    fun moveEmoji(emoji: TPEmoji, moveIndexDiff: Int) {
        if (moveIndexDiff == 0) {
            logger.dd { "移動なし" }
            return
        }

        val index = shortcodes.indexOf(emoji.shortcode)
        if (index < 0) {
            logger.ee("invalid index [${emoji.shortcode}], moveIndexDiff[$moveIndexDiff]")
            return
        }

        // The target is clamped to the list, so index 2 with diff -5 gives 0; in [a,b,c,d], b with
        // diff +2 becomes [a,c,d,b].
        val moveTo = (index + moveIndexDiff).coerceIn(0, shortcodes.size - 1)
        if (moveIndexDiff < 0) {
            logger.dd { "左に移動[$index] -> [$moveTo]" }
            mShortcodes.removeAt(index)
            mShortcodes.add(moveTo, emoji.shortcode)
        } else {
            logger.dd { "右に移動[$index] -> [$moveTo]" }
            mShortcodes.removeAt(index)
            mShortcodes.add(moveTo, emoji.shortcode)
        }
    }

    fun removeAt(position: Int) {
        mShortcodes.removeAt(position)
    }

    fun save(instanceName: InstanceName) {
        val pref = PrefUtil.getSharedPreferences()
        val editor = pref.edit()
        editor.putString("$prefKeyPrefix$instanceName", mShortcodes.joinToString(","))
        editor.apply()
    }

    /**
     * A new code is appended at the end, not the top.
     */
    fun toggle(shortcode: String) {
        if (mShortcodes.contains(shortcode)) {
            logger.dd { "ピン留め解除[$shortcode]" }
            mShortcodes.remove(shortcode)
        } else {
            logger.dd { "ピン留め[$shortcode]" }
            mShortcodes.add(shortcode)
        }
    }

    /**
     * Blocks the calling thread while the emoji list loads; a service type other than Mastodon or
     * Misskey throws IllegalArgumentException.
     */
    fun updateEmojiHistoryToTopOrAdd(
        shortcode: String,
        instanceName: InstanceName,
        serviceType: ServiceType,
    ) {
        val emojis = when (serviceType) {
            ServiceType.Mastodon -> {
                runBlocking {
                    MstEmojisRepository(logger, instanceName).loadAsyncAsTPEmoji(false)
                }
            }

            ServiceType.Misskey -> {
                val misskeyCustomEmoji = runBlocking {
                    MkyEmojisRepository(logger, instanceName).loadAsyncAsTPEmoji(false)
                }
                logger.dd { "絵文字ロード完了 emojis[${misskeyCustomEmoji.size}]" }
                logger.dd { "emoji[0]:[${misskeyCustomEmoji.firstOrNull()}]" }
                misskeyCustomEmoji
            }

            else -> throw IllegalArgumentException("Invalid service type: $serviceType")
        }
        val allowEmojiSet = emojis.map { it.shortcode }.toSet()
        if (!allowEmojiSet.contains(shortcode)) {
            // 該当する絵文字がこのインスタンスにないので処理不要
            logger.ww("該当する絵文字がこのインスタンスにないので処理不要[$shortcode]")
            return
        }
        logger.dd { "該当する絵文字がこのインスタンスにあるので履歴を更新する[$shortcode]" }

        // Reloading here discards unsaved in-memory edits.
        load(instanceName, allowEmojiSet)
        addOrMoveToTop(shortcode)
        save(instanceName)
    }
}
