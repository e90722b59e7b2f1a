/*
 * Wraps a java.util.logging logger behind one log call, with helpers that log errors at SEVERE and
 * debug output at FINE.
 */
package com.intellij.ml.llm.activation.platform

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The activation screens' logger, backed by java.util.logging.
 */
class AiaPlatformLogger(private val logger: Logger) {
  fun log(level: Level, message: String) = logger.log(level, message)
}

fun AiaPlatformLogger.error(message: String) = log(Level.SEVERE, message)

fun debug(logger: AiaPlatformLogger, message: String) = logger.log(Level.FINE, message)
