/*
 * Wraps a MyAlertDialog and its Builder behind a fluent API in which every Builder setter returns
 * the same Builder. The usual order is Builder setters, then create to wrap the built dialog in a
 * DialogHelper, then show. Builder.show does the last two in one step. Alias methods such as
 * setTitleText, setMessageText, showDialog and the adapter form of setItems forward to the same
 * calls as their counterparts.
 */
package jp.quasatro.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ListAdapter
import android.widget.ListView

/**
 * 以前の版の呼び出し元が使うダイアログ。ダイアログの作成と操作は MyAlertDialog が行う。
 */
class DialogHelper(val myAlertDialog: MyAlertDialog) {

    /**
     * Read from the wrapped dialog on each access, not cached.
     */
    val listView: ListView?
        get() = myAlertDialog.listView

    val window: Window?
        get() = myAlertDialog.window

    /**
     * Returns this so a caller can keep the helper from the same expression, as Builder.show does.
     */
    fun show(): DialogHelper {
        myAlertDialog.show()
        return this
    }

    fun dismiss() {
        myAlertDialog.dismiss()
    }

    /**
     * Alias of show that returns the same helper.
     */
    fun showDialog(): DialogHelper = show()

    fun setIcon(icon: Drawable?) {
        myAlertDialog.setIcon(icon)
    }

    fun getButton(whichButton: Int): Button = myAlertDialog.getButton(whichButton)

    class Builder(context: Context?) {

        // Every setter writes into this one MyAlertDialog.Builder, so a later call for the same
        // setting overrides an earlier one.
        private val builder = MyAlertDialog.Builder(context)

        // apply returns this Builder, which lets calls be chained.
        fun setTitle(titleId: Int): Builder = apply { builder.setTitle(titleId) }

        fun setTitle(title: CharSequence?): Builder = apply { builder.setTitle(title) }

        fun setTitleText(title: CharSequence?): Builder = setTitle(title)

        fun setMessage(messageId: Int): Builder = apply { builder.setMessage(messageId) }

        fun setMessage(message: CharSequence?): Builder = apply { builder.setMessage(message) }

        fun setMessageText(message: CharSequence?): Builder = setMessage(message)

        fun setIcon(iconId: Int): Builder = apply { builder.setIcon(iconId) }

        fun setIcon(icon: Drawable?): Builder = apply { builder.setIcon(icon) }

        // @JvmOverloads adds a Java overload without the listener, which then defaults to null.
        @JvmOverloads
        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder =
            apply { builder.setPositiveButton(textId, listener) }

        @JvmOverloads
        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder =
            apply { builder.setPositiveButton(text, listener) }

        @JvmOverloads
        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder =
            apply { builder.setNegativeButton(textId, listener) }

        @JvmOverloads
        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder =
            apply { builder.setNegativeButton(text, listener) }

        @JvmOverloads
        fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder =
            apply { builder.setNeutralButton(textId, listener) }

        @JvmOverloads
        fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder =
            apply { builder.setNeutralButton(text, listener) }

        fun setItems(items: Array<out CharSequence>?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setItems(items, listener) }

        // Despite its name, this sets an adapter, exactly as setAdapter does.
        fun setItems(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setAdapter(adapter, listener) }

        fun setAdapter(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setAdapter(adapter, listener) }

        fun setView(view: View?): Builder = apply { builder.setView(view) }

        fun setCancelable(cancelable: Boolean): Builder = apply { builder.setCancelable(cancelable) }

        /**
         * ボタン以外では閉じないようにする。
         */
        fun setNotCancelable(): Builder = setCancelable(false)

        /**
         * 設定画面へ誘導するダイアログなど、ボタン以外では閉じないダイアログとして準備する。
         */
        fun prepare(): Builder = setCancelable(false)

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): Builder =
            apply { builder.setOnCancelListener(listener) }

        // Each call builds a new dialog from the settings gathered so far and wraps it in a new
        // helper.
        fun create(): DialogHelper = DialogHelper(builder.create())

        // Creates and shows in one step and returns the shown helper.
        fun show(): DialogHelper = create().show()
    }
}
