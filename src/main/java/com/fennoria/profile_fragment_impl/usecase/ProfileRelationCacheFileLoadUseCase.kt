/*
 * Restores a profile's follow relationship from a per-pane cache file, and fetches it over the
 * network when the cache gives nothing. startAsync launches a coroutine on the fragment's
 * coroutine target and waits briefly. It then runs loadRelationshipCacheFile on the Default
 * dispatcher inside TPCoroutineUtil.dbLoading. The result is read back through f.relationship,
 * which is state shared with the fragment and with RelationshipLoadTask.
 */
package com.fennoria.profile_fragment_impl.usecase

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.util.TPCoroutineUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.Relationship

class ProfileRelationCacheFileLoadUseCase(
    private val f: ProfileFragment,
    private val mPaneInfo: PaneInfo,
    private val targetUserId: Long,
) {
    /**
     * Returns f.relationship rather than a local value, so when no filename is available it
     * returns whatever the fragment already holds; only a missing or expired file returns null
     * directly.
     */
    private fun loadRelationshipCacheFile(): Relationship? {
        val cacheFilename = f.getRelationshipCacheFilename(mPaneInfo)
        if (cacheFilename == null) {
            MyLog.dd("cannot get filename")
        } else {
            MyLog.dd("file[$cacheFilename]")
            val cacheFile = f.getTabAccountCacheFile(cacheFilename)
            if (cacheFile == null || !cacheFile.exists()) {
                MyLog.dd("file not found")
                return null
            } else {
                // Verify if the file is too old
                val elapsedSeconds = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000
                // The limit is two days, or 172800 seconds. A file last written 50 hours ago has
                // 180000 seconds elapsed, so it is deleted and treated as a miss.
                if (elapsedSeconds > 60L * 60 * 24 * 2) {
                    // Delete if the file is older than two days
                    MyLog.dd("キャッシュファイルが数日経過しているので削除する[$cacheFilename] elapsed[${elapsedSeconds}s]")
                    cacheFile.delete()
                    return null
                }
                MyLog.dd("cache file elapsed[${elapsedSeconds}s]")
                // Load profile
                f.loadRelationshipFromCacheFile(cacheFilename)
            }
        }
        return f.relationship
    }

    fun startAsync() {
        val title = mPaneInfo.getDefaultPageTitle(f.requireContext())
        MyLog.dd("[$title] preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            // Created before the delay and the load, so an account switch during either one is
            // caught by the check below.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)
            MyLog.dd("[$title] delaying...")
            delay(300L)
            MyLog.dd("[$title] start")
            val relationship = TPCoroutineUtil.dbLoading(f) {
                withContext(Dispatchers.Default) {
                    f.delayForInitialDBLoad(this@ProfileRelationCacheFileLoadUseCase.javaClass.simpleName)
                    loadRelationshipCacheFile()
                }
            }
            // When the account changed, the result is dropped without rendering and without a
            // network fetch.
            if (accountChangeDetector.isAccountIdChanged) {
                // nop
            } else if (relationship == null) {
                // Load from network if cache loading failed
                val screenName = mPaneInfo.getParam("SCREEN_NAME")
                // RelationshipLoadTask applies the same guard. Skipping here avoids starting a
                // task that would return null and show the failure toast for the user's own
                // profile.
                if (screenName == null ||
                    screenName == f.tabAccountScreenName
                ) {
                    // If the screen name does not exist or is the same as the user, it will not be retrieved.
                    MyLog.dd("no screenname (may be me?)")
                } else {
                    RelationshipLoadTask(f, targetUserId).parallelExecute()
                }
            } else {
                // Set cached screen
                f.doRender()
            }
        }
    }
}
