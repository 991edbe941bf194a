/*
 * VERSION_NAME is read once, when the object initializes, through MyContext, and is empty when no
 * name is available.
 */
package jp.quasatro.util.version

import jp.quasatro.util.MyContext
import jp.quasatro.util.VersionInfo

/**
 * 実行中のアプリのバージョン名。最初に参照したときにパッケージ情報から読み取る(読めなければ空文字列)。
 */
object BuildInfo {

    @JvmField
    val VERSION_NAME: String = VersionInfo.getVersionInfo(MyContext.getContext())?.name ?: ""
}
