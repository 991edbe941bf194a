/*
 * Scrolls the fragment's list back to a saved item, found by its database id, and restores the
 * saved pixel offset. It searches the current status list for the first entry whose id matches,
 * scrolls there through the fragment's presenter, and asks the activity to give focus to its view
 * pager. A negative saved id counts as no saved position and only logs a warning; an id absent
 * from the list logs an error and leaves the scroll position unchanged.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import jp.quasatro.util.MyLogger;

import n.a0.d.Checks;

/**
 * リストのスクロール位置を復帰させる
 *
 */
public final class RestoreScrollPosUseCase {

    public final TimelineFragment f;
    public final MyLogger logger;

    public final TimelineFragment getF() {
        return this.f;
    }


    public RestoreScrollPosUseCase(TimelineFragment f) {
        Checks.checkNotNullParameter(f, "f");
        this.f = f;
        logger = this.f.getLogger();
    }

    /**
     * The fragment must already hold the restored list, since the search runs over its current
     * contents.
     */
    public final void restoreScrollPos() {
        long lastRecyclerViewDataId = f.getMLastRecyclerViewDataId();
        int lastRecyclerViewY = f.getMLastRecyclerViewY();
        // An id of 0 is a valid saved position; only negative values mean there is nothing to
        // restore.
        if (lastRecyclerViewDataId >= 0) {
            // データベースのIDで対象アイテムを検索する
            logger.dd("スクロール位置復帰 探索開始[" + lastRecyclerViewDataId + "][" + lastRecyclerViewY + "]");
            boolean found = false;
            // A linear search by id, because the item's index may have changed since its position
            // was saved.
            for (int i = 0; i < f.getMStatusList().size(); i++) {
                ListData item = f.getMStatusList().get(i);
                Checks.checkNotNullExpressionValue(item, "f.mStatusList[i]");
                if (item.getId() == lastRecyclerViewDataId) {
                    // 見つかった
                    found = true;
                    logger.dd("スクロール位置復帰 => Found at " + i + " [" + lastRecyclerViewDataId + "][" + lastRecyclerViewY + "]");
                    // For example, a saved id of 42 found at index 7 with a saved Y of 120 scrolls
                    // so that item 7 sits 120 px from the top.
                    f.getMRecyclerViewPresenter().scrollToPositionWithOffset(i, lastRecyclerViewY);
                    FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
                    if (fennoRiaActivity != null) {
                        fennoRiaActivity.requestViewPagerFocus();
                    }
                    // Stops at the first match, so duplicate ids resolve to the earliest index.
                    break;
                }
            }
            if (found) {
                logger.dd("スクロール位置復帰 => 完了[" + lastRecyclerViewDataId + "][" + lastRecyclerViewY + "]");
            } else {
                logger.ee("スクロール位置復帰 => 失敗(NotFound)[" + lastRecyclerViewDataId + "][" + lastRecyclerViewY + "]");
            }
        } else {
            logger.ww("スクロール位置復帰不可(復帰位置不明) [" + lastRecyclerViewDataId + "][" + lastRecyclerViewY + "]");
        }
    }
}
