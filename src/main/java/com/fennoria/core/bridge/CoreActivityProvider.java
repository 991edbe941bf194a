/*
 * Builds explicit Intents for the core screens. Each Intent targets an activity alias class and
 * carries that screen's inputs as string-keyed extras. The single INSTANCE holds no state, so
 * callers can share it, and every method returns a fresh Intent for the caller to start. The extra
 * keys are the contract with the receiving activities: renaming one here breaks that screen's read
 * of it. Most methods use Kotlin's null-check intrinsic to reject a null context or a required
 * argument before building anything.
 */
package com.fennoria.core.bridge;

import android.content.Context;
import android.content.Intent;

import com.fennoria.core.ClassicBrowserActivityAlias;
import com.fennoria.core.ListEditActivityAlias;
import com.fennoria.core.LoginActivityAlias;
import com.fennoria.core.MessageComposeActivityAlias;
import com.fennoria.core.MoviePlayerActivityAlias;
import com.fennoria.core.OAuthActivityAlias;
import com.fennoria.core.TweetComposeActivityAlias;
import com.fennoria.core.TweetSelectActivityAlias;
import com.fennoria.domain.AccountId;

import kotlin.jvm.internal.Intrinsics;

import jp.quasatro.util.MyLog;

public final class CoreActivityProvider {

    /**
     * Shared stateless instance through which callers reach these builders.
     */
    public static final CoreActivityProvider INSTANCE = new CoreActivityProvider();

    public final Intent createInternalClassicBrowserIntent(Context context, String url, String browserUrl) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Neither URL is null-checked, so either may be null when it is logged and stored as an
        // extra.
        MyLog.dd("url[" + url + "], browserUrl[" + browserUrl + "]");
        Intent intent = new Intent(context, ClassicBrowserActivityAlias.class);
        // The movie player intent also uses "LOCATION" for its page URL.
        intent.putExtra("LOCATION", url);
        intent.putExtra("BROWSER_URL", browserUrl);
        return intent;
    }

    public final Intent createListEditActivityIntent(Context context, long listId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, ListEditActivityAlias.class);
        intent.putExtra("TARGET_LIST_ID", listId);
        return intent;
    }

    public final Intent createLoginActivityIntent(Context context, String callbackUrl) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callbackUrl, "callbackUrl");
        Intent intent = new Intent(context, LoginActivityAlias.class);
        // The OAuth intent uses the same mixed-case "CallbackUrl" key.
        intent.putExtra("CallbackUrl", callbackUrl);
        return intent;
    }

    public final Intent createMessageComposeActivityIntent(Context context, AccountId accountId, String recipientScreenName, long recipientId, long replyToMessageId) {
        Intrinsics.checkNotNullParameter(accountId, "accountId");
        Intrinsics.checkNotNullParameter(recipientScreenName, "recipientScreenName");
        Intent intent = new Intent(context, MessageComposeActivityAlias.class);
        // The account travels as its raw value from getValue, not as the AccountId object.
        intent.putExtra("ACCOUNT_ID", accountId.getValue());
        intent.putExtra("RECIPIENT_SCREEN_NAME", recipientScreenName);
        intent.putExtra("RECIPIENT_ID", recipientId);
        // A negative replyToMessageId means there is no reply target and the extra is left out.
        // For example, -1 gives an intent with no REPLY_TO_MESSAGE_ID, while 0 is still sent.
        if (replyToMessageId >= 0L) {
            intent.putExtra("REPLY_TO_MESSAGE_ID", replyToMessageId);
        }
        return intent;
    }

    public final Intent createMoviePlayerActivityIntent(Context context, String url, String movieUrl, String title) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(movieUrl, "movieUrl");
        Intrinsics.checkNotNullParameter(title, "title");
        Intent intent = new Intent(context, MoviePlayerActivityAlias.class);
        intent.putExtra("LOCATION", url);
        intent.putExtra("MOVIE_URL", movieUrl);
        intent.putExtra("TITLE", title);
        return intent;
    }

    public final Intent createOAuthActivityIntent(Context context, boolean forceLogin, String callbackUrl) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callbackUrl, "callbackUrl");
        Intent intent = new Intent(context, OAuthActivityAlias.class);
        // forceLogin travels as a boolean extra next to the callback URL.
        intent.putExtra("FORCE_LOGIN", forceLogin);
        intent.putExtra("CallbackUrl", callbackUrl);
        return intent;
    }

    public final Intent createTweetComposeActivityIntent(Context context, AccountId accountId) {
        Intrinsics.checkNotNullParameter(accountId, "accountId");
        Intent intent = new Intent(context, TweetComposeActivityAlias.class);
        intent.putExtra("ACCOUNT_ID", accountId.getValue());
        return intent;
    }

    public final Intent createTweetSelectActivityIntent(Context context, int firstVisiblePosition, int positionY, boolean showFollowCount) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, TweetSelectActivityAlias.class);
        // The caller's first visible position and Y offset are passed as int extras, alongside the
        // follow-count flag.
        intent.putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition);
        intent.putExtra("POSITION_Y", positionY);
        intent.putExtra("SHOW_FOLLOW_COUNT", showFollowCount);
        return intent;
    }
}
