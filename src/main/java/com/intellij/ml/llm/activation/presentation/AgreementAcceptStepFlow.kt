/*
 * Narrows a flow of license journeys to just their agreement-accept step; nothing runs until a
 * caller collects it.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AgreementAcceptStepFlow(private val upstream: Flow<AipLicenseJourney?>) :
  Flow<AipLicenseAgreementAcceptStep?> {
  override suspend fun collect(collector: FlowCollector<AipLicenseAgreementAcceptStep?>) {
    // Each collect call subscribes to upstream again, wrapping the caller's collector in a fresh
    // mapping collector.
    upstream.collect(AgreementAcceptStepFlowCollector(collector))
  }
}
