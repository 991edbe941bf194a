/*
 * Wraps a JSONObject holding one post draft and exposes typed properties over fixed keys, so the
 * draft can be stored and read back as plain JSON. Getters read the backing object on every call
 * and setters write straight into it, so nothing is cached. Generic put, get and has methods reach
 * keys that have no property. Attached media are kept as file names under attached_filename keys,
 * and deleteAttachedMediaFiles removes those files from app storage.
 */
package com.fennoria.publish_common.draft

import android.content.Context

import jp.quasatro.util.MyLog

import org.json.JSONObject

/**
 * ドラフトクラス
 */
@Suppress("EnumEntryName")
class Draft(private val json: JSONObject = JSONObject()) {
    enum class Type {
        Pinned,
        AutoSave,
        Draft,
    }

    /**
     * A missing key falls back to the string "-1", not to an empty string.
     */
    var accountId: String
        get() = json.optString("account_id", "-1")
        set(value) { json.put("account_id", value) }

    /**
     * インスタンス名
     *   保存されていない場合は空文字列
     */
    var accountInstanceName: String
        get() = json.optString("account_instance_name", "")
        set(value) { json.put("account_instance_name", value) }

    /**
     * Android's JSONObject removes the key when the value is null, so getString then returns null
     * for that key.
     */
    fun put(key: String, value: String?) {
        json.put(key, value)
    }

    fun put(key: String, value: Long) {
        json.put(key, value)
    }

    fun put(key: String, value: Boolean) {
        json.put(key, value)
    }

    /**
     * optString yields the "<null>" marker only when the key is absent or holds that exact text,
     * and that marker is mapped to null; an absent key and a stored empty string therefore stay
     * distinguishable.
     */
    fun getString(key: String): String? {
        return json.optString(key, "<null>").let {
            if (it == "<null>") {
                null
            } else {
                it
            }
        }
    }

    fun getLong(key: String, defaultValue: Long = -1L): Long {
        return json.optLong(key, defaultValue)
    }

    fun has(key: String): Boolean {
        return json.has(key)
    }

    val attachmentUrl: String?
        get() {
            return getString("attachment_url")
        }

    /**
     * Whether this draft has an attached file.
     */
    val hasAttachedFile: Boolean
        get() = getString("attached_filename1") != null

    /**
     * Body text
     */
    var body: String
        get() = json.optString("body", "")
        set(value) {
            json.put("body", value)
        }

    var visibilityValue: String?
        get() = getString("visibility")
        set(value) {
            json.put("visibility", value)
        }

    /**
     * Stored as two booleans. pinned wins when both are true, and Draft results when neither is
     * set. The setter always writes both flags, so at most one is true.
     */
    var type: Type
        get() {
            val pinned = json.optBoolean("pinned", false)
            val autoSave = json.optBoolean("auto_save", false)
            return when {
                pinned -> {
                    Type.Pinned
                }
                autoSave -> {
                    Type.AutoSave
                }
                else -> {
                    Type.Draft
                }
            }
        }
        set(value) {
            when (value) {
                Type.Pinned -> {
                    json.put("pinned", true)
                    json.put("auto_save", false)
                }
                Type.AutoSave -> {
                    json.put("pinned", false)
                    json.put("auto_save", true)
                }
                Type.Draft -> {
                    json.put("pinned", false)
                    json.put("auto_save", false)
                }
            }
        }

    var savedAt: Long
        get() = json.optLong("saved_at", 0L)
        set(value) {
            json.put("saved_at", value)
        }

    /**
     * The save time doubles as the identifier that DraftPresenter.deleteDraft matches against.
     */
    val draftKey: Long
        get() = savedAt

    /**
     * Spoiler text
     */
    var spoilerText: String?
        get() = getString("spoilerText")
        set(value) {
            json.put("spoilerText", value)
        }

    /**
     * Covers attached_filename and attached_filename1 to 4. Empty or missing names are skipped,
     * and the rest are deleted from the app's private files through Context.deleteFile.
     */
    fun deleteAttachedMediaFiles(context: Context) {
        for (key in arrayOf(
            "attached_filename",
            "attached_filename1",
            "attached_filename2",
            "attached_filename3",
            "attached_filename4"
        )) {
            val filename = json.optString(key, "")
            if (filename.isNotEmpty()) {
                context.deleteFile(filename)
                MyLog.ii("draft: deleted photo[$filename]")
            }
        }
    }

    fun optBoolean(key: String, defaultValue: Boolean): Boolean {
        return json.optBoolean(key, defaultValue)
    }

    // JSON へ変換
    fun toJson(): JSONObject {
        // Returns the backing object itself, so later changes made through either side are shared.
        return json
    }
}
