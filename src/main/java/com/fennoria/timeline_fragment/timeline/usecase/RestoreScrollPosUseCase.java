/*
 * Restores a timeline's scroll position from the data id and pixel offset the fragment saved. It
 * finds the list item with that id and scrolls so the item sits at the saved offset. The place
 * argument only tags log lines so calls from different spots can be told apart.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.view.ViewGroup;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.util.MyLog;

public final class RestoreScrollPosUseCase {
    public final TimelineFragment f;

    public RestoreScrollPosUseCase(TimelineFragment f) {
        this.f = f;
    }

    public final TimelineFragment getF() {
        return f;
    }

    public final void restoreScrollPos(String place) {
        boolean success = false;
        long id = f.getMLastRecyclerViewDataId();
        int y = f.getMLastRecyclerViewY();
        // A negative id means no position was saved; then only a warning is logged.
        if (id >= 0) {
            MyLog.dd("スクロール位置復帰 探索開始[" + place + "][" + id + "][" + y + "]");

            final int count = f.getMStatusList().size();
            // Linear search by id where the first match wins; with saved id 42 and y 30 found at
            // index 7, the list scrolls to position 7 offset by 30.
            for (int i = 0; i < count; i++) {
                if (((ListData) f.getMStatusList().get(i)).getId() == id) {
                    MyLog.dd("スクロール位置復帰 => Found at " + i + " [" + place + "][" + id + "][" + y + "]");

                    // 保存しておいたオフセットでスクロール
                    RecyclerViewUtil.scrollToPositionWithOffset(f.getMRecyclerView(), i, y);

                    // ViewPagerにフォーカスをあわせる
                    FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
                    if (fennoRiaActivity != null) {
                        ViewGroup viewPager = fennoRiaActivity.getMViewPager();
                        if (viewPager != null) {
                            viewPager.requestFocus();
                        }
                    }
                    success = true;
                    break;
                }
            }
            if (success) {
                MyLog.dd("スクロール位置復帰 => 完了[" + place + "][" + id + "][" + y + "]");
            } else {
                // When the item is no longer in the list, the scroll position is left unchanged
                // and only an error is logged.
                MyLog.ee("スクロール位置復帰 => 失敗(NotFound)[" + place + "][" + id + "][" + y + "]");
            }
        } else {
            MyLog.ww("スクロール位置復帰不可(復帰位置不明) [" + place + "][" + id + "][" + y + "]");
        }
    }
}
