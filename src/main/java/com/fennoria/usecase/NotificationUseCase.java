/*
 * Turns a new reply or direct message into a system notification, and starts or cancels a
 * repeating job or alarm whose interval comes from preferences. Each public show method first
 * checks that the item is new, against per-account ids kept in the "notification" preferences. It
 * then loads the sender's icon from the memory cache, the file cache or the network, and hands the
 * sized icon to a private builder that posts the notification. On Android 8 and later, sound,
 * vibration and LED come from the notification channel. Below that, the builder sets vibration and
 * LED itself and the ringtone is played here, rate-limited by one static timestamp that both kinds
 * share.
 */
package com.fennoria.usecase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.fennoria.IntervalNotificationBroadcastReceiver;
import com.fennoria.R;
import com.fennoria.common.ImageCache;
import com.fennoria.core.AppCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.ui.ImageLoadTaskDelegate;
import com.fennoria.core.util.NotificationUtil;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.domain.ProfileImage;
import com.fennoria.ui.IntentAccepterForNotification;
import com.fennoria.util.TPUtil;

import io.b.l;
import io.b.o;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import jp.quasatro.util.ImageResizeException;
import jp.quasatro.util.MyLog;

import twitter4a.DirectMessage;
import twitter4a.Status;
import twitter4a.User;

@SuppressWarnings({"unused"})
public class NotificationUseCase {
    // Request codes for the tap PendingIntents; reply and DM use different codes, so updating one
    // with FLAG_UPDATE_CURRENT does not replace the other's extras.
    private static final int PI_REQUEST_CODE_REPLY = 0;
    private static final int PI_REQUEST_CODE_DM = 1;
    // Request code of the interval broadcast; setting and cancelling build the same PendingIntent
    // with it, so cancel matches the alarm that was set.
    private static final int REQUEST_INTERVAL_NOTIFICATION = 100;
    // Job id used both to schedule and to cancel; scheduling again with the same id replaces the
    // pending job instead of adding a second one.
    private static final int JOB_ID = 1;

    // Time in ms of the last ringtone attempt, shared by reply and DM notifications; starting at 0
    // makes the first elapsed value huge, so the first check passes.
    private static long sLastNotificationRingtonePlayedTime = 0;

    // Returns false when the reply is skipped, and true once the icon load is set up; the
    // notification itself is posted in the success callback, so true does not mean it is already
    // shown. With forceShow, the duplicate check and the self check are both skipped and no
    // preferences are read.
    public static boolean showNewReplyNotification(final Context context, final Context context1, final Status reply, boolean forceShow) {
        MyLog.d("* showNewReplyNotification");

        // forceShow の場合はチェックを実行しない
        if (!forceShow) {
            // 設定を取得
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context1);
            if (pref == null) {
                MyLog.ww("pref取得失敗");
                return false;
            }

            // 通知済みチェック
            final long accountId = pref.getLong("TwitterUserId", 0L);
            final long replyId = reply.getId();
            // The duplicate check runs before the self check and records a new reply id as
            // notified, so a reply sent from the account itself still advances the stored id.
            if (isAlreadyNotificationSent("showNewReplyNotification: ", context1, "LastReplyNotificationId_", replyId, accountId)) {
                MyLog.dd("already sent[" + replyId + "]");
                return false;
            }

            // from me チェック
            final long senderId = reply.getUser().getId();
            // The account id is 0 when "TwitterUserId" is unset; a reply whose sender is the
            // signed-in account is not announced.
            if (senderId == accountId) {
                MyLog.dd("tweet comes from me[" + replyId + "], userId[" + senderId + "]");
                return false;
            }
        }

        // プロフィール画像のダウンロード実行
        l.a((o<Bitmap>) emitter -> {
            // 画像ダウンロード(あるいはキャッシュ取得)

            // 画像取得
            final User user = reply.getUser();
            // A missing user or a failed icon load falls back to the launcher icon; a loaded icon
            // is resized and possibly rounded first.
            if (user != null) {
                final String url = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL);
                final Bitmap bitmap = loadUserIconImage(context, url);
                if (bitmap != null) {
                    MyLog.dd("ユーザーアイコンロード成功");
                    emitter.a(resizeToUserIconImage(context, bitmap));
                    return;
                }
            }

            MyLog.dd("ユーザーアイコンロード失敗");
            emitter.a(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        })
                .b(Schedulers.b())
                .a(AndroidSchedulers.mainThread())
                .a(bitmap -> _showNewReplyNotification(context, context1, reply, bitmap),
                        e -> MyLog.w(e));

        return true;
    }

            // 通知済みリストに登録
    private static void saveLastNotificationId(Context context, String prefix, long accountId, long lastTweetId) {
        // Writes to the private "notification" file under prefix plus account id; commit writes
        // synchronously, so the marker is stored before the duplicate check returns.
        final SharedPreferences pref = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(prefix + accountId, lastTweetId);
        editor.commit();
    }

    /**
     * 通知済みかどうかを判定します。未通知の場合は通知済みIDとして保存します
     */
    @SuppressLint("InlinedApi")
    private static boolean isAlreadyNotificationSent(String logPrefix, Context context, String keyPrefix, long id, long accountId) {
        // Keeps one highest-seen id per key prefix and account. For example, with 500 stored, id
        // 480 or 500 returns true, while id 510 stores 510 and returns false. A missing
        // preferences object reports not sent, so the caller goes on to notify.
        final SharedPreferences pref = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        if (pref == null) {
            MyLog.w(logPrefix + "isAlreadyNotificationSent: pref取得失敗");
            return false;
        }

        final String key = keyPrefix + accountId;
        long lastId = pref.getLong(key, 0L);
        // A stored 0 means no value in the "notification" file, so the same key is read from the
        // default preferences; if that is also absent, lastId stays 0 and any positive id counts
        // as new.
        if (lastId == 0L) {
            // 未保存ならデフォルト設定から取得
            final SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (defaultPref == null) {
                MyLog.w(logPrefix + "isAlreadyNotificationSent: pref取得失敗");
                return false;
            }
            lastId = defaultPref.getLong(key, 0L);
        }

        if (id <= lastId) {
            MyLog.d(logPrefix + "isAlreadyNotificationSent: 通知済, lastId[" + lastId + "], id[" + id + "], key[" + key + "]");
            return true;
        }

        MyLog.d(logPrefix + "isAlreadyNotificationSent: 未通知, lastId[" + lastId + "], id[" + id + "], key[" + key + "]");
        saveLastNotificationId(context, keyPrefix, accountId, id);
        return false;
    }

    @TargetApi(11)
    private static Bitmap resizeToUserIconImage(Context context, Bitmap userIconCachedBitmap) {
        // プロフィール用にサイズ調整
        if (userIconCachedBitmap == null) {
            return null;
        }
        // Target size is the platform's large notification icon dimension, read in pixels and
        // truncated to int.
        Resources resources = context.getResources();
        final int targetHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        final int targetWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        try {
            // Resizes first, then rounds when TPConfig.useRoundedThumbnail is set; if resizing
            // throws, the unresized, unrounded source is returned instead.
            return getRoundedBitmapIfNeeded(resources, TPImageUtil.resizeImage_SizePrior(userIconCachedBitmap, targetWidth, targetHeight), TPConfig.useRoundedThumbnail);
        } catch (ImageResizeException e) {
            MyLog.e(e);
            return userIconCachedBitmap;
        }
    }

    private static Bitmap getRoundedBitmapIfNeeded(Resources resources, Bitmap bitmap, boolean useRoundedThumbnail) {
        if (useRoundedThumbnail) {
            return TPImageUtil.getRoundedBitmap(resources, bitmap);
        } else {
            return bitmap;
        }
    }

    // Tries the in-memory cache, then the local cache file, then a download, and returns the first
    // non-null bitmap. It returns null when all three fail or the download throws IOException, and
    // the callers then use the launcher icon.
    private static Bitmap loadUserIconImage(final Context context, String url) {
        Bitmap cachedBitmap = ImageCache.getImage(url);

        if (cachedBitmap != null) {
            MyLog.d("NotificationUtil.loadImage: found on memory cache");
            return cachedBitmap;
        }

        final TPImageUtil.LoadImageResult imageFile = ImageLoadTaskDelegate.loadLocalImageCacheFile(TPImageUtil.getLocalImageCacheFilePath(context, url, 0));
        if (imageFile != null) {
            MyLog.d("NotificationUtil.loadImage: found on file cache");
            return imageFile.image;
        }

        try {
            cachedBitmap = TPImageUtil.downloadImage(context, url);
            if (cachedBitmap != null) {
                MyLog.d("NotificationUtil.loadImage: loaded from server");
                return cachedBitmap;
            }
        } catch (IOException e) {
            MyLog.e(e);
        }

        MyLog.d("NotificationUtil.loadImage: image not found");
        return null;
    }

    // Builds and posts the reply notification using the preferences read at this moment, taken
    // from the private "notification" file rather than the default preferences used by the checks.
    // Channels are created on every call, before building.
    @SuppressLint("InlinedApi")
    private static void _showNewReplyNotification(final Context context, final Context context1, final Status reply, Bitmap userIconCachedBitmap) {
        // その時点の設定に応じた通知をする
        final SharedPreferences pref = context1.getSharedPreferences("notification", Context.MODE_PRIVATE);

        // 通知Channelの生成
        NotificationUtil.createNotificationChannels(context, pref);

        // レスポンス通知をタップしたときのインテントを構築
        final Intent pendingIntentSend = new Intent(context, IntentAccepterForNotification.class);
        // A distinct data URI per notification type keeps the reply and DM tap intents apart;
        // NOTIFICATION_TYPE 1 distinguishes the reply tap from the DM tap, which sends 2.
        pendingIntentSend.setData(Uri.parse("http://app.example/dummy/1"));
        pendingIntentSend.putExtra("NOTIFICATION_TYPE", 1);
        pendingIntentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, PI_REQUEST_CODE_REPLY, pendingIntentSend, PendingIntent.FLAG_UPDATE_CURRENT);

        // ノティフィケーション構築
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.mContentIntent = pi;
        builder.setSmallIcon(TPUtil.getNotificationIconRes());
        // The large icon is set only on API 11 and later and only when a bitmap arrived; otherwise
        // only the small icon shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && userIconCachedBitmap != null) {
            // userIconCachedBitmap は圧縮してから通知に乗せたイメージ。これをたぶんsetLargeIconで設定すれば良い。
            builder.mLargeIcon = userIconCachedBitmap;
        }

        final User user = reply != null ? reply.getUser() : null;
        // Ticker type defaults to "content". "name" gives the localized new-reply text plus the
        // name in parentheses, "name_content" gives "name:text", and any other value falls to the
        // text-only case. Without a user, the ticker is just the localized new-reply text.
        final String tickerType = pref.getString("ReplyNotificationTickerType", "content");
        if (user != null) {
            switch (tickerType) {
                case "name":
                    //ticker : 新しい返信(ユーザー名)
                    builder.setTicker(context.getString(R.string.notification_new_reply_ticker) + "(" + user.getName() + ")");
                    break;
                case "name_content":
                    //ticker : ユーザー名: 本文
                    builder.setTicker(user.getName() + ":" + reply.getText());
                    break;
                case "content":
                default:
                    //ticker : 本文
                    builder.setTicker(reply.getText());
                    break;
            }
        } else {
            // ticker : 新しい返信
            builder.setTicker(context.getString(R.string.notification_new_reply_ticker));
        }

        // BigTextStyle対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Expanded text is added only on API 16 and later and only for "name_content" and
            // "content"; "name" and unknown values keep the collapsed layout.
            switch (tickerType) {
                case "name_content":
                case "content":
                    if (reply != null) {
                        NotificationCompat.BigTextStyle nbts = new NotificationCompat.BigTextStyle()
                                .bigText(reply.getText());
                        builder.setStyle(nbts);
                    }
                    break;
            }
        }

        // With no user, the title and text are fixed strings; otherwise the sender's name is the
        // title and the reply text is the body.
        if (user == null) {
            //title : 新しい返信
            builder.setContentTitle("FennoRia (New Reply)");
            //text : ユーザが返信をしました
            builder.setContentText(context.getString(R.string.notification_new_reply_text));
        } else {
            final String title = user.getName();
            final String text = reply.getText();

            builder.setContentTitle(title);
            builder.setContentText(text);

            // ボタン
            if (pref.getBoolean("ShowNotificationButton", true)) {
                //「表示」ボタン
                builder.addAction(R.drawable.ic_action_view_as_list,
                        context.getString(R.string.menu_show_tweet), pi);

                //「返信」ボタン
                Status _status = reply;
                // get original status if retweeted
                if (_status.isRetweet()) {
                    // For a retweet, the reply action targets the original tweet, and that tweet
                    // is put in AppCache before the reply intent is built from it.
                    _status = _status.getRetweetedStatus();
                }
                AppCache.saveTweetStatuses(_status);

                Intent intent = TPUtil.makeReplyIntent(context, _status, user, -1);
                intent.putExtra("FROM_NOTIFICATION", true);    // 通知からの発ツイートフラグ
                // pi now points at the reply intent, but the content intent and the view action
                // already hold the tap intent built above. Priority 2 is PRIORITY_MAX and is set
                // only when the buttons are shown.
                pi = PendingIntent.getActivity(context, PI_REQUEST_CODE_REPLY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_reply, context.getString(R.string.reply_button), pi);

                // 即時通知
                builder.mPriority = 2;
            }
        }

        // Set "when" to now
        builder.setWhen(System.currentTimeMillis());

        // Cancel after clicked
        builder.setAutoCancel(true);

        // ノティフィケーションマネージャーの取得
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assert nm != null;

        // On API 26 and later, the reply goes to "channel_reply" and the channel governs sound,
        // vibration and LED. Notification id 1 is reused on both branches, so a newer reply
        // replaces the previous reply notification instead of stacking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャンネルIDの設定
            builder.mChannelId = "channel_reply";
            // 通知を発行
            nm.notify(1, builder.build());
                    // サウンドや通知アイコン、LEDの点灯は v26 ならNotificationChannelで設定した通りの動作となる
        } else /** Android 7以前の場合 */ {
            // バイブとライトは独自実装
            mySetVibrationLights(builder, pref);

            // 通知を発行
            nm.notify(1, builder.build());
                    // サウンドは自前で鳴らす
            playNotificationRingtone(pref, context1);
        }
    }


    /**
     * 新着DM通知.
     */
    public static boolean showNewDMNotification(final Context context, final Context context1, final DirectMessage dm) {
        // Same flow as the reply path, but with no forceShow and no self check; every DM goes
        // through the duplicate check, keyed "LastMessageNotificationId_" per account.
        MyLog.d("* showNewDMNotification");

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context1);
        if (pref == null) {
            MyLog.w("showNewDMNotification: pref取得失敗");
            return false;
        }

        // 通知済みチェック
        final long accountId = pref.getLong("TwitterUserId", 0L);
        final long dmId = dm.getId();
        if (isAlreadyNotificationSent("showNewDMNotification: ", context1, "LastMessageNotificationId_", dmId, accountId)) {
            MyLog.d("showNewDMNotification: already sent[" + dmId + "]");
            return false;
        }

        // プロフィール画像のダウンロード実行
        l.a((o<Bitmap>) emitter -> {
                    // 画像ダウンロード(あるいはキャッシュ取得)

                    // 画像取得
                    final User sender = dm.getSender();

                    // Falls back to the launcher icon when the sender is missing or no icon loads.
                    if (sender != null) {
                        final String url = ProfileImage.getUrl(sender, ProfileImage.ThumbnailQuality.ORIGINAL);
                        final Bitmap bitmap = loadUserIconImage(context, url);
                        if (bitmap != null) {
                            MyLog.dd("ユーザーアイコンロード成功");
                            emitter.a(resizeToUserIconImage(context, bitmap));
                            return;
                        }
                    }

                    MyLog.dd("ユーザーアイコンロード失敗");
                    emitter.a(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                })
                .b(Schedulers.b())
                .a(AndroidSchedulers.mainThread())
                .a(bitmap -> _showNewDMNotification(context, context1, dm, bitmap),
                        e -> MyLog.w(e));

        // True means only that the icon load was set up; the DM is posted in the success callback.
        return true;
    }

    /**
     * 新着DM通知の実処理.
     */
    @SuppressLint("InlinedApi")
    private static void _showNewDMNotification(final Context context, final Context context1, final DirectMessage dm, Bitmap userIconCachedBitmap) {

        // 設定を取得
        final SharedPreferences pref = context1.getSharedPreferences("notification", Context.MODE_PRIVATE);

        // 通知Channelの生成
        NotificationUtil.createNotificationChannels(context, pref);

        // DM通知をタップしたときのインテントを構築
        final Intent pendingIntentSend = new Intent(context, IntentAccepterForNotification.class);
        pendingIntentSend.setData(Uri.parse("http://app.example/dummy/2"));
        pendingIntentSend.putExtra("NOTIFICATION_TYPE", 2);
        pendingIntentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 and a separate data URI keep the DM tap intent apart from the reply one.
        PendingIntent pi = PendingIntent.getActivity(context, PI_REQUEST_CODE_DM, pendingIntentSend, PendingIntent.FLAG_UPDATE_CURRENT);

        // ノティフィケーション構築
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.mContentIntent = pi;
        builder.setSmallIcon(TPUtil.getNotificationIconRes());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && userIconCachedBitmap != null) {
            // userIconCachedBitmap は圧縮してから通知に乗せたイメージ。これをたぶんsetLargeIconで設定すれば良い。
            builder.mLargeIcon = userIconCachedBitmap;
        }

        // 文言を設定
        final User sender = dm != null ? dm.getSender() : null;
        // The DM title is a fixed string; the sender's name goes into the ticker and the screen
        // name into the localized body, with plain fallbacks when the sender is missing.
        if (sender != null) {
            builder.setTicker(context.getString(R.string.notification_new_dm_ticker) + "(" + sender.getName() + ")");
        } else {
            builder.setTicker(context.getString(R.string.notification_new_dm_ticker));
        }
        // タイトル設定
        builder.setContentTitle("FennoRia (New Message)");
        // メッセージ設定
        if (sender == null) {
            builder.setContentText(context.getString(R.string.notification_new_dm_text));
        } else {
            // : + (@xxxxx)
            builder.setContentText(context.getString(R.string.notification_new_dm_text_with_user, sender.getScreenName()));
        }

        // 通知時間を設定
        builder.setWhen(System.currentTimeMillis());

        // クリックしたら消す
        builder.setAutoCancel(true);

        // ノティフィケーションマネージャーの取得
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assert nm != null;

        // DMs post under id PI_REQUEST_CODE_DM + 1, which is 2, so they never replace the reply
        // notification (id 1), but a new DM replaces the last one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャンネルIDの設定
            builder.mChannelId = "channel_dm";
            // 通知を発行
            nm.notify(PI_REQUEST_CODE_DM + 1, builder.build());
                    // サウンドや通知アイコン、LEDの点灯は v26 ならNotificationChannelで設定した通りの動作となる
        } else /* 7以前の場合 */ {
            // バイブとライトは独自実装
            mySetVibrationLights(builder, pref);

            // 通知を発行
            nm.notify(PI_REQUEST_CODE_DM + 1, builder.build());
                    // サウンドは自前で
            playNotificationRingtone(pref, context1);
        }
    }

    /**
     * バイブ・ライトを独自実装で設定します
     * Androidが8.0以上の場合は通知チャンネルで設定した通りの動作となるため不要
     *
     * @param builder 通知
     * @param pref アプリ設定
     */
    private static void mySetVibrationLights(NotificationCompat.Builder builder, SharedPreferences pref) {
        // LEDとバイブレーションの設定
        int defaults = 0;
        // Builds a defaults bitmask from the vibration and LED settings. For example, both on with
        // LED color 0 gives DEFAULT_VIBRATE | DEFAULT_LIGHTS, while a nonzero color skips
        // DEFAULT_LIGHTS and sets the light fields directly.
        if (NotificationUtil.isUseNotificationVibration(pref)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (NotificationUtil.isUseNotificationLED(pref)) {
            final int ledColor = NotificationUtil.getNotificationLEDColor(pref);
            // Color 0 means use the system LED; any other ARGB value blinks 500 ms on and 3000 ms
            // off.
            if (ledColor == 0) {
                MyLog.d("mySetVibrationLights: default color");
                defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                MyLog.d("mySetVibrationLights: custom color[" + TPCoreUtil.hex(ledColor) + "]");
                builder.mNotification.ledARGB = ledColor;
                builder.mNotification.ledOnMS = 500;          // ms
                builder.mNotification.ledOffMS = 3000;          // ms
                // Both durations are nonzero here, so colorEnabled is true and FLAG_SHOW_LIGHTS is
                // cleared and then set again.
                boolean colorEnabled = (builder.mNotification.ledOnMS != 0 && builder.mNotification.ledOffMS != 0);
                builder.mNotification.flags = ((builder.mNotification.flags & ~Notification.FLAG_SHOW_LIGHTS) | (colorEnabled ? Notification.FLAG_SHOW_LIGHTS : 0));
            }
        } else {
            MyLog.d("mySetVibrationLights: no LED");
        }
        MyLog.d("mySetVibrationLights:[" + defaults + "]");

        // Assigning rather than OR-ing replaces any defaults the builder already had.
        builder.mNotification.defaults = defaults;

        // FLAG_SHOW_LIGHTS has to be on for the lights to be used, so it is added in the
        // default-color case as well.
        if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
            builder.mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }

    /**
     * 通知音を独自実装で鳴らします。
     * Androidが8.0以上の場合は通知チャンネルの設定に従うため使用しない
     *
     * @param pref アプリ設定
     * @param context1 コンテキスト
     */
    private static void playNotificationRingtone(SharedPreferences pref, Context context1) {
        // 通知音の設定
        if (pref != null) {
            // A null URI from the preferences means silent, and a URI that RingtoneManager cannot
            // resolve plays nothing.
            Uri ringtoneUrl = NotificationUtil.getNotificationRingtoneUrl(pref);
            if (ringtoneUrl == null) {
                MyLog.d("playNotificationRingtone: Silent");
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(context1, ringtoneUrl);
                if (ringtone != null) {
                    // 前回の再生から3秒未満なら鳴らさない
                    long now = System.currentTimeMillis();
                    // A sound within 3000 ms of the previous attempt is skipped, and the timestamp
                    // moves even when skipped. So three notifications two seconds apart play only
                    // the first sound, since each gap measures 2000 ms.
                    long elapsed = now - sLastNotificationRingtonePlayedTime;
                    if (elapsed < 3000) {
                        MyLog.d("playNotificationRingtone: title[" + ringtone.getTitle(context1) + "], but skip! elapsed[" + elapsed + "ms]");
                    } else {
                        ringtone.play();
                        MyLog.d("playNotificationRingtone: title[" + ringtone.getTitle(context1) + "], elapsed[" + elapsed + "ms]");
                    }
                    sLastNotificationRingtonePlayedTime = now;
                }
            }
        }
    }

    // Reads the interval in minutes as a string from the default preferences; the default "10"
    // gives 600000 ms, and a value Long.valueOf cannot parse returns 0.
    public static long getNotificationIntervalMillis(final Context context) {
        final SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String minutesStr = default_pref.getString("NotificationIntervalMinutes", "10");
        try {
            return Long.valueOf(minutesStr) * DateUtils.MINUTE_IN_MILLIS;
        } catch (Exception e) {
            MyLog.e(e);
            return 0L;
        }
    }

    /**
     * 自動通知チェックの開始と停止を行います
     */
    public static void startOrCancelIntervalNotification(final Context context) {
        // JobScheduler exists from API 21, so older devices use a repeating alarm instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startOrCancelIntervalNotificationByJobScheduler(context);
        } else {
            startOrCancelIntervalNotificationByAlarmManager(context);
        }
    }

    private static void startOrCancelIntervalNotificationByAlarmManager(final Context context) {
        Intent intent = new Intent(context, IntervalNotificationBroadcastReceiver.class);
        // Flags 0 and the fixed request code make set and cancel resolve to the same broadcast
        // PendingIntent.
        PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_INTERVAL_NOTIFICATION, intent, 0);

        final AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarm_manager != null;

        if (TPConfig.useIntervalNotification) {
            final long interval = getNotificationIntervalMillis(context);
            // An interval of 0, such as from an unparsable setting, leaves the alarm untouched
            // instead of setting one.
            if (interval >= 1) {    // 0の場合は無効化
                MyLog.d("startOrCancelIntervalNotificationByAlarmManager: set alarm, interval[" + (interval / 1000) + "sec]");
                // RTC_WAKEUP wakes the device; the first run is one interval from now, e.g. 600000
                // ms for the default 10 minutes, and it repeats every interval after that.
                alarm_manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, operation);
            }
        } else {
            MyLog.d("startOrCancelIntervalNotificationByAlarmManager: cancel alarm");
            alarm_manager.cancel(operation);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void startOrCancelIntervalNotificationByJobScheduler(final Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assert js != null;

        if (TPConfig.useIntervalNotification) {
            // The job names its service by a class-name string; cancel below uses the same JOB_ID.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context.getPackageName(), "com.fennoria.IntervalNotificationJobService"));

            final long interval = getNotificationIntervalMillis(context);
            // The job is periodic only when the interval meets the platform minimum; otherwise it
            // runs once after the interval. For example, the default 10 minutes on API 24 and
            // later is below the 15-minute minimum and takes the one-shot path.
            if (isPeriodicMode(interval)) {
                // JobScheduler.setPeriodic は最小間隔が決められており、それ未満の間隔は最小間隔として計算される
                builder.setPeriodic(interval);
            } else {
                builder.setMinimumLatency(interval);
            }
            // Persisted jobs survive a reboot; the job also waits for any network connection and,
            // on API 26 and later, for a battery that is not low.
            builder.setPersisted(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // APIレベル 26 以上
                builder.setRequiresBatteryNotLow(true);                                        // バッテリー残量が十分な時のみ実行する
            }
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);                // ネットワーク接続されていないと実行されない
            MyLog.d("startOrCancelIntervalNotificationByJobScheduler: set alarm, interval[" + (interval / 1000) + "sec]");
            js.schedule(builder.build());
        } else {
            MyLog.d("startOrCancelIntervalNotificationByJobScheduler: cancel alarm");
            js.cancel(JOB_ID);
        }
    }

    /**
     * 最小間隔制限あり(JobScheduler.setPeriodic)で正しく動作するかを判定します
     * Android 6以前は無条件で true を返し、7以上は設定された間隔がJobSchedulerの最小間隔以上であること
     * @param interval 設定された間隔
     * @return 最小間隔制限ありで動作する場合 true
     */
    public static boolean isPeriodicMode(long interval) {
        // Android 7 の場合は JobInfo.getMinPeriodMillis() チェックを行う
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {    // Android 7
            // Below API 24 this returns true for any interval, including 0; from API 24 it is true
            // only when the interval is at least JobInfo.getMinPeriodMillis().
            if (interval < JobInfo.getMinPeriodMillis()) {
                // JobScheduler.setPeriodic() は指定した間隔が最小間隔より小さい場合は最小間隔を間隔とするので最小間隔に満たない場合は Periodic は使わない
                return false;
            }
        }
        return true;
    }

}
