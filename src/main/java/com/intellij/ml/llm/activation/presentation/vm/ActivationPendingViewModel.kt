/*
 * Declares the contract for the pending-activation view model, an AiaViewModel that takes
 * ActivationPendingIntent values and exposes ActivationPendingUi states.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.getPlatformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel
import java.lang.invoke.MethodHandles

// Logger named after this file's facade class.
internal val LOG = getPlatformAccess().getLogger(MethodHandles.lookup().lookupClass().kotlin)

sealed interface ActivationPendingIntent

interface ActivationPendingViewModel : AiaViewModel<ActivationPendingIntent, ActivationPendingUi>
