/*
 * Checks how AipLicenseAgreementViewModelImpl maps journeys to agreement screens when it is fed
 * through AgreementLoadStepFlow and AgreementAcceptStepFlow over one journey flow. It also checks
 * that each screen's callbacks reach the step that built it. Step callbacks append their name to
 * calls, so the order and count of invocations can be asserted. A further test checks that
 * AiaAllowanceStepFlow gives each activation's allowance step.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.data.repos.MANAGE_ACCOUNT_URL_PROPERTY
import com.intellij.ml.llm.activation.presentation.AgreementAcceptStepFlow
import com.intellij.ml.llm.activation.presentation.AgreementLoadStepFlow
import com.intellij.ml.llm.activation.presentation.AiaAllowanceStepFlow
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaOutcome
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAskAdminToAcceptAgreement
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementUpdatedVersion
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptStateInitializing
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoading
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class AipLicenseAgreementViewModelImplTest {
  private val agreement = AipLicenseAgreement("https://example.test/doc", "https://example.test/aup")
  /**
   * Each test asserts the exact list, in call order.
   */
  private val calls = mutableListOf<String>()

  /**
   * A null pending state makes the step Complete; its load callback records "load".
   */
  private fun loadStep(pending: AipLicenseAgreementLoadPending?) =
    AipLicenseAgreementLoadStep(pending?.let { AiaOutcome.Incomplete(it) } ?: AiaOutcome.Complete) { calls += "load" }

  private fun acceptStep(pending: AipLicenseAgreementAcceptPending?) = AipLicenseAgreementAcceptStep(
    pending?.let { AiaOutcome.Incomplete(it) } ?: AiaOutcome.Complete, agreement,
    onAccepted = { calls += "accept" }, onResetToInitial = { calls += "reset" },
  )

  /**
   * The load step is complete, so only the accept state decides the screen.
   */
  private fun journey(accept: AipLicenseAgreementAcceptPending?) = AipLicenseJourney(loadStep(null), acceptStep(accept))

  /** Hands the journeys to a subscribed view model, fed through the step flows, and gives the UI state after each. */
  private fun TestScope.uiFor(): (AipLicenseJourney?) -> AipLicenseAgreementUi {
    // Starts with no journey, which shows Loading.
    val journeyFlow = MutableStateFlow<AipLicenseJourney?>(null)
    val viewModel = AipLicenseAgreementViewModelImpl(
      backgroundScope, AgreementLoadStepFlow(journeyFlow), AgreementAcceptStepFlow(journeyFlow),
    )
    backgroundScope.launch { viewModel.uiState.collect {} }
    // Sets the journey and runs pending tasks so that uiState reflects it when it is read.
    return { journeyFlow.value = it; runCurrent(); viewModel.uiState.value }
  }

  @Test
  fun `journeys become agreement states whose callbacks reach the steps`() = runTest {
    val ui = uiFor()
    assertEquals(AipLicenseAgreementUi.Loading, ui(null))
    // A failed load with no accept step yet gives LoadFailure, whose onLoadRequested reaches the
    // load step's callback and records "load".
    val failed = ui(AipLicenseJourney(loadStep(AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure {
      OpHandle<Nothing, Nothing>(CompletableDeferred())
    }), null))
    assertIs<AipLicenseAgreementUi.LoadFailure>(failed).onLoadRequested()

    val accept = assertIs<AipLicenseAgreementUi.PleaseAccept>(ui(journey(AipLicenseEndUserMayAcceptAgreementFirstTime)))
    assertEquals(listOf(agreement.documentUrl, agreement.acceptableUsePolicyUrl, false),
                 listOf(accept.documentUrl, accept.acceptableUsePolicyUrl, accept.isAgreementUpdated))
    accept.onAccepted()
    // First "load" from the failure screen, then "accept".
    assertEquals(listOf("load", "accept"), calls)
  }

  @Test
  fun `allowance step flow gives each activation's step`() = runTest {
    val step = IdeLicenseAiAllowanceStep()
    // The null step of the second activation passes through as null.
    assertEquals(listOf(step, null), AiaAllowanceStepFlow(flowOf(AiProJbaActivation(step), AiProJbaActivation(null))).toList())
  }

  @Test
  fun `each step state maps to its agreement state`() = runTest {
    // Set before the screens are built, so PleaseAcceptInBrowser's account URL comes from this
    // property and not the default site.
    System.setProperty(MANAGE_ACCOUNT_URL_PROPERTY, "https://account.example.test")
    val ui = uiFor()
    assertEquals(true, assertIs<AipLicenseAgreementUi.PleaseAccept>(
      ui(journey(AipLicenseEndUserMayAcceptAgreementUpdatedVersion))).isAgreementUpdated)
    // Ask admin gives PleaseAskAdmin; its reset callback records "reset".
    assertIs<AipLicenseAgreementUi.PleaseAskAdmin>(ui(journey(AipLicenseEndUserHasToAskAdminToAcceptAgreement))).onResetToInitial()
    val inBrowser = assertIs<AipLicenseAgreementUi.PleaseAcceptInBrowser>(
      ui(journey(AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser)))
    assertEquals("https://account.example.test", inBrowser.accountUrl)
    inBrowser.onResetToInitial()
    // One reset from the ask-admin screen and one from the browser screen.
    assertEquals(listOf("reset", "reset"), calls)
    // Cleared so the default account URL applies again after this test.
    System.clearProperty(MANAGE_ACCOUNT_URL_PROPERTY)

    // Every journey here shows Loading: a load step still loading even when acceptance is
    // required, an accept step still initializing, no accept step, a completed accept step, and no
    // journey at all.
    for (journey in listOf(
      AipLicenseJourney(loadStep(AipLicenseAgreementLoading), acceptStep(AipLicenseEndUserMayAcceptAgreementFirstTime)),
      journey(AipLicenseAgreementAcceptStateInitializing),
      AipLicenseJourney(loadStep(null), null),
      journey(null),
      null,
    )) assertEquals(AipLicenseAgreementUi.Loading, ui(journey))
  }
}
