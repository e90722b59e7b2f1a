/*
 * Tests that the license-request view model turns each OpResult emitted on a shared flow into the
 * matching UI state. The uiFor helper builds the view model in backgroundScope and keeps a
 * collector on its uiState. It checks that the first state is idle, then returns a function that
 * emits one result and reads the state that follows. States are compared by equality, so every
 * expected state is built with the same sink and retry flag that the view model was given. When a
 * result maps to an attention notice, the expected state also carries the state that came just
 * before it.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestFailureReason.FailError
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestFailureReason.FailTimeout
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestFailureReason.FailUnhandledException
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqAttentionNeeded
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqAuthRequired
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqFailure
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqIdle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class AipLicenseRequestViewModelTest {
  /**
   * This sink drops every intent. It exists only so that expected states hold the same sink
   * instance as the ones the view model produces.
   */
  private val sink = AiaIntentSink<AipLicenseRequestIntent> {}

  /** Hands the results to a subscribed view model and gives the UI state after each. */
  private fun TestScope.uiFor(isRetryAllowed: Boolean): (OpResult<AipLicenseRequestFailure, *>) -> AipLicenseRequestUi {
    val results = MutableSharedFlow<OpResult<AipLicenseRequestFailure, *>>()
    val viewModel = AipLicenseRequestViewModel(backgroundScope, results, sink, isRetryAllowed)
    // Keeps a collector on uiState for the rest of the test, so the state is collected while
    // results arrive.
    backgroundScope.launch { viewModel.uiState.collect {} }
    // Runs the launched collector and the view model's startup before the initial idle state is
    // checked.
    runCurrent()
    assertEquals(ReqIdle(sink), viewModel.uiState.value)
    // The emit is launched rather than called directly because a MutableSharedFlow with no buffer
    // suspends emit until its subscribers take the value. runCurrent then lets both the emission
    // and the view model's reaction finish before value is read.
    return { backgroundScope.launch { results.emit(it) }; runCurrent(); viewModel.uiState.value }
  }

  @Test
  fun `request results become states that keep the state before a notice`() = runTest {
    val ui = uiFor(isRetryAllowed = true)
    // A timeout becomes FailTimeout, carrying the retry flag that was passed to the constructor.
    val timeout = ui(OpTerminated.OpTimeout)
    assertEquals(ReqFailure(sink, FailTimeout, isRetryAllowed = true), timeout)
    // A notice wraps the previous state: prevUi must equal the timeout state produced by the call
    // just before.
    assertEquals(
      ReqAttentionNeeded(sink, AttentionLicensePersonalTosNotAccepted(sink, isRetryAllowed = true), prevUi = timeout),
      ui(OpFailed(AipLicenseRequestFailure.LicenseDenied("tos", AipLicenseDeniedReason.PersonalTosNotAccepted))),
    )
  }

  @Test
  fun `each result maps to its state`() = runTest {
    val ui = uiFor(isRetryAllowed = false)
    val unhandled = ReqFailure(sink, FailUnhandledException, isRetryAllowed = false)
    // A network failure and an unhandled exception both lead to the same FailUnhandledException
    // state.
    assertEquals(unhandled, ui(OpTerminated.OpNetworkFailure("offline")))
    // Cancellation and success both return the view model to idle.
    assertEquals(ReqIdle(sink), ui(OpTerminated.OpCancellation))
    assertEquals(unhandled, ui(OpTerminated.OpUnhandledException(Exception())))
    assertEquals(ReqIdle(sink), ui(OpResult.OpCompleted.OpSucceeded(Unit)))
    // Both trial reasons map to the same notice. Each pass first goes through AuthRequired, so
    // prevUi is that state every time.
    for (reason in listOf(AipLicenseDeniedReason.TrialNoLinkedPaymentMethod, AipLicenseDeniedReason.TrialMaxCountExceeded)) {
      val authRequired = ui(OpFailed(AipLicenseRequestFailure.AuthRequired))
      assertEquals(ReqAuthRequired(sink), authRequired)
      assertEquals(
        ReqAttentionNeeded(sink, AttentionTrialNoLinkedPaymentMethod(sink), prevUi = authRequired),
        ui(OpFailed(AipLicenseRequestFailure.LicenseDenied("trial", reason))),
      )
    }
    // A denial with a null reason falls back to FailError with the message, just like an error
    // response does.
    assertEquals(ReqFailure(sink, FailError("denied"), isRetryAllowed = false),
                 ui(OpFailed(AipLicenseRequestFailure.LicenseDenied("denied", null))))
    assertEquals(ReqFailure(sink, FailError("bad"), isRetryAllowed = false), ui(OpFailed(AipLicenseRequestFailure.ErrorResponse("bad"))))
  }
}
