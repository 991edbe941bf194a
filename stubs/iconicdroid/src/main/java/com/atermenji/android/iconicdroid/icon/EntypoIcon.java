// Stand-in for iconic-droid's EntypoIcon, written from the app's calls: the glyphs the app names,
// each shown as the first letter of its name (no icon font ships here).
package com.atermenji.android.iconicdroid.icon;

public enum EntypoIcon implements Icon {
    ADD_TO_LIST, ADD_USER, ATTACH, BACK, BAG, BELL, BLOCK, BOOKMARK, BROWSER, CAMERA, CCW, CHAT, CHECK, CHEVRON_SMALL_DOWN, CHEVRON_SMALL_RIGHT, CIRCLED_PLUS, CLOCK, CLOUD, COG, COMMENT, COMPASS, CROSS, DATABASE, DOC, DOWN, DOWNLOAD, ERASE, EXPORT, FLAG, FLASH, FLOW_CASCADE, FOLDER, GLOBE, HASH, HEART, HEART_EMPTY, HELP, HOME, HOURGLASS, INFO, KEYBOARD, LANDSCAPE_DOC, LAYOUT, LEFT, LINE_GRAPH, LINK, LIST, LOCK, LOCK_OPEN, LOGIN, LOOP, MAIL, MOBILE, MUTE, NOTE, NUMBERED_LIST, PENCIL, PAUS, PICTURE, PIN, PLAY, POPUP, QUOTE, REFRESH, REPLY, RESIZE_FULL, RETWEET, RIGHT, RIGHT_THIN, RSS, SEARCH, SHARE, STAR, STAR_EMPTY, STOP, SWITCH, THREE_DOTS, TOOLS, TRASH, UP, USER, USERS, VIDEO, WARNING;

    @Override
    public char getIconUtfValue() {
        return name().charAt(0);
    }
}
