package com.intellij.ml.llm.activation.state.model.op

import kotlinx.coroutines.Deferred

/**
 * How an op ended: completed with a value or a domain failure [F], or terminated before that.
 */
sealed interface OpResult<out F, out V> {
  sealed interface OpCompleted<out F, out V> : OpResult<F, V> {
    data class OpSucceeded<out V>(val value: V) : OpCompleted<Nothing, V>
    data class OpFailed<out F>(val failure: F) : OpCompleted<F, Nothing>
  }

  sealed interface OpTerminated : OpResult<Nothing, Nothing> {
    data object OpCancellation : OpTerminated
    data object OpTimeout : OpTerminated
    data class OpNetworkFailure(val message: String) : OpTerminated
    data class OpUnhandledException(val exception: Throwable) : OpTerminated
  }
}

/**
 * A started op, whose result can be awaited.
 */
class OpHandle<out F, out V>(private val result: Deferred<OpResult<F, V>>) {
  suspend fun awaitOpResult(): OpResult<F, V> = result.await()
}
