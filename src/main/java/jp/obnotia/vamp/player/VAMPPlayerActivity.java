/*
 * Runs a full-screen video ad described by a VAMPPlayerAd and closes when the ad ends, fails, or
 * is skipped or clicked through. onCreate gets the ad from the saved Bundle or the launching
 * Intent, builds a black FrameLayout tree and loads the media source. PlayerControls and
 * VideoPlayer are only created in the load callback, so both stay null until the source is ready.
 * After that, VideoPlayer callbacks and EventBus events move the ad through pause, resume,
 * tracking and end credits, keeping a few boolean flags that are saved across recreation. When an
 * OmidSession exists, milestones and control views are reported to it. Closing posts a VideoEvent
 * at most once, guarded by notifiedClose, then releases the player, receiver, bus registration,
 * dialog and views.
 */
package jp.obnotia.vamp.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import omid.FriendlyPurpose;

import jp.obnotia.vamp.VAMPVideoConfiguration;
import jp.obnotia.vamp.core.eventbus.EventBus;
import jp.obnotia.vamp.core.eventbus.Subscribe;
import jp.obnotia.vamp.core.eventbus.ThreadMode;
import jp.obnotia.vamp.common.error.ClickThroughError;
import jp.obnotia.vamp.common.http.ClickThroughResponse;
import jp.obnotia.vamp.common.log.Logger;
import jp.obnotia.vamp.common.media.MediaFile;
import jp.obnotia.vamp.common.media.MediaSource;
import jp.obnotia.vamp.measurement.AdConfigChecker;
import jp.obnotia.vamp.measurement.AdEventType;
import jp.obnotia.vamp.measurement.OmidSession;
import jp.obnotia.vamp.measurement.ViewType;
import jp.obnotia.vamp.player.ui.PlaybackProgress;
import jp.obnotia.vamp.player.ui.PlayerControls;
import jp.obnotia.vamp.player.ui.VideoPlayer;
import jp.obnotia.vamp.player.util.ViewUtils;

import textutil.StringChecks;

/**
 * Receives playback callbacks from the VideoPlayer it creates, and is registered on the default
 * EventBus from onCreate until releaseResources.
 */
public class VAMPPlayerActivity extends Activity implements VideoPlayer.PlayerListener {
    /*
     * Key
     */
    private static final String keyVastAd = "jp.obnotia.vamp.player.VAMPAd";
    /**
     * Bundle keys used to save the ad and flags in onSaveInstanceState and read them back in
     * startup and onRestoreInstanceState; keyVastAd is also the Intent extra read on first
     * creation.
     */
    private static final String keyCancelDialog = "jp.obnotia.vamp.player.CancelDialogKey";
    private static final String keyEndCredits = "jp.obnotia.vamp.player.EndCredits";
    private static final String keyAutoInstall = "jp.obnotia.vamp.player.AutoInstallKey";
    private static final String keyLpFinish = "jp.obnotia.vamp.player.LpFinishKey";
    private static final String keyNotifiedClose = "jp.obnotia.vamp.player.NotifiedCloseKey";

    /*
     * Widget
     */
    private FrameLayout rootLayout;
    /**
     * Null until the media source reports a ready video, so every later use must allow for it
     * being absent.
     */
    private PlayerControls controls;
    /**
     * Set while the cancel dialog exists; a non-null value stops showCancelDialog from opening a
     * second one.
     */
    private AlertDialog dialog;
    private VideoPlayer videoPlayer;

    /*
     * VAST Parser
     */
    private VAMPPlayerAd playerAd;

    /**
     * Listens for screen-off and user-present broadcasts; replaced in onCreate and unregistered in
     * releaseResources.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Set on ACTION_SCREEN_OFF and cleared on ACTION_USER_PRESENT; while set, onResume and resume
     * requests from the bus do not start playback.
     */
    private boolean screenOff;

    /**
     * True only between a successful onResume and onPause; the screen receiver checks it so
     * unlocking does not resume an ad in the background.
     */
    private boolean resumed;
    /**
     * Set once showEndCredits runs; it changes how taps, the install button, back and progress
     * reports are handled.
     */
    private boolean endCredits;
    /**
     * Makes notifyEndCardShown fire at most once per ad, including across recreation.
     */
    private boolean lpFinished;
    /**
     * Mirrors whether the cancel dialog is open; saved so a recreated activity knows the dialog
     * had been up.
     */
    private boolean cancelDialogShowing;
    /**
     * Copied from the controls when state is saved and pushed back into them on restore.
     */
    private boolean autoInstall;
    /**
     * Guards the close VideoEvent so finishAd and onDestroy together post it at most once.
     */
    private boolean notifiedClose = false;


    /**
     * Passed both to the pre-O requestAudioFocus and to abandonAudioFocus, so the same instance
     * must be used for both; it ignores focus changes, so losing focus does not pause playback.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Holds only the result of the pre-O focus request in onResume. onPause abandons pre-O focus
     * only when this equals AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int audioFocusResult;

    /**
     * The focus request made in onResume on API 26 and later, abandoned in onPause.
     */
    private AudioFocusRequest audioFocusRequest;

    /*
     * OMID
     */
    private OmidSession omidSession;

    /**
     * Window flags and the no-title feature are set here, before setContentView in onCreate,
     * because requestWindowFeature must be called before content is added. It then restores the ad
     * and flags from the Bundle, or takes the ad from the Intent and resets every flag.
     */
    private void startup(Bundle savedInstanceState) {
        // Fullscreen window without a title bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(0x01000000);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applySystemUi();
        // A saved Bundle wins over the Intent, so a recreated activity keeps the ad object and
        // flags it had before.
        if (savedInstanceState != null) {
            playerAd = (VAMPPlayerAd) savedInstanceState.getSerializable(keyVastAd);
            endCredits = savedInstanceState.getBoolean(keyEndCredits);
            cancelDialogShowing = savedInstanceState.getBoolean(keyCancelDialog);
            lpFinished = savedInstanceState.getBoolean(keyLpFinish);
            autoInstall = savedInstanceState.getBoolean(keyAutoInstall);
            notifiedClose = savedInstanceState.getBoolean(keyNotifiedClose);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra leaves playerAd null, which onCreate reports and turns into an
                // error close.
                playerAd = (VAMPPlayerAd) intent.getSerializableExtra(keyVastAd);
            }
            endCredits = false;
            cancelDialogShowing = false;
            lpFinished = false;
            autoInstall = false;
            notifiedClose = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startup(savedInstanceState);

        // EventBusへの登録
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Starts as FAILED so onPause does not abandon pre-O focus that was never granted.
        audioFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        // Without an ad nothing can be shown: a report is sent, showError posts the error event
        // and finishes, and the return skips building any views.
        if (playerAd == null) {
            Throwable throwable = new Throwable();
            VAMPPlayerError error = VAMPPlayerError.UNSPECIFIED;
            String message = "vampPlayerAd == null";
            VAMPPlayerReport report = new VAMPPlayerReport(throwable, error, message);
            VAMPPlayerReport.send(report);
            showError(error);
            return;
        }

        // Drops any earlier receiver so only one is registered at a time.
        unregisterScreenReceiver();
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Resumes only when the screen had gone off and the activity is in the
                    // foreground; onResume skips resumeAd while screenOff is set, so this is the
                    // path that resumes after unlock.
                    if (screenOff) {
                        if (resumed) {
                            resumeAd();
                        }
                    }
                    screenOff = false;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOff = true;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(screenReceiver, filter);

        // Setup root layout.
        rootLayout = new FrameLayout(VAMPPlayerActivity.this);
        // With splitting off, a multi-touch gesture is not divided among the children of the root.
        rootLayout.setMotionEventSplittingEnabled(false);
        rootLayout.setBackgroundColor(Color.BLACK);

        final FrameLayout layout = new FrameLayout(this);
        layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Children of this layout cannot take focus.
        layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final FrameLayout.LayoutParams controlLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        controlLayoutParams.gravity = Gravity.CENTER;

        rootLayout.addView(layout, controlLayoutParams);

        if (playerAd == null) {
            Logger.error("vampPlayerAd is null.");
            showError(VAMPPlayerError.UNSPECIFIED);
            return;
        }
        MediaSource mediaSource = playerAd.getMediaSource();
        if (mediaSource == null) {
            Logger.error("media file null.");
            showError(VAMPPlayerError.UNSPECIFIED);
            return;
        }

        // The callback may arrive after onCreate returns; everything that needs the video path,
        // including controls and the player, is created inside it.
        mediaSource.load(VAMPPlayerActivity.this, new MediaSource.MediaSourceListener() {
            @Override
            public void onVideoSourceReady(String videoSource) {
                // A null source means the file could not be provided, and the ad closes with
                // FILE_NOT_FOUND.
                if (videoSource == null) {
                    showError(VAMPPlayerError.FILE_NOT_FOUND);
                    return;
                }
                Logger.debug("Prepare to use video.");

                // Null when the ad has no URL resolver; VideoPlayer receives it together with the
                // source.
                String resolvedUrl = playerAd.getUrlResolver() != null ? playerAd.getUrlResolver().resolve(VAMPPlayerActivity.this) : null;

                // Both image URLs stay null without a media file; mImageUrl also stays null when
                // the file has no image resolver.
                String imageUrl = null;
                String mImageUrl = null;
                MediaFile mediaFile = playerAd.getMediaFile();
                if (mediaFile != null) {
                    imageUrl = mediaFile.getImageUrl();
                    if (mediaFile.getImageResolver() != null) {
                        mImageUrl = mediaFile.getImageResolver().resolve(VAMPPlayerActivity.this);
                    }
                }

                controls = new PlayerControls(VAMPPlayerActivity.this, playerAd.isSkippable(), imageUrl, mImageUrl);
                controls.setOrientation(VAMPPlayerActivity.this.getResources().getConfiguration().orientation);
                videoPlayer = new VideoPlayer(VAMPPlayerActivity.this, videoSource, resolvedUrl, playerAd.getPlaybackSettings(), controls);

                // Lollipop and later get one compatibility setting, older releases the legacy one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    videoPlayer.setCompatibilityLevel(2);
                } else {
                    videoPlayer.setLegacyCompatibilityLevel(3);
                }
                videoPlayer.setPlayerListener(VAMPPlayerActivity.this);
                layout.addView(videoPlayer, controlLayoutParams);
                // Runs after the VideoPlayer is built around these controls, passing the end card,
                // the current autoInstall value and the ad.
                controls.setup(playerAd.getEndCard(), autoInstall, playerAd);
            }
        });

        // Called immediately rather than in the load callback, so the black root shows while the
        // source loads.
        setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //Start OMSDK
        if (playerAd.getVastAd() != null && !StringChecks.isEmpty(playerAd.getVastAd().getVerifications()) && AdConfigChecker.getInstance().isOmidEnabled() && !TextUtils.isEmpty(playerAd.getOmidScript())) {
            // The omidSession == null check keeps a second session from replacing an existing one.
            if (playerAd != null && playerAd.getVastAd() != null && omidSession == null && !TextUtils.isEmpty(playerAd.getOmidScript())) {
                omidSession = new OmidSession(this, playerAd.getVastAd(), playerAd.getOmidScript());
                omidSession.registerAdView(layout);
            }
            // addObstruction returns early while controls are still null, so these registrations
            // only happen if the media callback has already built the controls. Skippable ads
            // register the countdown view; others register the close button.
            addObstruction(playerAd != null && playerAd.isSkippable() ? ViewType.COUNT_DOWN_VIEW : ViewType.CLOSE_BUTTON);
            addObstruction(ViewType.IMARK_BUTTON);
            addObstruction(ViewType.SOUND_BUTTON_AREA);
        }
    }

    /**
     * Reads the same keys as startup, and passes autoInstall on to the controls if they already
     * exist.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        playerAd = (VAMPPlayerAd) savedInstanceState.getSerializable(keyVastAd);
        endCredits = savedInstanceState.getBoolean(keyEndCredits);
        cancelDialogShowing = savedInstanceState.getBoolean(keyCancelDialog);
        lpFinished = savedInstanceState.getBoolean(keyLpFinish);
        autoInstall = savedInstanceState.getBoolean(keyAutoInstall);
        notifiedClose = savedInstanceState.getBoolean(keyNotifiedClose);

        if (controls != null) {
            controls.setAutoInstall(autoInstall);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // autoInstall is refreshed from the controls before saving, so the saved value follows
        // what the controls report rather than the last restored value.
        savedInstanceState.putSerializable(keyVastAd, playerAd);
        savedInstanceState.putBoolean(keyEndCredits, endCredits);
        savedInstanceState.putBoolean(keyCancelDialog, cancelDialogShowing);
        savedInstanceState.putBoolean(keyLpFinish, lpFinished);
        savedInstanceState.putBoolean(keyNotifiedClose, notifiedClose);
        if (controls != null) {
            autoInstall = controls.isAutoInstall();
        }
        savedInstanceState.putBoolean(keyAutoInstall, autoInstall);

    }

    /*
     * Event Handler
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdEvent event) {
        // One event may carry several requests; each flag is checked on its own in this order, so
        // a single event can, for example, both track a milestone and complete.
        if (event.isResumeRequested()) {
            // While the screen is off, resuming is left to the screen receiver.
            if (!screenOff) {
                resumeVideo();
            }
        }
        if (event.isPauseRequested()) {
            if (null != videoPlayer) {
                videoPlayer.pause();
            }
        }
        // Milestones are tracked only when the player exists, because the progress is taken from
        // it.
        if (event.isStart()) {
            if (null != videoPlayer)
                trackEvent(AdEventType.START, videoPlayer.getProgress());
        }
        if (event.isFirstQuartile()) {
            if (null != videoPlayer)
                trackEvent(AdEventType.FIRST_QUARTILE, videoPlayer.getProgress());
        }
        if (event.isMidpoint()) {
            if (null != videoPlayer)
                trackEvent(AdEventType.MIDPOINT, videoPlayer.getProgress());
        }
        if (event.isThirdQuartile()) {
            if (null != videoPlayer)
                trackEvent(AdEventType.THIRD_QUARTILE, videoPlayer.getProgress());
        }
        if (event.isComplete()) {
            // End credits are shown first, then COMPLETE is tracked, then finished(false) is
            // posted; the skip path in the cancel dialog posts finished(true) instead.
            showEndCredits();
            if (null != videoPlayer)
                trackEvent(AdEventType.COMPLETE, videoPlayer.getProgress());
            if (EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
                EventBus.getDefault().post(VideoEvent.finished(false));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayerEvent event) {
        if (event.isCloseRequested()) {
            finishAd();
        }
    }

    /**
     * Delivered on a background thread and only logged; a missing response logs "unknown" and a
     * missing error logs an empty string.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ClickThroughEvent event) {
        ClickThroughResponse response = event.getResponse();
        ClickThroughError error = event.getError();
        Logger.debug("An ad sent click through. : statusCode=" + (response != null ? response.getStatusCode() : "unknown") + " error=" + (error != null ? error.getMessage() : ""));
    }

    @Override
    public void onResume() {
        // Immersive mode is reapplied because returning to the activity can bring the system bars
        // back.
        applySystemUi();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From API 26 a new AudioFocusRequest is built each time and kept for onPause; its result
        // is not stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_UNKNOWN)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                        }
                    })
                    .build();
            am.requestAudioFocus(audioFocusRequest);
        } else {
            audioFocusResult = am.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        super.onResume();

        // Without the ad or a VideoEvent subscriber, resumed stays false and the ad is not
        // resumed, so the screen receiver will not resume it either.
        if (null == playerAd || !EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
            Logger.error(VAMPPlayerError.UNSPECIFIED.toString());
            return;
        }

        resumed = true;

        // While the screen is off, resuming waits for ACTION_USER_PRESENT in the receiver.
        if (!screenOff) {
            resumeAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first so the screen receiver stops resuming the ad once the activity is paused.
        resumed = false;
        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(audioFocusListener);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocusRequest(audioFocusRequest);
            }
            // Nulled so a second onPause without an onResume in between does not abandon the same
            // request again.
            audioFocusRequest = null;
        }
        // The screen may sleep while paused; resumeVideo sets the flag again when playback
        // restarts.
        clearKeepScreenOn();
        pauseAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controls.setOrientation(newConfig.orientation);
    }

    @Override
    public void onDestroy() {
        // Same guarded close post as finishAd, so a close by the system is announced too; after
        // finishAd has run, the flag stops a second post.
        if (!notifiedClose) {
            if (EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
                EventBus.getDefault().post(new VideoEvent(64, null));
            }
            notifiedClose = true;
        }
        // Each step in releaseResources checks for null or registration first, so calling it after
        // finishAd changes nothing more.
        releaseResources();
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onBackPressed() {
        try {
            // After completion, back steps back inside the controls when end credits are up and
            // the controls can go back; otherwise it closes the ad.
            if (playerAd.getState() == VAMPPlayerAd.State.COMPLETE) {
                if (!endCredits || controls == null || !controls.canGoBack()) {
                    finishAd();
                } else {
                    controls.goBack();
                }
            }
            // 通常再生時は、キャンセルダイアログを表示します。
            else if (playerAd != null && playerAd.isSkippable() && !this.cancelDialogShowing) {
                pauseAd();
                showCancelDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishAd();
        }
    }

    /*
     * VideoPlayer.PlayerListenerの実装
     */

    @Override
    public void onBufferingUpdate(int percentage) {
        // The buffered share is derived from progress rather than the argument: duration 30000 ms
        // and buffered 15000 ms give 50. A reported percentage of 40 then gives BUFFER_START (50
        // >= 40 and below 100); 60, or a full buffer of 100, gives BUFFER_END.
        final int duration = videoPlayer.getProgress().getDuration();
        // 100L makes the product a long, so long durations cannot overflow int; a duration of zero
        // gives 0.
        final int percentageInt = duration > 0 ? (int) (100L * videoPlayer.getProgress().getBufferedPosition() / duration) : 0;
        if (percentageInt >= percentage && 100 > percentageInt) {
            trackEvent(AdEventType.BUFFER_START, null);
        } else {
            trackEvent(AdEventType.BUFFER_END, null);
        }
    }

    @Override
    public void onCancelRequested() {
        // showCancelDialog opens only for skippable ads, so a non-skippable ad is just left paused
        // here.
        pauseAd();
        showCancelDialog();
    }

    @Override
    public void onCompletion(int currentPosition) {
        Logger.debug("Completed playback.");
        // Hands the source back to the player, then tracks completion once, as isCompletionTracked
        // blocks repeats.
        videoPlayer.finishPlayback(this, playerAd.getMediaSource().getSource());
        if (!playerAd.isCompletionTracked()) {
            playerAd.trackCompletion(currentPosition);
        }
    }

    @Override
    public void onControlAction(String action) {
        // Actions that break fall through to the close_button call at the end, so a click-through
        // or install closes the ad; actions that return leave it open.
        switch (action) {
            case "close_button":
                finishAd();
                return;
            case "clickable_area":
                // During playback a tap on the area only resumes the video.
                if (!endCredits) {
                    resumeVideo();
                    return;
                }
                // After the end credits a tap on the area counts as a click.
            case "clickable_text":
                trackClick();
                playerAd.openClickThrough(this);
                break;
            case "show_endcard":
                // The end card counts as shown once; later shows return without notifying.
                if (!lpFinished) {
                    lpFinished = true;
                    playerAd.notifyEndCardShown();
                }
                return;
            case "install_button":
                // Before the end credits the controls handle the install themselves and the ad
                // stays open.
                if (!endCredits) {
                    if (null != controls) {
                        controls.performInstall();
                    }
                    return;
                }
                // With a companion, install behaves like clickable_text: tracking the click,
                // opening the click-through, then closing through the nested call.
                if (null != playerAd.getVastAd() && null != playerAd.getVastAd().getCompanion()) {
                    onControlAction("clickable_text");
                    return;
                }
                playerAd.openInstallUrl(this);
                trackClick();
                break;
            // Unknown actions are ignored and do not close the ad.
            default:
                return;
        }
        onControlAction("close_button");
    }

    @Override
    public void onError(VAMPPlayerError error) {
        showError(error);
    }

    @Override
    public void onMuted() {
        if (playerAd != null) {
            playerAd.mute();
        }
        // Reports the volume change without progress, while onUnmuted passes the player's
        // progress.
        trackEvent(AdEventType.VOLUME_CHANGE_OFF, null);
    }

    @Override
    public void onOptOutClicked() {
        if (playerAd == null) {
            Logger.error("vampPlayerAd null");
            return;
        }

        Uri uri = null;
        MediaFile mediaFile = null;

        // Only an opt-out URL starting with "http" (which includes https) is used; otherwise a
        // fixed default page opens.
        if (playerAd.getMediaFile() != null) {
            mediaFile = playerAd.getMediaFile();
            if (mediaFile.getOptOutUrl() != null && mediaFile.getOptOutUrl().startsWith("http")) {
                uri = Uri.parse(mediaFile.getOptOutUrl());
            }
        }
        if (uri == null) uri = Uri.parse("https://optout.example/optout/");

        // The ad is notified before the viewer starts.
        playerAd.notifyOptOut();
        uri.toString();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onPrepared() {
        // The skip offset is turned from milliseconds into seconds: 5000 becomes 5.0; it stays -1
        // when there is no ad.
        if (omidSession != null) {
            float skipOffset = -1f;
            boolean isSkippable = false;
            if (playerAd != null) {
                isSkippable = playerAd.isSkippable();
                skipOffset = (float) playerAd.getSkipOffset() / 1000;
            }
            omidSession.trackLoaded(skipOffset, isSkippable);
        }
        // The start event and impression go out only when playback is at the start and not
        // running, so re-preparing at a saved position of 12000 ms seeks there without a second
        // impression.
        if (playerAd.getCurrentPosition() <= 0 && !videoPlayer.isPlaying())

        {
            if (EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
                EventBus.getDefault().post(new VideoEvent(1, null));
            }
            trackEvent(AdEventType.IMPRESSION, null);
        }

        // Continues from the position stored in the ad, then resumes it.
        videoPlayer.seekTo((int) playerAd.getCurrentPosition());

        resumeAd();
    }

    @Override
    public void onProgressUpdate(int progress, int duration) {
        if (playerAd != null) {
            // After the end credits the full duration is reported as progress: 8000 of 30000
            // becomes 30000 of 30000.
            playerAd.updateProgress(endCredits ? duration : progress, duration);
        }
        trackEvent(AdEventType.PAUSE, videoPlayer.getProgress());
    }

    @Override
    public void onResumeRequested() {
        // With no dialog open nothing happens. With one open, the ad is paused again, and
        // showCancelDialog finds this.dialog set, so no second dialog opens.
        if (!cancelDialogShowing) {
            return;
        }
        pauseAd();
        showCancelDialog();
    }

    @Override
    public void onTimeUpdate(int progress, int duration) {
        // When the ad reports the update as not applied, the countdown is left alone.
        if (!playerAd.updateProgress(progress, duration)) {
            return;
        }

        final VAMPPlayerAd.State state = playerAd.getState();
        if (0 < duration) {
            // Whole seconds left, using integer division: duration 30000 and progress 12500 give
            // 17500 / 1000 = 17. A negative value is clamped to 0 below.
            final int remaining = (duration - progress) / 1000;
            // The State comparison uses enum order: the countdown updates at MIDPOINT or earlier
            // states, and in later states only when progress is positive.
            if (state.compareTo(VAMPPlayerAd.State.MIDPOINT) <= 0 || progress > 0) {
                // The second argument becomes true once progress reaches the ad's skip threshold
                // for this duration.
                videoPlayer.updateCountdown(Math.max(remaining, 0),
                        progress >= playerAd.getVastAd().getSkipThreshold(duration));
            }
        }
    }

    @Override
    public void onUnmuted() {
        if (playerAd != null) {
            playerAd.unmute();
        }
        trackEvent(AdEventType.VOLUME_CHANGE_ON, videoPlayer.getProgress());
    }

    /*
     * Internal
     */

    private void applySystemUi() {
        // KitKat and later use sticky immersive mode; older releases hide the navigation bar, and
        // Jelly Bean to KitKat also hide the status bar. Called from startup, onResume and after
        // the dialog is dismissed, because those can bring the bars back.
        View decor = getWindow().getDecorView();
        final int systemUiVisibility;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        decor.setSystemUiVisibility(systemUiVisibility);
    }

    private void clearKeepScreenOn() {
        // Keep-screen-on is set only in resumeVideo when playback starts; pausing, the cancel
        // dialog and the end credits clear it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void unregisterScreenReceiver() {
        if (null != screenReceiver) {
            this.unregisterReceiver(screenReceiver);
            // Nulled after unregistering, because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            screenReceiver = null;
        }
    }

    private void finishAd() {
        // Posts the close event before release, while this activity is still registered on the
        // bus, then tracks FINISH and finishes the activity.
        if (!notifiedClose) {
            if (EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
                EventBus.getDefault().post(new VideoEvent(64, null));
            }
            notifiedClose = true;
        }
        trackEvent(AdEventType.FINISH, null);
        releaseResources();
        VAMPPlayerActivity.this.finish();
    }

    private void pauseAd() {
        if (playerAd != null) {
            playerAd.pause();
        }
    }

    /**
     * Stops and frees the player, then the receiver, the bus registration, the dialog and the view
     * tree; each step is guarded, so repeated calls are harmless.
     */
    private void releaseResources() {
        if (null != videoPlayer) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
                resumed = false;
            }
            videoPlayer.release();
            videoPlayer = null;
        }
        unregisterScreenReceiver();
        // EventBusへの登録解除
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
        if (null != rootLayout) {
            ViewUtils.release(rootLayout);
            rootLayout = null;
        }
    }

    private void resumeAd() {
        if (playerAd != null) {
            playerAd.resume();
        }
    }

    private void resumeVideo() {
        if (playerAd != null && videoPlayer != null) {
            // In end credits a resume request shows the credits again instead of replaying.
            if (endCredits) {
                showEndCredits();
            } else if (!videoPlayer.isPlaying()) {
                // Seeks to the ad's stored position before starting, so playback continues where
                // the ad left off, and keeps the screen on while it plays.
                videoPlayer.seekTo((int) playerAd.getCurrentPosition());
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                endCredits = false;
                videoPlayer.start();
            }
        }
    }

    /**
     * クリックスルーURLに応じたクリックイベントを記録します。
     */
    private void trackClick() {
        // A URL starting with "http" is tracked as USER_INTERACTION_CLICK and any other non-empty
        // URL as the invitation-accepted type; a null or empty URL tracks nothing.
        if (playerAd.getClickThroughUrl() != null && playerAd.getClickThroughUrl().length() > 0) {
            trackEvent(playerAd.getClickThroughUrl().startsWith("http") ? AdEventType.USER_INTERACTION_CLICK : AdEventType.USER_CLICK_INTERACTION_INVITATIONACCEPTED, null);
        }
    }

    private void showCancelDialog() {
        final VAMPVideoConfiguration configuration = playerAd.getVideoConfiguration();

        // Opens only for skippable ads and when no dialog exists yet; the dialog's texts come from
        // the ad's video configuration.
        if (playerAd.isSkippable() && this.dialog == null) {
            clearKeepScreenOn();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(configuration.getPlayerAlertTitleText())
                    .setMessage(configuration.getPlayerAlertBodyText())
                    .setPositiveButton(configuration.getPlayerAlertCloseButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing skips the ad: it tracks SKIPPED, posts finished(true) and
                            // finishes.
                            cancelDialogShowing = false;
                            VAMPPlayerActivity.this.dialog = null;
                            trackEvent(AdEventType.SKIPPED, null);
                            if (EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
                                EventBus.getDefault().post(VideoEvent.finished(true));
                            }
                            finishAd();
                        }
                    })
                    .setNegativeButton(configuration.getPlayerAlertContinueButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue and cancel both clear the dialog state and resume the ad.
                            cancelDialogShowing = false;
                            VAMPPlayerActivity.this.dialog = null;
                            resumeAd();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelDialogShowing = false;
                            VAMPPlayerActivity.this.dialog = null;
                            resumeAd();
                        }
                    });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later, any dismissal restores immersive mode.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUi();
                    }
                });
            }
            // The dialog is stored before show so later checks see it at once.
            AlertDialog dialog = this.dialog = builder.create();
            cancelDialogShowing = true;
            dialog.show();
        }
    }

    private void showEndCredits() {
        clearKeepScreenOn();
        endCredits = true;
        // End credits are hidden when the ad has no companion.
        boolean isHidden = (playerAd == null || playerAd.getVastAd() == null || playerAd.getVastAd().getCompanion() == null);
        videoPlayer.showEndCredits(isHidden);
        ViewType type = ViewType.SOUND_BUTTON_AREA;
        // Once the end credits are up, the sound control area is removed from the session's
        // friendly obstructions, when a session, the controls and that view all exist.
        if (omidSession == null || controls == null || !controls.hasView(type)) {
            return;
        }
        View view = controls.getView(type);
        if (view == null || omidSession.adSession == null) {
            return;
        }
        try {
            omidSession.adSession.removeFriendlyObstruction(view);
            Logger.debug("removeFriendlyObstruction Called.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showError(VAMPPlayerError error) {
        // The error goes out in its own VideoEvent before finishAd posts the close event.
        if (EventBus.getDefault().hasSubscriberForEvent(VideoEvent.class)) {
            EventBus.getDefault().post(new VideoEvent(128, error));
        }
        finishAd();
    }

    private void addObstruction(ViewType type) {
        // Does nothing until the session and the control view exist, so calls made before the
        // media callback has built the controls register nothing.
        if (omidSession == null ||
                controls == null || controls.getView(type) == null) {
            return;
        }
        View view = controls.getView(type);
        if (view == null || omidSession.adSession == null) {
            return;
        }
        try {
            FriendlyPurpose purpose = FriendlyPurpose.OTHER;
            // SOUND_BUTTON_AREA is marked as video controls and CLOSE_BUTTON as close; other types
            // are OTHER unless the ordinal check below applies.
            switch (type) {
                case SOUND_BUTTON_AREA:
                    purpose = FriendlyPurpose.VIDEO_CONTROLS;
                    break;
                case CLOSE_BUTTON:
                    purpose = FriendlyPurpose.CLOSE_AD;
                    break;
                default:
                    // The first two view types are video controls as well.
                    if (type.ordinal() < 2) {
                        purpose = FriendlyPurpose.VIDEO_CONTROLS;
                    }
                    break;
            }

            // Each known type gets its own description; other types keep this default.
            String desc = "This View is required due to some unique technical limitations.";
            switch (type) {
                case COUNT_DOWN_VIEW:
                    desc = "This view is for controlling the countdown of ad creatives.";
                    break;
                case IMARK_BUTTON:
                    desc = "This View is for controlling the information icon of ad creatives.";
                    break;
                case SOUND_BUTTON_AREA:
                    desc = "This View is for controlling the sound of the ad creative.";
                    break;
                case CLOSE_BUTTON:
                    desc = "This View is for controlling the close button of the ad creative.";
                    break;
            }
            omidSession.adSession.addFriendlyObstruction(view, purpose, desc);
            Logger.debug("addFriendlyObstruction Called.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void trackEvent(AdEventType event, PlaybackProgress progress) {
        // With no session, every tracking call does nothing.
        if (omidSession == null) {
            return;
        }
        omidSession.trackEvent(event, progress);
    }
}
