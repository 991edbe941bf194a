/*
 * Drives TPComposeUtil.tapEx in a Compose test host and checks the value it reports for taps and
 * long presses, and which callback a tap reaches after recomposition. The reported value is the
 * touch x past the icon width, as a fraction of the remaining width. Positions are written in dp
 * and converted with the rule's density.
 */
package com.fennoria.core_compose

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapExTest {

    /**
     * Launches a ComponentActivity that hosts the content under test.
     */
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest declares no host activity for the rule, so it is registered first
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the compose rule starts its activity, because the chain's outer rule sets up
        // first; without this entry the activity could not be launched.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(
                ComponentName(context, ComponentActivity::class.java)
            )
        }
    }).around(composeRule)

    @Test
    fun tapsReportTheirPlaceAsAFractionOfTheWidthPastTheIcon() {
        // NaN makes the assertions fail if a callback never fires.
        var tapped = Float.NaN
        var longPressed = Float.NaN
        composeRule.setContent {
            Box(
                with(TPComposeUtil) {
                    Modifier
                        .size(250.dp, 40.dp)
                        .testTag("body")
                        .tapEx(50.dp, { tapped = it }, { longPressed = it }, MutableInteractionSource())
                }
            )
        }
        // Pixels per dp, so touch offsets match the dp sizes of the layout.
        val px = with(composeRule.density) { 1.dp.toPx() }

        composeRule.onNodeWithTag("body").performTouchInput { click(Offset(100 * px, 20 * px)) }
        composeRule.waitForIdle()
        // (100 - 50) / (250 - 50): a quarter of the way across the body
        assertEquals(0.25f, tapped, 0.01f)

        // 30 dp lies inside the 50 dp icon column, so (30 - 50) / 200 gives -0.1.
        composeRule.onNodeWithTag("body").performTouchInput { longClick(Offset(30 * px, 20 * px)) }
        composeRule.waitForIdle()
        // Over the icon column the fraction is negative
        assertEquals(-0.1f, longPressed, 0.01f)
    }

    @Test
    fun aTapGoesToTheCallbackOfTheLatestComposition() {
        // Changing this state triggers recomposition, and each composition captures its own shown
        // value in the tap lambda.
        val post = mutableStateOf("first")
        var tappedPost = ""
        // The same interaction source is kept across compositions, so only the callback changes.
        val interactionSource = MutableInteractionSource()
        composeRule.setContent {
            val shown = post.value
            Box(
                with(TPComposeUtil) {
                    Modifier
                        .size(250.dp, 40.dp)
                        .testTag("body")
                        .tapEx(50.dp, { tappedPost = shown }, { }, interactionSource)
                }
            )
        }
        val px = with(composeRule.density) { 1.dp.toPx() }
        composeRule.onNodeWithTag("body").performTouchInput { click(Offset(100 * px, 20 * px)) }
        composeRule.waitForIdle()
        assertEquals("first", tappedPost)

        // the row now shows another post, as when a list item is reused
        post.value = "second"
        // Lets the change recompose before the next tap.
        composeRule.waitForIdle()
        composeRule.onNodeWithTag("body").performTouchInput { click(Offset(100 * px, 20 * px)) }
        composeRule.waitForIdle()
        // The tap reached the lambda from the newest composition, not the first one.
        assertEquals("second", tappedPost)
    }
}
