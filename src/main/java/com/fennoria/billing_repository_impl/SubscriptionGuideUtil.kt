/*
 * Lists the subscription privileges that apply to each edition, either as Compose text or as
 * styled spans in a SpannableStringBuilder. SubsPrivileges1 chooses the title and message string
 * pairs for an edition and hands each pair to SubscriptionPrivilegeItem, which stacks a NormalText
 * title over a SubText message. The deprecated appendSubsPrivileges1 builds similar pairs as
 * spans, choosing partly from application-level edition flags instead of only from editionType.
 * Both paths share subColor for secondary text.
 */
package com.fennoria.billing_repository_impl

import androidx.compose.foundation.layout.Spacer

import androidx.compose.ui.res.stringResource

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text

import androidx.compose.ui.text.font.FontWeight

import android.content.Context
import android.text.SpannableStringBuilder

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.toColor
import com.fennoria.domain.EditionType
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.util.appendWith

import androidx.compose.ui.Modifier

object SubscriptionGuideUtil {

    /**
     * An object property initializer runs once, when the object is first used, so subColor keeps
     * the theme that was active at that moment even if Theme.currentTheme changes later.
     */
    val subColor = if (Theme.currentTheme.isLightTheme) TPColor.COLOR_GRAY else TPColor.COLOR_WHITE_A0

    @Composable
    fun SubsPrivileges1(
        editionType: EditionType
    ) {
        // Each branch emits zero to two items in call order; for example ついぺんリサーチ emits the no-ads
        // item with the bottom-ads message and then the research account item, while Light and
        // FullKindle emit nothing.
        when (editionType) {
            EditionType.Light ->{
                // no privilege items for this edition
            }
            EditionType.たいぺん ->{
                val freeText = stringResource(R.string.subs_guide_item_no_ads)
                val freeDescription = stringResource(R.string.subs_guide_item_no_bottom_ads_message)
                SubscriptionPrivilegeItem(freeText, freeDescription)
            }
            EditionType.ついぺんリサーチ ->{
                val freeText = stringResource(R.string.subs_guide_item_no_ads)
                val freeDescription = stringResource(R.string.subs_guide_item_no_bottom_ads_message)
                SubscriptionPrivilegeItem(freeText, freeDescription)
                val item1Text = stringResource(R.string.subs_guide_item_research_more_accounts)
                val item1Description = stringResource(R.string.subs_guide_item_research_more_accounts_message)
                SubscriptionPrivilegeItem(item1Text, item1Description)
            }
            EditionType.ぞーぺん ->{
                val freeText = stringResource(R.string.subs_guide_item_no_ads)
                val freeDescription = stringResource(R.string.subs_guide_item_no_bottom_ads_message)
                SubscriptionPrivilegeItem(freeText, freeDescription)
                val item1Text = stringResource(R.string.subs_guide_item_zonepane_more_accounts)
                val item1Description = stringResource(R.string.subs_guide_item_zonepane_more_accounts_message)
                SubscriptionPrivilegeItem(item1Text, item1Description)
            }
            // FullFree pairs the no-ads title with the top-ads message, unlike the three branches
            // above, which use the bottom-ads message.
            EditionType.FullFree ->{
                val freeText = stringResource(R.string.subs_guide_item_no_ads)
                val freeDescription = stringResource(R.string.subs_guide_item_no_top_ads_message)
                SubscriptionPrivilegeItem(freeText, freeDescription)
                val freeText2 = stringResource(R.string.subs_guide_item_free_more_accounts)
                val freeDescription2 = stringResource(R.string.subs_guide_item_free_more_accounts_message)
                SubscriptionPrivilegeItem(freeText2, freeDescription2)
            }
            EditionType.FullKindle ->{
                // no privilege items for this edition
            }
            EditionType.FullPremium ->{
                SubscriptionPrivilegeItem(
                    stringResource(R.string.subs_guide_item_premium_more_accounts),
                    stringResource(R.string.subs_guide_item_premium_more_accounts_message)
                )
            }
        }
    }

    /**
     * Emits its children straight into the caller's layout with no container of its own, so the
     * caller's Column or other parent arranges them; the trailing 8dp spacer separates this item
     * from the next one.
     */
    @Composable
    fun SubscriptionPrivilegeItem(title: String, message: String) {
        NormalText(title)
        Spacer(modifier = Modifier.height(2.dp))
        SubText(message)
        Spacer(modifier = Modifier.height(8.dp))
    }

    /**
     * Reads the text color from Theme.currentTheme on each composition, while SubText and MiniText
     * use the stored subColor.
     */
    @Composable
    internal fun NormalText(text: String) {
        Text(
            text = text,
            color = Theme.currentTheme.systemTextColor.toColor,
            style = MaterialTheme.typography.body1,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }

    /**
     * Smaller secondary line (12sp on 18sp) used for the message under each privilege title.
     */
    @Composable
    internal fun SubText(text: String) {
        Text(
            text = text,
            color = subColor.toColor,
            style = MaterialTheme.typography.body1,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

    /**
     * Same size and color as NormalText, only with a bold weight.
     */
    @Composable
    internal fun BoldText(text: String) {
        Text(
            text = text,
            color = Theme.currentTheme.systemTextColor.toColor,
            style = MaterialTheme.typography.body1,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
        )
    }

    /**
     * Smallest style here, 11sp on body2 typography, in the secondary subColor.
     */
    @Composable
    internal fun MiniText(text: String) {
        Text(
            text = text,
            color = subColor.toColor,
            style = MaterialTheme.typography.body2,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }

    /**
     * Adds a newline marked with relativeSize(0.3f), so it works as a small gap between items
     * rather than a full blank line.
     */
    private fun appendSpacer(ssb: SpannableStringBuilder) {
        ssb.appendWith("\n")
            .relativeSize(0.3f)
    }

    @Deprecated("deprecated")
    fun appendSubsPrivileges1(context: Context, ssb: SpannableStringBuilder, editionType: EditionType) {
        // The cast throws ClassCastException if the application object does not implement
        // AppBaseInterface; this block and the premium block are checked separately, so both
        // append when both flags are true.
        if ((context.applicationContext as AppBaseInterface).isFreeEdition) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            // The message is styled with subColor at 0.8 relative size; each item follows the same
            // pattern of title, newline, styled message, newline, then a spacer.
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_top_ads_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
            ssb.appendWith(context.getString(R.string.subs_guide_item_free_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_free_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }

        // Premium output comes after any free-edition output, because the blocks are checked in
        // this order.
        if ((context.applicationContext as AppBaseInterface).isPremiumEdition) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_premium_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_premium_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }

        // From here on the choice depends on the editionType argument rather than on the
        // application flags, so these items can be added after the flag-based ones.
        if (editionType.isぞーぺん()) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_bottom_ads_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
            ssb.appendWith(context.getString(R.string.subs_guide_item_zonepane_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_zonepane_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }

        // Appends the same no-ads pair as the ぞーぺん block, followed by the research account pair
        // instead of the zonepane one.
        if (editionType.isついぺんリサーチ()) {
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_ads))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_no_bottom_ads_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
            ssb.appendWith(context.getString(R.string.subs_guide_item_research_more_accounts))
            ssb.append("\n")
            ssb.appendWith(context.getString(R.string.subs_guide_item_research_more_accounts_message))
                .foregroundColor(subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            appendSpacer(ssb)
        }
    }
}
