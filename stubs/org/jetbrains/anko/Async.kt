/*
 * Replacement for the two Anko helpers that this app calls (Anko is not served here), written from
 * its callers: doAsync runs a block off the main thread, and uiThread, inside that block, runs a
 * block on the main thread with the receiver of doAsync.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AsyncContext<T>(val receiver: T)

private val backgroundExecutor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AsyncContext(this)
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
        }
    }
}

fun <T> AsyncContext<T>.uiThread(block: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { block(receiver) }
}
