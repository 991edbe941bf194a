/*
 * Helpers for timeline loading, reached through a stateless singleton. gatherStatusDumpInfo pairs
 * each status id with its raw JSON. saveToDatabase uses those pairs to start a
 * SaveStatusToDatabaseTask, and in debug builds with dumps enabled it also writes the raw JSON
 * array to a file through a Completable. getQuotedTweets builds a search query for links to one
 * user's tweets, then keeps only the non-retweets whose expanded URLs point at that user.
 */
package com.fennoria.usecase;

import android.content.Context;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.ui.fragments.task.SaveStatusToDatabaseTask;
import com.fennoria.util.MyResponseList;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.FileUtil;
import jp.quasatro.util.RegexUtil;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4a.Query;
import twitter4a.QueryResult;
import twitter4a.RateLimitStatus;
import twitter4a.ResponseList;
import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.URLEntity;

final public class TwitterLoadUtil {
    private TwitterLoadUtil() {
        // 隠蔽
    }

    public static final TwitterLoadUtil INSTANCE = new TwitterLoadUtil();

    /**
     * ステータス情報をダンプ用に info に収集する
     * ダンプ情報はオリジナルの JSON(TwitterObjectFactory.getRawJSON()) と ステータスIDを保持する
     *
     * @param result       収集元ステータス
     * @param dumpInfoList 収集先リスト
     */
    public final void gatherStatusDumpInfo(List<? extends Status> result, ArrayList<StatusDumpInfo> dumpInfoList) {

        // Adds one entry per status, in input order, to the end of dumpInfoList without clearing
        // it first.
        for (Status status : result) {
            StatusDumpInfo info = new StatusDumpInfo();
            info.id = status.getId();
            info.jsonText = TwitterObjectFactory.getRawJSON(status);
            // A status with no raw JSON is only warned about; it is still added with a null
            // jsonText.
            if (info.jsonText == null) {
                DebugLog.warn("json is null [" + info.id + "]");
            }

            dumpInfoList.add(info);
        }

    }

    public final ResponseList<Status> getQuotedTweets(Twitter twitter, String screenName, int count) throws TwitterException {

        // For screen name foo, the query is "twitter.com/foo/status/" -from:foo, meaning links to
        // foo's tweets that foo did not post.
        String queryText = "\"twitter.com/" + screenName + "/status/\" -from:" + screenName;
        Query query = new Query(queryText);
        query.setCount(count);
        QueryResult queryResult = twitter.search(query);
        RateLimitStatus rateLimitStatus = queryResult.getRateLimitStatus();
        MyResponseList responseList = new MyResponseList(rateLimitStatus);

        for (Status status : queryResult.getTweets()) {
            // Retweets are dropped even when their text contains a matching link.
            if (status.isRetweet()) {
                DebugLog.verbose("getQuotedTweets: skip c/s RT[" + status.getId() + "]");
                continue;
            }

            // 対象ユーザーのツイートへのURLを含むものだけを残す
            boolean containsQuotedTweet = false;
            for (URLEntity ue : status.getURLEntities()) {
                String quotedScreenName = RegexUtil.findFirstGroup("https?://twitter.com/([^/]+)/status/[0-9]+$", ue.getExpandedURL(), null);
                // The comparison is case-sensitive, so a link to Foo is not kept for the name foo.
                if (quotedScreenName != null && quotedScreenName.equals(screenName)) {
                    containsQuotedTweet = true;
                    break;
                }
            }

            if (containsQuotedTweet) {
                responseList.add(status);
            } else {
                DebugLog.verbose("getQuotedTweets: skip c/s not contains quoted tweet[" + status.getId() + "]");
            }
        }

        // The list carries the search's rate-limit status, which the load use case stores on the
        // fragment.
        return (ResponseList)responseList;
    }

    /**
     * DBキャッシュ処理
     */
    public final void saveToDatabase(final Context context, final String tabKey, List<? extends Status> result, final long tabAccountId, final String cacheFilename) {

        long startTime = System.currentTimeMillis();    // 計測用

        // dump情報を収集する
        final ArrayList<StatusDumpInfo> dumpInfoList = new ArrayList<>();
        // Dump info is collected on the caller's thread before any task starts.
        gatherStatusDumpInfo(result, dumpInfoList);
        DebugLog.log("dumpInfo gathered [" + tabKey + "] elapsed[{elapsed}ms]", startTime);

        if (DebugSettings.enabled && TPConfig.enableDebugDump && cacheFilename != null) {
            // The raw JSON of the whole list is captured now. The subscribe body parses it later.
            final String rawJSON = TwitterObjectFactory.getRawJSON(result);
            Completable observable;
            observable = Completable.create(new CompletableOnSubscribe() {
                @Override
                public final void subscribe(CompletableEmitter e) {

                    long startTime = System.currentTimeMillis();
                    try {
                        // The array is written pretty-printed with an indent of 2. JSON or
                        // null-pointer failures are only logged.
                        JSONArray jsonArray = new JSONArray(rawJSON);
                        FileUtil.saveTextToFile(cacheFilename, jsonArray.toString(2), context);
                        DebugLog.log("saved original json [" + cacheFilename + "][" + tabKey + "] elapsed[{elapsed}ms]", startTime);
                    } catch (JSONException ex) {
                        DebugLog.log(ex);
                    } catch (NullPointerException ex) {
                        DebugLog.log(ex);
                    }

                    // onComplete is reached whether or not the file was written.
                    e.onComplete();
                }
            });

            TimeUnit unit = TimeUnit.SECONDS;
            Scheduler scheduler = Schedulers.a();
            ObjectHelper.requireNonNull(unit, "unit is null");
            ObjectHelper.requireNonNull(scheduler, "scheduler is null");
            RxJavaPlugins.onAssembly(new io.b.e.e.a.b_2(observable, unit, scheduler)).a(Schedulers.b()).a();
            // This elapsed time covers only the gathering, not the file write.
            DebugLog.log("gathered original json [" + cacheFilename + "][" + tabKey + "] elapsed[{elapsed}ms]", startTime);
        }

        // 実行
        SaveStatusToDatabaseTask task = new SaveStatusToDatabaseTask(context, dumpInfoList, result, tabKey, tabAccountId);
        task.parallelExecute();
    }
}
