package jp.quasatro.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ListAdapter
import android.widget.ListView
import androidx.activity.ComponentActivity
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * アプリ共通の AlertDialog。
 *
 * sUseOriginalDialog が true なら端末標準(Activity のテーマ)のダイアログを、false ならマテリアルデザインの
 * ダイアログを使う。ダイアログ本体は alertDialog で参照できる。
 */
class MyAlertDialog(val alertDialog: AlertDialog) {

    companion object {
        /**
         * 端末標準のダイアログを使うか。設定画面の「マテリアルデザインのダイアログを使う」の逆の値。
         */
        @JvmField
        var sUseOriginalDialog = true
    }

    val context: Context
        get() = alertDialog.context

    val window: Window?
        get() = alertDialog.window

    val listView: ListView?
        get() = alertDialog.listView

    val isShowing: Boolean
        get() = alertDialog.isShowing

    /**
     * タイトルの View。表示前など見つからない場合は null。
     */
    val titleView: View?
        get() {
            val id = alertDialog.context.resources.getIdentifier("alertTitle", "id", "android")
            return if (id != 0) alertDialog.findViewById(id) else null
        }

    fun show(): MyAlertDialog {
        alertDialog.show()
        return this
    }

    fun dismiss() {
        alertDialog.dismiss()
    }

    fun getButton(whichButton: Int): Button = alertDialog.getButton(whichButton)

    fun setIcon(icon: Drawable?) {
        alertDialog.setIcon(icon)
    }

    fun <T : View> findViewById(id: Int): T? = alertDialog.findViewById(id)

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        alertDialog.setOnCancelListener(listener)
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        alertDialog.setOnDismissListener(listener)
    }

    /**
     * MyAlertDialog を作る Builder。設定メソッドは Builder 自身を返す。
     */
    class Builder(private val ownerContext: Context?) {

        private val builder: AlertDialog.Builder = if (sUseOriginalDialog) {
            AlertDialog.Builder(ownerContext)
        } else {
            AlertDialog.Builder(ownerContext, android.R.style.Theme_Material_Light_Dialog_Alert)
        }

        val context: Context
            get() = builder.context

        fun setTitle(titleId: Int): Builder {
            builder.setTitle(titleId)
            return this
        }

        fun setTitle(title: CharSequence?): Builder {
            builder.setTitle(title)
            return this
        }

        fun setMessage(messageId: Int): Builder {
            builder.setMessage(messageId)
            return this
        }

        fun setMessage(message: CharSequence?): Builder {
            builder.setMessage(message)
            return this
        }

        fun setIcon(iconId: Int): Builder {
            builder.setIcon(iconId)
            return this
        }

        fun setIcon(icon: Drawable?): Builder {
            builder.setIcon(icon)
            return this
        }

        /**
         * アプリのアイコンをダイアログのアイコンにする。
         */
        fun setAppIcon(): Builder {
            builder.setIcon(context.applicationInfo.loadIcon(context.packageManager))
            return this
        }

        /**
         * アプリ名をタイトルに、アプリのアイコンをアイコンにする。
         */
        fun setAppTitleWithIcon(): Builder {
            builder.setTitle(context.applicationInfo.loadLabel(context.packageManager))
            return setAppIcon()
        }

        @JvmOverloads
        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder {
            builder.setPositiveButton(textId, listener)
            return this
        }

        @JvmOverloads
        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder {
            builder.setPositiveButton(text, listener)
            return this
        }

        @JvmOverloads
        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder {
            builder.setNegativeButton(textId, listener)
            return this
        }

        @JvmOverloads
        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder {
            builder.setNegativeButton(text, listener)
            return this
        }

        @JvmOverloads
        fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder {
            builder.setNeutralButton(textId, listener)
            return this
        }

        @JvmOverloads
        fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder {
            builder.setNeutralButton(text, listener)
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            builder.setCancelable(cancelable)
            return this
        }

        fun setItems(items: Array<out CharSequence>?, listener: DialogInterface.OnClickListener?): Builder {
            builder.setItems(items, listener)
            return this
        }

        fun setAdapter(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): Builder {
            builder.setAdapter(adapter, listener)
            return this
        }

        fun setView(view: View?): Builder {
            builder.setView(view)
            return this
        }

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): Builder {
            builder.setOnCancelListener(listener)
            return this
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): Builder {
            builder.setOnDismissListener(listener)
            return this
        }

        /**
         * The screen's lifecycle and saved state go with the window, for the Compose views that a
         * dialog's content holds (the timeline rows of the post previews).
         */
        fun create(): MyAlertDialog = MyAlertDialog(builder.create().also { dialog ->
            (ownerContext as? ComponentActivity)?.let { activity ->
                dialog.window?.decorView?.setViewTreeLifecycleOwner(activity)
                dialog.window?.decorView?.setViewTreeSavedStateRegistryOwner(activity)
            }
        })

        fun show(): MyAlertDialog = create().show()
    }
}
