package com.intellij.ml.llm.activation.presentation.vm.util

import com.intellij.ml.llm.activation.state.model.AiaStep

/**
 * True while the step has not been reached or has not completed.
 */
fun isNullOrIncomplete(step: AiaStep<*>?): Boolean =
  step == null || step.outcome.incompleteOrNull() != null
