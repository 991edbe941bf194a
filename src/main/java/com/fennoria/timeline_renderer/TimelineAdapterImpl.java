/*
 * RecyclerView adapter for timeline rows that hands data and drawing to a TimelineRenderer. The
 * item count and the items come from renderer.getItems(). Each bind cancels the holder's earlier
 * async tasks, records the holder's position and calls render. The adapter is itself the click and
 * long-click listener for every row, quote border and image. A clicked view is mapped back to an
 * adapter position through the attached RecyclerView, and the click is then sent, by view id, to
 * the configured OnRowClickListener.
 */
package com.fennoria.timeline_renderer;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.core.AppCache;
import com.fennoria.core.R;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_renderer_api.TimelineAdapter;
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder;
import com.fennoria.timeline_renderer_api.TimelineRenderer;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;

public final class TimelineAdapterImpl extends TimelineAdapter implements View.OnClickListener, View.OnLongClickListener {

    @Nullable
    public RecyclerView mRecyclerView;
    public final LayoutInflater inflater;

    public TimelineAdapterImpl(@NonNull Activity activity, @NonNull TimelineRenderer renderer) {
        super(renderer);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public boolean isSameActivity(@NonNull Activity activity) {
        // Reference comparison, so it is true only for the very activity the renderer was built
        // with.
        return getRenderer().getActivity() == activity;
    }

    @Override
    public boolean isSameFragment(@NonNull Fragment fragment) {
        return getRenderer().getFragment() == fragment;
    }

    /**
     * タップされたときのポジションを取得
     */
    private int getItemPosition(View view) {
        // Returns NO_POSITION (-1) when the adapter is detached, when no row root is found above
        // the view, or when the RecyclerView reports a position outside 0..items.size()-1.
        if (mRecyclerView == null) return RecyclerView.NO_POSITION;

        View root = MyRowAdapterUtil.findRootView(view);
        if (root == null) {
            MyLog.ww("but root view not found");
            return RecyclerView.NO_POSITION;
        }

        int position = mRecyclerView.getChildAdapterPosition(root);
        MyLog.dd("[" + position + "]");
        if (position < 0 || position >= getRenderer().getItems().size()) {
            MyLog.ee("invalid position[" + position + "]");
            return RecyclerView.NO_POSITION;
        }

        return position;
    }

    @Override
    public int getFirstNonMuteItemPosition() {
        // With mute disabled the result is 0 even if the list is empty.
        if (getRenderer().getConfig().getDisableMute()) {
            // ミュート無効
            return 0;
        }

        LinkedList<ListData> items = getRenderer().getItems();
        // Returns the first item that is not a status or whose status id is absent from the mute
        // cache. For example, [muted status, muted status, non-status] gives 2, while an empty
        // list or an all-muted list gives NO_POSITION.
        for (int i = 0, size = items.size(); i < size; ++i) {
            ListData item = items.get(i);
            if (item.type != ListData.Type.STATUS) {
                // タイムライン以外ならミュートチェックせずに有効位置とする
                return i;
            }
            long targetStatusId = item.getId();
            if (AppCache.sMuteStatusIdCache.get(targetStatusId) == null) {
                // ミュートなし
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return getRenderer().getItems().size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @NonNull
    @Override
    public TimelineAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View
        View v = inflater.inflate(R.layout.list_row_timeline, parent, false);

        // ViewHolder
        TimelineAdapterViewHolder holder = new TimelineAdapterViewHolderImpl(v);

        // クリック/ロングクリックリスナーの設定
        v.setOnClickListener(this);

        v.setOnLongClickListener(this);

        // Images use this same adapter as their listener, so onClick and onLongClick tell them
        // apart by view id.
        TimelineAdapterViewHolderExtKt.setImageClickListener(holder, this);

        TimelineAdapterViewHolderExtKt.setImageLongClickListener(holder, this);

        // Quote border click
        holder.getQuoteAreaBorder().setOnClickListener(this);

        // 選択背景の設定
        v.setBackgroundResource(holder.getSelectableItemBackgroundId());
        // The tag holds the holder, so code that has only the row view can reach its holder.
        v.setTag(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TimelineAdapterViewHolder holder, int position) {
        // Cancels work started for the row's previous item so late results do not land on the new
        // item; QuoteStatusLoadTask also checks the position as a second guard.
        if (!holder.getTasks().isEmpty()) {
            // 直前の非同期処理をキャンセル
            for (AsyncTask task : holder.getTasks()) {
                task.cancel(true);
            }
            holder.getTasks().clear();
        }

        // Stored before render; QuoteStatusLoadTask compares its saved position against this value
        // when its result arrives.
        holder.setCurrentPosition(position);

        // 画像にダミーURLを設定しておく
        TimelineAdapterViewHolderExtKt.setDummyUrlToPhotoImages(holder);

        ListData item = getRenderer().getItems().get(position);

        getRenderer().render(holder, position, item);
    }

    @Override
    public void onClick(@NonNull View v) {

        int position = getItemPosition(v);
        // Catches NO_POSITION from getItemPosition when the row could not be located.
        if (position < 0) return;

        MyLog.d("MyRowAdapterForTimeline: onClick[" + position + "]");

        ListData item = getRenderer().getItems().get(position);

        // 個別アクション
        TimelineAdapter.OnRowClickListener listener = getRenderer().getConfig().getOnRowClickListener();
        // Without a configured listener, clicks do nothing.
        if (listener == null) return;

        // Dispatches by id; each photo and its video mark map to the same 0-based index, 0 through
        // 4, and ids not listed are ignored.
        int id = v.getId();
        if (id == R.id.list_row_root) {
            listener.onClick(item, position, v);

        } else if (id == R.id.quote_area_border) {
            listener.onClickQuoteArea(item, position);

        } else if (id == R.id.thumb_image) {
            listener.onClickThumbnail(item, position);

        } else if (id == R.id.reply_user_thumb_icon) {
            listener.onClickReplyThumbnail(item, position);

        } else if (id == R.id.photo_image1 || id == R.id.photo_image1_video_mark) {
            listener.onClickPicture(v, item, position, 0);

        } else if (id == R.id.photo_image2 || id == R.id.photo_image2_video_mark) {
            listener.onClickPicture(v, item, position, 1);

        } else if (id == R.id.photo_image3 || id == R.id.photo_image3_video_mark) {
            listener.onClickPicture(v, item, position, 2);

        } else if (id == R.id.photo_image4 || id == R.id.photo_image4_video_mark) {
            listener.onClickPicture(v, item, position, 3);

        } else if (id == R.id.photo_image5 || id == R.id.photo_image5_video_mark) {
            listener.onClickPicture(v, item, position, 4);
        }
    }

    @Override
    public boolean onLongClick(@NonNull View v) {
        // Returns false when the row is not found, no listener is set, or the id is unhandled, so
        // the long click is not consumed; the quote border has no long-click case.
        int position = getItemPosition(v);
        if (position < 0) return false;

        ListData item = getRenderer().getItems().get(position);

        // 個別アクション
        TimelineAdapter.OnRowClickListener listener = getRenderer().getConfig().getOnRowClickListener();
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.list_row_root) {
                return listener.onLongClick(item, position, v);

            } else if (id == R.id.thumb_image) {
                return listener.onLongClickThumbnail(item, position);

            } else if (id == R.id.photo_image1 || id == R.id.photo_image1_video_mark) {
                return listener.onLongClickPicture(v, item, position, 0);

            } else if (id == R.id.photo_image2 || id == R.id.photo_image2_video_mark) {
                return listener.onLongClickPicture(v, item, position, 1);

            } else if (id == R.id.photo_image3 || id == R.id.photo_image3_video_mark) {
                return listener.onLongClickPicture(v, item, position, 2);

            } else if (id == R.id.photo_image4 || id == R.id.photo_image4_video_mark) {
                return listener.onLongClickPicture(v, item, position, 3);

            } else if (id == R.id.photo_image5 || id == R.id.photo_image5_video_mark) {
                return listener.onLongClickPicture(v, item, position, 4);
            }
        }

        return false;
    }
}
