/*
 * The failures a licence request can end with: authentication needed, a denial with an optional
 * reason, or an error response's message.
 */
package com.intellij.ml.llm.activation.data.model.result

sealed interface AipLicenseRequestFailure {
  data object AuthRequired : AipLicenseRequestFailure
  data class LicenseDenied(val message: String, val reason: AipLicenseDeniedReason?) : AipLicenseRequestFailure
  data class ErrorResponse(val errorMessage: String) : AipLicenseRequestFailure
}

enum class AipLicenseDeniedReason {
  PersonalTosNotAccepted,
  TrialNoLinkedPaymentMethod,
  TrialMaxCountExceeded,
}
