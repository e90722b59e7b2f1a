package com.intellij.ml.llm.activation.platform

import java.util.logging.Logger
import kotlin.reflect.KClass

/**
 * What the activation screens take from the platform: loggers, named after the class they log for.
 */
object AiaPlatformAccess {
  fun getLogger(kClass: KClass<*>): AiaPlatformLogger = AiaPlatformLogger(Logger.getLogger(kClass.java.name))
}

// Both names give the same object; the JVM name keeps the getter apart from getPlatformAccess().
@get:JvmName("platformAccess")
val platformAccess: AiaPlatformAccess get() = AiaPlatformAccess

fun getPlatformAccess(): AiaPlatformAccess = AiaPlatformAccess
