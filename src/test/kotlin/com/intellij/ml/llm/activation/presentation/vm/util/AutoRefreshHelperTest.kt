/*
 * Tests, in virtual time, that refreshOnIdeWindowFocus runs the refresh action when the named
 * window gains focus. It also checks that focus on other windows is ignored, that rapid focus
 * events are throttled, and that the loop ends after maxRefreshAttempts refreshes.
 */
package com.intellij.ml.llm.activation.presentation.vm.util

import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class AutoRefreshHelperTest {
  @Test
  fun `focus of the window refreshes, throttled, up to the attempt limit`() = runTest {
    var refreshes = 0
    // The factory returns the refresh action, which counts how many times it runs.
    val helper = AutoRefreshHelper.create(WindowId("refreshed")) { { refreshes++ } }
    val job = launch { helper.refreshOnIdeWindowFocus(frameActivationThrottle = 1.seconds, maxRefreshAttempts = 2) }
    runCurrent()
    val focus = { windowId: String -> WindowFocusEventSource.instance.onWindowFocused(windowId); runCurrent() }

    // The first focus of the window refreshes at once.
    focus("refreshed")
    assertEquals(1, refreshes)
    focus("other")
    advanceTimeBy(2.seconds)
    assertEquals(1, refreshes)

    // The focus events arrive 500 ms apart, inside the 1 s throttle, so none of them refreshes
    // while they keep coming. One second after the burst, it gives exactly one more refresh.
    repeat(3) { focus("refreshed"); advanceTimeBy(500.milliseconds) }
    assertEquals(1, refreshes)
    advanceTimeBy(1.seconds)
    assertEquals(2, refreshes)
    // That second refresh reaches maxRefreshAttempts = 2, so refreshOnIdeWindowFocus returns and
    // the job completes.
    runCurrent()
    assertTrue(job.isCompleted)
  }
}
