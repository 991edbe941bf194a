package com.fennoria.main_usecase_impl

import com.fennoria.shared_core.FeatureSwitch
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkConfig

/**
 * FennoRia2検出
 */
object FennoRia2Detector {
    /**
     * FennoRia 2 モード判定
     *
     * @return true: FennoRia 2 で起動, false: FennoRia 1 で起動
     */
    private fun isFennoRia2(): Boolean {
        // FennoRia 2 mode needs both debug mode and the debug setting. In every other case this
        // returns false.
        if (TkConfig.debugMode && TPConfig.enableDebugFennoRia2Mode.value) {
            // デバッグモード＋設定ON
            return true // FennoRia 2
        }

        return false
    }

    /**
     * FennoRia 2 のフラグを更新する
     */
    fun updateFennoRia2Flag() {
        FeatureSwitch.fennoRia2 = isFennoRia2()
        // Always cleared, whatever the mode result.
        FeatureSwitch.fennoRia2Tier = false
    }
}
