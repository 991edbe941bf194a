/*
 * Runs a screen that creates a new Twitter user list or edits an existing one through Twitter4J.
 * onCreate reads the target list id and account from the intent extras, wires the description
 * counter and the save button, then loads the list when editing or sets the create title
 * otherwise. Loading and saving are coroutines on this activity's scope: each shows a progress
 * dialog, makes the network call on the network context, and reports errors through a shared
 * helper. A successful save returns the list id and names in a result intent and finishes. Name
 * and description text are saved and restored by hand, and mNameRestored stops a later load from
 * overwriting restored text.
 */
package com.fennoria.tw_list_edit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.AccountId
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.tw_list_edit.databinding.ActivityListEditBinding
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import twitter4j.UserList
import kotlin.coroutines.CoroutineContext

class ListEditActivity : AppCompatActivity(), CoroutineScope {
    internal lateinit var binding: ActivityListEditBinding

    /**
     * Set only after a successful load, so it stays null in create mode and ORIGINAL_LIST_NAME is
     * null then.
     */
    private var mLoadedUserList: UserList? = null
    /**
     * True when saved state held a non-empty name; loadList then skips doRender, so the restored
     * edits are kept.
     */
    private var mNameRestored = false

    /**
     * A SupervisorJob, so one failed coroutine does not cancel the others; onDestroy cancels it to
     * stop any pending load or save.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    private val sharedUtilProvider: SharedUtilProvider by inject()

    internal var mAccountId: AccountId = AccountId.DEFAULT
    /**
     * -1 means create mode; any other value is an existing list id, which triggers loadList and
     * updateUserList.
     */
    internal var mTargetListId: Long = -1
    val logger = MyLogger("[ListEdit]: ")

    /**
     * With no loaded list both fields are cleared and the privacy radio buttons are left as they
     * are.
     */
    private fun doRender() {
        val list = mLoadedUserList
        // 名前と概要に内容を反映
        binding.nameEdit.setText(list?.name ?: "")
        binding.descriptionEdit.setText(list?.description ?: "")
        doUpdateDescriptionText()

        // 公開/非公開に反映
        if (list != null) {
            (if (list.isPublic) binding.privacyPublic else binding.privacyPrivate).isChecked = true
        }
    }

    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val text = binding.descriptionEdit.text.toString()
        val length = TwitterTextUtil.getTweetLength(text)
        // Remaining count out of 100, as measured by TwitterTextUtil.getTweetLength; a length of
        // 30 shows [70], and longer text shows a negative number.
        val textLength = 100 - length
        binding.descriptionText.text = getString(R.string.list_description_text) + " [" + textLength + "]"
    }

    /**
     * 一覧取得
     */
    private fun loadList() {
        // Runs on the main dispatcher; only showUserList moves to the network context.
        launch(coroutineContext) {
            try {
                logger.dd("ロード開始")
                val list = CoroutineUtil.progressDialog(
                    this@ListEditActivity,
                    "Loading..."
                ) {
                    CoroutineUtil.withNetworkContext {
                        Twitter4JUtil.getTwitterInstance(mAccountId).showUserList(mTargetListId)
                    }
                }
                // A null result shows the failure toast and leaves the fields as already rendered.
                if (list == null) {
                    Toast.makeText(this@ListEditActivity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                logger.dd("ロード完了 [" + list.slug + "] [" + list.fullName + "]")
                mLoadedUserList = list
                if (!mNameRestored) {
                    doRender()
                }
            } catch (e: Throwable) {
                // Any thrown error goes to the common toast-or-dialog helper and the screen stays
                // open.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ListEditActivity, e)
            }
        }
    }

    private fun saveList() {
        launch(coroutineContext) {
            try {
                logger.dd("saveList start")
                val newList = CoroutineUtil.progressDialog(
                    this@ListEditActivity,
                    "Sending..."
                ) {
                    logger.dd("Save開始")
                    // 設定画面からデータ取得
                    val listName = binding.nameEdit.text.toString()
                    val listDescription = binding.descriptionEdit.text.toString()
                    val isPublicList = binding.privacyPublic.isChecked

                    CoroutineUtil.withNetworkContext {
                        val twitterInstance = Twitter4JUtil.getTwitterInstance(mAccountId)
                        // The -1 sentinel picks createUserList; any other id updates that list.
                        val isNew = mTargetListId == -1L
                        if (isNew) {
                            // 新規
                            twitterInstance.createUserList(listName, isPublicList, listDescription)
                        } else {
                            // 更新
                            twitterInstance.updateUserList(mTargetListId, listName, isPublicList, listDescription)
                        }
                    }
                }!!

                (if (mTargetListId == -1L)
                    Toast.makeText(this@ListEditActivity, R.string.list_created, Toast.LENGTH_SHORT)
                else
                    Toast.makeText(this@ListEditActivity, R.string.list_edited, Toast.LENGTH_SHORT)).show()

                // LIST_ID and NEW_LIST_NAME come from the server's response; ORIGINAL_LIST_NAME is
                // null when creating or when the load never completed.
                val intent = Intent()
                intent.putExtra("LIST_ID", newList.id)
                intent.putExtra("ORIGINAL_LIST_NAME", mLoadedUserList?.name)
                intent.putExtra("NEW_LIST_NAME", newList.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ListEditActivity, e)
            }
        }
    }

    /**
     * Config and theme are applied before super.onCreate and inflation, so the views are built
     * with the theme.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Application構成設定のセットアップ
        sharedUtilProvider.setupApplicationConfig(this, logger)

        // テーマの設定
        sharedUtilProvider.setTheme(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        binding = ActivityListEditBinding.inflate(layoutInflater)

        setContentView(binding.root)

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // Without extras the defaults stay: list id -1 (create mode) and AccountId.DEFAULT.
            mTargetListId = extras.getLong("TARGET_LIST_ID", -1)
            val accountIdString = extras.getString("ACCOUNT_ID", "-1")
            mAccountId = AccountId(accountIdString)
        }

        // description max length
        val dummyEdit = binding.descriptionEdit
        // The 1000-character input cap is separate from the 100 counted limit checked on save, so
        // over-limit text can be typed but not saved.
        EditTextUtil.setEditMaxLength(dummyEdit, 1000)

        // init ui
        binding.nameEdit.requestFocus()

        // for update text
        dummyEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Refreshes the counter on every change, including the setText calls from doRender and
            // state restore.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // button action
        binding.save.setOnClickListener {
            val text = binding.descriptionEdit.text.toString()
            val length = TwitterTextUtil.getTweetLength(text)

            // Length is checked before the empty name, so only the first failing check's toast is
            // shown.
            if (length > 100) {
                Toast.makeText(this@ListEditActivity, R.string.list_description_length_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (binding.nameEdit.text.toString().isEmpty()) {
                Toast.makeText(this@ListEditActivity, R.string.no_list_name_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            saveList()
        }

        // init data
        doRender()

        // 新規作成か編集か
        mNameRestored = !savedInstanceState?.getString("NAME_EDIT_TEXT").isNullOrEmpty()
        // mNameRestored is set just above, before loadList starts, so the load sees it when it
        // completes; in edit mode the title is not changed.
        if (mTargetListId != -1L) {
            // 編集
            loadList()
        } else {
            // 新規作成
            setTitle(R.string.title_activity_list_create)
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so in-flight coroutines stop instead of touching views
        // or calling finish afterwards.
        job.cancel()
        super.onDestroy()
    }

    /**
     * Runs after onCreate, so the restored text replaces what doRender set; the counter is
     * refreshed explicitly afterwards.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.i("ListEditActivity: onRestoreInstanceState")

        // テキスト編集回りのみ手動復元
        savedInstanceState.getString("NAME_EDIT_TEXT")?.let { binding.nameEdit.setText(it) }
        savedInstanceState.getString("DESCRIPTION_EDIT_TEXT")?.let {  binding.descriptionEdit.setText(it) }
        doUpdateDescriptionText()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.i("ListEditActivity: onSaveInstanceState")

        // These keys must match the ones read in onRestoreInstanceState and the NAME_EDIT_TEXT
        // check in onCreate.
        outState.putString("NAME_EDIT_TEXT", binding.nameEdit.text.toString())
        outState.putString("DESCRIPTION_EDIT_TEXT", binding.descriptionEdit.text.toString())
    }
}
