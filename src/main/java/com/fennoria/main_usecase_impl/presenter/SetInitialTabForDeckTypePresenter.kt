/*
 * Chooses the tab shown first when the main screen opens. The choice depends on the deck type in
 * the view model's intent data and on extras of the launching Intent. For home decks, the choice
 * comes from intent extras, the deck's stored startup pane, or an edition-specific move through
 * MoveTabPresenterImpl. Every other deck type maps to a fixed tab index that is passed to
 * setCurrentTab once. The view model must be a MainActivityViewModelImpl, and the activity must
 * implement FennoRiaInterface whenever the presenter is used.
 */
package com.fennoria.main_usecase_impl.presenter

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.main_usecase_impl.MoveTabPresenterImpl
import jp.quasatro.util.MyLog

class SetInitialTabForDeckTypePresenter {

    fun setInitialTab(
        mainActivityViewModel: ViewModel,
        intent: Intent?,
        activity: Activity
    ) {
        // This cast throws ClassCastException for any other view model implementation.
        val delegator = mainActivityViewModel as MainActivityViewModelImpl
        // Because it is lazy, the activity is cast and the presenter built only on the home
        // branches that actually move tabs.
        val moveTabPresenter by lazy { MoveTabPresenterImpl(activity as FennoRiaInterface) }

        val deckType = delegator.intentData.deckType
        if (deckType == DeckType.HOME) {
            // ホーム
            val startupMode = intent?.getIntExtra("NOTIFICATION_TYPE", 0)
            if (startupMode == 1) {
                // リプライモード
                moveTabPresenter.moveToReplyTabOrStartActivity()
            } else {
                // -1 marks "no tab given", both when the extra is missing and when the intent is
                // null.
                val startupTabFromIntent = intent?.getIntExtra("STARTUP_TAB", -1) ?: -1
                if (startupTabFromIntent != -1) {
                    MyLog.dd("startupTabFromIntent[$startupTabFromIntent][${delegator.tabCount}]")
                    // Out-of-range values are clamped, e.g. 9 with 5 tabs gives 4 and -3 gives 0.
                    delegator.setCurrentTab(
                        startupTabFromIntent.coerceIn(0, delegator.tabCount - 1)
                    )
                    // Returning here means an explicit tab from the intent overrides the deck's
                    // stored startup pane.
                    return
                }
                val startupPaneIndex = delegator.deck.getStartupPaneIndex()
                MyLog.dd("startup index : $startupPaneIndex")
                // -1 means the deck has no configured startup pane, so the edition decides which
                // home pane to show.
                if (startupPaneIndex == -1) {
                    // 標準モード(指定ナシ)
                    when (delegator.editionType) {
                        EditionType.ついぺんリサーチ -> {
                            moveTabPresenter.moveToTab(
                                PaneType.TW_SEARCH_EDITION_HOME,
                                AccountIdWIN.DEFAULT
                            )
                        }

                        EditionType.Light -> {
                            moveTabPresenter.moveToTab(
                                PaneType.TW2_HOME_TIMELINE,
                                AccountIdWIN.DEFAULT
                            )
                        }

                        else -> {
                            moveTabPresenter.moveToHomeTab()
                        }
                    }
                } else {
                    // 指定あり
                    delegator.setCurrentTab(startupPaneIndex)
                }
            }
            return
        }

        // For non-home decks, the run block only computes an index, and the tab is set once at the
        // end.
        val tabIndex: Int = run {
            val currentDeckType = delegator.intentData.deckType
            val initialTab = when (currentDeckType) {
                DeckType.TW_USERTIMELINE -> {
                    val showProfile = intent?.getBooleanExtra("SHOW_PROFILE", false) ?: false
                    if (showProfile) {
                        0 // 0はプロフ
                    } else {
                        // SHOW_PROFILE is checked first, so it wins when both SHOW_PROFILE and
                        // SHOW_MEDIA_TAB are set.
                        var mediaTab = 1 // 1はつぶやき
                        if (intent?.getBooleanExtra("SHOW_MEDIA_TAB", false) == true) {
                            // 2はメディア
                            mediaTab = 2
                        }
                        mediaTab
                    }
                }

                // These decks have a follow tab at 2, which pushes media to 3.
                DeckType.MKY_USERTIMELINE,
                DeckType.MST_USERTIMELINE -> {
                    val showProfile = intent?.getBooleanExtra("SHOW_PROFILE", false) ?: false
                    if (showProfile) {
                        0 // 0はプロフ
                    } else {
                        // 1はつぶやき
                        // 2はフォロー
                        // 3はメディア
                        var mediaTab = 1 // 1はつぶやき
                        if (intent?.getBooleanExtra("SHOW_MEDIA_TAB", false) == true) {
                            // 3はメディア
                            mediaTab = 3
                        }
                        mediaTab
                    }
                }

                DeckType.BS_USERTIMELINE -> {
                    val showProfile = intent?.getBooleanExtra("SHOW_PROFILE", false) ?: false
                    if (showProfile) {
                        0 // 0はプロフ
                    } else {
                        // The mode string is matched against the UserTweetMode raw values, and
                        // null or unknown modes give the posts tab 1.
                        val postMode = intent?.getStringExtra("USER_POST_MODE")
                        val pageIndex = when (postMode) {
                            PaneParam.UserTweetMode.Media.rawValue -> 2 // メディア
                            PaneParam.UserTweetMode.Video.rawValue -> 3 // 動画
                            else -> 1 // つぶやき
                        }
                        pageIndex
                    }
                }

                DeckType.TAI_USERTIMELINE -> {
                    val showProfile = intent?.getBooleanExtra("SHOW_PROFILE", false) ?: false
                    if (showProfile) {
                        0 // 0はプロフ
                    } else {
                        1 // 1はつぶやき
                    }
                }

                DeckType.MKY_FOLLOW_FOLLOWER,
                DeckType.MST_FOLLOW_FOLLOWER,
                DeckType.TAI_FOLLOW_FOLLOWER -> {
                    // Only the exact string "FOLLOWER" selects tab 1, while null or any other
                    // value gives 0.
                    val intentInitialTab = intent?.getStringExtra("INITIAL_TAB")
                    val tab = if (intentInitialTab == "FOLLOWER") 1 else 0
                    tab
                }

                DeckType.BS_FOLLOW_FOLLOWER -> {
                    val intentInitialTab = intent?.getStringExtra("INITIAL_TAB")
                    // For example, "LIKE" gives 2 and a missing extra gives 0.
                    val tab = when (intentInitialTab) {
                        "KNOWN_FOLLOWER" -> 4 // 5つめのタブが既知フォロワー
                        "LIKE" -> 2 // 3つめのタブがいいね
                        "LISTS" -> 3 // 4つめのタブがリスト
                        "FOLLOWER" -> 1 // 2つめのタブがフォロワー
                        else -> 0 // 1つめのタブがフォロー
                    }
                    tab
                }

                // This deck always opens on its second tab, and intent extras are not read.
                DeckType.TW_FOLLOWER -> {
                    1
                }

                // This deck always opens on the fourth tab, index 3, whatever the intent holds.
                DeckType.TW_LISTS -> {
                    3
                }

                DeckType.TW_CONVERSATION -> {
                    // A null intent or a missing extra leaves the conversation tab first.
                    val showQuotedTweetsTabFirst = intent?.getBooleanExtra("SHOW_QUOTED_TWEETS_TAB_FIRST", false) ?: false
                    if (showQuotedTweetsTabFirst) {
                        1 // SHOW_QUOTED_TWEETS_TAB_FIRSTが指定されている場合は引用ツイートタブを表示
                    } else {
                        0 // 0は会話
                    }
                }

                else -> {
                    // All other deck types start on their first tab.
                    0
                }
            }
            initialTab
        }
        // Every non-home path ends in this single call.
        delegator.setCurrentTab(tabIndex)
    }
}
