/*
 * Extension helpers on Theme. copyTo copies every listed field, including id, into another
 * instance. load, loadDefault and toThemeUrl each create a new ThemeLoader or ThemeUrlConverter
 * and pass this theme to it, so callers never need to hold a loader themselves.
 */
package com.fennoria.shared_core.theme

import com.fennoria.domain.Theme

import jp.quasatro.util.MyLogger

/**
 * Copies only the fields listed here; any other state on dest keeps its own value.
 */
fun Theme.copyTo(dest: Theme) {
    dest.id = id
    dest.titleTextColor = titleTextColor
    dest.dateTextColor = dateTextColor
    dest.readTextColor = readTextColor
    dest.bodyTextColor = bodyTextColor
    dest.mentionTextColor = mentionTextColor
    dest.mytweetTextColor = mytweetTextColor
    dest.customBg = customBg
    dest.bgColor = bgColor
    dest.bgMentionColor = bgMentionColor
    dest.bgRtColor = bgRtColor
    dest.bgMyMessageColor = bgMyMessageColor
    dest.bgOtherMessageColor = bgOtherMessageColor
    dest.cwButtonBgColor = cwButtonBgColor
    dest.moreButtonBgColor = moreButtonBgColor
    dest.codeTextColor = codeTextColor
    dest.codeBgColor = codeBgColor
    dest.listDividerColor = listDividerColor
    dest.urlColor = urlColor
    dest.statusBarColor = statusBarColor
    dest.actionBarColor = actionBarColor
    dest.tabColor = tabColor
    dest.mySelectDialogItemRightIconColor = mySelectDialogItemRightIconColor
    dest.bgGradDiffLevel = bgGradDiffLevel
}

fun Theme.load() {
    ThemeLoader().load(this)
}

fun Theme.loadDefault() {
    ThemeLoader().loadDefault(this)
}

fun Theme.toThemeUrl(logger: MyLogger): String {
    return ThemeUrlConverter(logger).toUrl(this).rawValue
}
