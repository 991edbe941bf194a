package com.fennoria

import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.test.runTest
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement

/**
 * The compose rule, run after the work that earlier test classes left running in the background (a
 * Misskey save trails its merge by 300 ms and fails once that test's Koin has stopped):
 * kotlinx-coroutines-test holds such failures for the next runTest, which the compose rule starts,
 * so a runTest of their own takes them first.
 */
fun composeRuleAfterOtherTests(compose: ComposeTestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            runCatching { runTest { } }
            base.evaluate()
        }
    }
}.around(compose)
