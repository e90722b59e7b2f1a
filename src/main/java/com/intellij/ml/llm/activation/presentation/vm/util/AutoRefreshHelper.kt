package com.intellij.ml.llm.activation.presentation.vm.util

import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.take

class AutoRefreshHelper private constructor(
  windowId: String,
  private val awaitReadyToPerformRequest: suspend () -> () -> Unit,
) {
  private val ideFrameActivationEventFlow = WindowFocusEventSource.instance.windowFocusEventFlow(windowId)

  /**
   * Adds a collector that:
   * * auto-performs the refresh action returned by [awaitReadyToPerformRequest] when the IDE window
   * containing the View is focused;
   * * throttles the activation events;
   * * limits max refresh attempts.
   */
  suspend fun refreshOnIdeWindowFocus(
    frameActivationThrottle: Duration = AiaViewModelConstants.autoRefreshOnProjectActivationThrottle,
    maxRefreshAttempts: Int = AiaViewModelConstants.autoRefreshMaxAttempts,
  ) {
    // Throttling before mapLatest keeps focus bursts from each starting a wait. mapLatest cancels
    // a pending wait when a newer event arrives. take counts only refreshes that become ready, so
    // with 3 attempts at most three actions run and collection then ends.
    ideFrameActivationEventFlow
      .throttle(frameActivationThrottle)
      .mapLatest { awaitReadyToPerformRequest() }
      .take(maxRefreshAttempts)
      .collect { it() }
  }

  companion object {
    /**
     * A helper for the view shown in the IDE window [windowId].
     */
    fun create(windowId: WindowId, awaitReadyToPerformRequest: suspend () -> () -> Unit): AutoRefreshHelper =
      AutoRefreshHelper(windowId.value, awaitReadyToPerformRequest)
  }
}

/**
 * Imitates a "throttle" operation.
 * Emits first element without delay, then filters out (debounces) subsequent elements based on
 * the timeout defined by [timeout].
 */
private fun <X> Flow<X>.throttle(timeout: Duration): Flow<X> {
  // This flag is shared by every collection of the returned flow. Only the first collection gets
  // its first event without delay.
  var isFirst = true
  return debounce {
    if (isFirst) {
      isFirst = false
      Duration.ZERO
    }
    else {
      timeout
    }
  }
}
