/*
 * Shows the cached Twitter users for picking a screen name, filtered by the typed prefix. Each
 * load reads the user info store on the IO dispatcher, converts each TwUserInfo to a TPUserInfo
 * and refills mUserInfoList in place on the main thread. The adapter shares that list, so a refill
 * is followed by notifyDataSetChanged. Typing reloads with the new prefix, a tap fills the field
 * and confirms, and a long press deletes the user and reloads unfiltered. onCreate creates the
 * adapter before the first load.
 */
package com.fennoria.core_tw

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.fennoria.common.R as CommonResources
import com.fennoria.core.R as CoreResources
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Theme
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

/**
 * Dialog for picking a Twitter screen name: the users cached in the user info store, filtered by
 * the typed prefix. Tapping a row fills the field and confirms it; a long press offers to delete
 * the user from the cache. onSelected gets the typed (or picked) name; empty text keeps the dialog
 * open.
 */
class TwScreenNameSelectDialog(
    context: Context,
    private val lifecycleScope: CoroutineScope,
    private val onSelected: (screenName: ScreenName) -> Unit,
) : AppCompatDialog(context), KoinComponent {

    private val logger = MyLogger("[TwScreenNameSelectDialog] ")

    /**
     * Koin's inject is lazy, so the store is resolved on first use, with this dialog's logger as
     * its parameter.
     */
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }

    /**
     * Null until onCreate runs; the null-safe call in loadUserInfo needs this.
     */
    private var mAdapter: ScreenNameSelectDialogAdapter? = null

    /**
     * The adapter holds this same list; it is changed only in place.
     */
    private val mUserInfoList = LinkedList<TPUserInfo>()

    /**
     * The filter text last handled; repeated text events are skipped.
     */
    private var mLastTextEditText: String = ""

    /**
     * The running load. Each new load cancels it, so a slower earlier query cannot refill the list
     * after a newer one.
     */
    private var mLoadJob: Job? = null

    /**
     * The cached screen name goes into fullAcct as its raw value; every other field is copied one
     * to one.
     */
    private fun TwUserInfo.toTPUserInfo(): TPUserInfo = TPUserInfo().also {
        it.userId = userId
        it.fullAcct = screenName.rawValue
        it.name = name
        it.profileUrl = profileUrl
        it.lastMentionedAt = lastMentionedAt
        it.createdAt = createdAt
        it.updatedAt = updatedAt
    }

    /**
     * A null prefix lists users without a filter. At most 50 users are asked for.
     */
    private fun loadUserInfo(prefix: String?) {
        mLoadJob?.cancel()
        mLoadJob = lifecycleScope.launch(Dispatchers.Main) {
            val userInfoList = withContext(Dispatchers.IO) {
                userInfoDataStore.getUserInfoList(prefix, 50)
            }
            logger.dd { "prefix[$prefix]: ${userInfoList.size}" }
            // The list is cleared and refilled rather than replaced, because the adapter holds
            // this same instance. It is changed only on the main dispatcher.
            mUserInfoList.clear()
            userInfoList.forEach { mUserInfoList.add(it.toTPUserInfo()) }
            mAdapter?.notifyDataSetChanged()
        }
    }

    private fun confirmToDeleteUser(position: Int) {
        // The user is read before the alert opens, so a reload while the alert is shown does not
        // change which user is deleted.
        val userInfo = mUserInfoList[position]
        MyAlertDialog.Builder(context).run {
            setAppIcon()
            setTitle(userInfo.name)
            setMessage("Delete @${userInfo.fullAcct}, OK?")
            setPositiveButton(CommonResources.string.common_yes) { _, _ ->
                lifecycleScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        userInfoDataStore.deleteUserInfo(userInfo.userId)
                    }
                    // The unfiltered list is shown again, whatever text is in the field.
                    loadUserInfo(null)
                }
            }
            setNegativeButton(CommonResources.string.common_no, null)
            show()
        }
    }

    private fun onClickOKButton() {
        // The field's text is used, not a list row, so a name that is not cached can also be
        // chosen.
        val screenName = findViewById<EditText>(CoreResources.id.search_edit)!!.text.toString()
        // Empty text returns without calling onSelected, and the dialog stays open. Blank text
        // such as " " is not empty and passes.
        if (screenName.isEmpty()) {
            return
        }
        onSelected(ScreenName(screenName))
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(CoreResources.layout.dialog_screen_name_select)

        findViewById<RelativeLayout>(CoreResources.id.screenNameSelectDialogRoot)!!.setBackgroundResource(
            if (Theme.currentTheme.isLightTheme) {
                CoreResources.drawable.screen_name_select_dialog_bg_white
            } else {
                CoreResources.drawable.screen_name_select_dialog_bg_black
            }
        )
        findViewById<TextView>(CoreResources.id.at_text)!!.setTextColor(Theme.currentTheme.titleTextColor.value)
        findViewById<EditText>(CoreResources.id.search_edit)!!.run {
            setTextColor(Theme.currentTheme.titleTextColor.value)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(editable: Editable) {
                    val text = editable.toString()
                    // mLastTextEditText starts as "". For example, typing "a" loads with "a", and
                    // deleting it loads again with "" rather than null.
                    if (text == mLastTextEditText) {
                        return
                    }
                    loadUserInfo(text)
                    mLastTextEditText = text
                }
            })
        }
        // The cached users are listed only; there is nothing to reload from here.
        findViewById<ImageButton>(CoreResources.id.reload_button)!!.visibility = View.GONE
        findViewById<Button>(CoreResources.id.cancel_button)!!.setOnClickListener { dismiss() }
        findViewById<Button>(CoreResources.id.ok_button)!!.setOnClickListener { onClickOKButton() }

        // The adapter gets mUserInfoList itself, which is why loadUserInfo only refills that list
        // in place.
        mAdapter = ScreenNameSelectDialogAdapter(context, android.R.layout.simple_list_item_1, mUserInfoList)
        findViewById<ListView>(CoreResources.id.list)!!.run {
            adapter = mAdapter
            setOnItemClickListener { _, _, position, _ ->
                if (position in mUserInfoList.indices) {
                    // setText fires afterTextChanged, which starts a load for that name before
                    // onClickOKButton dismisses the dialog.
                    findViewById<EditText>(CoreResources.id.search_edit)!!.setText(mUserInfoList[position].fullAcct)
                    onClickOKButton()
                }
            }
            setOnItemLongClickListener { _, _, position, _ ->
                if (position in mUserInfoList.indices) {
                    confirmToDeleteUser(position)
                }
                // Returning true consumes the long press, so no item click follows it.
                true
            }
        }

        // Focus and the soft keyboard come 400 ms after onCreate. The safe call skips this if the
        // field is not found.
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<EditText>(CoreResources.id.search_edit)?.let {
                it.requestFocus()
                SoftKeyboardUtil.showSoftKeyboard(context, it)
            }
        }, 400)

        // The first load is unfiltered. mLastTextEditText stays "", so the text watcher handles
        // the first typed character.
        loadUserInfo(null)
    }
}
