/*
 * Describes one pane: a PaneType plus an optional map from string keys to string values. Panes are
 * saved and restored as JSON through toJsonText and fromJson. The other methods read the map to
 * derive the cache file name, tab key, page title, icon, account id and color. The map stays null
 * until a parameter is set or parsed, and every reader treats a null map as empty. equals compares
 * type and parameters but ignores the color and STARTUP_PANE keys.
 */
package com.fennoria;

import android.content.Context;

import com.b.a.a.a.PrimaryIcons;
import com.b.a.a.a.IconType;
import com.b.a.a.a.SecondaryIcons;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.domain.PaneType;
import com.fennoria.util.AccountUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.quasatro.a.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PaneInfo {
    /**
     * Defaults to TIMELINE. fromJson keeps this value when the stored type name is missing or
     * unknown.
     */
    public PaneType type = PaneType.TIMELINE;

    /**
     * Null until the first parameter is set or parsed. In equals, a null map and an empty map
     * compare as equal.
     */
    private HashMap<String, String> paramMap = null;

    public PaneInfo(PaneType type) {
        this.type = type;
    }

    /**
     * Reads text written by toJsonText. Parse errors are caught, and the pane built so far is
     * still returned. For example, {"type":"LIST","param":{"LIST_ID":"5"}} gives a LIST pane whose
     * LIST_ID is "5", while invalid text gives a plain TIMELINE pane.
     */
    public static PaneInfo fromJson(String jsonText) {
        PaneInfo paneInfo = new PaneInfo(PaneType.TIMELINE);
        try {
            JSONObject o = new JSONObject(jsonText);
            final String typeName = o.optString("type", null);
            if (typeName != null) {
                try {
                    paneInfo.type = PaneType.valueOf(typeName);
                } catch (RuntimeException err) {
                    MyLog.a(err);
                }
            }
            JSONObject jsonObject = o.optJSONObject("param");
            if (jsonObject != null) {
                paneInfo.paramMap = new HashMap<>();
                for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // Android's getString turns non-string JSON values into text, so a number
                    // stored as 5 comes back as "5".
                    String value = jsonObject.getString(key);
                    paneInfo.paramMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            MyLog.b(e);
        }
        return paneInfo;
    }

    /**
     * For example, a null screen name gives "mytweet", and "abc" gives "mytweet_abc".
     */
    public static String getMytweetTabKey(String screenName) {
        if (screenName == null) {
            return "mytweet";
        } else {
            return "mytweet" + "_" + screenName;
        }
    }

    public static boolean isFirstRTOnlyModeAvailable(PaneType type) {
        return ((type == PaneType.SEARCH));
    }

    /**
     * Groups eight pane types as user lists; isUserListTypeWithLatestTweet narrows this set.
     */
    public static boolean isUserListType(PaneType type) {
        switch (type) {
            case RT_USERS:
            case FOLLOW:
            case FOLLOWER:
            case LIST_MEMBER:
            case COLOR_LABEL_MEMBER:
            case BLOCKS:
            case SEARCH_USER:
            case LIST_SUBSCRIBERS:
                return true;
            default:
                return false;
        }
    }

    /**
     * All user-list types except RT_USERS, which is seven of the eight in isUserListType.
     */
    public static boolean isUserListTypeWithLatestTweet(PaneType type) {
        if (isUserListType(type)) {
            if (type != PaneType.RT_USERS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never creates the map; with no map there is nothing to remove.
     */
    public void deleteParam(String key) {
        if (paramMap != null) {
            paramMap.remove(key);
        }
    }

    /**
     * Two panes match when their types are equal and their parameters match after color and
     * STARTUP_PANE are dropped. For example, panes that differ only in color are equal. So are a
     * pane holding only STARTUP_PANE=1 and a pane with no map at all, since both end up with empty
     * key sets.
     */
    public boolean equals(PaneInfo paneInfo) {
        if (paneInfo == null) {
            return false;
        }

        // タイプ確認
        if (type != paneInfo.type) {
            return false;
        }

        // param をチェック
        if (paramMap == null && paneInfo.paramMap == null) {
            // 両方null(未指定)なら一致
            return true;
        }

        HashMap<String, String> paramMap1;
        if (paramMap == null) {
            // A missing map is compared as an empty one, so null and {} match.
            paramMap1 = new HashMap<>(0);
        } else {
            paramMap1 = paramMap;
        }
        HashMap<String, String> paramMap2;
        if (paneInfo.paramMap == null) {
            paramMap2 = new HashMap<>(0);
        } else {
            paramMap2 = paneInfo.paramMap;
        }

        // キーリストを取得(Set)
        HashSet<String> keySet1 = new HashSet<>(paramMap1.keySet());
        HashSet<String> keySet2 = new HashSet<>(paramMap2.keySet());

        // 除外キーを取り除く
        final String[] excludeKeys = new String[]{ "color", "STARTUP_PANE" };
        for (String key : excludeKeys) {
            keySet1.remove(key);
            keySet2.remove(key);
        }

        // キー数の一致確認
        if (keySet1.size() != keySet2.size()) {
            return false;
        }

        // キーの存在と値の一致を確認
        for (String key : keySet1) {
            if (!keySet2.contains(key)) {
                // 片方のみにキーが存在
                return false;
            } else {
                // A key mapped to null on both sides counts as a match. Otherwise values are
                // compared with String.equals, and a null on only one side is a mismatch.
                if (paramMap1.get(key) == null && paramMap2.get(key) != null) {
                    // paramMap1のみnull
                    return false;
                } else if (paramMap1.get(key) != null && !paramMap1.get(key).equals(paramMap2.get(key))) {
                    // 値が不一致
                    return false;
                }
            }
        }

        // 一致
        return true;
    }

    /**
     * Gives -1 when account_id is missing or not a number; isDefaultAccountTimeline and
     * getDefaultPageTitle test for this value.
     */
    public long getAccountId() {
        return getParamAsLong("account_id", -1);
    }

    /**
     * Names the cache file for pane types that keep one, folding in the screen name or list id so
     * that different users' panes use different files. For example, FAVORITE with SCREEN_NAME abc
     * gives favorite_abc.json, and without a screen name it gives favorite_me.json. Types not
     * listed return null.
     */
    public String getCacheFilename() {
        switch (type) {
            case TIMELINE:
                return "timeline.json";
            case REPLY:
                return "reply.json";
            case FAVORITE: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName == null) {
                    return "favorite_me.json";
                } else {
                    return "favorite_" + screenName + ".json";
                }
            }
            case QUOTED_TWEETS: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName == null) {
                    screenName = "me";
                }
                return "quoted_tweets_" + screenName + ".json";
            }
            case MYTWEET: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName == null) {
                    return "user_me.json";
                } else {
                    return "user_" + screenName + ".json";
                }
            }
            case LIST:
                // LIST_ID is used as stored, with no default.
                return "list_" + getParam("LIST_ID") + ".json";
            case LISTS: {
                String name = getParam("SCREEN_NAME");
                if (name == null) {
                    return "lists_me.json";
                } else {
                    return "lists_" + name + ".json";
                }
            }
            case LISTS_SUBSCRIPTIONS: {
                String name = getParam("SCREEN_NAME");
                if (name == null) {
                    return "lists_subscriptions_me.json";
                } else {
                    return "lists_subscriptions_" + name + ".json";
                }
            }
        }
        return null;
    }

    /**
     * Parsed as a decimal int, so the stored text must be in the form Integer.parseInt accepts.
     * Otherwise the result is 0.
     */
    public int getColor() {
        return getParamAsInt("color", 0);
    }

    /**
     * Returns "" for a null context. Most types use a string resource, and some add the screen
     * name or search name. LIST and COLOR_LABEL_MEMBER take the title straight from a param, while
     * CONVERSATION falls back to a resource when TITLE is missing. Types missing from the switch
     * keep "".
     */
    public String getDefaultPageTitle(Context context) {
        if (context == null) {
            return "";
        }

        String title = "";
        switch (type) {
            case TIMELINE: {
                title = context.getString(R.string.pane_name_timeline);
                break;
            }
            case REPLY: {
                title = context.getString(R.string.pane_name_reply);
                break;
            }
            case FAVORITE: {
                title = context.getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite));
                break;
            }
            case QUOTED_TWEETS: {
                String search_name = getParam("SCREEN_NAME");
                if (search_name == null) {
                    title = context.getString(R.string.pane_name_quoted_tweets);
                } else {
                    title = context.getString(R.string.pane_name_quoted_tweets ) + "(@" + search_name + ")";
                }
                break;
            }
            case RT_OF_ME: {
                title = context.getString(R.string.pane_name_rt_of_me);
                break;
            }
            case SEARCH: {
                String search_name = getSearchName();
                if (search_name != null) {
                    title = context.getString(R.string.pane_name_search) + "(" + search_name + ")";
                } else {
                    title = context.getString(R.string.pane_name_search);
                }
                break;
            }
            case MYTWEET: {
                String search_name = getParam("SCREEN_NAME");
                if (search_name == null) {
                    title = context.getString(R.string.pane_name_mytweet);
                } else {
                    title = "@" + search_name;
                }
                break;
            }
            case LIST: {
                title = getParam("LIST_NAME");
                break;
            }
            case PROFILE: {
                title = context.getString(R.string.pane_name_profile);
                break;
            }
            case DM_THREAD_LIST: {
                title = context.getString(R.string.pane_name_thread_list);
                break;
            }
            case DM: {
                title = context.getString(R.string.pane_name_dm);
                break;
            }
            case SENT_DM: {
                title = context.getString(R.string.pane_name_sent_dm);
                break;
            }
            case LISTS: {
                title = context.getString(R.string.pane_name_lists);
                break;
            }
            case LISTS_SUBSCRIPTIONS: {
                title = context.getString(R.string.pane_name_lists_subscriptions);
                break;
            }
            case TREND: {
                title = context.getString(R.string.pane_name_trend);
                break;
            }
            case CONVERSATION: {
                title = getParam("TITLE");
                if (title == null) {
                    title = context.getString(R.string.pane_name_conversation);
                }
                break;
            }
            case RT_USERS: {
                title = context.getString(R.string.pane_name_rt_users);
                break;
            }
            case FOLLOW: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName != null) {
                    // The screen name fills a format argument in the resource string.
                    title = context.getString(R.string.pane_name_follow, screenName);
                } else {
                    title = context.getString(R.string.profile_follows);
                }
                break;
            }
            case FOLLOWER: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName != null) {
                    title = context.getString(R.string.pane_name_follower, screenName);
                } else {
                    title = context.getString(R.string.profile_followers);
                }
                break;
            }
            case LIST_MEMBER: {
                title = context.getString(R.string.pane_name_list_member);
                break;
            }
            case COLOR_LABEL_MEMBER: {
                title = getParam("COLOR_NAME");
                break;
            }
            case BLOCKS: {
                title = context.getString(R.string.pane_name_blocks);
                break;
            }
            case SEARCH_USER: {
                title = context.getString(R.string.pane_name_search_user);
                break;
            }
            case DM_THREAD: {
                String screenName = getParam("SCREEN_NAME");
                title = context.getString(R.string.pane_name_thread_list) + "(@" + screenName + ")";
                break;
            }
            case LIST_SUBSCRIBERS: {
                title = context.getString(R.string.pane_name_list_subscribers);
                break;
            }
        }

        // Panes tied to a specific account get that account's screen name appended. For example, a
        // TIMELINE pane for account abc becomes the timeline title followed by "[@abc]". Nothing
        // is added if the id matches no stored account.
        if (type == PaneType.TIMELINE || type == PaneType.MYTWEET || type == PaneType.LIST) {
            long id = getAccountId();
            if (id != -1) {
                TPAccount account = AccountUtil.getAccountByUserId(context, id);
                if (account != null) {
                    title += "[@" + account.screenName + "]";
                }
            }
        }
        return title;
    }

    /**
     * Maps each pane type to an icon. FAVORITE's icon comes from FavLikeSelector, as its title
     * does, and types not listed get DOC.
     */
    public IconType getIconId() {
        IconType icon;
        switch (type) {
            case TIMELINE:
                icon = PrimaryIcons.HOME;
                break;
            case REPLY:
                icon = SecondaryIcons.AT;
                break;
            case FAVORITE:
                icon = FavLikeSelector.getLikeIcon();
                break;
            case QUOTED_TWEETS:
                icon = PrimaryIcons.COMMENT;
                break;
            case RT_OF_ME:
                icon = PrimaryIcons.RETWEET;
                break;
            case MYTWEET:
                icon = PrimaryIcons.USER;
                break;
            case SEARCH:
                icon = PrimaryIcons.SEARCH;
                break;
            case LISTS:
                icon = PrimaryIcons.NUMBERED_LIST;
                break;
            case LIST:
                icon = PrimaryIcons.NUMBERED_LIST;
                break;
            case LISTS_SUBSCRIPTIONS:
                icon = PrimaryIcons.NUMBERED_LIST;
                break;
            case DM_THREAD_LIST:
                icon = PrimaryIcons.MAIL;
                break;
            case SENT_DM:
                icon = PrimaryIcons.MAIL;
                break;
            case DM:
                icon = PrimaryIcons.MAIL;
                break;
            case PROFILE:
                icon = PrimaryIcons.USER;
                break;
            case TREND:
                icon = PrimaryIcons.LINE_GRAPH;
                break;
            case CONVERSATION:
                icon = PrimaryIcons.CHAT;
                break;
            case RT_USERS:
                icon = PrimaryIcons.CHAT;
                break;
            case FOLLOW:
                icon = PrimaryIcons.USERS;
                break;
            case FOLLOWER:
                icon = PrimaryIcons.USERS;
                break;
            case LIST_MEMBER:
                icon = PrimaryIcons.USERS;
                break;
            case COLOR_LABEL_MEMBER:
                icon = PrimaryIcons.USERS;
                break;
            case SEARCH_USER:
                icon = PrimaryIcons.SEARCH;
                break;
            case BLOCKS:
                icon = PrimaryIcons.BLOCK;
                break;
            case DM_THREAD:
                icon = PrimaryIcons.MAIL;
                break;
            case LIST_SUBSCRIBERS:
                icon = PrimaryIcons.USERS;
                break;
            default:
                icon = PrimaryIcons.DOC;
                break;
        }
        return icon;
    }

    /**
     * Returns null when the map is absent, when the key is missing, and when the key is stored
     * with a null value.
     */
    public String getParam(String key) {
        if (paramMap != null) {
            if (paramMap.containsKey(key)) {
                return paramMap.get(key);
            }
        }
        return null;
    }

    /**
     * Falls back to defaultValue when the key is missing or the value is not a number, such as
     * "abc". The parse error is caught here, so callers never see it.
     */
    public int getParamAsInt(String key, int defaultValue) {
        String str = getParam(key);
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                MyLog.b(e);
            }
        }
        return defaultValue;
    }

    public long getParamAsLong(String key, long defaultValue) {
        String str = getParam(key);
        if (str != null) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                MyLog.b(e);
            }
        }
        return defaultValue;
    }

    /**
     * Returns the pane's own map, so changes to it change the pane. Returns null when no parameter
     * was ever set.
     */
    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    public String getSearchName() {
        return getParam("SEARCH_NAME");
    }

    /**
     * Gives the key that identifies the pane's tab. For example, SEARCH with SEARCH_NAME foo gives
     * "search_foo". SEARCH without a name falls out of the switch and, like every type not listed,
     * gives null.
     */
    public String getTabKey() {
        switch (type) {
            case TIMELINE:
                return "timeline";
            case REPLY:
                return "reply";
            case FAVORITE: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName == null) {
                    return "favorite";
                } else {
                    return "favorite_" + screenName;
                }
            }
            case QUOTED_TWEETS: {
                String screenName = getParam("SCREEN_NAME");
                if (screenName == null) {
                    return "quoted_tweets";
                } else {
                    return "quoted_tweets" + "_" + screenName;
                }
            }
            case RT_OF_ME:
                return "rt_of_me";
            case MYTWEET: {
                String screenName = getParam("SCREEN_NAME");
                return getMytweetTabKey(screenName);
            }
            case LIST: {
                String listId = getParam("LIST_ID");
                return "list_" + listId;
            }
            case SEARCH: {
                String search_name = getSearchName();
                if (search_name != null) {
                    return "search_" + search_name;
                }
                break;
            }
            case DM_THREAD_LIST:
                return "dm_thread_list";
            case SENT_DM:
                return "sent_dm";
            case DM:
                return "dm";
        }
        return null;
    }

    public boolean isAutoDeleteType() {
        switch (type) {
            case MYTWEET:
                return true;
        }
        return false;
    }

    /**
     * True only for a TIMELINE pane with no usable account_id.
     */
    public boolean isDefaultAccountTimeline() {
        return (type == PaneType.TIMELINE && getAccountId() == -1);
    }

    /**
     * Any integer other than -1 marks a startup pane. setStartupPane stores "1", and a missing or
     * non-numeric value reads as not set.
     */
    public boolean isStartupPane() {
        return getParamAsInt("STARTUP_PANE", -1) != -1;
    }

    public void removeAccountId() {
        if (paramMap != null) {
            paramMap.remove("account_id");
        }
    }

    /**
     * Stored as decimal text, which getAccountId reads back with Long.parseLong.
     */
    public void setAccountId(long accountId) {
        setParam("account_id", String.valueOf(accountId));
    }

    /**
     * Creates the map on first use. Setting an existing key replaces its old value.
     */
    public void setParam(String key, String value) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        paramMap.put(key, value);
    }

    /**
     * Clearing removes the key rather than storing another value, because isStartupPane treats any
     * integer other than -1 as set.
     */
    public void setStartupPane(boolean isStartupPane) {
        if (isStartupPane) {
            setParam("STARTUP_PANE", "1");
        } else {
            deleteParam("STARTUP_PANE");
        }
    }

    /**
     * Writes {"type":...,"param":{...}} in the shape fromJson reads. The param object is left out
     * when no map exists, so such a pane reads back with a null map.
     */
    public String toJsonText() {
        JSONObject o = new JSONObject();
        try {
            // The enum name written here is the form PaneType.valueOf needs when fromJson reads it
            // back.
            o.put("type", type.toString());
            if (paramMap != null) {
                JSONObject j2 = new JSONObject();
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    j2.put(entry.getKey(), entry.getValue());
                }
                o.put("param", j2);
            }
        } catch (JSONException e) {
            MyLog.b(e);
        }
        return o.toString();
    }
}
