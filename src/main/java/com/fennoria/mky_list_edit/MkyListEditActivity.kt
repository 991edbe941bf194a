/*
 * Lets the user create a new Misskey user list or rename an existing one. onCreate reads the
 * target list id and account from the intent; an empty id means create mode, otherwise loadList
 * fetches the list and fills the name field. Tapping save checks the name, then saveList calls
 * create or update, shows a toast, returns the list id and the old and new names with RESULT_OK,
 * and finishes. Coroutines run on the main dispatcher under a Job that onDestroy cancels.
 */
package com.fennoria.mky_list_edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mky_list_edit.databinding.ActivityMkyListEditBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import misskey4j.api.request.UsersListsShowRequest
import org.koin.android.ext.android.inject
import kotlin.coroutines.CoroutineContext

class MkyListEditActivity : AppCompatActivity(), CoroutineScope {
    private lateinit var binding: ActivityMkyListEditBinding
    /**
     * Set only by a successful loadList. It stays null in create mode or after a failed load, so
     * doRender shows an empty name and ORIGINAL_LIST_NAME in the result is null.
     */
    private var mLoadedUserList: misskey4j.entity.List? = null
    /**
     * True only when a non-empty name was restored from saved state. loadList then skips doRender,
     * so the user's text is not replaced when the list arrives.
     */
    private var mNameRestored = false
    private val job = Job()
    /**
     * The main dispatcher lets the launched blocks update views, show toasts and finish the
     * activity directly.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    private val sharedUtilProvider: SharedUtilProvider by inject()

    var mAccountIdWIN = AccountIdWIN.DEFAULT
    var mTargetListId = ""
    val logger = MyLogger("[ListEdit]: ")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are applied before super.onCreate and inflation, so the inflated views
        // use the chosen theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        // View Binding対応
        binding = ActivityMkyListEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // パラメータ保存
        intent.extras?.let {
            // A missing id becomes "", which loadList, saveList and the toasts all treat as create
            // mode.
            mTargetListId = it.getString("TARGET_LIST_ID") ?: ""
            // A missing account id falls back to "-1", while a missing TAB_INSTANCE_NAME makes the
            // !! throw.
            mAccountIdWIN = AccountIdWIN.of(
                intent.getStringExtra("ACCOUNT_ID") ?: "-1",
                intent.getStringExtra("TAB_INSTANCE_NAME")!!
            )
        }

        val saveClickListener = View.OnClickListener {
            val listName = binding.nameEdit.text.toString()
            // Only a zero-length name is rejected, so a name of spaces still reaches saveList.
            if (listName.isEmpty()) {
                Toast.makeText(this, R.string.no_list_name_error, Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }
            saveList()
        }
        binding.nameEdit.requestFocus()
        binding.save.setOnClickListener(saveClickListener)
        // This first shows an empty name. In edit mode loadList overwrites it once the list
        // arrives, unless a name was restored.
        doRender()

        // 既存リストの情報をロードする
        if (mTargetListId != "") {
            loadList()
        } else {
            setTitle(R.string.title_activity_list_create)
        }
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        logger.i("ListEditActivity: onRestoreInstanceState")

        // The key must match the one written in onSaveInstanceState.
        val listName = savedInstanceState.getString("NAME_EDIT_TEXT")
        listName?.let {
            binding.nameEdit.setText(listName)
            // An empty saved name does not count as restored, so loadList may still fill in the
            // server's name.
            mNameRestored = listName.isNotEmpty()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        logger.i("ListEditActivity: onSaveInstanceState")

        outState.putString("NAME_EDIT_TEXT", binding.nameEdit.text.toString())
    }

    private fun doRender() {
        // List名を復元する
        val name = mLoadedUserList?.name ?: ""
        binding.nameEdit.setText(name)
    }

    private fun loadList() {
        launch(coroutineContext) {
            try {
                logger.dd("ロード開始")

                // 前処理
                val loadedList = CoroutineUtil.progressDialog(this@MkyListEditActivity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                        val request = UsersListsShowRequest.builder()
                            .listId(mTargetListId)
                            .build()
                        // get() waits for the response. A failure is thrown out to the catch
                        // below, which reports it and leaves the field unchanged.
                        misskey.lists().show(request).get()
                    }
                }

                // list のロード成功

                logger.dd("ロード完了 [" + loadedList.id + "] [" + loadedList.name + "]")

                // リスト情報の保存
                mLoadedUserList = loadedList

                // 画面に反映
                if (!mNameRestored) {
                    doRender()
                }
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MkyListEditActivity, e)
            }
        }
    }

    private fun saveList() {
        launch(coroutineContext) {
            try {
                logger.dd("saveList start")

                // 前処理
                val list = CoroutineUtil.progressDialog(this@MkyListEditActivity, "Sending...") {

                    // Save開始

                    logger.dd("Save開始")
                    // The name is read again when sending, so any edits made after the empty check
                    // are included.
                    val listName = binding.nameEdit.text.toString()

                    CoroutineUtil.withNetworkContext {
                        val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                        // Example: with mTargetListId "" this calls create(listName). With any id
                        // it calls update(id, listName).
                        val isCreate = mTargetListId == ""
                        if (isCreate) {
                            // 新規作成
                            misskey.lists().create(listName).get()
                        } else {
                            // 既存リスト編集
                            misskey.lists().update(mTargetListId, listName).get()
                        }
                    }
                }

                // 保存成功

                // 成功通知
                if (mTargetListId == "") {
                    Toast.makeText(this@MkyListEditActivity, R.string.list_created, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MkyListEditActivity, R.string.list_edited, Toast.LENGTH_SHORT).show()
                }

                // 処理結果の通知
                val i = Intent()
                i.putExtra("LIST_ID", list.id)
                // This is the name from loading, not the one typed, so callers can compare old and
                // new names. It is null when creating.
                i.putExtra("ORIGINAL_LIST_NAME", mLoadedUserList?.name)
                i.putExtra("NEW_LIST_NAME", list.name)
                setResult(Activity.RESULT_OK, i)

                finish()
            } catch (e: Throwable) {
                // On failure the activity stays open and no result is set, so the user can retry.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MkyListEditActivity, e)
            }
        }
    }
}
