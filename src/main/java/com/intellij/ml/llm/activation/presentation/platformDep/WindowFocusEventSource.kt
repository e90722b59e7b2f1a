package com.intellij.ml.llm.activation.presentation.platformDep

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Focus events of the IDE's windows. The IDE reports each window that gets focus through
 * [onWindowFocused].
 */
class WindowFocusEventSource private constructor() {
  private val focusedWindowIds = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * Emits each time the window [windowId] gets focus.
   */
  fun windowFocusEventFlow(windowId: String): Flow<Unit> = focusedWindowIds.filter { it == windowId }.map { }

  fun onWindowFocused(windowId: String) {
    focusedWindowIds.tryEmit(windowId)
  }

  companion object {
    val instance: WindowFocusEventSource = WindowFocusEventSource()
  }
}
