/*
 * Builds the privilege list for a subscription guide by appending styled lines to a
 * SpannableStringBuilder that the caller owns. Each item is a title line, then a gray explanation
 * line at 0.8 of normal size, and usually a short spacer line. Which items appear depends on
 * edition flags read from the application context and on the given EditionType. The application
 * context must implement AppBaseInterface, or the casts throw ClassCastException.
 */
package com.fennoria.core.bottomsheet

import android.content.Context
import android.text.SpannableStringBuilder

import com.fennoria.domain.EditionType
import com.fennoria.domain.TPColor
import com.fennoria.public_resource.R
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.util.appendWith

object SubscriptionGuideUtil {
    fun appendSpacer(ssb: SpannableStringBuilder) {
        // A newline shrunk to 0.3 of normal size, so it leaves a gap much smaller than a full
        // blank line between items.
        ssb.appendWith("\n").relativeSize(0.3f)
    }

    fun appendSubsPrivileges1(
        context: Context,
        ssb: SpannableStringBuilder,
        editionType: EditionType
    ) {
        // Each edition check is independent rather than an else-if chain, so when several flags
        // are true the matching blocks are all appended, in this order.
        if ((context.applicationContext as AppBaseInterface).isFreeEdition) {
            // フリー版あぷり
            // 広告なし
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            // The free block's explanation text differs from the ぞーぺん and ついぺんリサーチ blocks, which
            // reuse the same no-ads title with a different message.
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_top_ads_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)
            ssb.append("\n")
            // Every item in this method ends with a spacer, so the output of this method always
            // ends with one whenever any block runs.
            appendSpacer(ssb)
            ssb.appendWith(context.getString(R.string.subs_guide_item_free_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_free_more_accounts_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
        // Checked separately from isFreeEdition, so its item follows the free items if both flags
        // are true.
        if ((context.applicationContext as AppBaseInterface).isPremiumEdition) {
            // プレミアム機能：マルチアカウント
            ssb.appendWith(context.getString(R.string.subs_guide_item_premium_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_premium_more_accounts_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
        // The edition type comes from the caller rather than from the application context, so this
        // branch can run together with either flag-based branch above.
        if (editionType.isぞーぺん()) {
            // ぞーぺん
            // 広告なし
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_bottom_ads_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)

            ssb.append("\n")
            appendSpacer(ssb)

            // more accounts
            ssb.appendWith(context.getString(R.string.subs_guide_item_zonepane_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_zonepane_more_accounts_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)

            ssb.append("\n")
            appendSpacer(ssb)
        }
        // Same layout as the ぞーぺん block; only the more-accounts strings differ.
        if (editionType.isついぺんリサーチ()) {
            // ついぺんリサーチ
            // 広告なし
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_bottom_ads_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)

            ssb.append("\n")
            appendSpacer(ssb)

            // more accounts
            ssb.appendWith(context.getString(R.string.subs_guide_item_research_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_research_more_accounts_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)

            ssb.append("\n")
            appendSpacer(ssb)
        }
    }

    /**
     * The liked-order item is appended unconditionally and with no leading spacer, so the caller
     * decides the spacing before it.
     */
    fun appendSubsPrivileges2(context: Context, ssb: SpannableStringBuilder) {
        ssb.appendWith(context.getString(R.string.subs_guide_item_liked_order_likes))
        ssb.append("\n")
        ssb.appendWith(context.getString(R.string.subs_guide_item_liked_order_likes_message))
            .foregroundColor(TPColor.COLOR_GRAY)
            .relativeSize(0.8f)
        ssb.append("\n")

        if ((context.applicationContext as AppBaseInterface).isFreeEdition) {
            // フリー版あぷり
            appendSpacer(ssb)
            ssb.appendWith(context.getString(R.string.subs_guide_item_view_quoted_tweets))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_view_quoted_tweets_message))
                .foregroundColor(TPColor.COLOR_GRAY)
                .relativeSize(0.8f)
            ssb.append("\n")
        }
    }
}
