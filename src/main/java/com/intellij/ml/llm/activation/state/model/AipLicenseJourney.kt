/*
 * Models the licence agreement journey as a load step followed by an accept step. Each step is an
 * AiaStep whose outcome says where it stands and whose callbacks let the screen move it on. Either
 * step may be null, and the agreement test shows such journeys on the Loading screen.
 */
package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.state.model.op.OpHandle

class AipLicenseJourney(
  val agreementLoadStep: AipLicenseAgreementLoadStep?,
  val agreementAcceptStep: AipLicenseAgreementAcceptStep?,
)

sealed interface AipLicenseAgreementLoadPending {
  data object AipLicenseAgreementLoading : AipLicenseAgreementLoadPending, AiaActivationProgressing

  class AipLicenseAgreementLoadFailure(restartOp: () -> OpHandle<Unit, *>) :
    AipLicenseAgreementLoadPending, AiaActivationStalledOp<Unit>(restartOp)
}

sealed interface AipLicenseAgreementAcceptPending {
  data object AipLicenseAgreementAcceptStateInitializing : AipLicenseAgreementAcceptPending, AiaActivationProgressing

  /**
   * States that wait on the user. The agreement test maps first time and updated version to
   * PleaseAccept (updated flag false and true), ask admin to PleaseAskAdmin, and customer
   * agreement in browser to PleaseAcceptInBrowser.
   */
  sealed interface AipLicenseAgreementAcceptRequired : AipLicenseAgreementAcceptPending, AiaActivationRoadblocked {
    data object AipLicenseEndUserMayAcceptAgreementFirstTime : AipLicenseAgreementAcceptRequired
    data object AipLicenseEndUserMayAcceptAgreementUpdatedVersion : AipLicenseAgreementAcceptRequired
    data object AipLicenseEndUserHasToAskAdminToAcceptAgreement : AipLicenseAgreementAcceptRequired
    data object AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser : AipLicenseAgreementAcceptRequired
  }
}

class AipLicenseAgreementLoadStep(
  override val outcome: AiaOutcome<AipLicenseAgreementLoadPending>,
  val onLoadRequested: () -> Unit,
) : AiaStep<AipLicenseAgreementLoadPending>

class AipLicenseAgreementAcceptStep(
  override val outcome: AiaOutcome<AipLicenseAgreementAcceptPending>,
  val agreement: AipLicenseAgreement,
  val onAccepted: () -> Unit,
  val onResetToInitial: () -> Unit,
) : AiaStep<AipLicenseAgreementAcceptPending>
