/*
 * Turns a tap or long tap on a timeline row into a user-configured action, chosen by where along
 * the row the touch landed. doTapEx takes the span from the right edge of the thumbnail (or from
 * the row's left edge) to the row's right edge. The first quarter and the last quarter of that
 * span each read a preference key. That key depends on side and tap type and defaults to NONE. The
 * stored action number goes to doAction, which dispatches to a use case or presenter. The boolean
 * result tells the caller whether the tap was consumed.
 */
package com.fennoria.ui.fragments;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.TapExAction;
import com.fennoria.presenter.ShowUserTimelinePresenter;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.usecase.ReplyUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareTweetUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.ShowConversationUseCase;
import com.fennoria.usecase.TranslateUseCase;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.AppLog;

import twitter4a.Status;
import twitter4a.User;

public final class TimelineTapExHelper {
	
	@NonNull
	private final TimelineFragment fragment;

	public TimelineTapExHelper(@NonNull TimelineFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Returns true for every recognized action, even when the branch ends up doing nothing, such
	 * as RT on the account's own tweet or with a null user. It returns false only for NONE and
	 * unknown numbers. data drives retweet-removal and favorite calls, while status drives reply,
	 * retweet, quote, share, conversation and translate.
	 */
	private boolean doAction(int action, @NonNull Status data, @NonNull Status status, User user) {

		FragmentActivity activity = fragment.getActivity();

		long tabAccountUserId = fragment.getTabAccountUserId();
		// Decides below whether RT adds a retweet or removes the existing one.
		boolean retweetedByMe = TPUtil.isRetweetedByMe(data, tabAccountUserId);

		// A null user never counts as the account's own.
		boolean ownUser = user != null && user.getId() == tabAccountUserId;

		if (action == TapExAction.INSTANCE.getNONE()) {
			return false;
		} else if (action == TapExAction.INSTANCE.getREPLY() || action == TapExAction.INSTANCE.getREPLY_ALL()) {
			// REPLY and REPLY_ALL both go to replyAll.
			new ReplyUseCase(fragment).replyAll(status, user);
		} else if (action == TapExAction.INSTANCE.getRT()) {
			if (user != null) {
				if (user.isProtected()) {
					Toast.makeText(activity, R.string.cannot_retweet_protected_user_tweet, Toast.LENGTH_SHORT)
							.show();
				} else {
					// === 自ユーザのツイートなら無視 ===
					if (!ownUser) {
						if (!retweetedByMe) {
							new RetweetUseCase(fragment).retweet(status);
						} else {
							new RetweetUseCase(fragment).removeRetweet(data);
						}
					}
				}
			}
		} else if (action == TapExAction.INSTANCE.getUNOFFICIAL_RT()) {
			if (user != null) {
				if (user.isProtected()) {
					Toast.makeText(activity, R.string.cannot_retweet_protected_user_tweet, Toast.LENGTH_SHORT)
							.show();
				} else {
					// 未公式RTダイアログを表示

					new QuoteUnofficialRTUseCase(fragment).quoteTweetOrUnofficialRetweet(status, user);
				}
			}
		} else if (action == TapExAction.INSTANCE.getCREATE_FAVORITE()) {
			// The favorite state is read from status, but the add or remove is applied to data.
			if (!status.isFavorited()) {
				new FavoriteUseCase(fragment).addFavorite(data);
			} else {
				new FavoriteUseCase(fragment).removeFavorite(data);
			}
		} else if (action == TapExAction.INSTANCE.getSHOW_PROFILE()) {
			new ShowUserTimelinePresenter(fragment).showUserTimeline(user, true);
		} else if (action == TapExAction.INSTANCE.getSHOW_TIMELINE()) {
			new ShowUserTimelinePresenter(fragment).showUserTimeline(user, false);
		} else if (action == TapExAction.INSTANCE.getSET_COLOR_LABEL()) {
			new ShowColorLabelSettingUseCase(fragment.getFennoRiaActivity()).showColorLabelSetting(user);
		} else if (action == TapExAction.INSTANCE.getSHARE_TWEET()) {
			new ShareTweetUseCase(fragment).share(status);
		} else if (action == TapExAction.INSTANCE.getSHOW_CONVERSATION()) {
			// 対象ツイートを含む会話を表示する
			//
			// 既に会話表示のペインの場合は無効
			
			FennoRia fennoRia = fragment.getFennoRiaActivity();
			// When the activity type is 8 only a warning is logged, and the action still counts as
			// handled.
			if (fennoRia.getFennoRiaType() == 8) {
				AppLog.warn("既に会話表示中なので無効");
			} else {
				new ShowConversationUseCase(fragment).showConversation(status);
			}
		} else if (action == TapExAction.INSTANCE.getCOPY()) {
			new SelectCopyContentUseCase((MyFragmentImpl) fragment).selectCopyContent(status, user);
		} else if (action == TapExAction.INSTANCE.getTRANSLATE()) {
			new TranslateUseCase(fragment).translateWithConfirm(status);
		} else {
			return false;
		}
		// 処理済ならtrueを返す
		return true;
	}
	
	public final boolean doTapEx(View view, @NonNull Status data, @NonNull Status status, @NonNull User user, boolean longTap) {
		// The do/while(false) lets the null-view check break straight to the final false return.
		do {
			if (view == null) {
				break;
			}
			
			// 範囲判定
			//
			float itemWidth = view.getWidth();
			// The row's edges come from getLeft and getWidth and are compared with the touch X
			// last recorded by the fragment.
			float leftPos = view.getLeft();
			float rightPos = leftPos + itemWidth;
			
			// 左右端直前からとする
			
			// サムネイル画像の右横から
			View thumbImage = view.findViewById(R.id.thumb_image);
			if (thumbImage != null) {
				leftPos = thumbImage.getLeft() + thumbImage.getWidth();
			}
			
			// Example: a row at left 0 with width 400 and a thumbnail ending at 80 gives a span of
			// 320 and a quarter of 80. The left zone is then 80..160 and the right zone 320..400,
			// so x=200 matches neither and false is returned.
			float itemWidth25 = (rightPos - leftPos) / 4;
			float x = fragment.mLastListViewTouchX;
			
			// Both bounds are inclusive. If preferences are unavailable, the code falls through to
			// the right-zone check instead of returning.
			if (leftPos <= x && x <= leftPos + itemWidth25) {
				// 左端
				AppLog.debug("TL tap ex: LEFT AREA");
				SharedPreferences pref = PrefUtil.getSharedPreferences(fragment.getActivity());
				if (pref != null) {
					// The key is picked by side and long-tap flag; an unset key yields NONE, so
					// doAction returns false.
					int action = pref.getInt(longTap ? "TapExActionLeftLong" : "TapExActionLeft",
							TapExAction.INSTANCE.getNONE());
					return doAction(action, data, status, user);
				}
			}
			
			if (rightPos - itemWidth25 <= x && x <= rightPos) {
				// 右端
				AppLog.debug("TL tap ex: RIGHT AREA");
				SharedPreferences pref = PrefUtil.getSharedPreferences(fragment.getActivity());
				if (pref != null) {
					int action = pref.getInt(longTap ? "TapExActionRightLong" : "TapExActionRight",
							TapExAction.INSTANCE.getNONE());
					return doAction(action, data, status, user);
				}
			}
			
		} while (false);
		
		return false;
	}
}
