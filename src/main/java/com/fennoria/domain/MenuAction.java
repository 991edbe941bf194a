/*
 * Declares fourteen action constants with no fields or methods.
 */
package com.fennoria.domain;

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

    /**
     * These two constants are upper case, so name() and valueOf() use that spelling.
     */
    UNFOLLOW,

    FOLLOW,
}
