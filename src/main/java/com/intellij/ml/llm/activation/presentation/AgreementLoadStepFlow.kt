/*
 * Narrows a flow of license journeys to just their agreement-load step; nothing runs until a
 * caller collects it.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AgreementLoadStepFlow(private val upstream: Flow<AipLicenseJourney?>) :
  Flow<AipLicenseAgreementLoadStep?> {
  override suspend fun collect(collector: FlowCollector<AipLicenseAgreementLoadStep?>) {
    // Each collect call subscribes to upstream again through a new mapping collector around the
    // caller's collector.
    upstream.collect(AgreementLoadStepFlowCollector(collector))
  }
}
