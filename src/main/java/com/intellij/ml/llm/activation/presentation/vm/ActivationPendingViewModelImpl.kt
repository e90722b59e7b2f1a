/*
 * Turns a stream of activation snapshots into the screen state for a pending activation, using a
 * Molecule composition that re-evaluates whenever the activation changes. Progressing or
 * roadblocked outcomes show loading, a finished outcome shows the ready confirmation, and stalled
 * outcomes go through two steps: the stalled operation's result is first reduced to an
 * OperationState, then that state is turned into a UI variant. Every failure variant carries a
 * retry callback that restarts the stalled operation and awaits it in a coroutine scope remembered
 * by the composition. Every non-success result is logged as an error when it is mapped.
 */
package com.intellij.ml.llm.activation.presentation.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope

import app.cash.molecule.RecompositionMode
import app.cash.molecule.moleculeFlow

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.data.model.result.grazieTraceId
import com.intellij.ml.llm.activation.platform.error
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationProgressing
import com.intellij.ml.llm.activation.state.model.AiaActivationRoadblocked
import com.intellij.ml.llm.activation.state.model.AiaActivationStalled
import com.intellij.ml.llm.activation.state.model.AiaActivationStalledOp
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.GrazieCloudUrlPending
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.GrazieQuotaPending
import com.intellij.ml.llm.activation.state.model.GrazieQuotaRefillPending
import com.intellij.ml.llm.activation.state.model.op.OpResult

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class ActivationPendingViewModelImpl(
  viewModelScope: CoroutineScope,
  activationFlow: StateFlow<AiaActivation>
) : ActivationPendingViewModel {

  /**
   * Exposed read-only; nothing in this class emits into it.
   */
  override val intentFlow: SharedFlow<ActivationPendingIntent> = MutableSharedFlow<ActivationPendingIntent>()

  override fun emitIntent(intent: ActivationPendingIntent) = TODO("Not yet implemented")

  /**
   * Immediate mode recomputes the UI value on every activation change without waiting for a frame
   * clock. Lazily starts the composition at the first subscriber, and Loading is the value seen
   * before the first result. A null from incompleteOrNull is read as a finished activation, so it
   * maps to ReadyConfirmation.
   */
  override val uiState: StateFlow<ActivationPendingUi> = moleculeFlow(RecompositionMode.Immediate) {
    val activation by activationFlow.collectAsState()
    when (val outcome = activation.outcome.incompleteOrNull()) {
      null -> ActivationPendingUi.ReadyConfirmation
      is AiaActivationProgressing -> ActivationPendingUi.Loading
      is AiaActivationStalled -> stalledPresenter(outcome)
      is AiaActivationRoadblocked -> ActivationPendingUi.Loading
    }
  }.stateIn(viewModelScope, SharingStarted.Lazily, ActivationPendingUi.Loading)

  /**
   * Failures of retryable operations get the full presenter, while an AieFailure carries its own
   * message and offers no retry.
   */
  @Composable
  private fun stalledPresenter(stalled: AiaActivationStalled) = when (stalled) {
    is AiaActivationStalledOp<*> -> stalledOpPresenter(stalled)
    is AieRestricted.AieFailure -> ActivationPendingUi.IdeProvisionerFailure(stalled.errorMessage)
  }

  /**
   * Composable because rememberCoroutineScope ties retry coroutines to this composition, so they
   * are cancelled when it leaves. The scope is obtained before the branch so that every outcome
   * shares the same remembered scope.
   */
  @Composable
  private fun <Err> stalledOpPresenter(stalledOp: AiaActivationStalledOp<Err>): ActivationPendingUi {
    val stalledState = mapStalledStateToResultState(stalledOp)

    val scope: CoroutineScope = rememberCoroutineScope()

    return when (stalledState) {
      is SuccessState -> ActivationPendingUi.Loading
      is ErrorState -> {
        // Builds the same retry as retry() inline, with the licensing or Grazie message shown
        // alongside it.
        ActivationPendingUi.FailureWithRetry(
          onRetry = {
            val retryHandle = stalledOp.retryNow()
            scope.launch { retryHandle.awaitOpResult() }
          },
          errorMessage = stalledState.errorMessage
        )
      }
      is CancelledState -> ActivationPendingUi.Cancelled(onRetry = { retry(stalledOp, scope) })
      is InternalErrorState -> {
        // Unhandled exceptions reach the user only as a generic internal error; the detail goes to
        // the log.
        ActivationPendingUi.InternalError(onRetry = { retry(stalledOp, scope) })
      }
      is NetworkFailureState -> ActivationPendingUi.NetworkFailure(
        onRetry = { retry(stalledOp, scope) },
        errorMessage = NetworkFailureErrorMessage(stalledState.errorMessage)
      )
      is TimeoutState -> ActivationPendingUi.Timeout(onRetry = { retry(stalledOp, scope) })
      is LicenseAgreementLoadingFailedState -> {
        // Agreement load failures never inspect a result, so this branch always comes from that
        // one stalled op.
        ActivationPendingUi.LicenseAgreementLoadingFailed(onRetry = { retry(stalledOp, scope) })
      }
      is AuthenticationRequiredState -> {
        ActivationPendingUi.AuthenticationRequired(onRetry = { retry(stalledOp, scope) })
      }
    }
  }

  /**
   * retryNow runs synchronously in the click handler and returns a handle. Awaiting that handle
   * inside launch lets the callback return at once.
   */
  private fun <Err> retry(stalledOp: AiaActivationStalledOp<Err>, scope: CoroutineScope) {
    val retryHandle = stalledOp.retryNow()
    scope.launch { retryHandle.awaitOpResult() }
  }

  /**
   * License fetch failures use the license mapper, and all Grazie stalls share the HTTP mapper.
   * The when is exhaustive over the stalled op subtypes without an else, so a new subtype fails
   * compilation here until it is mapped.
   */
  private fun <Err> mapStalledStateToResultState(stalledOp: AiaActivationStalledOp<Err>): OperationState {
    return when (stalledOp) {
      is AipLicenseFetchPending.AipLicenseFetchFailure -> {
        mapAipLicenseResultsToUi(stalledOp.result)
      }
      is GrazieJbaAuthPending.GrazieJbaAuthLicenseRejected -> {
        mapGrazieResultsToUi(stalledOp.result)
      }
      is GrazieJbaAuthPending.GrazieJbaAuthGenericAuthFailure -> {
        mapGrazieResultsToUi(stalledOp.result)
      }
      is AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure -> {
        LicenseAgreementLoadingFailedState()
      }
      is GrazieCloudUrlPending.GrazieUrlResolveFailure -> {
        mapGrazieResultsToUi(stalledOp.result)
      }
      is GrazieQuotaPending.GrazieQuotaRefreshFailure -> {
        mapGrazieResultsToUi(stalledOp.result)
      }
      is GrazieQuotaRefillPending.GrazieQuotaRefillRefreshFailure -> {
        mapGrazieResultsToUi(stalledOp.result)
      }
    }
  }

  /**
   * Each OpResult variant maps to exactly one state. Terminations map to generic states, and
   * completed failures are refined by the license failure kind.
   */
  private fun mapAipLicenseResultsToUi(
    result: OpResult<AipLicenseRequestFailure, PersistentList<AipLicense>>
  ): OperationState {
    return when (result) {
      is OpResult.OpTerminated.OpTimeout -> {
        TimeoutState().also {
          LOG.error("License request timeout")
        }
      }
      is OpResult.OpCompleted.OpFailed -> {
        mapAipFailureToErrorState(result.failure)
      }
      is OpResult.OpTerminated.OpCancellation -> {
        CancelledState().also {
          LOG.error("License request cancelled")
        }
      }
      is OpResult.OpTerminated.OpNetworkFailure -> {
        NetworkFailureState(result.message).also {
          LOG.error("License request network failure: ${result.message}")
        }
      }
      is OpResult.OpTerminated.OpUnhandledException -> {
        InternalErrorState().also {
          LOG.error("License request unhandled exception")
        }
      }
      is OpResult.OpCompleted.OpSucceeded -> SuccessState()
    }
  }

  /**
   * For example, LicenseDenied with message "x" and null reason yields "message: x"; with reason
   * "y" it yields "message: x reason: y". AuthRequired maps to its own state rather than an error
   * text.
   */
  private fun mapAipFailureToErrorState(failure: AipLicenseRequestFailure): OperationState {
    return when (failure) {
      is AipLicenseRequestFailure.LicenseDenied -> {
        val message = failure.message
        // Null reason contributes nothing, so no dangling "reason:" appears.
        val reason = failure.reason?.let { " reason: $it" } ?: ""
        val errorMessage = LicensingErrorMessage("message: $message$reason")
        ErrorState(errorMessage).also {
          LOG.error("License request denied, reason: ${failure.reason} message: ${failure.message}")
        }
      }
      is AipLicenseRequestFailure.ErrorResponse -> {
        ErrorState(LicensingErrorMessage(failure.errorMessage)).also {
          LOG.error("License request error response: ${failure.errorMessage}")
        }
      }
      is AipLicenseRequestFailure.AuthRequired -> {
        AuthenticationRequiredState().also {
          LOG.error("License error: Authentication required")
        }
      }
    }
  }

  /**
   * The success type is star-projected because only the failure side is inspected. For example, a
   * failed request with code 403 and no trace id produces "Code: 403, Id: Unknown".
   */
  private fun mapGrazieResultsToUi(result: OpResult<GrazieHttpError, *>): OperationState {
    return when (result) {
      is OpResult.OpCompleted.OpFailed -> {
        val httpError: GrazieHttpError = result.failure
        val httpErrorCode = httpError.code
        // The trace id falls back to a fixed placeholder so that the message and log line keep the
        // same shape.
        val grazieTraceId = httpError.grazieTraceId ?: "Unknown"
        ErrorState(GrazieErrorMessage("Code: $httpErrorCode, Id: $grazieTraceId")).also {
          LOG.error("Failed Grazie request, code: $httpErrorCode, Id: $grazieTraceId")
        }
      }
      is OpResult.OpCompleted.OpSucceeded -> {
        SuccessState()
      }
      is OpResult.OpTerminated.OpCancellation -> {
        CancelledState().also {
          LOG.error("Grazie request cancelled")
        }
      }
      is OpResult.OpTerminated.OpNetworkFailure -> {
        NetworkFailureState(result.message).also {
          LOG.error("Grazie request network failure: ${result.message}")
        }
      }
      is OpResult.OpTerminated.OpTimeout -> {
        TimeoutState().also {
          LOG.error("Grazie request timeout")
        }
      }
      is OpResult.OpTerminated.OpUnhandledException -> {
        InternalErrorState().also {
          LOG.error("Unhandled exception in Grazie request")
        }
      }
    }
  }

  // Result of a stalled operation, mapped to UI state by stalledOpPresenter
  internal sealed class OperationState
  /**
   * Holds an already-wrapped message, either a licensing or a Grazie one, that the presenter
   * passes straight to FailureWithRetry.
   */
  internal class ErrorState(val errorMessage: AiaPendingErrorMessage) : OperationState()
  /**
   * The presenter shows Loading for this state, since the stalled op is expected to move on.
   */
  internal class SuccessState : OperationState()
  internal class CancelledState : OperationState()
  internal class InternalErrorState : OperationState()
  /**
   * Keeps the raw network message; the presenter wraps it in NetworkFailureErrorMessage.
   */
  internal class NetworkFailureState(val errorMessage: String) : OperationState()
  internal class TimeoutState : OperationState()
  /**
   * Produced only by the agreement load branch of mapStalledStateToResultState.
   */
  internal class LicenseAgreementLoadingFailedState : OperationState()
  /**
   * Produced only for AipLicenseRequestFailure.AuthRequired.
   */
  internal class AuthenticationRequiredState : OperationState()
}
