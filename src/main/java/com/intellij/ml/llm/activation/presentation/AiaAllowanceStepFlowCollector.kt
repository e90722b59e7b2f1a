/*
 * Maps each incoming activation to its AI allowance step and hands it straight to the wrapped
 * collector.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import kotlinx.coroutines.flow.FlowCollector

class AiaAllowanceStepFlowCollector(private val collector: FlowCollector<IdeLicenseAiAllowanceStep?>) :
  FlowCollector<AiProJbaActivation> {
  override suspend fun emit(value: AiProJbaActivation) {
    // Activations arrive non-null here, so no null check is made, yet downstream still accepts a
    // null step.
    collector.emit(value.aiAllowanceStep)
  }
}
