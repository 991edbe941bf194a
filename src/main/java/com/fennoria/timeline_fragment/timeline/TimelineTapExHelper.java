/*
 * Turns a tap on a timeline row into a user-configured action. doTapEx locates the tap within the
 * row: the width right of the thumbnail, or the whole row when there is no thumbnail, is split
 * into quarters, and only the leftmost and rightmost quarters count. Each side reads its action
 * from shared preferences, with separate keys for short and long taps. doAction then runs that
 * action through a use case or presenter bound to the fragment. Both methods return false when
 * nothing is done and true otherwise.
 */
package com.fennoria.timeline_fragment.timeline;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.TapExAction;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.presenter.ShowUserTimelinePresenter;
import com.fennoria.timeline_fragment.timeline.usecase.AroundSearchTarget;
import com.fennoria.timeline_fragment.timeline.usecase.FavoriteUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ReplyUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.RetweetUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.SearchAroundTweetsUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.SelectCopyContentUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ShareTweetUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ShowConversationUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.TranslateUseCase;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import jp.quasatro.util.MyLog;

import kotlin.NoWhenBranchMatchedException;

import twitter4j.Status;
import twitter4j.User;

public final class TimelineTapExHelper {
    public final TimelineFragment fragment;

    public TimelineTapExHelper(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Example: a row at left 0 with width 400 and a thumbnail ending at x 80 gives absLeftX 80,
     * absRightX 400 and unitWidth 80. A touch at 100 is in the left area, 350 in the right area,
     * and 200 returns false. The touch X comes from the fragment's last recorded list touch, not
     * from this call.
     */
    public final boolean doTapEx(View vViewHolder, Status data, Status status, User u, boolean longTap) {
        if (vViewHolder == null) {
            return false;
        }
        float absLeftX = (float) vViewHolder.getLeft();
        float absRightX = (float) (vViewHolder.getLeft() + vViewHolder.getWidth());
        View thumbImageView = vViewHolder.findViewById(R.id.thumb_image);
        // With a thumbnail, the left edge moves to the thumbnail's right side, so taps on the
        // thumbnail itself reach neither area.
        if (thumbImageView != null) {
            absLeftX = (float) (thumbImageView.getLeft() + thumbImageView.getWidth());
        }
        // the left and right quarters of the area right of the thumbnail trigger the configured actions
        float unitWidth = (absRightX - absLeftX) / ((float) 4);
        float listTouch = this.fragment.getMLastListViewTouchX();
        if (absLeftX <= listTouch && listTouch <= absLeftX + unitWidth) {
            MyLog.d("TL tap ex: LEFT AREA");
            SharedPreferences pref = PrefUtil.getSharedPreferences(this.fragment.getActivity());
            // When preferences are unavailable in the left area, control falls through to the
            // right-area test rather than returning.
            if (pref != null) {
                // Long taps read the key ending in Long and short taps the plain key; an unset key
                // defaults to NONE's raw value.
                TapExAction action = TapExAction.Companion.fromInt(pref.getInt(longTap ? "TapExActionLeftLong" : "TapExActionLeft", TapExAction.NONE.getRawValue()));
                return doAction(action, data, status, u);
            }
        }
        if (!(absRightX - unitWidth <= listTouch && listTouch <= absRightX)) {
            return false;
        }
        MyLog.d("TL tap ex: RIGHT AREA");
        SharedPreferences pref2 = PrefUtil.getSharedPreferences(this.fragment.getActivity());
        if (pref2 == null) {
            return false;
        }
        TapExAction action2 = TapExAction.Companion.fromInt(pref2.getInt(longTap ? "TapExActionRightLong" : "TapExActionRight", TapExAction.NONE.getRawValue()));
        return doAction(action2, data, status, u);
    }

    /**
     * tweetForRetweet and status are kept apart. Retweet removal, favorites and the around search
     * use tweetForRetweet, while reply, retweet, quote, share, conversation, copy and translate
     * use status.
     */
    private final boolean doAction(TapExAction actionId, Status tweetForRetweet, Status status, User u) {
        MyLog.dd("actionId[" + actionId + ']');
        FragmentActivity activity = this.fragment.getActivity();
        AccountId accountId = this.fragment.getTabAccountUserId();
        // Only the RT branch reads retweetedAlready and tappedAccountId, but both are computed
        // before the switch for every action.
        boolean retweetedAlready = FragmentUtil.INSTANCE.isRetweetedByMe(tweetForRetweet, accountId);
        // Set to 1 when the tweet's user is the tab's own account, and otherwise 0, including when
        // u is null.
        int tappedAccountId = u != null && u.getId() == accountId.getValue() ? 1 : 0;
        switch (actionId) {
            case REPLY:
                new ReplyUseCase(this.fragment).replyAll(status, u);
                return true;
            case REPLY_ALL:
                new ReplyUseCase(this.fragment).replyAll(status, u);
                return true;
            // Nothing happens without a user. Protected authors get a short toast and the
            // account's own tweets are left untouched. For any other tweet this toggles: it
            // retweets when the tweet is not yet retweeted by this account, and otherwise removes
            // the retweet. Every path returns true.
            case RT:
                if (u != null) {
                    User tweetUser = u;
                    if (tweetUser.isProtected()) {
                        Toast.makeText(activity, R.string.cannot_retweet_protected_user_tweet, 0).show();
                    } else if (tappedAccountId == 0) {
                        if (!retweetedAlready) {
                            new RetweetUseCase(this.fragment).retweet(status);
                        } else {
                            new RetweetUseCase(this.fragment).removeRetweet(tweetForRetweet);
                        }
                    }
                }
                return true;
            case UNOFFICIAL_RT:
                if (u != null) {
                    User tweetUser2 = u;
                    if (tweetUser2.isProtected()) {
                        Toast.makeText(activity, R.string.cannot_retweet_protected_user_tweet, 0).show();
                    } else {
                        new QuoteUnofficialRTUseCase(this.fragment).quoteTweetOrUnofficialRetweet(status, u);
                    }
                }
                return true;
            case CREATE_FAVORITE:
                // Toggles: adds a favorite when the shown status is not favorited, and otherwise
                // removes it.
                if (!status.isFavorited()) {
                    new FavoriteUseCase(this.fragment).addFavorite(tweetForRetweet);
                } else {
                    new FavoriteUseCase(this.fragment).removeFavorite(tweetForRetweet);
                }
                return true;
            case SHOW_PROFILE:
                new ShowUserTimelinePresenter(this.fragment).showUserTimeline(u, true);
                return true;
            case SHOW_TIMELINE:
                new ShowUserTimelinePresenter(this.fragment).showUserTimeline(u, false);
                return true;
            case SET_COLOR_LABEL:
                FennoRiaInterface fennoRiaActivity = this.fragment.getFennoRiaActivity();
                if (fennoRiaActivity != null) {
                    fennoRiaActivity.getMainUseCaseProvider().showColorLabelSettingDialog(fennoRiaActivity, u);
                }
                return true;
            case SHARE_TWEET:
                new ShareTweetUseCase(this.fragment).share(status);
                return true;
            case SHOW_CONVERSATION:
                FennoRiaInterface fennoRiaActivity2 = this.fragment.getFennoRiaActivity();
                // Skips opening another conversation when the hosting activity is already a
                // conversation view; a null activity counts as not being one.
                if ((fennoRiaActivity2 != null ? fennoRiaActivity2.getFennoRiaType() : null) == FennoRiaType.CONVERSATION) {
                    MyLog.ww("既に会話表示中なので無効");
                } else {
                    new ShowConversationUseCase(this.fragment).showConversation(status);
                }
                return true;
            case COPY:
                new SelectCopyContentUseCase(this.fragment).selectCopyContent(status, u);
                return true;
            case TRANSLATE:
                new TranslateUseCase(this.fragment).translateWithConfirm(status);
                return true;
            case SEARCH_AROUND_TWEETS:
                // Builds the search target from the tweet and user first, then starts the task on
                // a second use-case instance.
                AroundSearchTarget aroundSearchTarget = new SearchAroundTweetsUseCase(this.fragment).gatherAroundSearchTarget(tweetForRetweet, u);
                new SearchAroundTweetsUseCase(this.fragment).startSearchAroundTweetsTask(aroundSearchTarget);
                return true;
            // INVALID is logged and still returns true, unlike NONE.
            case INVALID:
                MyLog.w("nothing(invalid)");
                return true;
            case NONE:
                return false;
            default:
                // Reached only for a TapExAction constant that is not listed above.
                throw new NoWhenBranchMatchedException();
        }
    }
}
