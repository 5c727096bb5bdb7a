package com.mireRia

import android.os.Looper
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.mireRia.data.ContactStore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs [block] with MainActivity built under Robolectric and its content shown on a phone-sized screen. */
@OptIn(ExperimentalTestApi::class)
fun appTest(skipSplash: Boolean = true, block: ComposeUiTest.(MainActivity) -> Unit) =
    runSkikoComposeUiTest(Size(420f, 900f), Density(1f)) {
        ContactStore.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.Content() }
        if (skipSplash) awaitText("Scan cards")
        block(activity)
    }

/** Runs the main looper and the composition until [done] holds, failing after [timeoutMs]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.pumpUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeBy(20)
        if (done()) return
        if (System.currentTimeMillis() > end) {
            println(onRoot().printToString())
            assertTrue("condition not met in $timeoutMs ms", false)
        }
        Thread.sleep(20)
    }
}

/** Waits until a node with [text] is shown. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    pumpUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
