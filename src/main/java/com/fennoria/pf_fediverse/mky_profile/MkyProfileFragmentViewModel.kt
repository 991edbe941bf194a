/*
 * Holds the state of a Misskey profile screen: the shown user and relation as LiveData, and two
 * flags read from saved state. onCreate must run before urlAsCharSequence (with a user set) or
 * loadMisskeyServerEmojisIfNeed, because both read the lateinit pagerFragmentViewModel. Server
 * emojis are fetched once into misskeyCachedEmojiMap, then the user is set again so observers
 * redraw with them.
 */
package com.fennoria.pf_fediverse.mky_profile

import android.text.Html
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.entity.Emoji
import misskey4j.entity.Relation
import misskey4j.entity.User

class MkyProfileFragmentViewModel(handle: SavedStateHandle): ViewModel() {
    // パラメータ
    val user = MutableLiveData<User>()
    val isHomeProfileTab = handle.getLiveData<Boolean>("isHomeProfileTab")
    /**
     * Falls back to false when the saved state has no "isMe" entry.
     */
    val isMe = handle.getLiveData<Boolean>("isMe", false)
    val relation = MutableLiveData<Relation>()
    /**
     * Null means not loaded yet, and loadMisskeyServerEmojisIfNeed uses that to decide whether to
     * fetch.
     */
    var misskeyCachedEmojiMap: Map<String, Emoji>? = null

    val urlAsCharSequence: CharSequence
        get() {
            if (user.value == null) {
                logger.ww("user value is null")
                return ""
            }
            // The user's URL is resolved against this tab's instance name, so the same user can
            // give different URLs on different tabs.
            val targetAccountIdWIN = pagerFragmentViewModel.tabAccountInstanceName
            val urlEntity = user.value?.actualUrl(targetAccountIdWIN)

            if (urlEntity == null) {
                logger.ww("urlEntity is null")
                return ""
            }
            // Wrapping the URL in an anchor makes Html.fromHtml return a Spanned with a link span
            // whose visible text is the URL itself.
            val tag = "<a href=\"$urlEntity\">$urlEntity</a>"

            @Suppress("DEPRECATION")
            return Html.fromHtml(tag)
        }

    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    val logger:MyLogger by lazy { MyLogger("") }

    fun loadMisskeyServerEmojisIfNeed() {
        // A non-null map, even an empty one, counts as loaded, so later calls make no request.
        if (misskeyCachedEmojiMap != null) {
            logger.dd { "絵文字ロード済み[${misskeyCachedEmojiMap?.size}]" }
            return
        }

        // キャッシュなければAPI経由で取得
        viewModelScope.launch(Dispatchers.Default) {
            val repository =
                MkyEmojisRepository(logger, pagerFragmentViewModel.tabAccountInstanceName)
            val misskeyEmojis = repository.loadEmojisAsMap()
            misskeyCachedEmojiMap = misskeyEmojis
            // 同じ値を再設定してオブザーバーに通知
            withContext(Dispatchers.Main) {
                user.value = user.value
            }
        }
    }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

}
