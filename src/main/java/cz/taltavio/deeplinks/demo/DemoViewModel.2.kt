package cz.taltavio.deeplinks.demo

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [block] on [dispatcher] and waits for it at most [timeoutMs]. Unlike `withContext`, which
 * waits as long as the blocking call runs, this bounds the *wait*: after the timeout it returns null
 * and moves on. The pending call is cancelled afterwards in every case.
 */
internal suspend inline fun <T> awaitBlocking(
    dispatcher: CoroutineDispatcher,
    timeoutMs: Long,
    crossinline block: () -> T,
): T? {
    // A separate scope rather than a child of the caller, so the timeout can return null without
    // waiting for the blocking call to finish.
    val call = CoroutineScope(dispatcher).async { block() }
    try {
        return withTimeoutOrNull(timeoutMs) { call.await() }
    } finally {
        // Cancels the call if it is still running after a timeout or failure; once it has
        // completed this is a no-op.
        call.cancel()
    }
}
