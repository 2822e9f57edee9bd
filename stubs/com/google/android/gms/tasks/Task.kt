/*
 * Stand-in for the Google sign-in service (Google Play services can't run here): a task that is
 * already complete, holding either its result or the exception that it failed with.
 */
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception)!!
            throw IllegalStateException(exception)
        }
        return result
    }
}
