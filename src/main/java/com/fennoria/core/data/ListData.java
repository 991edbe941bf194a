/*
 * Abstract base for every kind of list row. Subclasses pass a Type tag and an id to the
 * constructor, and callers check type and then downcast with as. Mutable fields hold per-row
 * loading, read and selection state. recordId links the row to its tab_record entry when it has
 * one, and it stays -1 otherwise.
 */
package com.fennoria.core.data;

/**
 * リストデータを保持するクラス。
 *
 */
public abstract class ListData {
    public final Type type;
    public enum Type {
        STATUS,             //!< ステータスリスト
        DM,                 //!< DM
        DM_THREAD_LIST,     //!< DMリストのスレッド
        DM_THREAD_DATA,     //!< スレッド内DM（Chat ViewのDM）
        PAGER,              //!< 次ページ読み込み
        SEARCH_NEXT_QUERY,  //!< Search 次ページ読み込み
        ONE_STATUS_LOADER,  //!< 1ツイートHolder
        CURSOR,             //!< 次ページ読み込み（カーソル指定）
        USER,               //!< ユーザー
        RT_USER,            //!< リツイートしたユーザー
        LIST,               //!< リスト
        PAGE,               //!< ページリスト
        DUMMY_SPACER,       //!< タブページ境界での余白調整用のダミーデータ
        TREND,
        SEARCH_AROUND_TWEETS_PAGER,
    }

    //==============================================================================================
    // 読み込み中／既読状態／選択状態の管理用フラグ
    //==============================================================================================
    public boolean pagerLoading = false;
    public enum ReadStatus { Unread, Read }
    public ReadStatus readStatus = ReadStatus.Unread;

    protected long id = -1;

    // 1tab_recordにマッピングされる場合のその record id
    private long recordId = -1;

    public boolean selected = false;

    protected ListData(Type type, long id) {
        this.type = type;
        this.id = id;
        this.pagerLoading = false;
    }

    /**
     * Checked cast to a subclass: throws IllegalStateException naming the row's type when this row
     * is not an instance of clazz.
     */
    public <T> T as(Class<T> clazz) {
        if (!clazz.isInstance(this)) {
            throw new IllegalStateException(type.toString());
        }
        return clazz.cast(this);
    }

    public long getId() {
        // Any negative id, such as the -1 used by pager and spacer rows, is reported as -1.
        if (id >= 0) {
            return id;
        } else {
            return -1;
        }
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
}
