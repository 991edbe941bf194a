package com.fennoria.pf_fediverse.mky_timeline

import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.domain_fediverse.getScreenName
import misskey4j.entity.User

// 他人情報。
//
// 画面名＋インスタンス名と、Misskeyのユーザー
data class ScreenNameMkyUserWIN(
    val screenNameWIN: ScreenNameWIN,   // 画面名＋インスタンス名
    val userId: String,                 // ユーザーID
    val user: User?,                     // Userが得られているのであれば格納、まだならnull
) {
    // ユーザーのインスタンス名が取れなければメインアカウントのインスタンス名を使う
    constructor(user: User, mainAccountInstanceName: InstanceName) :
            this(
                ScreenNameWIN(
                    ScreenName(user.getScreenName()),
                    user.getInstanceName() ?: mainAccountInstanceName
                ),
                user.id,
                user
            )
}
