/*
 * Holds error-message text for the pending screen; the subclasses only sort the text by kind and
 * add no behavior.
 */
package com.intellij.ml.llm.activation.presentation.vm

public open class AiaPendingErrorMessage(public open val text: String)

class LicensingErrorMessage(text: String) : AiaPendingErrorMessage(text)

class GrazieErrorMessage(text: String) : AiaPendingErrorMessage(text)

class NetworkFailureErrorMessage(text: String) : AiaPendingErrorMessage(text)
