/*
 * Auto-refresh settings for view models: a five-second throttle and an attempt count of three.
 */
package com.intellij.ml.llm.activation.presentation.vm.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object AiaViewModelConstants {
  val autoRefreshOnProjectActivationThrottle: Duration = 5.seconds
  const val autoRefreshMaxAttempts: Int = 3
}
