/*
 * Wraps a window identifier string in an inline value class, keeping it a distinct type.
 */
package com.intellij.ml.llm.activation.presentation.model

import kotlin.jvm.JvmInline

@JvmInline
public value class WindowId(public val value: String) {
  public companion object
}
