/*
 * A RelativeLayout that hosts a JavaScript-enabled WebView and drives ad loading into it. init
 * must run first: it keeps the activity weakly, loads settings, builds the QuateVanJs parameters
 * and adds the WebView; before that, visibility changes and reload only log. When the window
 * becomes visible, settings are fetched through SettingsApiTask if they are missing, and its
 * onPostExecute then starts location, cancels any old schedule and schedules ads. When the window
 * is hidden, the schedule is cancelled and location updates stop. A single-thread scheduled
 * executor runs the ad loads, and the scheduled flag guards it; the executor is shut down on
 * detach and recreated on attach.
 */
package jp.co.quatevan.smartphone.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.utils.EnvUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.SubscriberIdUtil;
import jp.co.quatevan.smartphone.sdk.entity.Settings;
import jp.co.quatevan.smartphone.sdk.logic.AdLogic;
import jp.co.quatevan.smartphone.sdk.logic.LocationLogic;
import jp.co.quatevan.smartphone.sdk.logic.SettingsApiLogic;
import jp.co.quatevan.smartphone.sdk.task.AdTask;

/**
 * 広告表示用のレイアウトクラス。
 * 
 */
public class QuateVanLayout extends RelativeLayout {
	
	/**
	 * Tag that createWebView attaches to the WebView it adds.
	 */
	public static final String TAG_WEBVIEW = "quatevan.webview";
	
	/** WebViewの参照 */
	public WebView webView;

	/** 横幅最大値 */
	public int maxWidth = 0;

	/** 縦幅最大値 */
	public int maxHeight = 0;
	
	/** 広告枠の親レイアウトの幅 */
	public int measuredWidth;
	
	/** 初期化済みフラグ */
	public boolean initialized = false;
	
	/** ロケーション取得ロジック */
	public LocationLogic locationLogic;
	
	/** 設定 */
	public Settings settings;
	
	/** スケジュール済みフラグ */
	public Boolean scheduled = false;
	
	/** アクティビティの参照 */
	public WeakReference<Activity> activityRef;

	/** スケジューラー */
	public ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	/** スケジュールタスク */
	public ScheduledFuture scheduledFuture;

	/** JavaScriptに渡す広告パラメータ */
	public QuateVanJs mad;

	/** 広告API処理ロジック */
	public AdLogic adLogic = new AdLogic();

	/**
	 * インスタンスを生成します。
	 * 
	 * @param context QuateVanLayout を設置する親 Activity のコンテキスト。
	 * @param attrs マークアップタグ一式のセット。
	 * @param defStyle スタイル付けされたテクスト特性の ID。
	 */
	public QuateVanLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * インスタンスを生成します。
	 * 
	 * @param context QuateVanLayout を設置する親 Activity のコンテキスト。
	 * @param attrs マークアップタグ一式のセット。
	 */
	public QuateVanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * インスタンスを生成します。
	 * 
	 * @param context QuateVanLayout を設置する親 Activity のコンテキスト。
	 */
	public QuateVanLayout(Context context) {
		// None of the constructors calls init, so the host must call it with its activity before
		// the layout does any work.
		super(context);
	}
	
	/**
	 * スケジューラをキャンセルする<br>
	 * スケジュールされていない場合は実施されない
	 */
	public void cancelScheduler() {
		synchronized(scheduled) {
			// Returns early when nothing is scheduled, so a repeated call does nothing.
			if (!scheduled) {
				return;
			}
			
			// The future is copied into a local, so the queued runnable cancels the task that is
			// current now even if scheduleAd replaces scheduledFuture before the runnable runs.
			final ScheduledFuture future = scheduledFuture;
			executor.schedule(new Runnable() {
				@Override
				public void run() {
					if (future == null) {
						MLog.d("future is null.");
						return;
					}
					MLog.d("@@@ scheduler canceled.");
					// cancel(true) also interrupts the ad task if it is running at that moment.
					future.cancel(true);
				}
			},0,TimeUnit.SECONDS);
			// The flag is cleared at once, so a following scheduleAd can schedule again before the
			// queued cancel has run.
			scheduled = false;
		}
	}
	
	/**
	 * WebViewを生成する
	 * 
	 * @param act 親Activity
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void createWebView(Activity act) {
		webView = new WebView(act);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true); // JavaScriptを有効にする
		webView.setTag(TAG_WEBVIEW);
		webView.setFocusable(false);
		addView(webView); // QuateVanLayoutビューに WebView を追加する
	}
	
	/**
	 * 位置情報の取得を停止する
	 */
	public void stopLocation() {
		if (settings == null)  return; 
		if (settings.gpsFlag) {
			if (locationLogic == null)  return; 
			locationLogic.removeUpdate();
		}		
	}
	
	/**
	 * 位置情報の取得を開始する
	 */
	public void startLocation() {		
		if (mad != null && mad.haveLocation())  return;
		if (settings == null)  return; 
		
		if (settings.gpsFlag) {
			// Created lazily on the first start; an existing LocationLogic whose beTimeout is set
			// is not asked again.
			if (locationLogic == null) {
				locationLogic = new LocationLogic(this);
			}
			else if (locationLogic.beTimeout)  return; 
			
			final Activity activity = activityRef.get();
			// If the activity has been collected, no request is made.
			if (activity != null) {
				locationLogic.requestUpdate(activity);
			}
		}
	}
	

	/**
	 * 広告呼び出しのスケジューリングを行う<br>
	 * 既にスケジューリング済みの場合は処理は行わない<br>
	 * settings未ロードの場合は、10秒後に設定情報の取得を試みる
	 */
	public void scheduleAd() {
		synchronized(scheduled) {
			
			/* スケジューリング済の場合 */
			if (scheduled) {
				// Only cancelScheduler clears the flag, so rescheduling needs it first.
				MLog.d("@@@ already scheduled.");
				return;
			}
			
			/* settings がload済み */
			if (settings != null && settings.isLoaded()) {
				// Each run looks up the subscriber ID from the activity, ends that run if it is
				// empty, and otherwise stores it in mad and passes the WebView and mad to loadAd.
				// Exceptions are caught because one escaping a fixed-rate task would stop all its
				// later runs.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						try {
							final String subscriberId = SubscriberIdUtil.get(activityRef.get());
							if (StringUtil.isEmpty(subscriberId)) {
								MLog.d("\u7aef\u672bID\u304c\u53d6\u5f97\u3067\u304d\u306a\u3044\u305f\u3081\u7d42\u4e86\u3057\u307e\u3059");
								return;
							}
							mad.setSubscriberId(subscriberId);
							adLogic.loadAd(webView, mad);
						}
						catch(Exception e) {
							MLog.e("\u5e83\u544a\u53d6\u5f97\u6642\u306b\u30a8\u30e9\u30fc");
							MLog.d(" stacktrace", e);
						}
					}
				};
				
				/* 既存のスケジュールをキャンセル */
				if (scheduledFuture != null) {
					// The earlier future is cancelled so its task stops repeating before the new
					// one starts.
					MLog.d("@@@ old scheduler canceled, before start schedule.");
					scheduledFuture.cancel(true);
				}
				
				// Example: rotationInterval 30 loads at once and then every 30 seconds; 0 or a
				// negative value loads a single time.
				final int interval = settings.rotationInterval;
				if (interval <= 0) {
					MLog.d("ad loaded only once.");
					scheduledFuture = executor.schedule(task, 0, TimeUnit.SECONDS);
				}
				else {
					MLog.d("ad loaded every " + interval + "sec.");
					scheduledFuture = executor.scheduleAtFixedRate(task, 0, interval, TimeUnit.SECONDS);
				}
				
				scheduled = true;
				MLog.d("@@@ start schedule. interval=" + interval + "s");
			}
			/* settings未ロードの場合 */
			else {
				// Without loaded settings, the settings fetch is retried after 10 seconds;
				// scheduled stays false, and the task's onPostExecute calls scheduleAd again.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						new SettingsApiTask().execute(mad.spotId);
					}
				};
				executor.schedule(task, 10, TimeUnit.SECONDS);
			}
		}
	}


	
	/**
	 * 各種初期化を行う。<br>
	 * @param activity 自身が含まれるアクティビティ
	 */
	public void init(Activity activity) {
		
		/* activityチェック */
		if (activity == null) {
			// Without an activity nothing is set up and initialized stays false, so later calls
			// only log.
			MLog.e("Activity\u304cnull\u306e\u305f\u3081\u521d\u671f\u5316\u3092\u4e2d\u65ad\u3057\u307e\u3059");
			return;
		}
		
		/* 各パラメータの設定 */
		activityRef = new WeakReference<Activity>(activity);
		// Settings must be loaded before QuateVanJs is built, because its color field reads
		// SettingsUtil at construction.
		EnvUtil.setEnv(activity);
		SettingsUtil.load(activity);
		mad = QuateVanJs.getInstance(activity, maxHeight, maxWidth);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setFocusable(false);
		
		createWebView(activity);
		
		// Set last; onWindowVisibilityChanged and reload do nothing until this point.
		initialized = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves every touch event to the children, so touches reach the WebView.
		return false;
	}

	/**
	 * ビューの幅、高さを計測する。幅は maxWidth を上限とする。
	 * 
	 * @param widthMeasureSpec 検証する幅仕様を示す。
	 * @param heightMeasureSpec 検証する高さ仕様を示す。
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		// Example: maxWidth 320 with a spec size of 480 becomes AT_MOST 320; maxWidth 0 leaves the
		// spec as it is. Height is not capped here.
		if ((0 < maxWidth) && (maxWidth < w)) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		}
		MLog.d("QuateVanLayout width=" + w + " height=" + h + " maxWidth=" + maxWidth + " maxHeight=" + maxHeight);

		// Keeps the first positive width seen; the value is replaced only while it is still zero
		// or negative.
		if (measuredWidth <= 0) {
			measuredWidth = w;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 画面表示の可視状態変化時に呼び出される。
	 * スケジューラの停止(画面非表示時)と再開を行う。
	 */
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		if (!initialized) {
			MLog.w("\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			return;
		}
		
		MLog.d("onWindowVisibilityChanged :" + (visibility==View.VISIBLE ? "VISIBLE":"NOT VISIBLE"));
		
		/* 画面非表示時(onPauseなど) */
		if (visibility != View.VISIBLE) {
			cancelScheduler();
			stopLocation();
		}
		
		/* 画面表示時(onResumeなど) */
		else {
			// The settings task starts location and scheduling itself once loading is done, so
			// neither is started here.
			if (settings == null || settings.isLoaded() == false) {
				new SettingsApiTask().execute(this.mad.spotId);
			}
			else {
				startLocation();
				scheduleAd();				
			}
		}
	}

	/**
	 * The executor's thread ends with the window; a layout attached again gets a new executor.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (executor.isShutdown()) {
			executor = Executors.newScheduledThreadPool(1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// shutdownNow interrupts a running ad load and drops queued tasks, including a pending
		// settings retry or cancel runnable.
		executor.shutdownNow();
	}

	/**
	 * 広告のリロードを行う。
	 */
	public void reload() {
		if (!initialized) {
			MLog.w("\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			return;
		}
		
		if (settings != null && settings.isLoaded()) {
			// A single immediate load through AdTask, separate from the scheduled rotation, with
			// the same empty subscriber ID check as the scheduled task.
			final String subscriberId = SubscriberIdUtil.get(activityRef.get());
			if (StringUtil.isEmpty(subscriberId)) {
				MLog.d("\u7aef\u672bID\u304c\u53d6\u5f97\u3067\u304d\u306a\u3044\u305f\u3081\u7d42\u4e86\u3057\u307e\u3059");
				return;
			}
			mad.setSubscriberId(subscriberId);
			new AdTask(webView).execute(mad);
		}
		else {
			MLog.d("\u8a2d\u5b9a\u60c5\u5831\u304c\u53d6\u5f97\u3067\u304d\u3066\u3044\u306a\u3044\u305f\u3081\u7d42\u4e86\u3057\u307e\u3059");
		}
	}
	
	
	/**
	 * 設定情報取得API処理用Task
	 */
	class SettingsApiTask extends AsyncTask<String, Integer, Void> {
		
		public SettingsApiLogic settings_logic = new SettingsApiLogic();
		
		@Override
		public Void doInBackground(String... spotId) {
			
			// Runs on a background thread; a fresh Settings is made when none exists so that
			// isLoaded can be checked.
			if (QuateVanLayout.this.settings == null) {
				QuateVanLayout.this.settings = new Settings();
			}
			
			if (!QuateVanLayout.this.settings.isLoaded()) {
				// The loaded settings replace the field, and their background color overrides the
				// one QuateVanJs read at construction.
				QuateVanLayout.this.settings = settings_logic.loadSettings(activityRef.get(), spotId[0]);
				mad.setColor(QuateVanLayout.this.settings.backgroundColor);
			}			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs on the main thread after loading; cancelling before scheduleAd clears the flag,
			// so scheduleAd does not return early and uses the new rotation interval.
			startLocation();
			cancelScheduler();  /* 前回設定値利用のスケジュールをキャンセル */
			scheduleAd();
		}
	}


}
