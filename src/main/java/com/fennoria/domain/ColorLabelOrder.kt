/*
 * Keeps a permutation of color-box indices, starting as the identity 0 to count-1. It is restored
 * from the "LabelColorOrder" preference, rearranged by swap and written back by save. ordered
 * applies it to a ColorBox array, so call load before ordered for a stored order to take effect.
 */
package com.fennoria.domain

import android.content.SharedPreferences

import com.fennoria.common.util.PrefUtil

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import org.json.JSONArray

class ColorLabelOrder(count: Int) {
    private val order = (0 until count).toMutableList()

    fun load(pref: SharedPreferences) {
        pref.getString("LabelColorOrder", null)?.let {
            val tokenizer = JSONLongArrayTokenizer(it)
            for (i in order.indices) {
                // nextLong returns -1 once the stored array runs out, so a shorter stored list
                // leaves the remaining positions at their identity values.
                val n = tokenizer.nextLong()
                if (n == -1L) break
                order[i] = n.toInt()
            }
            if (TkConfig.debugMode) {
                MyLog.dd("orderArray :" + JSONArray(order))
            }
        }
    }

    fun ordered(allColorBoxes: Array<ColorBox>): Array<ColorBox> {
        val ordered: Array<ColorBox> = allColorBoxes.clone()
        for (i in order.indices) {
            // Example: order [2,0,1] gives [c2,c0,c1]; elements past order.size keep their cloned
            // values.
            ordered[i] = allColorBoxes[order[i]]
        }
        return ordered
    }

    fun save() {
        PrefUtil.getSharedPreferences().edit().apply {
            val orderArray = JSONArray(order)
            if (TkConfig.debugMode) {
                MyLog.dd("orderArray :$orderArray")
            }
            putString("LabelColorOrder", orderArray.toString())
        }.apply()
    }

    fun swap(i: Int, j: Int) {
        // Equal indices are rejected as well, not treated as a no-op.
        if (i < 0 || i >= order.size || j < 0 || j >= order.size || i == j) {
            throw IllegalArgumentException("invalid position [$i], new[$j], size[${order.size}]")
        }
        val tmp = order[i]
        order[i] = order[j]
        order[j] = tmp
    }
}
