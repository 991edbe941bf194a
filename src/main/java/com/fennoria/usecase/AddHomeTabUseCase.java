/*
 * Adds tabs (panes) to a home screen: a saved search, a user list, a user's page, a user's quoted
 * tweets or a direct-message thread. Each add method loads the account's pane list through
 * getPaneInfoForUser and scans it for a pane with the same type and key. If one exists it shows an
 * "already added" toast and stops. Otherwise it appends a new PaneInfo, persists the list through
 * the FennoRia activity's savePaneInfoList and shows a "finished" toast. The account comes from
 * the "TwitterUserId" preference unless a caller passes a target user id other than -1.
 */
package com.fennoria.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.PaneType;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import twitter4a.UserList;

public final class AddHomeTabUseCase {
    /**
     * Activity that supplies the Context for preferences and toasts, and that saves pane lists and
     * refreshes pages; the constructor rejects null.
     */
    private final FennoRia tp;

    public AddHomeTabUseCase(FennoRia tp) {
        Intrinsics.checkParameterIsNotNull(tp, "tp");
        this.tp = tp;
    }

    /**
     * Returns a new mutable list that the caller may append to before saving. When the preference
     * "HomePaneinfoJson_" plus the user id holds JSON, the panes are parsed from it; for id 123
     * the key is "HomePaneinfoJson_123". When the preference is absent, the list is filled with
     * the default home panes.
     */
    private final ArrayList<PaneInfo> getPaneInfoForUser(SharedPreferences sharedPreferences, long userId) {
        String string = sharedPreferences.getString("HomePaneinfoJson_" + userId, (String) null);
        ArrayList<PaneInfo> arrayList = new ArrayList<>();
        if (string != null) {
            PaneInfoFactory.loadFromJson(arrayList, string);
        } else {
            PaneInfoFactory.getDefaultHome(arrayList);
        }
        return arrayList;
    }

    /**
     * Adds a SEARCH pane for the account stored under "TwitterUserId", or 0 when that preference
     * is unset. Duplicates match on type and search name with null-safe equality, so a null
     * searchFor only matches a pane whose search name is also null. The save passes -1 as the
     * account argument, where the list and user-page methods pass the resolved account id.
     */
    public final void addSearchTabToHome(String searchFor) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences((Context) tp);
        ArrayList paneInfoList = getPaneInfoForUser(pref, pref.getLong("TwitterUserId", 0));
        Iterator iterator = paneInfoList.iterator();
        while (iterator.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) iterator.next();
            if (Intrinsics.areEqual(paneInfo.type, PaneType.SEARCH) && Intrinsics.areEqual((Object) searchFor, (Object) paneInfo.getSearchName())) {
                Toast.makeText((Context) tp, R.string.add_search_tab_to_home_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneType.SEARCH);
        newPaneInfo.setParam("SEARCH_NAME", searchFor);
        paneInfoList.add(newPaneInfo);
        tp.savePaneInfoList(paneInfoList, -1);
        tp.refreshPagesForAdd();
        Toast.makeText((Context) tp, R.string.add_search_tab_to_home_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * With targetUserId -1 the pane goes into the current account's home. Any other value loads
     * and saves that account's list instead; for example, 777 uses "HomePaneinfoJson_777".
     * listName must be non-null or the check throws.
     */
    public final void addUserListToHome(long listId, String listName, long targetUserId) {
        Intrinsics.checkParameterIsNotNull(listName, "listName");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(tp.getApplicationContext());
        long accountId = targetUserId != -1 ? targetUserId : pref.getLong("TwitterUserId", 0);
        ArrayList paneInfoList = getPaneInfoForUser(pref, accountId);
        Iterator<PaneInfo> iterator = paneInfoList.iterator();
        while (iterator.hasNext()) {
            PaneInfo paneInfo = iterator.next();
            // The list id is compared as text, so listId 42 matches a stored LIST_ID of "42".
            if (Intrinsics.areEqual(paneInfo.type, PaneType.LIST) && Intrinsics.areEqual((Object) String.valueOf(listId), (Object) paneInfo.getParam("LIST_ID"))) {
                Toast.makeText((Context) tp, R.string.add_user_list_to_home_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneType.LIST);
        newPaneInfo.setParam("LIST_ID", String.valueOf(listId));
        newPaneInfo.setParam("LIST_NAME", listName);
        if (targetUserId != -1) {
            // 別アカウントのホームに追加する場合は現在のアカウントを設定する
            newPaneInfo.setAccountId(pref.getLong("TwitterUserId", 0));
        }
        paneInfoList.add(newPaneInfo);
        tp.savePaneInfoList(paneInfoList, accountId);
        // Pages are refreshed only when getFennoRiaType() is 0. For any other type the tab is
        // saved without a refresh.
        if (tp.getFennoRiaType() == 0) {
            tp.refreshPagesForAdd();
        }
        Toast.makeText((Context) tp, R.string.add_user_list_to_home_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the id and name from a twitter4a UserList and delegates to the overload above; a null
     * list is rejected under the parameter name "list".
     */
    public final void addUserListToHome(UserList userList, long targetUserId) {
        Intrinsics.checkParameterIsNotNull(userList, "list");
        addUserListToHome(userList.getId(), userList.getName(), targetUserId);
    }

    /**
     * Adds a MYTWEET pane for the screen name in the activity's mTargetData, with the same -1
     * convention for targetUserId as addUserListToHome. Duplicates match on SCREEN_NAME. No page
     * refresh is requested after saving.
     */
    public final void addUserPageToHome(long targetUserId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences((Context) tp);
        long accountId = targetUserId != -1 ? targetUserId : pref.getLong("TwitterUserId", 0);
        ArrayList paneInfoList = getPaneInfoForUser(pref, accountId);
        Iterator iterator = paneInfoList.iterator();
        while (iterator.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) iterator.next();
            if (Intrinsics.areEqual(paneInfo.type, PaneType.MYTWEET) && Intrinsics.areEqual((Object) tp.mTargetData, (Object) paneInfo.getParam("SCREEN_NAME"))) {
                Toast.makeText((Context) tp, R.string.add_user_page_to_home_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneType.MYTWEET);
        newPaneInfo.setParam("SCREEN_NAME", tp.mTargetData);
        if (targetUserId != -1) {
            // 別アカウントのホームに追加する場合は現在のアカウントを設定する
            newPaneInfo.setAccountId(pref.getLong("TwitterUserId", 0));
        }
        paneInfoList.add(newPaneInfo);
        tp.savePaneInfoList(paneInfoList, accountId);
        Toast.makeText((Context) tp, R.string.add_user_page_to_home_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a QUOTED_TWEETS pane for mTargetData to the current account's home only. It has no
     * target-account parameter and uses the user-page toast messages for both outcomes.
     */
    public final void addUserQuotedTweetsToHome() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(tp.getApplicationContext());
        long accountId = pref.getLong("TwitterUserId", 0);
        ArrayList paneInfoList = getPaneInfoForUser(pref, accountId);
        Iterator iterator = paneInfoList.iterator();
        while (iterator.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) iterator.next();
            if (Intrinsics.areEqual(paneInfo.type, PaneType.QUOTED_TWEETS) && Intrinsics.areEqual((Object) tp.mTargetData, (Object) paneInfo.getParam("SCREEN_NAME"))) {
                Toast.makeText((Context) tp, R.string.add_user_page_to_home_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneType.QUOTED_TWEETS);
        newPaneInfo.setParam("SCREEN_NAME", tp.mTargetData);
        paneInfoList.add(newPaneInfo);
        tp.savePaneInfoList(paneInfoList, accountId);
        Toast.makeText((Context) tp, R.string.add_user_page_to_home_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * The duplicate check uses only USER_ID, which is mTargetUserId as text, although the new pane
     * also stores SCREEN_NAME. So a pane with the same id but a different stored screen name still
     * counts as already added.
     */
    public final void addUserThreadToHome() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences((Context) tp);
        long accountId = pref.getLong("TwitterUserId", 0);
        ArrayList paneInfoList = getPaneInfoForUser(pref, accountId);
        Iterator iterator = paneInfoList.iterator();

        while (iterator.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) iterator.next();
            if (Intrinsics.areEqual(paneInfo.type, PaneType.DM_THREAD) && Intrinsics.areEqual((Object) String.valueOf(tp.mTargetUserId), (Object) paneInfo.getParam("USER_ID"))) {
                Toast.makeText((Context) tp, R.string.add_user_page_to_home_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        PaneInfo newPaneInfo = new PaneInfo(PaneType.DM_THREAD);
        newPaneInfo.setParam("SCREEN_NAME", tp.mTargetData);
        newPaneInfo.setParam("USER_ID", String.valueOf(tp.mTargetUserId));
        paneInfoList.add(newPaneInfo);
        tp.savePaneInfoList(paneInfoList, accountId);
        Toast.makeText((Context) tp, R.string.add_user_page_to_home_finish, Toast.LENGTH_SHORT).show();
    }
}
