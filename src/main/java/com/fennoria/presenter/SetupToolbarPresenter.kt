/*
 * Builds the main screen's custom action bar view and installs it on the support ActionBar. The
 * inflated layout carries three controls. The title text shows a toast on tap and the theme menu
 * on long press. The lightning icon stops or starts the user stream depending on
 * UserStreamManager.status. The accounts spinner is shown only under the stated conditions and is
 * filled by setupSpinner. The bar is styled and myUpdateActionBarIcons() is called last. If
 * supportActionBar is null, the listeners and spinner are still wired up, but the layout is never
 * attached.
 */
package com.fennoria.presenter

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.ActionBar
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.fennoria.AccountConfig
import com.fennoria.R
import com.fennoria.TPAccount
import com.fennoria.FennoRia
import com.fennoria.UserStreamManager
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.util.PrefUtil
import com.fennoria.domain.ThemeColor
import com.fennoria.usecase.UserStreamUseCase
import com.fennoria.util.TPUtil

import java.util.ArrayList

import jp.quasatro.a.h

object SetupToolbarPresenter {

    /**
     * The layout is inflated with a null root, so its size comes from the MATCH_PARENT params
     * passed to setCustomView instead.
     */
    @SuppressLint("InflateParams")
    @JvmStatic
    fun setupActionBarIconAndAccountsSpinner(tp: FennoRia) {

        val params = ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
        val layout =
            LayoutInflater.from(tp).inflate(R.layout.actionbar_custom_item_main_activity, null) as LinearLayout


        // タイトルテキスト（狭い画面用）
        val titleText = layout.findViewById<View>(R.id.alternativeTitle) as TextView
        titleText.setOnClickListener {
            // Shows the title's current text in a long toast.
            val text = titleText.getText()
            Toast.makeText(tp, text, Toast.LENGTH_LONG).show()
        }
        titleText.setOnLongClickListener {
            ShowThemeSelectMenuPresenter.showThemeSelectMenu(tp)
            // Returning true consumes the long press, so no click is delivered after it.
            true
        }

        // 雷アイコン（ユーザーストリーム）
        val juseiIcon = layout.findViewById<View>(R.id.lightning) as ImageButton
        juseiIcon.setOnClickListener {
            // A null status ignores the tap. Only CONNECTED and DISCONNECTED do anything, and
            // every other status falls through to the empty branch.
            val status = UserStreamManager.status ?: return@setOnClickListener
            when (status) {
                UserStreamManager.UserStreamStatus.CONNECTED -> {
                    h.a("UserStream停止")
                    UserStreamUseCase(tp).stopUserStream()
                    Toast.makeText(tp, R.string.menu_stop_userstream, Toast.LENGTH_SHORT).show()
                }
                UserStreamManager.UserStreamStatus.DISCONNECTED -> {
                    // The start toast appears only when switchUserStream() reports success.
                    if (UserStreamUseCase(tp).switchUserStream()) {
                        h.a("UserStream開始")
                        Toast.makeText(tp, R.string.menu_start_userstream, Toast.LENGTH_SHORT).show()
                    }
                }
                else -> {
                }
            }
        }

        val accounts = AccountConfig.getAccountsAutoMakeIfNoAccount(tp)

        // Accounts spinner
        val accountsSpinner = layout.findViewById<View>(R.id.accounts_spinner) as Spinner
        // The spinner needs at least two accounts, the title option turned on, and a fennoRiaType
        // of 0 or 1.
        val showAccountsSpinner = (tp.fennoRiaType == 0 || tp.fennoRiaType == 1)
                && TPConfig.showAccountOnTitle
                && accounts.size >= 2
        if (!showAccountsSpinner) {
            // アカウント切り替えスピナー非表示
            accountsSpinner.visibility = View.GONE
        } else {
            // スピナーを設定（スピナー操作でアカウント切り替え）
            setupSpinner(accountsSpinner, tp, accounts)

            // This flag is only ever set to true here. Hiding the spinner does not clear it.
            tp.showAccountsListOnActionBar = true

            accountsSpinner.visibility = View.VISIBLE
        }

        // Without an action bar the method returns, and the built layout is discarded.
        val actionBar = tp.supportActionBar ?: return
        actionBar.setCustomView(layout, params)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setBackgroundDrawable(ColorDrawable(ThemeColor.actionBarColor))
        actionBar.setElevation(tp.resources.getDimensionPixelSize(R.dimen.elevation).toFloat())
        tp.myUpdateActionBarIcons()
    }

    /**
     * Labels are added in the same order as accounts, so a spinner position is also an index into
     * accounts. The listener is installed before the initial setSelection, so it sees that
     * selection as its first callback.
     */
    private fun setupSpinner(spinner: Spinner, tp: FennoRia, accounts: List<TPAccount>) {

        // アカウント一覧
        val labels = ArrayList<String>()
        for (account in accounts) {
            // A null screenName on any account throws here.
            labels.add("@" + account.screenName!!)
        }
        spinner.adapter = ArrayAdapter(tp, R.layout.my_simple_spinner_dropdown_item, labels)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Stores the position from the first callback so that type 1 can put the spinner back
            // after switching.
            private var initialPosition = 0
            // Starts out true so that the first selection callback, which comes from the
            // programmatic initial selection and not from the user, is swallowed.
            private var initializingSpinners = true

            // アカウントスピナー操作コールバック
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Example: the current account is at index 1, so the first callback arrives with
                // position 1. It only records initialPosition = 1 and clears the flag.
                if (initializingSpinners) {
                    h.a("AccountSpinner.onItemSelected: skip by initializing [$position]")
                    initializingSpinners = false
                    initialPosition = position
                    return
                }
                h.a("AccountSpinner.onItemSelected: [$position]")
                // Guards against positions that fall outside the accounts list.
                if (position < 0 || position >= accounts.size) {
                    h.d("AccountSpinner.onItemSelected: invalid index [$position]")
                    return
                }
                val account = accounts[position]
                val sp = PrefUtil.getSharedPreferences(tp)
                // This compares with the pane's account for type 1 when one is given, otherwise with
                // the stored default account, or 0 if none is stored. Picking the account already in
                // use does nothing.
                val currentId = if (tp.fennoRiaType == 1 && tp.accountIdFromIntent != -1L)
                    tp.accountIdFromIntent
                else
                    sp!!.getLong("TwitterUserId", 0)
                if (account.userId == currentId) {
                    // 現在と同じアカウントなので処理不要
                    h.b("現在と同じアカウントなので処理不要")
                    return
                }
                Toast.makeText(tp, tp.getString(R.string.changing_account_to, account.screenName), Toast.LENGTH_SHORT)
                    .show()
                when (tp.fennoRiaType) {
                    // Type 0 hands the switch over to rebootAfterChangeAccount.
                    0 -> tp.rebootAfterChangeAccount(account)
                    1 -> {
                        TPUtil.showUser(tp, account.userId, tp.mTargetData, true)
                        // 他InitializingSpinnerの対策（選択状態をもとに戻す）
                        initializingSpinners = true
                        // The flag has just been re-armed, so the callback produced by this
                        // setSelection is absorbed instead of being treated as a new user choice.
                        spinner.setSelection(initialPosition)
                    }
                    else -> {}
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
            }
        }
        // A value of -1 means no pane account is known.
        var currentAccountId: Long = -1
        when (tp.fennoRiaType) {
            1 -> {
                // 現在のアカウント
                currentAccountId = tp.accountIdFromIntent
                h.e("current pane account[" + currentAccountId + "]")
            }
            else -> {}
        }
        // Covers every type other than 1, and type 1 when the intent gave no account. It falls
        // back to the stored "TwitterUserId", or 0 if none is stored.
        if (currentAccountId == -1L) {
            // デフォルトアカウント
            val sp = PrefUtil.getSharedPreferences(tp)
            currentAccountId = sp!!.getLong("TwitterUserId", 0)
        }
        h.e("initial account[$currentAccountId]")
        // The first account with a matching userId is selected. If none matches, setSelection is
        // not called at all.
        for (i in accounts.indices) {
            if (accounts[i].userId == currentAccountId) {
                spinner.setSelection(i)
                break
            }
        }
    }
}
