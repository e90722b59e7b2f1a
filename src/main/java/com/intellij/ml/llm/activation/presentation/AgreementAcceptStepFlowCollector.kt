/*
 * Maps each incoming journey to its agreement-accept step and passes it straight to the wrapped
 * collector.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import kotlinx.coroutines.flow.FlowCollector

class AgreementAcceptStepFlowCollector(private val collector: FlowCollector<AipLicenseAgreementAcceptStep?>) :
  FlowCollector<AipLicenseJourney?> {
  override suspend fun emit(value: AipLicenseJourney?) {
    // A null journey becomes a null step instead of being dropped, so every upstream emission
    // reaches downstream.
    collector.emit(value?.agreementAcceptStep)
  }
}
