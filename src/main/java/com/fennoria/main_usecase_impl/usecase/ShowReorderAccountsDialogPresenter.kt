/*
 * Shows a dialog in which the user drags accounts into a new order. show() loads all accounts with
 * their user data, builds a RecyclerView with ItemAdapter and attaches an ItemTouchHelper that
 * uses itemTouchHelperCallback. Dragging starts only from each row's handle. Each move swaps the
 * adapter's list entries and passes the same from/to positions to
 * tp.accountRepository.moveAccount, so the stored order changes during the drag. The OK button
 * then only calls the caller's callback to rebuild the account list.
 */
package com.fennoria.main_usecase_impl.usecase

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.toDrawable
import com.fennoria.main_usecase_impl.R
import com.fennoria.main_usecase_impl.databinding.ReorderAccountsDialogItemLayoutBinding
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SharedResourceUtil
import jp.quasatro.util.MyLog
import java.util.Collections

class ShowReorderAccountsDialogPresenter(private val tp: FennoRiaInterface) {

    private val logger = tp.logger

    /**
     * userWrapMap is keyed by the raw account id, which render uses to find the avatar.
     */
    class ItemAdapter(
            val items: List<TPAccount>,
            private val userWrapMap: HashMap<String, UserWrap>
    ) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

        class ViewHolder(val binding: ReorderAccountsDialogItemLayoutBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * Must be set through setItemTouchHelper before any row is touched; the drag handle
         * dereferences it with !!.
         */
        private var mItemTouchHelper: ItemTouchHelper? = null
        override fun getItemCount(): Int {
            return items.size
        }

        fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
            mItemTouchHelper = itemTouchHelper
        }

        private fun render(holder: ViewHolder, position: Int) {
            val account = items[position]
            // An account with no entry in the map gets a null avatar URL passed to Coil.
            val userWrap = userWrapMap[account.accountId.rawValue]
            val avatarUrl = userWrap?.avatarUrl

            // アバター画像を読み込む
            val v = holder.binding.icon
            val imageLoader = Coil.imageLoader(v.context)
            val request = ImageRequest.Builder(v.context)
                .data(avatarUrl)
                .target(v)
                .apply {
                    // The circle crop is applied only when the rounded-thumbnail setting is on;
                    // otherwise the avatar is loaded unchanged.
                    if (TPConfig.useRoundedThumbnail.value) {
                        transformations(CircleCropTransformation())
                    }
                }
            imageLoader.enqueue(request.build())

            val context = holder.binding.root.context
            holder.binding.label.text = ShowAccountListDelegate().makeAccountNameSpannable(account, context)
            val color = account.accountColor
            // Accounts with no colour get a transparent background. The view must be reset because
            // holders are reused.
            if (color != null) {
                holder.binding.backgroundColorView.background = SharedResourceUtil.makeAccountBackgroundDrawable2(color)
            } else {
                holder.binding.backgroundColorView.setBackgroundColor(TPColor.COLOR_TRANSPARENT.value)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            render(holder, position)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ReorderAccountsDialogItemLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            val holder = ViewHolder(binding)
            // Touching the handle is the only way to start a drag, because long-press drag is
            // turned off in the callback.
            holder.binding.dragHandle.setOnTouchListener { _, event ->
                MyLog.dd("dragHandle, event[$event]")

                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    MyLog.dd("masked dragHandle, event[$event]")
                    mItemTouchHelper!!.startDrag(holder)
                }
                // Returning false leaves the touch event unconsumed.
                false
            }
            return holder
        }
    }

    /**
     * This suspends while accounts load; callers must run it from a coroutine.
     */
    suspend fun show(updateAccountListCallback: () -> Boolean) {
        val context = tp

        val creator = AccountLoader(logger, context)
        val (accounts, userWrapMap) = creator.loadAsync(null, ServiceType.All)
        logger.dd {
            "start: selectableAccounts[${accounts.size}], ${userWrapMap.size}"
        }

        // Reordering needs at least two accounts. With one or none, a toast is shown and no dialog
        // opens.
        if (accounts.size < 2) {
            // アカウントが1つ以下
            Toast.makeText(context, "アカウントが2つ以上必要です", Toast.LENGTH_SHORT).show()
            return
        }

        // Dialogのviewを生成
        val dialogView = LayoutInflater.from(context).inflate(R.layout.reorder_accounts_dialog_layout, null)

        // The dialog layout must contain recycler_view, or !! throws.
        val recyclerView: RecyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_view)!!
        val adapter = ItemAdapter(accounts, userWrapMap)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // itemTouchHolder
        val helper = ItemTouchHelper(itemTouchHelperCallback)
        helper.attachToRecyclerView(recyclerView)
        // This links the helper to the adapter's drag handles before the dialog can receive
        // touches.
        adapter.setItemTouchHelper(helper)

        // show dialog
        val dialog = AlertDialog.Builder(context)
                .setTitle(context.getString(PublicResourceIds.string.account_list) + "(" + context.getString(PublicResourceIds.string.account_reorder) + ")")
                .setIcon(TPIcons.accounts.toDrawable(context))
                .setView(dialogView)
                .setPositiveButton("OK"
                ) { _, _ ->
                    logger.dd { "reordered:" }

                    // 再作成
                    updateAccountListCallback()
                }
        // The callback's Boolean result is ignored. Closing without OK keeps the moves already
        // made in the repository but skips the rebuild.
        dialog.show()
    }

    /**
     * Only vertical dragging is allowed; the swipe direction flags are 0.
     */
    private val itemTouchHelperCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // If the adapter is of another type, the move is logged and refused.
            val adapter = recyclerView.adapter as? ItemAdapter
            if (adapter == null) {
                logger.ee("adapter is null")
                return false
            }
            val fromPosition = viewHolder.absoluteAdapterPosition
            val toPosition = target.absoluteAdapterPosition
            logger.dd { "from[$fromPosition] to[$toPosition]" }
            // For a move from row 1 to row 2, both list entries swap places, and the repository
            // gets moveAccount(1, 2).
            Collections.swap(adapter.items, fromPosition, toPosition)

            tp.accountRepository.moveAccount(fromPosition, toPosition)

            // This tells the RecyclerView to animate the row to its new position without rebinding
            // every row.
            adapter.notifyItemMoved(fromPosition, toPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }
    }
}
