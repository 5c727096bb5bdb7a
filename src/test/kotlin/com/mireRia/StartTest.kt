/*
 * Starts the app without skipping the splash, checks that the splash shows the app name and
 * tagline, then waits for home and its expo-name prompt.
 */
package com.mireRia

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun showsTheSplashThenHome() = appTest(skipSplash = false) {
        onNodeWithText("MireRia").assertExists()
        onNodeWithText("Scan cards. Follow up faster.").assertExists()
        awaitText("Scan cards")
        onNodeWithText("Set your expo name in Settings").assertExists()
    }
}
