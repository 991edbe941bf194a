/*
 * Emoji image getter that, after a load, tells a RecyclerView adapter to redraw its rows, and
 * hands animation drawables to that adapter only when it is a TimelineAdapter.
 */
package com.fennoria.core.ui

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.FragmentActivity
import com.fennoria.timeline_renderer_api.TimelineAdapter
import java.lang.ref.WeakReference

class EmojiImageGetterForRowAdapter(
    activity: FragmentActivity,
    adapter: RecyclerView.Adapter<*>
) : EmojiImageGetterBase(activity) {

    /**
     * Weak reference, so this getter does not keep the adapter alive; once the adapter is
     * collected, both hooks do nothing.
     */
    private var mAdapterRef = WeakReference<RecyclerView.Adapter<*>>(adapter)

    @SuppressLint("NotifyDataSetChanged")
    override fun onAfterLoaded(loaded: Boolean, needsRelayout: Boolean) {
        if (loaded) {
            val adapter = mAdapterRef.get()
            if (adapter is TimelineAdapter) {
                adapter.notifyDataSetChangedForEmojiRedrawing(needsRelayout)
            } else if (adapter != null) {
                // Adapters other than TimelineAdapter get a full refresh, and needsRelayout is not
                // passed on.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onAnimationDrawableCreated(drawable: Drawable) {
        val adapter = mAdapterRef.get()
        if (adapter is TimelineAdapter) {
            adapter.storeAnimationDrawable(drawable)
        }
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        mAdapterRef = WeakReference(adapter)
    }
}
