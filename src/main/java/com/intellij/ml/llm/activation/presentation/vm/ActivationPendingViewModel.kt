package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.getPlatformAccess
import java.lang.invoke.MethodHandles

// Logger named after this file's facade class.
private val LOG = getPlatformAccess().getLogger(MethodHandles.lookup().lookupClass().kotlin)
