/*
 * Drives the activation view models from one main function, playing the engine that publishes
 * activation and journey states and the IDE that reports window focus. Each section pushes states
 * into a flow, launches a printing collector in the views scope, and waits with settle so the
 * collectors and any started ops run before the next state arrives. Retry and accept callbacks
 * taken from the shown UI states call back into the engine lambdas, which push the next state.
 */
package com.intellij.ml.llm.activation.example

import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.presentation.AgreementAcceptStepFlow
import com.intellij.ml.llm.activation.presentation.AgreementLoadStepFlow
import com.intellij.ml.llm.activation.presentation.AiaAllowanceStepFlow
import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingUi
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModel
import com.intellij.ml.llm.activation.presentation.vm.util.AutoRefreshHelper
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaOutcome
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoading
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs each job of the library as its caller does. It plays the activation engine, which builds the
 * activation state with the functions that act on it, and the IDE, which reports a focused window.
 */
fun main() = runBlocking {
  // A child of runBlocking's job. The collectors launched here never end on their own, and
  // runBlocking waits for its children, so cancelling this scope at the end is what lets main
  // return.
  val views = CoroutineScope(coroutineContext + Job(coroutineContext[Job]))
  // Suspends for 50 ms so the coroutines queued on runBlocking's single thread run before the next
  // step.
  suspend fun settle() = delay(50)

  // Activation pending: progressing, then a denied licence fetch that the user retries, then complete.
  val activations = MutableStateFlow(AiaActivation(AiaOutcome.Incomplete(AipLicenseAgreementLoading)))
  val pendingViewModel = ActivationPendingViewModelImpl(views, activations)
  views.launch {
    pendingViewModel.uiState.collect {
      println("Activation pending: ${it::class.simpleName} ${(it as? ActivationPendingUi.FailureWithRetry)?.errorMessage?.text ?: ""}")
    }
  }
  settle()
  val denied = OpResult.OpCompleted.OpFailed(
    AipLicenseRequestFailure.LicenseDenied("Terms of service not accepted", AipLicenseDeniedReason.PersonalTosNotAccepted)
  )
  // A stalled licence fetch: the denied result is what the screen shows, and the lambda is the
  // restart that the retry on the shown state reaches.
  activations.value = AiaActivation(AiaOutcome.Incomplete(AipLicenseFetchPending.AipLicenseFetchFailure(denied) {
    println("Engine: licence fetch restarted")
    // async starts without being awaited, so the activation flips to Complete as soon as the
    // thread is free.
    OpHandle(views.async {
      activations.value = AiaActivation(AiaOutcome.Complete)
      OpResult.OpCompleted.OpSucceeded(persistentListOf())
    })
  }))
  settle()
  (pendingViewModel.uiState.value as ActivationPendingUi.FailureWithRetry).onRetry()
  settle()

  // Licence agreement: the first-time agreement is accepted, then one that has to be accepted in the browser.
  val journeys = MutableStateFlow<AipLicenseJourney?>(null)
  // Both step flows read the same journeys flow, so one assignment updates the load and accept
  // steps together.
  val agreementViewModel = AipLicenseAgreementViewModelImpl(views, AgreementLoadStepFlow(journeys), AgreementAcceptStepFlow(journeys))
  views.launch { agreementViewModel.uiState.collect { println("Licence agreement: $it") } }
  // The load step is already complete, so the accept outcome alone picks the screen; accepting
  // swaps in a journey whose accept step is Complete too.
  fun journey(accept: AiaOutcome<AipLicenseAgreementAcceptPending>): AipLicenseJourney = AipLicenseJourney(
    AipLicenseAgreementLoadStep(AiaOutcome.Complete) {},
    AipLicenseAgreementAcceptStep(
      accept, AipLicenseAgreement("https://example.com/agreement", "https://example.com/acceptable-use"),
      onAccepted = { println("Engine: agreement accepted"); journeys.value = journey(AiaOutcome.Complete) },
      onResetToInitial = {},
    ),
  )
  settle()
  journeys.value = journey(AiaOutcome.Incomplete(AipLicenseEndUserMayAcceptAgreementFirstTime))
  settle()
  (agreementViewModel.uiState.value as AipLicenseAgreementUi.PleaseAccept).onAccepted()
  settle()
  // The agreement test maps this state to PleaseAcceptInBrowser, whose account URL comes from the
  // manage-account property or the default site.
  journeys.value = journey(AiaOutcome.Incomplete(AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser))
  settle()

  // Licence request component over three results.
  val requestResults = flowOf(
    OpResult.OpTerminated.OpTimeout,
    denied,
    OpResult.OpCompleted.OpFailed(AipLicenseRequestFailure.AuthRequired),
  ).onEach { settle() }
  // The sink discards every intent; because of the onEach delay, each of the three results arrives
  // 50 ms after the one before.
  val requestViewModel = AipLicenseRequestViewModel(views, requestResults, sink = {}, isRetryAllowed = true)
  views.launch { requestViewModel.uiState.collect { println("Licence request: $it") } }
  repeat(4) { settle() }

  // Auto refresh: the IDE reports twice that the view's window got focus.
  val window = WindowId("main-frame")
  // The outer lambda hands back the refresh action, which only prints here.
  val refresher = AutoRefreshHelper.create(window) { { println("Auto refresh: refreshing") } }
  views.launch { refresher.refreshOnIdeWindowFocus(frameActivationThrottle = 100.milliseconds) }
  // The two focus reports are 200 ms apart (three settles after the first plus the settle before
  // the second), more than the 100 ms throttle passed above.
  repeat(2) {
    settle()
    println("IDE: ${window.value} focused")
    // tryEmit does not suspend here: the source's shared flow has 64 extra buffer slots and drops
    // the oldest value on overflow.
    WindowFocusEventSource.instance.onWindowFocused(window.value)
    repeat(3) { settle() }
  }

  // flowOf is finite, so this collect ends after two items; it runs in main itself, not in the
  // views scope.
  AiaAllowanceStepFlow(flowOf(AiProJbaActivation(IdeLicenseAiAllowanceStep()), AiProJbaActivation(null)))
    .collect { println("Allowance step: $it") }
  views.cancel()
}
