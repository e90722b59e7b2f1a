/*
 * Combines an agreement-load step flow and an agreement-accept step flow into one `StateFlow` of
 * license-agreement UI states, using a Molecule-driven composable presenter. The load step takes
 * priority: while it is null or incomplete, the load presenter picks the UI. After that the accept
 * presenter takes over while the accept step is null or incomplete, and once both are complete the
 * state falls back to Loading. Each presenter maps its step's pending outcome to a UI variant and
 * wraps the step's callbacks in remembered lambdas.
 */
package com.intellij.ml.llm.activation.presentation.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.cash.molecule.RecompositionMode
import app.cash.molecule.moleculeFlow

import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.platform.debug
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi.LoadFailure
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi.Loading
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi.PleaseAccept
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi.PleaseAcceptInBrowser
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi.PleaseAskAdmin
import com.intellij.ml.llm.activation.presentation.vm.util.isNullOrIncomplete
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAskAdminToAcceptAgreement
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementUpdatedVersion
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptStateInitializing
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoading
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class AipLicenseAgreementViewModelImpl(
  viewModelScope: CoroutineScope,
  agreementLoadFlow: Flow<AipLicenseAgreementLoadStep?>,
  agreementAcceptFlow: Flow<AipLicenseAgreementAcceptStep?>,
) : AipLicenseAgreementViewModel {
  override fun emitIntent(intent: AipLicenseAgreementIntent): Nothing {
    TODO("Not yet implemented")
  }

  override val intentFlow: SharedFlow<AipLicenseAgreementIntent> =
    MutableSharedFlow()

  /**
   * `Immediate` mode recomposes as soon as a collected state changes, without a frame clock.
   * `Lazily` starts the molecule on the first subscriber and keeps it running in `viewModelScope`,
   * while Loading serves as the value until then.
   */
  override val uiState: StateFlow<AipLicenseAgreementUi> =
    moleculeFlow(mode = RecompositionMode.Immediate) {
      // Before the flow's first emission the step is null, which the check below routes to the
      // load presenter, giving Loading.
      val loadStep by agreementLoadFlow.collectAsState(null)

      val acceptStep by agreementAcceptFlow.collectAsState(null)

      // The order of these checks matters: an incomplete load step hides any accept state. For
      // example, if both steps are incomplete, only the load presenter runs.
      when {
        isNullOrIncomplete(loadStep) -> agreementLoadPresenter(loadStep)
        isNullOrIncomplete(acceptStep) -> agreementAcceptPresenter(acceptStep)
        else -> Loading
      }
    }.stateIn(viewModelScope, SharingStarted.Lazily, Loading)

  @Composable
  private fun agreementLoadPresenter(
    loadStep: AipLicenseAgreementLoadStep?,
  ): AipLicenseAgreementUi {
    // `pending` is null either when no step has arrived or when `incompleteOrNull` yields nothing
    // for its outcome; both cases end in Loading below.
    val pending = loadStep?.outcome?.incompleteOrNull()

    return when (pending) {
      is AipLicenseAgreementLoadFailure -> {
        // Stretch the load step function onLoadRequested over invocations.
        val onLoadRequested = remember(loadStep) {
          { loadStep!!.onLoadRequested() }
        }

        LoadFailure(onLoadRequested)
      }
      AipLicenseAgreementLoading -> {
        Loading
      }
      null -> {
        debug(LOG, "Have not reached agreement step yet or loading has already succeeded")

        Loading
      }
    }
  }

  @Composable
  private fun agreementAcceptPresenter(
    acceptStep: AipLicenseAgreementAcceptStep?,
  ): AipLicenseAgreementUi {
    val pending = acceptStep?.outcome?.incompleteOrNull()

    return when (pending) {
      // Both "may accept" cases share one screen and differ only in the updated flag set below.
      AipLicenseEndUserMayAcceptAgreementFirstTime,
      AipLicenseEndUserMayAcceptAgreementUpdatedVersion,
        -> {
        // Stretch the accept step function onAccepted over invocations
        val onAccepted = remember(acceptStep) {
          { acceptStep!!.onAccepted() }
        }

        PleaseAccept(
          acceptStep!!.agreement.documentUrl,
          acceptStep.agreement.acceptableUsePolicyUrl,
          isAgreementUpdated = pending == AipLicenseEndUserMayAcceptAgreementUpdatedVersion,
          onAccepted = onAccepted,
        )
      }

      AipLicenseEndUserHasToAskAdminToAcceptAgreement -> {
        // As with `onAccepted`, this lambda is recreated only when `acceptStep` changes.
        val onResetToInitial = remember(acceptStep) {
          { acceptStep!!.onResetToInitial() }
        }

        PleaseAskAdmin(onResetToInitial)
      }

      AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser -> {
        // This `remember` has no key, so a fetched URL persists across recompositions for as long
        // as this branch stays in composition.
        var accountUrl: String? by remember { mutableStateOf<String?>(null) }

        // The `Unit` key runs the fetch once on entering this branch. Writing the state afterward
        // triggers a recomposition that reads the new URL.
        LaunchedEffect(Unit) {
          accountUrl = AipLicenseRepository.instance().getManageAccountUrl()
        }

        // Returns Loading while the URL is still null, which also covers a fetch that yields null.
        val loadedAccountUrl = accountUrl
          ?: // Still loading
          return Loading

        val onResetToInitial = remember(acceptStep) {
          { acceptStep!!.onResetToInitial() }
        }

        PleaseAcceptInBrowser(loadedAccountUrl, onResetToInitial)
      }

      // The accept state is still being set up, so nothing actionable is shown yet.
      AipLicenseAgreementAcceptStateInitializing -> {
        Loading
      }

      null -> {
        debug(LOG, "Have not reached agreement step yet or agreement has already been accepted")

        Loading
      }
    }
  }
}
