/*
 * The states of the licence request component, with the failure reasons and attention notices they
 * carry. Each state and each notice holds the intent sink its actions go to, so the screen can
 * emit intents without holding the view model. An attention state also keeps the state it was
 * shown over.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink

sealed interface AipLicenseRequestIntent

/**
 * The licence request component's state. Each state carries the sink its intents go to.
 */
sealed interface AipLicenseRequestUi {
  data class ReqIdle(val sink: AiaIntentSink<AipLicenseRequestIntent>) : AipLicenseRequestUi {
    companion object {
      /**
       * A sink that ignores every intent, for an idle state that offers no actions.
       */
      val noActionSupport: ReqIdle = ReqIdle {}
    }
  }

  data class ReqAuthRequired(val sink: AiaIntentSink<AipLicenseRequestIntent>) : AipLicenseRequestUi

  data class ReqFailure(
    val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val reason: AipLicenseRequestFailureReason,
    val isRetryAllowed: Boolean,
  ) : AipLicenseRequestUi

  /**
   * A notice the user has to act on; [prevUi] is the state it was shown over.
   */
  data class ReqAttentionNeeded(
    val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val attentionNotice: AipLicenseAttentionNotice,
    val prevUi: AipLicenseRequestUi,
  ) : AipLicenseRequestUi {
    companion object {
      /**
       * Builds the same state as the constructor.
       */
      fun forAttentionNotice(
        sink: AiaIntentSink<AipLicenseRequestIntent>,
        attentionNotice: AipLicenseAttentionNotice,
        prevUi: AipLicenseRequestUi,
      ): ReqAttentionNeeded = ReqAttentionNeeded(sink, attentionNotice, prevUi)
    }
  }
}

sealed interface AipLicenseRequestFailureReason {
  data class FailError(val message: String) : AipLicenseRequestFailureReason
  data object FailTimeout : AipLicenseRequestFailureReason
  data object FailUnhandledException : AipLicenseRequestFailureReason
}

sealed interface AipLicenseAttentionNotice {
  /**
   * Carries its own retry flag, separate from the one on ReqFailure.
   */
  data class AttentionLicensePersonalTosNotAccepted(
    val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val isRetryAllowed: Boolean,
  ) : AipLicenseAttentionNotice

  data class AttentionTrialNoLinkedPaymentMethod(val sink: AiaIntentSink<AipLicenseRequestIntent>) : AipLicenseAttentionNotice
}
