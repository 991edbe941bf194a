/*
 * Keeps an ordered list of draft JSON objects parsed from JSON array text and writes it back as
 * array text. Reads wrap the stored object in a new Draft on each call, and adds store the Draft's
 * JSON.
 */
package com.fennoria.publish_common.draft

import org.json.JSONArray
import org.json.JSONObject

class Drafts {
    private val drafts = ArrayList<JSONObject>()

    constructor()

    /**
     * Throws org.json's JSONException when the text is not an array or an element is not an
     * object.
     */
    constructor(draftsText: String) {
        val jsonItems = JSONArray(draftsText)
        for (i in 0 until jsonItems.length()) {
            drafts.add(jsonItems.getJSONObject(i))
        }
    }

    fun forEachIndexed(action: (Int, Draft) -> Unit) {
        drafts.mapIndexed { index: Int, jsonObject: JSONObject ->
            action(index, Draft(jsonObject))
        }
    }

    fun forEach(action: (Draft) -> Unit) {
        drafts.map {
            action(Draft(it))
        }
    }

    fun findIndexed(condition: (Draft) -> Boolean): Pair<Draft, Int>? {
        drafts.forEachIndexed { index, jsonObject ->
            val draft = Draft(jsonObject)
            if (condition(draft)) {
                return Pair(draft, index)
            }
        }
        return null
    }

    fun size(): Int {
        return drafts.size
    }

    operator fun get(i: Int): Draft {
        return Draft(drafts[i])
    }

    fun deleteAt(i: Int) {
        drafts.removeAt(i)
    }

    /**
     * Indexes must be ascending and free of duplicates. Removing from the back keeps earlier
     * positions valid, so [1, 3] removes 3 first and then 1.
     */
    fun deleteAt(indexes: IntArray) {
        // 後ろから削除してインデックスのずれを防ぐ
        indexes.reversed().forEach {
            drafts.removeAt(it)
        }
    }

    /**
     * Non-pinned items keep their list order and pinned ones follow, so [Pinned, AutoSave, Draft]
     * is written as [AutoSave, Draft, Pinned].
     */
    fun toJsonText(): String {
        // 保存時にはピン留めアイテムを最後に配置する
        val jsonArray = JSONArray()
        val drafts = drafts.map { Draft(it) }

        // ピン留め以外を追加
        drafts.forEachIndexed { index, draft ->
            if (draft.type == Draft.Type.Pinned) return@forEachIndexed
            jsonArray.put(this.drafts[index])
        }
        // ピン留めを追加
        drafts.forEachIndexed { index, draft ->
            if (draft.type != Draft.Type.Pinned) return@forEachIndexed
            jsonArray.put(this.drafts[index])
        }
        return jsonArray.toString()
    }

    fun add(draft: Draft) {
        drafts.add(draft.toJson())
    }

    fun add(i: Int, draft: Draft) {
        drafts.add(i, draft.toJson())
    }
}
