package jp.quasatro.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.ListAdapter
import jp.quasatro.ui.MyAlertDialog

/**
 * 以前の版の呼び出し元が使うダイアログの Builder。ダイアログの作成は MyAlertDialog.Builder が行う。
 */
class AlertDialogBuilder(context: Context?) {

    private val builder = MyAlertDialog.Builder(context)

    fun setMessage(message: CharSequence?): AlertDialogBuilder = apply { builder.setMessage(message) }

    fun setAdapter(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { builder.setAdapter(adapter, listener) }

    fun create(): MyAlertDialog = builder.create()
}
