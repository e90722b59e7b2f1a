package com.intellij.ml.llm.activation.presentation.vm.abc

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

fun interface AiaIntentSink<in I> {
  fun emitIntent(intent: I)
}

/**
 * A screen's view model: takes the user's intents and gives the screen's UI state.
 */
interface AiaViewModel<I, U> : AiaIntentSink<I> {
  val intentFlow: SharedFlow<I>
  val uiState: StateFlow<U>
}
