/*
 * The contract of the licence agreement screen's view model and the states it shows. Each state
 * carries the callbacks the screen invokes, and the agreement test shows these reaching the
 * journey's step callbacks.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

sealed interface AipLicenseAgreementIntent

interface AipLicenseAgreementViewModel : AiaViewModel<AipLicenseAgreementIntent, AipLicenseAgreementUi>

sealed interface AipLicenseAgreementUi {
  data object Loading : AipLicenseAgreementUi
  data class LoadFailure(val onLoadRequested: () -> Unit) : AipLicenseAgreementUi

  /**
   * isAgreementUpdated is false for the first-time acceptance state and true for the
   * updated-version state in the agreement test.
   */
  data class PleaseAccept(
    val documentUrl: String,
    val acceptableUsePolicyUrl: String,
    val isAgreementUpdated: Boolean,
    val onAccepted: () -> Unit,
  ) : AipLicenseAgreementUi

  data class PleaseAskAdmin(val onResetToInitial: () -> Unit) : AipLicenseAgreementUi
  data class PleaseAcceptInBrowser(val accountUrl: String, val onResetToInitial: () -> Unit) : AipLicenseAgreementUi
}
