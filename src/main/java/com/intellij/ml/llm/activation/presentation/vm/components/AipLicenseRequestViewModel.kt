/*
 * Turns a stream of licence-request operation results into a StateFlow of UI states for the
 * licence request component. Each result is folded together with the previous UI state through an
 * OpResult mapper. That mapper sends terminations and successes straight to idle or failure
 * states, and passes completed failures on to a second mapper keyed on the failure kind and the
 * denial reason. Every state built receives the same intent sink, and failure states carry the
 * retry flag fixed at construction. Only the attention-notice states are given the previous UI
 * state.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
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
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn

// Logger for this file's facade class
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * The licence request component: each request result becomes the component's UI state, mapped with
 * the state before it. Lazily starts collecting on the first subscriber and reads idle until then.
 */
class AipLicenseRequestViewModel(
  viewModelScope: CoroutineScope,
  requestResultFlow: Flow<OpResult<AipLicenseRequestFailure, *>>,
  sink: AiaIntentSink<AipLicenseRequestIntent>,
  isRetryAllowed: Boolean,
) {
  // runningFold emits its ReqIdle seed before any result and then one state per result, handing
  // each mapping the state produced last. With SharingStarted.Lazily, the upstream collection is
  // never stopped once started and lives as long as viewModelScope.
  val uiState: StateFlow<AipLicenseRequestUi> = requestResultFlow
    .runningFold<_, AipLicenseRequestUi>(ReqIdle(sink)) { prevUi, result ->
      result.toAipLicenseRequestUi(prevUi = prevUi, sink = sink, isRetryAllowed = isRetryAllowed)
    }
    .stateIn(viewModelScope, SharingStarted.Lazily, ReqIdle(sink))
}

/**
 * Maps one operation result to a UI state. Only completed failures use prevUi, which is forwarded
 * to the failure mapper below; for example, a timeout with isRetryAllowed true becomes ReqFailure
 * with FailTimeout and retry allowed, whatever came before.
 */
private fun OpResult<out AipLicenseRequestFailure, *>.toAipLicenseRequestUi(
  prevUi: AipLicenseRequestUi = ReqIdle.noActionSupport,
  sink: AiaIntentSink<AipLicenseRequestIntent>,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi =
  when (this) {
    is OpResult.OpTerminated.OpCancellation -> ReqIdle(sink = sink)

    is OpResult.OpTerminated.OpTimeout -> {
      // Timeouts get their own failure reason, unlike the two termination kinds below.
      ReqFailure(sink = sink, reason = FailTimeout, isRetryAllowed = isRetryAllowed)
    }

    is OpResult.OpTerminated.OpNetworkFailure,
    is OpResult.OpTerminated.OpUnhandledException,
      -> {
      // Network failures and unhandled exceptions share FailUnhandledException, so consumers of
      // the state cannot tell them apart.
      ReqFailure(sink = sink, reason = FailUnhandledException, isRetryAllowed = isRetryAllowed)
    }

    is OpResult.OpCompleted.OpFailed<AipLicenseRequestFailure> -> {
      // A completed failure carries a typed AipLicenseRequestFailure, whose mapping depends on its
      // kind and, for denials, on its reason.
      failure.toAipLicenseRequestUi(
        sink = sink,
        prevUi = prevUi,
        isRetryAllowed = isRetryAllowed,
      )
    }

    is OpResult.OpCompleted.OpSucceeded -> {
      // Success, like cancellation above, returns the component to idle and drops any earlier
      // failure or notice.
      ReqIdle(sink = sink)
    }
  }

/**
 * A denial with a known reason becomes an attention notice built with prevUi. A denial without a
 * reason and an error response both become ReqFailure carrying their message and the retry flag.
 */
private fun AipLicenseRequestFailure.toAipLicenseRequestUi(
  sink: AiaIntentSink<AipLicenseRequestIntent>,
  prevUi: AipLicenseRequestUi,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi =
  when (this) {
    // Authentication required carries no reason or retry flag, so the state receives only the
    // sink.
    AipLicenseRequestFailure.AuthRequired -> ReqAuthRequired(sink)
    is AipLicenseRequestFailure.LicenseDenied -> when (this.reason) {
                                                 // The denial reason is nullable. Each known reason
                                                 // yields an attention notice, while null falls
                                                 // through to a generic error state.
                                                 AipLicenseDeniedReason.PersonalTosNotAccepted,
                                               -> {
                                                 // The terms-of-service notice receives
                                                 // isRetryAllowed, unlike the trial notice below.
                                                 // forAttentionNotice also receives prevUi.
                                                 ReqAttentionNeeded.forAttentionNotice(
                                                   sink = sink,
                                                   attentionNotice = AttentionLicensePersonalTosNotAccepted(
                                                     sink = sink,
                                                     isRetryAllowed = isRetryAllowed,
                                                   ),
                                                   prevUi = prevUi,
                                                 )
                                               }

                                                 AipLicenseDeniedReason.TrialNoLinkedPaymentMethod,
                                               -> {
                                                 ReqAttentionNeeded.forAttentionNotice(
                                                   sink = sink,
                                                   attentionNotice = AttentionTrialNoLinkedPaymentMethod(sink = sink),
                                                   prevUi = prevUi,
                                                 )
                                               }

                                                 AipLicenseDeniedReason.TrialMaxCountExceeded,
                                               -> {
                                                 ReqAttentionNeeded.forAttentionNotice(
                                                   sink = sink,
                                                   attentionNotice = AttentionTrialNoLinkedPaymentMethod(sink = sink),
                                                   prevUi = prevUi,
                                                 )
                                               }

                                                 null -> {
                                                   // A denial without a reason is shown as an error
                                                   // built from the denial's own message.
                                                   ReqFailure(
                                                     sink = sink,
                                                     reason = FailError(message = this.message),
                                                     isRetryAllowed = isRetryAllowed,
                                                   )
                                                 }
                                               }
    is AipLicenseRequestFailure.ErrorResponse -> {
      ReqFailure(
        sink = sink,
        reason = FailError(message = this.errorMessage),
        isRetryAllowed = isRetryAllowed,
      )
    }
  }
