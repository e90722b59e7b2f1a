package com.intellij.ml.llm.activation.data.model.result

const val GRAZIE_TRACE_ID_HEADER = "Grazie-Trace-Id"

/**
 * An HTTP error answered by Grazie, with the response headers.
 */
class GrazieHttpError(val code: Int, val headers: Map<String, String> = emptyMap())

val GrazieHttpError.grazieTraceId: String?
  get() = headers[GRAZIE_TRACE_ID_HEADER]
