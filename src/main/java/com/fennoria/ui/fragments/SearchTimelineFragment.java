/*
 * Runs the search pane of the timeline: it builds the search bar, turns the typed text into a
 * `Query` shaped by user preferences, and hands that query to `SearchUseCase`. It also manages
 * saved searches, recent hashtags, the clear/undo button and tabs that store a fixed search name.
 * `onCreateView` inflates the layout and calls `prepareSearchArea`, which wires every listener.
 * The Enter key and the search button call the inherited `doReload`, while `onRefresh` routes into
 * `doLoadSearch`, which either opens the saved-search menu or builds and starts the query. Three
 * fields are shared across listeners: `mLastSelectedSavedSearch` decides whether the save/delete
 * button saves or deletes, `mPreviousSearchTextForUndo` decides whether the clear button clears or
 * restores, and `mLastLoadedSavedSearchList` caches saved searches for the menu.
 */
package com.fennoria.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.b.a.a.a.e_2;
import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.compose.TweetComposeActivity;
import com.fennoria.config.ui.ConfigActivity;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.QueryListData;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.RecentHashtags;
import com.fennoria.ui.fragments.task.CreateSavedSearchTask;
import com.fennoria.ui.fragments.task.DeleteSavedSearchTask;
import com.fennoria.ui.fragments.task.SavedSearchLoadTask;
import com.fennoria.usecase.SearchUseCase;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.MyLog;

import twitter4a.Query;
import twitter4a.ResponseList;
import twitter4a.SavedSearch;
import twitter4a.Status;

public class SearchTimelineFragment extends TimelineFragment {

    /**
     * Request code for the settings screen opened by the config button; `onActivityResult` matches
     * it to reload `TPConfig` and refresh every tab.
     */
    private static final int REQUEST_CONFIG_ACTIVITY = 1;

    // 保存検索一覧
    public ResponseList<SavedSearch> mLastLoadedSavedSearchList = null;

    // 前回選択した保存検索
    public SavedSearch mLastSelectedSavedSearch = null;

    /**
     * Holds the text that the clear button last removed, so the next tap on the now-empty field
     * can put it back. An empty string means there is nothing to undo, and any edit to the field
     * resets it to empty.
     */
    private String mPreviousSearchTextForUndo = "";

    /**
     * Appends a new search tab named `searchName` to the stored pane list of the current account,
     * then saves the list and asks the activity to rebuild its pages. The list is reloaded from
     * preferences rather than taken from the activity, so it reflects what was last saved.
     */
    private void addSearchTab(String searchName) {
        // ユーザを特定する
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When no account id is stored the id is 0, so the key read below becomes
        // "HomePaneinfoJson_0". An account id of 42 gives "HomePaneinfoJson_42".
        long accountId = pref.getLong("TwitterUserId", 0);
        String paneInfoListJson = pref.getString("HomePaneinfoJson_" + accountId, null);

        // ユーザ用のJSON定義がない場合はデフォルトを使う
        ArrayList<PaneInfo> paneInfoList = new ArrayList<>();
        if (paneInfoListJson != null) {
            PaneInfoFactory.loadFromJson(paneInfoList, paneInfoListJson);
        } else {
            PaneInfoFactory.getDefaultHome(paneInfoList);
        }

        // paneInfoListにタブ情報を追加
        PaneInfo pi = new PaneInfo(PaneType.SEARCH);
        pi.setParam("SEARCH_NAME", searchName);
        // The new tab always goes to the end of the list, after the panes that were loaded or
        // defaulted.
        paneInfoList.add(pi);

        // 設定を保存
        getFennoRiaActivity().savePaneInfoList(paneInfoList, accountId);
        // The list has already been saved under the same account id, and the pages are refreshed
        // only after that save.
        getFennoRiaActivity().refreshPagesForAdd();

        Toast.makeText(getActivity(), R.string.add_search_page_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a search load for the refresh gesture and picks one of three cases. With an empty
     * field it shows the saved-search menu and stops the refresh spinner. While another job runs
     * it only shows a toast. Otherwise it prepares the list and button and starts a query built
     * from the field and the preferences.
     */
    private void doLoadSearch(Context context) {

        View view = getView();
        // The fragment may have lost its view, for example after being detached, so the method
        // does nothing then.
        if (view == null) return;

        EditText searchEdit = (EditText)view.findViewById(R.id.search_edit);
        if (searchEdit == null) return;

        String searchText = searchEdit.getText().toString();
        // An empty field never produces a query; the spinner started by the refresh gesture is
        // turned off through the handler instead.
        if (searchText.length() <= 0) {
            showSearchSelectMenuOrStartSearchLoadTask();

            // プログレス非表示
            mHandler.post(new Runnable() {
                public void run() {
                    setSwipeRefreshLayoutRefreshing(false);
                }
            });
        }
        else if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
        }
        else {
            // `prevSearchText` is the name stored in the pane settings, which is null for the free
            // search tab.
            String prevSearchText = mPaneInfo.getSearchName();

            // 文字列の変化を確認しつつ、固定タブの場合はリストのタイムラインDBを削除する
            if (isPinnedSearchTab()) {
                // When a fixed tab's text differs from its stored name, this method starts no
                // query itself: it calls `doForceReload` and returns. The same text falls through
                // and adds results to the existing list.
                if (!searchText.equals(prevSearchText)) {
                    MyLog.v("\u30af\u30a8\u30ea\u30fc\u5909\u66f4\u306e\u305f\u3081\u3001\u65e7\u30af\u30a8\u30ea\u30fc\u5206\u306eDB\u3092\u524a\u9664\u3059\u308b\u305f\u3081\u306bforce\u767a\u884c");
                    doForceReload();
                    return;
                }
                else {
                    MyLog.v("\u524d\u56de\u3068\u540c\u3058\u691c\u7d22\u30af\u30a8\u30ea\u30fc\u306a\u306e\u3067\u8ffd\u52a0\u691c\u7d22\u3059\u308b");
                }
            }
            else {
                // Outside fixed tabs each search starts from an empty list, and the loaded-id set
                // is cleared with it so that the new query's tweets are not filtered against the
                // old ones.
                mStatusList.clear();
                mLoadedIdSet.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            Button saveDeleteButton = (Button) view.findViewById(R.id.search_save_delete_button);
            // A freshly typed search is not a saved search, so the button goes back to its "save"
            // label.
            saveDeleteButton.setText(R.string.search_save_button);

            // exclude RT from search
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Filters are appended to the query string only, never to the field. With text "cats",
            // the retweet option left at its default of true and the language "ja", the query
            // becomes "cats exclude:nativeretweets lang:ja".
            if (pref.getBoolean("ExcludeRTFromSearch", true)) {
                searchText += " exclude:nativeretweets";
            }
            // lang
            String lang = pref.getString("SearchLang", "all");
            // The default value "all" adds no language filter.
            if (!"all".equals(lang)) {
                searchText += " lang:" + lang;
            }

            Query query = new Query(searchText);

            // 取得件数を設定する
            int count = TPConfig.getTweetGetCount(context);
            query.setCount(count);

            // The use case receives this fragment together with the query; `startSearchNextQuery`
            // reuses the same entry point for paging.
            new SearchUseCase().load(this, query);
        }
    }

    /**
     * Moves focus to the list so the `EditText` gives it up, then hides the keyboard after 100 ms
     * instead of at once.
     */
    private void hideSoftKeyboard() {
        mRecyclerView.requestFocus(); // detach EditText
        // 少しwaitしてからIMEキーボードを消す
        mHandler.postDelayed(new Runnable() {
            public void run() {
                TPUtil.hideSoftKeyboard(getActivity(), mRecyclerView);
            }}, 100);
    }

    /**
     * Makes the search bar visible and wires all of its controls on the freshly inflated root `v`.
     * It also sets the starting collapsed or expanded state and, for activity type 9, either shows
     * the keyboard or starts a search automatically.
     */
    private void prepareSearchArea(View v) {

        View searchArea = v.findViewById(R.id.search_area);
        searchArea.setVisibility(View.VISIBLE);

        // 項目類
        final EditText searchEdit = (EditText)v.findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);

        // 文字列変更時リスナー
        searchEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable arg0) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Runs on every change to the text, including changes made by `setText` in this
                // class.
                View v = getView();
                if (v != null) {
                    // Editing the text after picking a saved search ends the link to it. The
                    // button returns to "save" and is disabled.
                    if (mLastSelectedSavedSearch != null) {
                        // 保存済みキーワードを選択後に文字を変更した = 保存済みキーワードに対する操作ではなくなる
                        mLastSelectedSavedSearch = null;

                        Button saveDeleteButton = (Button) v.findViewById(R.id.search_save_delete_button);
                        saveDeleteButton.setText(R.string.search_save_button);
                        saveDeleteButton.setEnabled(false);
                    }

                    // 以前の検索文字列を破棄
                    if (mPreviousSearchTextForUndo.length() > 0) {
                        mPreviousSearchTextForUndo = "";

                        ImageButton clearButton = (ImageButton) v.findViewById(R.id.search_clear_button);
                        setClearUndoButtonImage(clearButton, ClearUndoButtonState.CLEAR);
                    }
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // `event` is null when the keyboard's action button triggers the callback. For a
                // real Enter key only `ACTION_DOWN` counts, so the key-up that follows does not
                // start a second search.
                boolean enterPressed = (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN));
                View view = getView();
                if (view != null && enterPressed) {
                    MyLog.d("onEditorAction: enter");

                    EditText searchEdit = (EditText)view.findViewById(R.id.search_edit);
                    // An empty field is still reported as handled but starts no search.
                    if(searchEdit.getText().toString().length() > 0){
                        TPUtil.hideSoftKeyboard(getActivity(), v);
                        doReload();
                        // Runs after `doReload` and only writes a new name for a stored search tab
                        // on the home activity.
                        updateSearchTabText(searchEdit.getText().toString());
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // 端にカーソルがあるときの左右キーは無視する
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are examined; every other event falls through to the
                // default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    EditText editText = (EditText) v;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        MyLog.d("searchEdit.onKey(LEFT): [" + editText.getSelectionStart() + "," + editText.getSelectionEnd() + "][" + editText.length() + "]");
                        // Returning true consumes the left key when the cursor is already at
                        // position 0, so it is not passed on from the field.
                        if (editText.getSelectionStart() == 0) {
                            MyLog.d("searchEdit.onKey(LEFT): ignore (already left)");
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        MyLog.d("searchEdit.onKey(RIGHT): [" + editText.getSelectionStart() + "," + editText.getSelectionEnd() + "][" + editText.length() + "]");
                        // Same rule for the right key when the selection end equals the text
                        // length, for example 5 in "hello".
                        if (editText.getSelectionEnd() == editText.length()) {
                            MyLog.d("searchEdit.onKey(RIGHT): ignore (already right)");
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // A null result marks the free search tab, which starts empty; a stored name is copied
        // into the field.
        String searchText = mPaneInfo == null ? null : mPaneInfo.getSearchName();
        if (searchText != null) {
            // The text watcher is already attached, so this `setText` also runs `onTextChanged`.
            // At this point it finds no saved search and an empty undo buffer.
            searchEdit.setText(searchText);
        }

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                MyLog.d("SearchTimelineFragment: SearchEdit.onFocusChange[" + hasFocus + "]");
                if (getView() != null) {
                    ImageButton clearButton = (ImageButton) getView().findViewById(R.id.search_clear_button);
                    // The clear/undo button is visible only while the field has focus.
                    clearButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                }
            }

        });

        // The free search tab starts expanded, while a tab with a stored name starts collapsed.
        // Both are set without animation because the view is not laid out yet.
        boolean maximized = searchText == null;
        setSearchAreaVisibilityMode(v, maximized, false);

        // 検索ボタン
        Button searchButton = (Button)v.findViewById(R.id.search_button);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (view != null) {
                    EditText searchEdit = (EditText)view.findViewById(R.id.search_edit);
                    String searchText = searchEdit.getText().toString();
                    // Follows the same rule as the Enter key: no search for empty text, and the
                    // stored tab name is updated after the reload.
                    if (searchText.length() > 0) {
                        TPUtil.hideSoftKeyboard(getActivity(), v);
                        doReload();
                        updateSearchTabText(searchText);
                    }
                }
            }});

        // (削除)/保存 ボタン
        Button saveDeleteButton = (Button)v.findViewById(R.id.search_save_delete_button);
        saveDeleteButton.setVisibility(View.VISIBLE);
        // The button starts disabled; the text watcher also disables it when the link to a saved
        // search is broken.
        saveDeleteButton.setEnabled(false);
        saveDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button deletes when a saved search is selected and saves the current
                // text otherwise. Both tasks run in parallel with other work.
                if (mLastSelectedSavedSearch != null) {
                    // 削除
                    new DeleteSavedSearchTask(SearchTimelineFragment.this, mLastSelectedSavedSearch).parallelExecute();
                }
                else {
                    // 保存
                    View view = getView();
                    if (view != null) {
                        EditText searchEdit = (EditText)view.findViewById(R.id.search_edit);
                        String searchText = searchEdit.getText().toString();
                        // Empty text is never saved.
                        if (searchText.length() > 0) {
                            new CreateSavedSearchTask(SearchTimelineFragment.this, searchText).parallelExecute();
                        }
                    }
                }
            }});

        // (削除)/保存 ボタンの長押しで、タブ追加
        saveDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View view = getView();
                if (view != null) {
                    EditText searchEdit = (EditText) view.findViewById(R.id.search_edit);
                    final String searchText = searchEdit.getText().toString();
                    // Adding a tab needs non-empty text and asks for confirmation; the text is
                    // captured when the long press happens.
                    if (searchText.length() > 0) {
                        // パネルタブ追加
                        new DialogHelper.Builder(getActivity())
                                .setMessage(R.string.add_search_page_confirm_message)
                                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addSearchTab(searchText);
                                    }
                                })
                                .setNegativeButton(R.string.common_no, null)
                                .show();
                    }
                }
                // Always returns true, so a long press never also fires the normal click, which
                // would save or delete.
                return true;
            }});

        // 設定ボタン
        Button configButton = (Button)v.findViewById(R.id.search_config_button);
        configButton.setVisibility(View.VISIBLE);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigActivity.class);
                // Opens settings with mode 3; when it returns, `onActivityResult` reloads the
                // configuration.
                intent.putExtra("ConfigMode", 3);
                startActivityForResult(intent, REQUEST_CONFIG_ACTIVITY);
            }});

        // #ボタンとユーザメニューボタン
        ImageButton searchHashtagButton = (ImageButton) v.findViewById(R.id.hashtag_button);
        ImageButton userMenuButton = (ImageButton) v.findViewById(R.id.user_menu_button);
        // The hashtag and user-menu buttons exist only on the free search tab; on tabs with a
        // stored name they are removed from layout.
        if (mPaneInfo.getSearchName() == null) {
            // 検索タブ -> 表示
            searchHashtagButton.setVisibility(View.VISIBLE);
            userMenuButton.setVisibility(View.VISIBLE);

            // #ボタン
            searchHashtagButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), e_2.HASH, 20));
            searchHashtagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHashtagsMenu();
                }
            });

            // userメニューボタン
            userMenuButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), a_2.USER, 20));
            userMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserSearchMenu();
                }
            });
        } else {
            searchHashtagButton.setVisibility(View.GONE);
            userMenuButton.setVisibility(View.GONE);
        }

        // 折りたたみボタン
        ImageButton imageButton = (ImageButton) v.findViewById(R.id.minimize_search_area_button);
        imageButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), a_2.TRIANGLE_UP, 20));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing is animated; `getView()` is used because `v` here is the button
                // itself.
                setSearchAreaVisibilityMode(getView(), false, true);
            }});

        // 展開ボタン
        imageButton = (ImageButton) v.findViewById(R.id.maximize_search_area_button);
        imageButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), a_2.TRIANGLE_DOWN, 20));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchAreaVisibilityMode(getView(), true, true);
            }});

        // クリア/取消ボタン
        imageButton = (ImageButton) v.findViewById(R.id.search_clear_button);
        imageButton.setVisibility(View.GONE);
        setClearUndoButtonImage(imageButton, ClearUndoButtonState.CLEAR);
        // Only changes the icon while the finger is down. Returning false lets the click listener
        // below still receive the tap.
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.CLEAR_TAPPING);
                        break;
                    case MotionEvent.ACTION_UP:
                        setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.CLEAR);
                        break;
                }
                return false;
            }});
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between two actions. Non-empty text is cleared and stored for undo; on
                // an empty field a stored text is restored, and with no stored text nothing
                // happens.
                String currentSearchText = searchEdit.getText().toString();
                if (currentSearchText.length() == 0) {
                    // bufferがあれば表示する
                    String searchText = mPreviousSearchTextForUndo;

                    if (searchText.length() > 0) {
                        // UNDO
                        searchEdit.setText(searchText);
                        mPreviousSearchTextForUndo = "";

                        setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.CLEAR);
                    }
                }
                else {
                    // CLEAR
                    searchEdit.setText("");
                    // The buffer is written after `setText("")`, because the watcher empties a
                    // non-empty buffer on every change. Storing it first would lose it
                    // immediately.
                    mPreviousSearchTextForUndo = currentSearchText;

                    setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.UNDO);
                }
            }
        });

        FennoRia fennoRiaActivity = getFennoRiaActivity();
        // Only for activity type 9. An empty field gets focus and the keyboard after 200 ms;
        // otherwise the keyboard is hidden and a search starts after 100 ms.
        if (fennoRiaActivity.getFennoRiaType() == 9) {
            MyLog.d("\u691c\u7d22\u30a2\u30af\u30c6\u30a3\u30d3\u30c6\u30a3\u7528\u8a2d\u5b9a");
            if (searchText == null || searchText.length() == 0) {
                MyLog.d("IME\u81ea\u52d5\u8868\u793a");

                // IMEを自動表示
                searchEdit.requestFocus();
                // 200ms待ってからIMEを表示する
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        TPUtil.showSoftKeyboard(getActivity(), searchEdit);
                    }}, 200);

            } else {
                // IMEを非表示
                hideSoftKeyboard();

                final String commitSearchText = searchText;

                // 検索開始
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // `commitSearchText` is captured from the stored tab name at setup, not
                        // read from the field when the runnable runs.
                        if (commitSearchText.length() > 0) {
                            MyLog.d("\u691c\u7d22\u958b\u59cb");
                            doReload();
                        }
                    }}, 100);
            }
        }
    }

    /**
     * Maps each button state to an icon. `CLEAR_TAPPING` draws the same cross in an explicit
     * darker colour, which gives press feedback from the touch listener.
     */
    private void setClearUndoButtonImage(ImageButton imageButton, ClearUndoButtonState state) {
        switch (state) {
            case CLEAR:
                // "Clear" アイコン
                imageButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), a_2.CROSS, 18));
                break;
            case CLEAR_TAPPING:
                // "Clear" アイコン
                imageButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), a_2.CROSS, 18, 0xFF606060));
                break;
            case UNDO:
                // 直前にクリアしたテキストあり
                imageButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), a_2.CCW, 18));
                break;
        }
    }

    /**
     * `CLEAR_TAPPING` appears only between touch down and touch up. `UNDO` is shown while the undo
     * buffer holds text.
     */
    enum ClearUndoButtonState {
        CLEAR_TAPPING,
        CLEAR,
        UNDO
    }

    /**
     * Shows or hides the search area. With animation it slides the area through `translationY`
     * over 300 ms, and the final visibility is set when the animation ends. Without animation the
     * change is immediate. The maximize button is visible only while the area is collapsed.
     */
    private void setSearchAreaVisibilityMode(View rootView, boolean maximize, boolean withAnim) {
        View searchArea = rootView.findViewById(R.id.search_area);
        ImageButton maximizeButton = (ImageButton) rootView.findViewById(R.id.maximize_search_area_button);
        ImageButton minimizeButton = (ImageButton) rootView.findViewById(R.id.minimize_search_area_button);

        if (withAnim) {
            // WithAnim版
            searchArea.setVisibility(View.VISIBLE); // ビジブル状態に固定

            // The slide distance comes from the button height plus a margin factor. A 40 px
            // maximize button gives h = 60, and a 40 px minimize button gives h = 48.
            int h;
            if (maximize) {
                h = (int) (maximizeButton.getHeight() * 1.5); // margin込み
            } else {
                h = (int) (minimizeButton.getHeight() * 1.2); // margin込み
            }

            MyLog.v("animation start, visible[" + maximize + "], h[" + h + "]");
            // Expanding slides from -h to 0 and collapsing slides from 0 to -h. The start offset
            // is set next so the area does not jump before the first frame.
            final ObjectAnimator anim = ObjectAnimator.ofFloat(searchArea, "translationY", maximize ? 0 : -h);
            searchArea.setTranslationY(maximize ? -h : 0);

            if (maximize) {
                // When expanding, the maximize button disappears at once. When collapsing, it
                // reappears only in `onAnimationEnd`.
                maximizeButton.setVisibility(View.GONE);
            }

            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    MyLog.v("animation end, visible[" + maximize + "]");
                    // The offset is reset to 0 so the area lays out normally next time; a
                    // collapsed area is hidden with `GONE` instead of staying shifted.
                    searchArea.setTranslationY(0);
                    if (!maximize) {
                        maximizeButton.setVisibility(View.VISIBLE);
                    }
                    searchArea.setVisibility(maximize ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();

        } else {
            // WithoutAnim版
            searchArea.setVisibility(maximize ? View.VISIBLE : View.GONE);
            maximizeButton.setVisibility(maximize ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows three options whose positions 0, 1 and 2 match the order in which the items are added
     * below. Changing the list order requires changing the switch as well.
     */
    private void showUserSearchMenu() {
        final Activity activity = getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);

        ArrayList<IconItem> iconItemList = new ArrayList<>();
        iconItemList.add(IconUtil.createIconItem(activity, R.string.menu_show_user, a_2.USER, FuncColor.view));
        iconItemList.add(IconUtil.createIconItem(activity, R.string.menu_search_user, a_2.SEARCH, FuncColor.view));
        iconItemList.add(IconUtil.createIconItem(activity, R.string.menu_show_block_users, a_2.BLOCK, FuncColor.twitterActionDelete));

        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, iconItemList),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface which, int position) {
                        switch (position) {
                            case 0:
                                // ユーザメニュー
                                getFennoRiaActivity().showUserMenu();
                                break;
                            case 1: {
                                // ユーザ検索
                                Intent intent = FennoRia.createIntent(getActivity(), 12, -1L);
                                // The current search text is passed on only when `getSearchText`
                                // returns non-null.
                                String searchText = getSearchText();
                                if (searchText != null) {
                                    intent.putExtra("TARGET_DATA", searchText);
                                }
                                startActivity(intent);
                                break;
                            }
                            case 2: {
                                // Blockリスト
                                Intent intent = FennoRia.createIntent(getActivity(), 10, -1L);
                                startActivity(intent);
                                break;
                            }
                        }
                    }});
        builder.show();
    }

    /**
     * Writes the new text into the stored search name, but only on activity type 0, only for a tab
     * that already has a name, and only when the text differs. The change is made on `mPaneInfo`
     * itself, after which the activity's pane list is saved with account -1 and all tabs are
     * redrawn.
     */
    private void updateSearchTabText(String newSearchText) {
        FennoRia fennoRiaActivity = getFennoRiaActivity();

        if(fennoRiaActivity.getFennoRiaType() != 0){
            MyLog.d("updateSearchTabText: \u30db\u30fc\u30e0\u3067\u306f\u306a\u3044\u306e\u3067\u66f4\u65b0\u3057\u306a\u3044");
            return;
        }

        String orgSearchText = mPaneInfo.getSearchName();
        if (orgSearchText == null) {
            MyLog.d("updateSearchTabText: \u4fdd\u5b58\u3055\u308c\u305f\u691c\u7d22\u30bf\u30d6\u3067\u306f\u306a\u3044\u306e\u3067\u66f4\u65b0\u3057\u306a\u3044");
            return;
        }

        if (newSearchText.equals(orgSearchText)) {
            MyLog.d("updateSearchTabText: \u691c\u7d22\u6587\u5b57\u5217\u304c\u540c\u4e00\u306a\u306e\u3067\u66f4\u65b0\u3057\u306a\u3044");
            return;
        }

        MyLog.d("updateSearchTabText: \u66f4\u65b0[" + newSearchText + "]");

        mPaneInfo.setParam("SEARCH_NAME", newSearchText);

        fennoRiaActivity.savePaneInfoList(fennoRiaActivity.mPaneInfoList, -1L);
        fennoRiaActivity.updateAllTabs();
    }

    /**
     * Starts a search from outside the search bar. It does nothing on a non-search pane or while a
     * job runs. After 100 ms a non-null keyword replaces the field text, while null means the
     * current text is searched, and an empty field loads nothing.
     */
    public void doStartSearch(final String keyword) {
        MyLog.d("doStartSearch [" + keyword + "]");

        if (mPaneInfo == null || mPaneInfo.type != PaneType.SEARCH) {
            MyLog.w("\u691c\u7d22\u30bf\u30d6\u3067\u306f\u306a\u3044\u306e\u3067\u7d42\u4e86");
            return;
        }

        // A running job makes this call return; the keyword is dropped, not queued.
        if (isCurrentJobRunning()) {
            // 通信中ならキャンセルする
            MyLog.w("\u901a\u4fe1\u4e2d\u306a\u306e\u3067\u30ad\u30e3\u30f3\u30bb\u30eb\u3059\u308b");
            return;
        }

        mHandler.postDelayed(
                new Runnable() {
                public void run() {
                View view = getView();

                if (view != null) {
                    if (keyword != null) {
                        EditText searchEdit = (EditText) view.findViewById(R.id.search_edit);
                        // This `setText` runs the text watcher, which already clears the
                        // saved-search link; the reset before `doReload` covers the null-keyword
                        // path as well.
                        searchEdit.setText(keyword);

                    } else {
                        String currentKeyword = ((EditText) view.findViewById(R.id.search_edit)).getText().toString();
                        if (currentKeyword.length() <= 0) {
                            MyLog.i("\u30ad\u30fc\u30ef\u30fc\u30c9\u672a\u5165\u529b\u306a\u306e\u3067\u30ed\u30fc\u30c9\u3057\u306a\u3044");
                            return;
                        }
                    }

                    mLastSelectedSavedSearch = null;
                    doReload();
                }
            }
        }, 100);
    }

    @Override
    protected void firePager(ListData parent, int position) {
        // Only `SEARCH_NEXT_QUERY` rows trigger paging; other list data types are ignored here.
        switch (parent.type) {
            case SEARCH_NEXT_QUERY:
                startSearchNextQuery((QueryListData) parent, position);
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONFIG_ACTIVITY:
                // 設定を読み込みなおし
                TPConfig.load(getActivity());
                getFennoRiaActivity().updateAllTabs();
                break;
        }
    }

    @Override
    public boolean onClickToolbarSearchButton() {
        // Finds the first search pane that has no stored name. If it is the current page it opens
        // the saved-search menu; otherwise it jumps to that page after 100 ms. Returns true only
        // when such a pane exists, and false leaves the button to other handling.
        final FennoRia tp = getFennoRiaActivity();
        int currentIndex = tp.getCurrentFragmentIndex();

        int actualCount = tp.getPaneInfoSize();
        for (int i = 0; i < actualCount; ++i) {
            final PaneInfo paneInfo = tp.getPaneInfo(i);
            if (paneInfo.type == PaneType.SEARCH) {
                if (paneInfo.getSearchName() == null) {
                    // 検索タブ
                    if (currentIndex == i) {
                        // 検索
                        showSearchSelectMenuOrStartSearchLoadTask();
                    } else {
                        final int pageIndex = i;
                        // 検索タブへジャンプ
                        mHandler.postDelayed(
                                new Runnable() { public void run() { tp.jumpToTabPage(pageIndex); } }, 100);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MyLog.d("SearchTimelineFragment.onCreateView [" + mPaneTitle + "]");

        View v = inflater.inflate(R.layout.fragment_timeline, container, false);

        // The swipe/list setup comes before `prepareSearchArea`, whose listeners use
        // `mRecyclerView` and `mHandler`.
        setupSwipeRefreshLayoutRecyclerView(v);

        // 検索エリアの画面タイプ別の設定
        prepareSearchArea(v);

        MyLog.w("startupseq[{elapsed}ms] SearchTimelineFragment.onCreateView done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);

        return v;
    }

    /**
     * リフレッシュ
     */
    @Override
    public void onRefresh() {
        MyLog.d("SearchTimelineFragment.onRefresh [" + mPaneTitle + "]");

        Activity activity = getActivity();
        // A refresh that arrives after the fragment is detached is ignored.
        if (activity == null) return;

        // Only panes of type `SEARCH` load here; any other type does nothing on refresh.
        switch (mPaneInfo.type) {
            case SEARCH:
                doLoadSearch(activity);
                break;
        }
    }

    @Override
    public void onResume() {
        MyLog.d("SearchTimelineFragment.onResume[{elapsed}ms] [" + mPaneTitle + "]", App.sStartedAt);
        super.onResume();

        // IMEキーボードを隠す
        String searchText = getSearchText();

        // 検索文字列が指定されていて
        // 現在のフラグメント( = onResumeで呼び出されたのが自身)
        if (searchText != null && searchText.length() > 0 && isCurrentFragment()) {
            MyLog.d("onResume: \u30ad\u30fc\u30dc\u30fc\u30c9\u3092\u96a0\u3059[" + searchText + "]");
            hideSoftKeyboard();
        }
    }

    /**
     * Keeps every non-retweet and, for each original tweet, only the retweet that was shown first.
     * The order of `tweets` is kept. The map is a field, so the choice lasts across calls: with
     * retweets R1 and R2 of original O, R1 is kept and recorded as O to R1, R2 is dropped, and R1
     * arriving again later is kept.
     */
    public List<Status> removeNonFirstRTs(List<Status> tweets) {
        // FirstRTOnly の補正を行う
        ArrayList<Status> list2 = new ArrayList<>(tweets.size());
        for (Status status : tweets) {
            if (status.isRetweet()) {
                long retweetedStatusId = status.getRetweetedStatus().getId();
                long retweetStatusId = status.getId();
                Long originalStatusId = mShownRetweetIdToStatusIdMap.get(retweetedStatusId);
                if (originalStatusId == null) {
                    // 未登録なので追加
                    MyLog.v("FirstRTOnlyMode:\u307e\u3060\u8868\u793a\u3057\u3066\u3044\u306a\u3044\u306e\u3067\u8868\u793a\u3059\u308b[" + retweetedStatusId + "," + retweetStatusId + "]");
                    list2.add(status);

                    // 同一元ツイートに対する最初のリツイートを記録する
                    mShownRetweetIdToStatusIdMap.put(retweetedStatusId, retweetStatusId);
                } else {
                    // 登録済み
                    if (originalStatusId == retweetStatusId) {
                        // 最初のリツイート。表示する
                        MyLog.v("FirstRTOnlyMode:\u8868\u793a\u6e08\u307f\u3060\u304c\u3053\u306e\u30c4\u30a4\u30fc\u30c8\u304c\u6700\u521d\u306b\u8868\u793a\u3055\u308c\u305f\u30c4\u30a4\u30fc\u30c8\u306a\u306e\u3067\u8868\u793a\u3059\u308b[" + retweetedStatusId + "," + retweetStatusId + "]");
                        list2.add(status);
                    } else {
                        // 最初ではないため、表示しない
                        MyLog.v("FirstRTOnlyMode:\u8868\u793a\u6e08\u307f\u3067\u3053\u306e\u30c4\u30a4\u30fc\u30c8\u304c\u6700\u521d\u306b\u8868\u793a\u3055\u308c\u305f\u30c4\u30a4\u30fc\u30c8\u3067\u306f\u306a\u3044\u306e\u3067\u975e\u8868\u793a\u306b\u3059\u308b[" + retweetedStatusId + "," + retweetStatusId + "]");
                    }
                }

            } else {
                // リツイートではないため、表示する
                list2.add(status);
            }
        }
        MyLog.v("tweets[" + tweets.size() + "] -> [" + list2.size() + "]");
        return list2;
    }

    /**
     * Lists recent hashtags. A tap opens a new activity of type 9 searching "#tag" and records the
     * tag again. A long press offers removal, and the dialog stays open until the last tag is
     * gone.
     */
    protected void showHashtagsMenu() {
        final Activity activity = getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);

        builder.setTitle(R.string.hashtag);

        final ArrayList<IconItem> iconItemList = new ArrayList<>();
        SharedPreferences pref = PrefUtil.getSharedPreferences(activity);
        final LinkedList<String> recentHashtags = RecentHashtags.load(pref);
        // With no stored hashtags no dialog is built; only a toast is shown.
        if (recentHashtags == null || recentHashtags.size() == 0) {
            Toast.makeText(activity, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show();
            return;
        }

        for (String tag : recentHashtags) {
            iconItemList.add(IconUtil.createIconItem(activity, "#" + tag, e_2.HASH));
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is checked because `recentHashtags` can shrink through the long-press
                // removal while the dialog is open.
                if (which >= 0 && which < recentHashtags.size()) {
                    String tag = recentHashtags.get(which);
                    Intent intent = FennoRia.createIntent(getActivity(), 9, mPaneInfo.getAccountId());
                    intent.putExtra("TARGET_DATA", "#" + tag);
                    startActivity(intent);

                    // ハッシュタグリストに追加する
                    addRecentHashtag(tag);
                }
            }
        };

        final ArrayAdapter<IconItem> adapter = IconAlertDialogUtil.createAdapter(activity, iconItemList);
        builder.setAdapter(adapter, onClickListener);
        builder.setNegativeButton(R.string.common_cancel, null);

        // The dialog is created rather than shown, because the long-click listener needs its list
        // view and the `dismiss` call in the runnable needs the instance.
        final DialogHelper dialog = builder.create();
        AdapterView.OnItemLongClickListener onItemLongClickListener =
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                        if (position >= 0 && position < recentHashtags.size()) {

                            // confirm
                            TweetComposeActivity.confirmRemoveHashtag(activity, position, recentHashtags, new Runnable() {
                                @Override
                                public void run() {
                                    // remove
                                    if (recentHashtags.size() > 0) {
                                        iconItemList.remove(position);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                        return true;
                    }
                };
        dialog.getListView().setOnItemLongClickListener(onItemLongClickListener);

        dialog.show();
    }

    /**
     * Shows the saved searches in the order of `result`, so the tapped index `which` maps straight
     * back into `result`. On the free search tab the name is searched in place. On a tab with a
     * stored name a new activity of type 9 is opened with the name as target data.
     */
    public void showSearchSelectMenu(final ResponseList<SavedSearch> result){
        final DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        builder.setTitle(R.string.saved_search);

        final ArrayList<IconItem> iconItemList = new ArrayList<>();
        for (SavedSearch savedSearch : result) {
            iconItemList.add(new IconItem(savedSearch.getName(), 0));
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SavedSearch savedSearch = result.get(which);

                View rootView = getView();
                if (rootView != null) {
                    if (mPaneInfo.getSearchName() == null) {
                        String searchText = savedSearch.getName();
                        EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
                        searchEdit.setText(searchText);

                        doReload();

                        // Assigned after `setText`, because the text watcher clears
                        // `mLastSelectedSavedSearch` on every change. The reverse order would lose
                        // the selection and the delete option.
                        mLastSelectedSavedSearch = savedSearch;
                    } else {
                        Intent intent = FennoRia.createIntent(getActivity(), 9, mPaneInfo.getAccountId());
                        intent.putExtra("TARGET_DATA", savedSearch.getName());
                        startActivity(intent);
                    }
                }
            }
        };
        final ArrayAdapter<IconItem> adapter = IconAlertDialogUtil.createAdapter(getActivity(), iconItemList);
        builder.setAdapter(adapter, onClickListener);
        DialogHelper dialog = builder.create();

        dialog.show();
    }

    /**
     * Show Saved Search SelectMenu
     */
    public void showSearchSelectMenuOrStartSearchLoadTask() {
        // Once `mLastLoadedSavedSearchList` holds a list, the menu opens from it without running
        // `SavedSearchLoadTask` again.
        if (mLastLoadedSavedSearchList != null) {
            showSearchSelectMenu(mLastLoadedSavedSearchList);

        } else {
            new SavedSearchLoadTask(this).parallelExecute();
        }
    }

    /**
     * Loads the next page for a pager row, unless a job is running. `pagerLoading` is set and that
     * one row is redrawn so it shows its loading state.
     */
    public void startSearchNextQuery(QueryListData parent, int position) {
        if (isCurrentJobRunning()) {
            // 通信中はキャンセルする
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            new SearchUseCase().load(this, parent.query);
            parent.pagerLoading = true;
            notifyAdapterItemChanged(position);
        }
    }
}
