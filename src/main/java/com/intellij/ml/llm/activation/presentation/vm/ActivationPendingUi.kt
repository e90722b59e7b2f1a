/*
 * Lists the states a pending-activation screen can show: loading, ready confirmation and failures.
 * Most failures extend FailureWithRetry and carry a retry callback. These subclasses pass only
 * onRetry to the base constructor, so their errorMessage stays null, unless they override it as
 * NetworkFailure does.
 */
package com.intellij.ml.llm.activation.presentation.vm

public sealed interface ActivationPendingUi {
  public open class FailureWithRetry(
    public open val onRetry: () -> Unit,
    public open val errorMessage: AiaPendingErrorMessage? = null,
  ) : ActivationPendingUi

  /**
   * Data-class equality compares the onRetry lambda by reference, so two states with different
   * callbacks are unequal.
   */
  public data class Cancelled(override val onRetry: () -> Unit) : FailureWithRetry(onRetry)
  public data class InternalError(override val onRetry: () -> Unit) : FailureWithRetry(onRetry)

  // The base class keeps no message here; this subclass supplies its own non-null one.
  public data class NetworkFailure(
    override val onRetry: () -> Unit,
    override val errorMessage: AiaPendingErrorMessage,
  ) : FailureWithRetry(onRetry)

  public data class Timeout(override val onRetry: () -> Unit) : FailureWithRetry(onRetry)
  public data class LicenseAgreementLoadingFailed(override val onRetry: () -> Unit) : FailureWithRetry(onRetry)
  public data class AuthenticationRequired(override val onRetry: () -> Unit) : FailureWithRetry(onRetry)

  /**
   * Unlike the other failures, this one holds a plain String message and no retry callback.
   */
  public data class IdeProvisionerFailure(val errorMessage: String) : ActivationPendingUi
  public data object ReadyConfirmation : ActivationPendingUi
  public data object Loading : ActivationPendingUi
}
