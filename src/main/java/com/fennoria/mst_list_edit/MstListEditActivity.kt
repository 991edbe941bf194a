/*
 * Lets the user create a Mastodon list or change an existing list's title and replies policy.
 * onCreate reads the target list id and account from the intent extras. An id of -1 means create
 * mode; any other id makes loadList fetch the list and doRender fill the form. The save button
 * rejects an empty name, then saveList sends a create or edit request and returns the list id with
 * the old and new names through setResult. Coroutines run on Dispatchers.Main under one Job that
 * onDestroy cancels, and the typed name survives recreation through the instance state bundle.
 */
package com.fennoria.mst_list_edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mst_list_edit.databinding.ActivityMstListEditBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.MstListRepliesPolicy
import org.koin.android.ext.android.inject

class MstListEditActivity : AppCompatActivity(),
    CoroutineScope {
    private lateinit var binding: ActivityMstListEditBinding
    /**
     * Set only after a successful load, so in create mode it stays null and the ORIGINAL_LIST_NAME
     * result extra is null.
     */
    private var mLoadedUserList: MstList? = null
    /**
     * True when the saved state held a non-empty name; loadList then skips doRender so the fetched
     * title does not overwrite the text the user had typed.
     */
    private var mRestoredState = false

    /*
     *  コルーチン関連
     */
    private val job = Job()
    /**
     * Coroutines started by launch become children of job, which is what lets onDestroy cancel a
     * pending load or save with one call.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    private val sharedUtilProvider: SharedUtilProvider by inject()

    var mAccountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT
    /**
     * The value -1 marks create mode; onCreate and saveList both branch on it.
     */
    var mTargetListId = -1L
    val logger = MyLogger("[ListEdit]: ")
    /**
     * Called once in onCreate before any load, when mLoadedUserList is null, so it only clears the
     * name field and returns before checking any radio button.
     */
    private fun doRender() {
        binding.nameEdit.setText(mLoadedUserList?.title ?: "")

        val repliesPolicy = when (mLoadedUserList?.repliesPolicy) {
            MstListRepliesPolicy.Followed -> binding.repliesPolicyFollowed
            MstListRepliesPolicy.List -> binding.repliesPolicyList
            MstListRepliesPolicy.None -> binding.repliesPolicyNone
            // With no list or an unlisted policy, no radio button is checked.
            null -> return
            else -> return
        }
        repliesPolicy.isChecked = true
    }

    private fun loadList() {
        launch(coroutineContext) {
            try {
                logger.dd("ロード開始")
                // The fetch runs inside withNetworkContext under a progress dialog, and its result
                // is used only after the dialog block returns; any Throwable ends in the shared
                // error toast or dialog.
                val mstList = CoroutineUtil.progressDialog(this@MstListEditActivity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        Mastodon4jUtil.getMastodonClient(
                            mAccountIdWIN,
                            logger
                        ).lists
                            .getList(mTargetListId)
                            .execute().value
                    }
                }
                logger.dd("ロード完了 [" + mstList.id + "] [" + mstList.title + "]")
                mLoadedUserList = mstList
                // Without this check, a load finishing after recreation would replace the restored
                // name.
                if (!mRestoredState) {
                    doRender()
                }
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MstListEditActivity, e)
            }
        }
    }

    private fun saveList() {
        launch(coroutineContext) {
            try {
                logger.dd("saveList start")
                val list = CoroutineUtil.progressDialog(this@MstListEditActivity, "Sending...") {
                    logger.dd("Save開始")

                    // The form is read before withNetworkContext switches context.
                    val listName = binding.nameEdit.text.toString()
                    // The None button is tested before the fallback, so if no button is checked
                    // the request sends List.
                    val repliesPolicy = when {
                        binding.repliesPolicyFollowed.isChecked -> MstListRepliesPolicy.Followed
                        binding.repliesPolicyNone.isChecked -> MstListRepliesPolicy.None
                        else -> MstListRepliesPolicy.List
                    }

                    CoroutineUtil.withNetworkContext {
                        val mastodonClient = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                        val listId = mTargetListId
                        if (listId == -1L) {
                            mastodonClient
                                .lists
                                .createList(listName, repliesPolicy)
                                .execute().value
                        } else {
                            mastodonClient
                                .lists
                                .editList(listId, listName, repliesPolicy)
                                .execute().value
                        }
                    }
                }
                // The message follows the mode; for example, mTargetListId 42 shows list_edited
                // and -1 shows list_created.
                if (mTargetListId == -1L) {
                    Toast.makeText(this@MstListEditActivity, R.string.list_created, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MstListEditActivity, R.string.list_edited, Toast.LENGTH_SHORT).show()
                }
                val intent = Intent()
                // LIST_ID and NEW_LIST_NAME come from the server's returned list, not from the
                // form.
                intent.putExtra("LIST_ID", list.id)
                intent.putExtra("ORIGINAL_LIST_NAME", mLoadedUserList?.title)
                intent.putExtra("NEW_LIST_NAME", list.title)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MstListEditActivity, e)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Configuration and theme are applied before super.onCreate so the theme is in place when
        // the activity is created.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        binding = ActivityMstListEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Intent から タブマネージャのインスタンス名、アカウントID を取得
        val extra = intent.extras
        // Without extras the activity keeps the default account and -1, and so opens in create
        // mode.
        if (extra != null) {
            mTargetListId = extra.getLong("TARGET_LIST_ID", -1L)
            // A missing ACCOUNT_ID falls back to "-1", while a missing TAB_INSTANCE_NAME makes the
            // !! operator throw.
            val accountIdStr = intent.getStringExtra("ACCOUNT_ID") ?: "-1"
            val tabInstanceName = intent.getStringExtra("TAB_INSTANCE_NAME")!!
            mAccountIdWIN = AccountIdWIN.of(accountIdStr, tabInstanceName)
        }
        // カーソル初期化
        binding.nameEdit.requestFocus()

        // 保存ボタン
        binding.save.setOnClickListener {
            // 未入力チェック
            if (binding.nameEdit.text.toString().isEmpty()) {
                // An empty name stops here and no request is sent.
                Toast.makeText(this@MstListEditActivity, R.string.no_list_name_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 保存
            saveList()
        }

        // 表示初期化
        doRender()

        // リストロード
        mRestoredState = !savedInstanceState?.getString("NAME_EDIT_TEXT").isNullOrEmpty()
        // mRestoredState is set on the line above, before loadList starts, so the load result can
        // tell whether to render.
        if (mTargetListId != -1L) {
            // リスト編集（ロード処理のみ、保存はユーザの操作に任せる）
            loadList()
        } else {
            // リスト作成
            setTitle(R.string.title_activity_list_create)
        }
    }

    /**
     * Cancelling job stops an unfinished load or save from touching the activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        // Jobの中でも、親のJobがキャンセルされれば、子のJobのキャンセルも自動的に行われる
        job.cancel()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.i("ListEditActivity: onRestoreInstanceState")

        // 編集中のテキストを復旧
        val nameEditKey = "NAME_EDIT_TEXT"
        // This runs after onCreate's doRender, so the restored text replaces the cleared field.
        val nameEditString = savedInstanceState.getString(nameEditKey)
        if (nameEditString != null) {
            binding.nameEdit.setText(nameEditString)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.i("ListEditActivity: onSaveInstanceState")

        // 編集中のテキストを保存
        val nameEditString = binding.nameEdit.text.toString()
        // An empty name is still saved, but onCreate treats an empty value as not restored, so a
        // later load fills in the fetched title.
        outState.putString("NAME_EDIT_TEXT", nameEditString)
    }
}
