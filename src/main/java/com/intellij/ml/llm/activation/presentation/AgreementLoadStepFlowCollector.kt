/*
 * Maps each incoming journey to its agreement-load step and hands it straight to the wrapped
 * collector.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import kotlinx.coroutines.flow.FlowCollector

class AgreementLoadStepFlowCollector(private val collector: FlowCollector<AipLicenseAgreementLoadStep?>) :
  FlowCollector<AipLicenseJourney?> {
  override suspend fun emit(value: AipLicenseJourney?) {
    // A null journey is forwarded as null instead of being skipped, keeping emissions one-to-one.
    collector.emit(value?.agreementLoadStep)
  }
}
