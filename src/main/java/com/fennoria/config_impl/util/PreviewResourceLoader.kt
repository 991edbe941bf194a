/*
 * Reads the theme settings' preview rows from raw JSON resources: Twitter statuses (the API's JSON,
 * parsed by twitter4j) and Mastodon statuses (the API's JSON, parsed by MastodonObjectFactory).
 * A malformed resource throws; the preview's caller catches and logs it.
 */
package com.fennoria.config_impl.util

import android.content.res.Resources
import androidx.annotation.RawRes
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import twitter4j.TwitterObjectFactory

class PreviewResourceLoader(private val resources: Resources, private val logger: MyLogger) {

    fun createStatusDataFromResource(@RawRes id: Int): ListData {
        val status = TwitterObjectFactory.createStatus(readRawText(id))
        return StatusListData(status)
    }

    fun createMstStatusDataFromResource(@RawRes id: Int): ListData {
        val status = MastodonObjectFactory(logger).createStatus(readRawText(id))
        return MstStatusListData(status)
    }

    private fun readRawText(@RawRes id: Int): String {
        return resources.openRawResource(id).use { IOUtil.inputStreamToString(it) }
    }
}
