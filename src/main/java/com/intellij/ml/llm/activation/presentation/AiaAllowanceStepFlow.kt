/*
 * Narrows a flow of activations to their AI allowance step; nothing runs until a caller collects
 * it.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiaAllowanceStepFlow(private val upstream: Flow<AiProJbaActivation>) :
  Flow<IdeLicenseAiAllowanceStep?> {
  override suspend fun collect(collector: FlowCollector<IdeLicenseAiAllowanceStep?>) {
    // Each collect call subscribes to upstream again, wrapping the caller's collector in a new
    // mapping collector.
    upstream.collect(AiaAllowanceStepFlowCollector(collector))
  }
}
