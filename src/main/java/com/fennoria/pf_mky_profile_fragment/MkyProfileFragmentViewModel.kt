/*
 * Holds the state of a Misskey user profile screen: the shown user, the relation to that user, and
 * two flags read from saved state. onCreate must run before getUrlAsCharSequence or
 * loadMisskeyServerEmojisIfNeed, because both read the instance name from the lateinit pager view
 * model and would throw otherwise. Server emojis are loaded once on a background dispatcher into a
 * cached map, then the user LiveData is set to its own value so observers redraw with the emojis.
 */
package com.fennoria.pf_mky_profile_fragment

import android.text.Html
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.repository.MkyEmojisRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.entity.Emoji
import misskey4j.entity.Relation
import misskey4j.entity.User

class MkyProfileFragmentViewModel(handle: SavedStateHandle) : ViewModel() {
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set

    val user = MutableLiveData<User>()
    val isHomeProfileTab = handle.getLiveData<Boolean>("isHomeProfileTab")
    /**
     * isMe falls back to false when saved state lacks the key, while isHomeProfileTab has no
     * default and may hold null.
     */
    val isMe = handle.getLiveData("isMe", false)

    val relation = MutableLiveData<Relation>()

    val logger by lazy {
        MyLogger("")
    }

    /**
     * URLをタップできるようにするためにTextViewに設定するためのHtmlを作成します
     */
    fun getUrlAsCharSequence(): CharSequence {
        if (user.value == null) {
            logger.ww("user value is null")
            return ""
        }
        val urlEntity = user.value?.actualUrl(pagerFragmentViewModel.tabAccountInstanceName)
        if (urlEntity == null) {
            logger.ww("urlEntity is null")
            return ""
        }
        // The URL is used both as the href and as the link text, so the TextView shows it as one
        // tappable span.
        @Suppress("DEPRECATION")
        return Html.fromHtml("<a href=\"$urlEntity\">$urlEntity</a>")
    }

    var misskeyCachedEmojiMap: Map<String, Emoji>? = null

    /**
     * Misskeyインスタンスの絵文字一覧を読み込み、ユーザ表示を更新します
     */
    fun loadMisskeyServerEmojisIfNeed() {
        // Any non-null map, even an empty one, counts as loaded, so later calls return at once.
        misskeyCachedEmojiMap?.let {
            logger.dd("絵文字ロード済み[${misskeyCachedEmojiMap?.size}]")
            return
        }

        viewModelScope.launch(Dispatchers.Default) {
            val emojisRepository = MkyEmojisRepository(logger, pagerFragmentViewModel.tabAccountInstanceName)
            misskeyCachedEmojiMap = emojisRepository.loadEmojisAsMap()
            withContext(Dispatchers.Main) {
                // Assigning the same value on the main thread still notifies observers, which
                // triggers a redraw.
                user.value = user.value
            }
        }
    }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }
}
