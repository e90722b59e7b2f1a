package com.intellij.ml.llm.activation.state.model

/**
 * Where an activation or a step stands: complete, or incomplete with its pending state [P].
 */
sealed interface AiaOutcome<out P : Any> {
  data class Incomplete<out P : Any>(val pending: P) : AiaOutcome<P>
  data object Complete : AiaOutcome<Nothing>

  fun incompleteOrNull(): P? = when (this) {
    is Incomplete -> pending
    Complete -> null
  }
}

/**
 * One step of an activation.
 */
interface AiaStep<out P : Any> {
  val outcome: AiaOutcome<P>
}
