/*
 * Lets the user pick a screen name by typing into an edit field whose text filters a list of
 * stored user records. The records are read from the database by UserInfoLoadTask, up to 50 per
 * load. A row tap fills the field and confirms it, and a long press offers to delete that record.
 * The reload button fetches following and follower lists through loadFollowOrFollowers and writes
 * them with saveUsers. When an unfiltered load returns fewer than 50 rows, LoadFollowOnePageTask
 * fetches one page of followed accounts, saves those not yet listed and appends them. mUserInfo
 * backs the adapter and is changed from the tasks' onPostExecute.
 */
package com.fennoria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.m;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.a.a.c_2;
import com.fennoria.R;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.db.UserInfo;
import com.fennoria.core.util.IconUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;
import com.fennoria.domain.ThemeColor;
import com.fennoria.ui.adapter.MyRowAdapterForScreenNameSelectDialog;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.ui.DialogHelper;

import twitter4a.at;
import twitter4a.az;
import twitter4a.w;

public class ScreenNameSelectDialog extends m {

    public interface OnFinishListener {
        void onSelected(String screenName);
    }

	/**
	 * Receives the chosen screen name; it is called only from onClickOKButton, just before the
	 * dialog dismisses.
	 */
	private final OnFinishListener mListener;

    private MyRowAdapterForScreenNameSelectDialog mAdapter = null;
	/**
	 * The adapter holds this same list object, so the tasks change it in place and then call
	 * notifyDataSetChanged instead of replacing it.
	 */
	private LinkedList<UserInfo> mUserInfo = new LinkedList<UserInfo>();

	/**
	 * Last filter text a load was started for. An empty value marks the list as unfiltered, and
	 * ReloadFollowFollowerTask and LoadFollowOnePageTask check that before touching the list.
	 */
	private String mLastTextEditText = ""; 

	/**
	 * The most recently created list load; results of older loads are not shown.
	 */
	private UserInfoLoadTask mLatestUserInfoLoadTask = null;
	
	public ScreenNameSelectDialog(Context context, OnFinishListener listener) {
		super(context);
		
		mListener = listener;
	}
	
	/**
	 * Used by the OK button and by a row tap after it sets the text. Empty text returns without
	 * notifying or dismissing, so the dialog stays open.
	 */
	protected void onClickOKButton() {
		EditText editText = (EditText) findViewById(R.id.search_edit);
		String screenName = editText.getText().toString();
		if (screenName.length() == 0) {
			return;
		}
		
		mListener.onSelected(screenName);

		dismiss();
	}

	private void confirmToDeleteUser(final int positionToDelete) {
		// The record is captured when the confirmation opens, so Yes deletes that user id even if
		// the list is reloaded meanwhile.
		final UserInfo userInfo = mUserInfo.get(positionToDelete);
		
		// 削除確認ダイアログを開く
		Context context = getContext();
		DialogHelper.Builder builder = new DialogHelper.Builder(context);
		builder.setTitle(userInfo.name);
		builder.setMessage("Delete @" + userInfo.screenName + ", OK?");
		
		final Context context_f = context;
		builder.setPositiveButton(R.string.common_yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyDatabaseUtil.deleteUserInfo(context_f, userInfo.userId);
					// Reloads with a null prefix, so after a delete the list is shown unfiltered
					// even if the field still holds text.
					loadInitialData();
				}
			}
		);
		
		builder.setNegativeButton(R.string.common_no, null);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, which comes later in this
		// method.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Resize mode shrinks the dialog when the soft keyboard opens, instead of letting the
		// keyboard cover the list and buttons.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.dialog_screen_name_select);

        // The keyboard is shown for the edit field 200 ms after creation rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText editText = (EditText) findViewById(R.id.search_edit);
                TPUtil.showSoftKeyboard(getContext(), editText);
            }
        }, 200);

		RelativeLayout dialogRootLayout = (RelativeLayout) findViewById(R.id.screenNameSelectDialogRoot);
        dialogRootLayout.setBackgroundResource(ThemeColor.isLightTheme(ThemeColor.theme)
                ? R.drawable.screen_name_select_dialog_bg_white : R.drawable.screen_name_select_dialog_bg_black);
		
		// Both setup calls use findViewById and must follow setContentView. setupListView must run
		// before loadInitialData because that load's onPostExecute calls
		// mAdapter.notifyDataSetChanged.
		setupHandlers();

		setupListView();
		
		loadInitialData();
	}

	private void loadInitialData() {
		// A null prefix means no filter. Only a null-prefix load can start LoadFollowOnePageTask.
		new UserInfoLoadTask(null).parallelExecute();
	}

	private void setupListView() {

		mAdapter = new MyRowAdapterForScreenNameSelectDialog(getContext(), android.R.layout.simple_list_item_1, mUserInfo);
		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
				if( mAdapter == null ){
					MyLog.error("mAdapter is null");
					return;
				}
				// Ignores positions outside the list, such as a tap that arrives while a reload
				// has shortened it.
				if( position < 0 || mUserInfo.size() <= position ){
					return;
				}
				
				UserInfo userInfo = mUserInfo.get(position);

				EditText edit = (EditText) findViewById(R.id.search_edit);
				// setText fires the TextWatcher, which starts a filtered load for this name just
				// before onClickOKButton dismisses the dialog.
				edit.setText(userInfo.screenName);
				onClickOKButton();
			}
			
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if( mAdapter == null ){
					MyLog.error("mAdapter is null");
					return false;
				}
				if( 0 <= position && position < mUserInfo.size() ){
					confirmToDeleteUser(position);
				}
				// Returns true even for out-of-range positions, so the long press is always
				// consumed and no item click follows it.
				return true;
			}
		});
	}

	 private void setupHandlers() {
		
		// "@"テキストの色を設定する
		TextView textView = (TextView) findViewById(R.id.at_text);
		textView.setTextColor(ThemeColor.titleTextColor);
		
		// 入力フィールドの色を設定する
        EditText editText = (EditText) findViewById(R.id.search_edit);
        editText.setTextColor(ThemeColor.titleTextColor);
        editText.setInputType(
        		InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        
        editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String newText = s.toString();
				MyLog.debug("TextWatcher: afterTextChanged[" + newText + "]");
				
				// ユーザー名一覧を更新する
				if( !newText.equals(mLastTextEditText) ){
					new UserInfoLoadTask(newText).parallelExecute();
					mLastTextEditText = newText;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        	
        });

		ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
		reloadButton.setImageDrawable(IconUtil.createIconicFontDrawable(getContext(), c_2.REFRESH, 18));
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReloadFriendsFollowersConfirmDialog();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOKButton();
			}
		});
	}

    protected void showReloadFriendsFollowersConfirmDialog() {
        // 確認ダイアログを開く
        Context context = getContext();
        DialogHelper.Builder builder = new DialogHelper.Builder(context);
        builder.setTitle(R.string.reload_screen_name_list_confirm_title);
        builder.setMessage(R.string.reload_screen_name_list_confirm_message);
        builder.setPositiveButton(R.string.common_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The long follow and follower fetch runs only after the user confirms.
                    new ReloadFollowFollowerTask().parallelExecute();
                }
            }
        );
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

	/**
	 * Runs two fetches in sequence, following and then followers, with 200 as the count for each.
	 * Each result is saved on its own, so a failed fetch returns null and is skipped while the
	 * other list is still stored.
	 */
	class ReloadFollowFollowerTask extends MyAsyncTask<Void, Void, Void> {
		// バックグラウンド処理部
		@Override
		protected Void doInBackground(Void... params) {
			at twitter = AccountUtil.getTwitterInstance(getContext());
			
			// フォローを保存する
			MyLog.debug("ReloadFollowFollowerTask: follow get start");
			saveUsers(loadFollowOrFollowers(twitter, false, 200));

			// フォロワーを保存する
			MyLog.debug("ReloadFollowFollowerTask: follower get start");
			saveUsers(loadFollowOrFollowers(twitter, true, 200));
			
			return null;
		}
		
		// メインスレッド化：ＵＩの構築
		@Override
		protected void onPostExecute(Void result) {
			// Only an unfiltered list is refreshed. If the field holds text, the new rows appear
			// only at the next load.
			myCloseProgressDialog();
			if( TextUtils.isEmpty(mLastTextEditText) ){
				// 一覧取得
				loadInitialData();
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			myShowProgressDialog(getContext(), "Loading...");
			
			super.onPreExecute();
		}
		
	}

	/**
	 * Returns null when no instance is given or when the call throws; the exception is logged, not
	 * rethrown. The open-connection counter rises before the call and the closed counter rises in
	 * finally, so each attempt is counted in both.
	 */
	public w<az> loadFollowOrFollowers(at twitter, boolean isFollower, int pageCountToLoad) {
		if( twitter == null ){
			MyLog.warn("loadFollowOrFollowers: twitter is null");
			return null;
		}
		
		MyLog.debug("loadFollowOrFollowers: start");
		w<az> friendsList = null;
		try {
			Stats.sNetworkConnections++;
			
			if (isFollower) {
				friendsList = twitter.getFollowersList(
						twitter.getId(),
						-1L,
						pageCountToLoad,
						true,	// skip status
						false	// skip unread counts
				);
			} else {
				friendsList = twitter.getFriendsList(
						twitter.getId(),
						-1L,
						pageCountToLoad,
						true,	// skip status
						false	// skip unread counts
				);
			}
		} catch (Exception e) {
			MyLog.logException(e);
		} finally {
			Stats.incClosedNetworkConnections();
		}
		return friendsList;
	}

	/**
	 * Writes all users in one transaction with a shared timestamp. A null list returns early,
	 * while an empty list still opens and commits an empty transaction.
	 */
	private void saveUsers(List<az> users) {
		if( users == null ){
			MyLog.debug("saveUsers: no users");
			return;
		}
		
		long t1 = System.currentTimeMillis();
		
		int count = 0;
		Stats.sDBAccessingCount++;
		SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(getContext());
		if( db == null ){
			return;
		}
		SQLiteUtil.beginTransactionNonExclusive(db);
		try {
			// DB更新
			long t1_ = System.currentTimeMillis();
			for( az user : users ){
				MyDatabaseUtil.addUserInfoForUpdate(db, user, t1_);
				count++;
			}
			// Marked successful only after every row is added. If addUserInfoForUpdate throws,
			// endTransaction rolls back all rows of this call and the exception propagates.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			Stats.incClosedDBAccessCount();
		}

		MyLog.debugWithElapsedTime("saveUsers: saved, inserted=[" + count + "records] elapsed[{elapsed}ms]", t1);
	}

	class UserInfoLoadTask extends MyAsyncTask<Void, Void, ArrayList<UserInfo>> {
		
		/**
		 * Null means unfiltered. Otherwise it is the field text the database query filters by.
		 */
		final String mPrefix;

		public UserInfoLoadTask(String prefix) {
			mPrefix = prefix;
			// Registering in the constructor means creation order decides which result is shown,
			// not completion order. If a task for "a" finishes after a later task for "ab", the
			// "a" result is ignored.
			mLatestUserInfoLoadTask = this;
		}

		@Override
		protected ArrayList<UserInfo> doInBackground(Void... params) {
			// ユーザー情報一覧を取得する
			ArrayList<UserInfo> userInfoList = MyDatabaseUtil.getUserInfoList(getContext(), mPrefix, 50);
			
			// 親スレッドに返す
			return userInfoList;
		}
		
		/**
		 * メインスレッド化：ＵＩの構築
		 */
		@Override
		protected void onPostExecute(ArrayList<UserInfo> result) {
			// Drops results from any load superseded by a newer one.
			if (this != mLatestUserInfoLoadTask) {
				return;
			}
			if (result != null) {
				// 画面を更新する
				mUserInfo.clear();
				for( UserInfo info : result ){
					mUserInfo.add(info);
				}
				mAdapter.notifyDataSetChanged();
				
				// 絞り込みなしで件数が少なければフォロー一覧を1ページ取得する
				if( mPrefix == null ){
					
					// Fewer than 50 unfiltered rows means the stored list is not full, so one page
					// of followed accounts is fetched to fill it.
					if(result.size() < 50){
						new LoadFollowOnePageTask().parallelExecute();
					}
				}
			}
		}
	}
	
	class LoadFollowOnePageTask extends MyAsyncTask<Void, Void, ArrayList<UserInfo>> {

		/**
		 * The ids are copied in the constructor, which runs in onPostExecute, so doInBackground
		 * never reads the shared mUserInfo list.
		 */
		final HashSet<Long> mExistUserIds = new HashSet<Long>();

		LoadFollowOnePageTask() {
			for( UserInfo userInfo : mUserInfo ){
				mExistUserIds.add(userInfo.userId);
			}
		}
		
		// バックグラウンド処理部
		@Override
		protected ArrayList<UserInfo> doInBackground(Void... params) {
			// フォロー一覧ロード＆登録
			// Twitterインスタンスを取得
			MyLog.debug("LoadFollowOnePageTask: follow get start");
			at twitter = AccountUtil.getTwitterInstance(getContext());
			// Fetches 50 followed accounts. A null result, from a missing instance or a failed
			// call, leaves users4add empty.
			w<az> users = loadFollowOrFollowers(twitter, false, 50);

			// 登録済み一覧取得
			ArrayList<az> users4add = new ArrayList<az>();
			if( users != null ){
				HashSet<Long> existUsers = mExistUserIds;

				// 登録済みでないユーザーのみ保存
				for( az user : users ){
					// Users already in the list are skipped by id, so neither the database nor the
					// list gets them twice from this task.
					if( !existUsers.contains(user.getId()) ){
						users4add.add(user);
					}
				}
			}
			
			// 保存
			MyLog.debug("LoadFollowOnePageTask: save[" + users4add.size() + "]");
			// Saved before building display rows, so the database holds the same users that are
			// appended below.
			saveUsers(users4add);
			
			// UI上で使うデータに保存する(ScreenName items)
			ArrayList <UserInfo> userInfoList = new ArrayList<UserInfo>();
			// Display rows are built from the fetched data with a single timestamp instead of
			// re-querying the database. lastMentionedAt is 0 because these users have not been
			// mentioned yet.
			long now = System.currentTimeMillis();
			for (az user : users4add) {
				UserInfo userInfo = new UserInfo();
				userInfo.userId = user.getId();
				userInfo.screenName = user.getScreenName();
				userInfo.name = user.getName();
				userInfo.profileUrl = user.getBiggerProfileImageURLHttps();
				userInfo.lastMentionedAt = 0;
				userInfo.createdAt = now;
				userInfo.updatedAt = now;
				userInfoList.add(userInfo);
			}
			
			return userInfoList;
		}
		
		// メインスレッド化：ＵＩの構築
		@Override
		protected void onPostExecute(ArrayList<UserInfo> result) {
			
			// 一覧に追加する
			
			if( TextUtils.isEmpty(mLastTextEditText) ){
				// Appended only while the field is empty. If the user typed meanwhile, the users
				// are stored but not shown until a later load.
				for( UserInfo info : result ){
					mUserInfo.add(info);
				}
				mAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}
	}
	
}
