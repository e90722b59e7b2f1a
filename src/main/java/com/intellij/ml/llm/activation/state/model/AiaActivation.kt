/*
 * Models an activation and the pending states it can stall or wait in. Pending states fall into
 * progressing, stalled and roadblocked kinds. The per-stage failure classes extend
 * AiaActivationStalledOp, which keeps its restart function private and exposes it only through
 * retryNow. Each of these failures also holds the OpResult that ended the op, and the view model
 * test shows that result deciding the failure screen and its message.
 */
package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import kotlinx.collections.immutable.PersistentList

/**
 * Complete means the activation is done; Incomplete carries the pending state to show.
 */
class AiaActivation(val outcome: AiaOutcome<AiaActivationPending>)

sealed interface AiaActivationPending

/** The activation is on its way. */
sealed interface AiaActivationProgressing : AiaActivationPending

/** An op of the activation failed; it waits for a retry. */
sealed interface AiaActivationStalled : AiaActivationPending

/** The activation waits on the user. */
sealed interface AiaActivationRoadblocked : AiaActivationPending

/**
 * A failed op, built with the function that restarts it.
 */
sealed class AiaActivationStalledOp<Err>(private val restartOp: () -> OpHandle<Err, *>) : AiaActivationStalled {
  /**
   * Calls the restart function again on every call; the returned handle lets the caller await the
   * restarted op's result.
   */
  fun retryNow(): OpHandle<Err, *> = restartOp()
}

sealed interface AieRestricted {
  /**
   * It is stalled, yet it has no restart function and no op result, only a message; the view model
   * test maps it to IdeProvisionerFailure.
   */
  class AieFailure(val errorMessage: String) : AieRestricted, AiaActivationStalled
}

sealed interface AipLicenseFetchPending {
  class AipLicenseFetchFailure(
    val result: OpResult<AipLicenseRequestFailure, PersistentList<AipLicense>>,
    restartOp: () -> OpHandle<AipLicenseRequestFailure, PersistentList<AipLicense>>,
  ) : AipLicenseFetchPending, AiaActivationStalledOp<AipLicenseRequestFailure>(restartOp)
}

sealed interface GrazieJbaAuthPending {
  class GrazieJbaAuthLicenseRejected(val result: OpResult<GrazieHttpError, *>, restartOp: () -> OpHandle<GrazieHttpError, *>) :
    GrazieJbaAuthPending, AiaActivationStalledOp<GrazieHttpError>(restartOp)

  class GrazieJbaAuthGenericAuthFailure(val result: OpResult<GrazieHttpError, *>, restartOp: () -> OpHandle<GrazieHttpError, *>) :
    GrazieJbaAuthPending, AiaActivationStalledOp<GrazieHttpError>(restartOp)
}

sealed interface GrazieCloudUrlPending {
  class GrazieUrlResolveFailure(val result: OpResult<GrazieHttpError, *>, restartOp: () -> OpHandle<GrazieHttpError, *>) :
    GrazieCloudUrlPending, AiaActivationStalledOp<GrazieHttpError>(restartOp)
}

sealed interface GrazieQuotaPending {
  class GrazieQuotaRefreshFailure(val result: OpResult<GrazieHttpError, *>, restartOp: () -> OpHandle<GrazieHttpError, *>) :
    GrazieQuotaPending, AiaActivationStalledOp<GrazieHttpError>(restartOp)
}

sealed interface GrazieQuotaRefillPending {
  class GrazieQuotaRefillRefreshFailure(val result: OpResult<GrazieHttpError, *>, restartOp: () -> OpHandle<GrazieHttpError, *>) :
    GrazieQuotaRefillPending, AiaActivationStalledOp<GrazieHttpError>(restartOp)
}

/**
 * The step may be null; AiaAllowanceStepFlow passes a null through unchanged, as its test shows.
 */
class AiProJbaActivation(val aiAllowanceStep: IdeLicenseAiAllowanceStep?)

/** The step that grants the IDE licence's AI allowance. */
class IdeLicenseAiAllowanceStep
