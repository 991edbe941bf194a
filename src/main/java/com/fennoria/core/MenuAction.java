/*
 * Fourteen menu actions as bare constants; reordering them changes their ordinal() values.
 */
package com.fennoria.core;

/**
 * メニュー項目
 */
public enum MenuAction {
    Retweet,
    RemoveRetweet,
    Delete,
    AddFavorite,
    RemoveFavorite,
    ReportSpam,
    BlockUser,
    DestroyBlockUser,
    Subscribe,
    Unscribe,
    AddToList,
    DestroyFromList,
    UNFOLLOW,
    FOLLOW,
}
