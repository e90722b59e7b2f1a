/*
 * Checks how ActivationPendingViewModelImpl turns activation states into UI states. uiFor feeds
 * activations one at a time into a MutableStateFlow and runs pending tasks before reading uiState,
 * so each assertion sees the state for exactly that activation. Failure states are built with
 * restart lambdas that count their calls, which shows whether onRetry reaches the stalled op. A
 * log handler checks that a denial is logged at SEVERE.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason.PersonalTosNotAccepted
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.GRAZIE_TRACE_ID_HEADER
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationPending
import com.intellij.ml.llm.activation.state.model.AiaOutcome
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.GrazieQuotaPending
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ActivationPendingViewModelImplTest {
  /**
   * A CompletableDeferred that nothing completes, so awaiting this handle suspends forever; it
   * serves restarts whose result the test does not need.
   */
  private val neverDone = OpHandle<Nothing, Nothing>(CompletableDeferred())

  /**
   * A null pending state stands for a completed activation.
   */
  private fun activation(pending: AiaActivationPending?) =
    AiaActivation(pending?.let { AiaOutcome.Incomplete(it) } ?: AiaOutcome.Complete)

  /**
   * Runs restart before handing back neverDone, so a test can count restarts.
   */
  private fun licenseFailure(result: OpResult<AipLicenseRequestFailure, PersistentList<AipLicense>>, restart: () -> Unit = {}) =
    AipLicenseFetchPending.AipLicenseFetchFailure(result) { restart(); neverDone }

  private fun grazieFailure(result: OpResult<GrazieHttpError, *>) =
    GrazieQuotaPending.GrazieQuotaRefreshFailure(result) { neverDone }

  /** Hands the activations to a subscribed view model and gives the UI state after each. */
  private fun TestScope.uiFor(): (AiaActivation) -> ActivationPendingUi {
    val activationFlow = MutableStateFlow(activation(AipLicenseAgreementLoadPending.AipLicenseAgreementLoading))
    // backgroundScope is cancelled when the test body ends, so the endless collector below does
    // not keep runTest waiting.
    val viewModel = ActivationPendingViewModelImpl(backgroundScope, activationFlow)
    backgroundScope.launch { viewModel.uiState.collect {} }
    // runCurrent lets the view model process the new value before uiState is read; without it the
    // read could still return the previous state.
    return { activationFlow.value = it; runCurrent(); viewModel.uiState.value }
  }

  @Test
  fun `activations become UI states and retry restarts the stalled op`() = runTest {
    val logged = mutableListOf<LogRecord>()
    // Kotlin puts a file's top-level functions in a class named after the file with Kt appended,
    // so this is the logger for the top-level code of ActivationPendingViewModel.kt; the handler
    // collects its records.
    Logger.getLogger("${ActivationPendingViewModelImpl::class.java.packageName}.ActivationPendingViewModelKt")
      .addHandler(object : Handler() {
        override fun publish(record: LogRecord) { logged += record }
        override fun flush() {}
        override fun close() {}
      })
    val ui = uiFor()
    assertEquals(ActivationPendingUi.Loading, ui(activation(AipLicenseAgreementLoadPending.AipLicenseAgreementLoading)))

    var awaited = false
    // LAZY means the body runs only once something awaits the handle, so awaited turning true
    // proves the retry awaited the restarted op.
    val restarted = backgroundScope.async(start = CoroutineStart.LAZY) {
      awaited = true
      OpResult.OpCompleted.OpSucceeded(persistentListOf<AipLicense>())
    }
    var restarts = 0
    val denied = AipLicenseFetchPending.AipLicenseFetchFailure(
      OpFailed(AipLicenseRequestFailure.LicenseDenied("m", PersonalTosNotAccepted))
    ) { restarts++; OpHandle(restarted) }
    val failure = assertIs<ActivationPendingUi.FailureWithRetry>(ui(activation(denied)))
    // LicenseDenied("m", PersonalTosNotAccepted) gives "message: m reason:
    // PersonalTosNotAccepted"; with a null reason the text stops after the message, as checked
    // further down.
    assertEquals("message: m reason: PersonalTosNotAccepted", failure.errorMessage?.text)
    assertTrue(logged.any { it.level == Level.SEVERE && it.message.contains("denied") })

    failure.onRetry()
    // Runs what onRetry scheduled before the restart count and the await are checked.
    testScheduler.runCurrent()
    assertEquals(1, restarts)
    assertTrue(awaited)

    assertEquals(ActivationPendingUi.IdeProvisionerFailure("gone"), ui(activation(AieRestricted.AieFailure("gone"))))
    assertEquals(ActivationPendingUi.ReadyConfirmation, ui(activation(null)))
  }

  @Test
  fun `each op result maps to its failure state`() = runTest {
    val ui = uiFor()
    var restarts = 0
    // Five retryable failures, each mapped to its own state type. Calling onRetry on each has to
    // reach its restart lambda, so restarts ends at 5.
    val retryables = listOf(
      ui(activation(licenseFailure(OpTerminated.OpTimeout) { restarts++ })) to ActivationPendingUi.Timeout::class,
      ui(activation(licenseFailure(OpTerminated.OpCancellation) { restarts++ })) to ActivationPendingUi.Cancelled::class,
      ui(activation(licenseFailure(OpTerminated.OpUnhandledException(Exception())) { restarts++ }))
        to ActivationPendingUi.InternalError::class,
      ui(activation(licenseFailure(OpFailed(AipLicenseRequestFailure.AuthRequired)) { restarts++ }))
        to ActivationPendingUi.AuthenticationRequired::class,
      ui(activation(AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure { restarts++; neverDone }))
        to ActivationPendingUi.LicenseAgreementLoadingFailed::class,
    )
    for ((state, type) in retryables) {
      assertEquals(type, state::class)
      (state as ActivationPendingUi.FailureWithRetry).onRetry()
    }
    assertEquals(retryables.size, restarts)

    val network = assertIs<ActivationPendingUi.NetworkFailure>(ui(activation(licenseFailure(OpTerminated.OpNetworkFailure("offline")))))
    assertEquals("offline", network.errorMessage.text)
    assertIs<NetworkFailureErrorMessage>(network.errorMessage)
    fun message(state: ActivationPendingUi) = (state as ActivationPendingUi.FailureWithRetry).errorMessage!!
    assertEquals("message: m", message(ui(activation(licenseFailure(OpFailed(AipLicenseRequestFailure.LicenseDenied("m", null)))))).text)
    val response = message(ui(activation(licenseFailure(OpFailed(AipLicenseRequestFailure.ErrorResponse("bad"))))))
    assertEquals("bad", response.text)
    assertIs<LicensingErrorMessage>(response)
    // A fetch failure that holds a succeeded result shows Loading, not a failure.
    assertEquals(ActivationPendingUi.Loading, ui(activation(licenseFailure(OpResult.OpCompleted.OpSucceeded(persistentListOf<AipLicense>())))))

    // With no trace header on the error the id reads Unknown, giving "Code: 403, Id: Unknown".
    val unknownId = message(ui(activation(grazieFailure(OpFailed(GrazieHttpError(403))))))
    assertEquals("Code: 403, Id: Unknown", unknownId.text)
    assertIs<GrazieErrorMessage>(unknownId)
    // The Grazie-Trace-Id header value becomes the id: "Code: 500, Id: t1".
    val traced = ui(activation(grazieFailure(OpFailed(GrazieHttpError(500, mapOf(GRAZIE_TRACE_ID_HEADER to "t1"))))))
    assertEquals("Code: 500, Id: t1", message(traced).text)
    // Grazie terminations map to the same states as licence ones, and a succeeded result again
    // shows Loading.
    assertIs<ActivationPendingUi.Timeout>(ui(activation(grazieFailure(OpTerminated.OpTimeout))))
    assertIs<ActivationPendingUi.NetworkFailure>(ui(activation(grazieFailure(OpTerminated.OpNetworkFailure("x")))))
    assertIs<ActivationPendingUi.Cancelled>(ui(activation(grazieFailure(OpTerminated.OpCancellation))))
    assertIs<ActivationPendingUi.InternalError>(ui(activation(grazieFailure(OpTerminated.OpUnhandledException(Exception())))))
    assertEquals(ActivationPendingUi.Loading, ui(activation(grazieFailure(OpResult.OpCompleted.OpSucceeded(Unit)))))
  }
}
